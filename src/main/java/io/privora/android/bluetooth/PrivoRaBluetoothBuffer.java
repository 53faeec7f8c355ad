package io.privora.android.bluetooth;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-UUID framing for BLE traffic. Outgoing values become "bom", fixed-size byte chunks and
 * "eom". Incoming values are collected until "eom" and then joined.
 */
public class PrivoRaBluetoothBuffer {
    // This handles the bluetooth buffer.
    // The write buffer's job is to simply take the given input string, transform it
    // to bytearray, and return it in chunks. If there are more chunks after the currently
    // returned bytearray, it keeps them in memory until they are all taken.

    // A single message is wrapped by BOM/EOM. While a message is still being collected,
    // ":more" is returned by the read buffer.

    private HashMap<String, ArrayList<byte[]>> mReadBuffer;
    private HashMap<String, ArrayList<byte[]>> mWriteBuffer;

    private int bufferSize;

    public PrivoRaBluetoothBuffer(){
        mReadBuffer = new HashMap<>();
        mWriteBuffer = new HashMap<>();
        // 20 bytes is the ATT payload of the default 23-byte MTU.
        bufferSize = 20;
    }
    public void setBufferSize(int size){
        // The chunk size stays fixed; the given size is ignored.
    }
    /**
     * True while chunks from the last value for this UUID are still waiting to be taken.
     */
    public boolean pendingWrite(String uuid){
        return mWriteBuffer.containsKey(uuid) && mWriteBuffer.get(uuid).size()>0;
    }

    /**
     * A non-null value replaces any chunks still pending. Null only takes the next pending chunk,
     * and returns null once none are left.
     */
    public byte[] writeBuffer(String uuid, String value){

        if(!mWriteBuffer.containsKey(uuid)){
            mWriteBuffer.put(uuid, new ArrayList<byte[]>());
        }

        // If we receive a new value, reset the send buffer with the new value.
        if(value!=null) {
            // Clear the list
            mWriteBuffer.remove(uuid);
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            // The markers are the only chunks not taken from the value. An empty value yields just
            // "bom" and "eom".
            list.add("bom".getBytes());

            InputStream emptyBufferStream = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
            InputStream inputStream = new BufferedInputStream(emptyBufferStream, bufferSize);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Chunks are split by byte count, so a multi-byte UTF-8 character can be split across
            // two chunks.
            byte[] read = new byte[bufferSize];

            int r;
            try {
                while ((r = inputStream.read(read)) != -1) {
                    buf.write(read, 0, r);
                    list.add(buf.toByteArray());
                    buf.reset();
                }
            } catch (Exception e) {
                Log.e("PrivoRaBleError", "Bad write in buffer " + e.toString());
            }
            list.add("eom".getBytes());

            mWriteBuffer.put(uuid, list);
        }

        // Return the next chunk.
        byte[] data = null;
        try {
            ArrayList<byte[]> list = mWriteBuffer.get(uuid);
            // Removes from the front, so chunks go out in order.
            data = list.remove(0);
            mWriteBuffer.put(uuid, list);
        } catch (IndexOutOfBoundsException e){
            Log.e("PrivoRaBleError","Index out of bounds in writeBuffer: " + e.toString());
        }
        return data;
    }

    /**
     * Returns ":more" while a message is incomplete, and also on any exception.
     */
    public String readBuffer(String uuid, byte[] bytes) {
        try{
            String value = new String(bytes, StandardCharsets.UTF_8);

            if(uuid.equals("c14f46c2-90d3-4c7c-9619-aa02aa3ddafa")){
                Log.d("PrivoRaBleDebug", "readBuffer " + "DriveLogChar: " + value);
            }

            if (!mReadBuffer.containsKey(uuid)) {
                mReadBuffer.put(uuid, new ArrayList<byte[]>());
            }

            // Any value exactly "bom" or "eom" is taken as a marker, even in the middle of a
            // message.
            if (value.equals("bom")) {
                // Beginning of message, save results to mReadBuffer
                mReadBuffer.remove(uuid);
                mReadBuffer.put(uuid, new ArrayList<byte[]>());
                return ":more";
            }

            // An "eom" with no parts gives an empty string.
            if (value.equals("eom")) {
                // End of message, get messages out of mReadBuffer. The parts are joined as bytes
                // and decoded once, so a character split across two chunks stays whole.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (byte[] part : mReadBuffer.get(uuid)) {
                    out.write(part, 0, part.length);
                }
                mReadBuffer.remove(uuid);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }

            // not BOM or EOM, simply add value to buffer and return.
            ArrayList<byte[]> parts = mReadBuffer.get(uuid);
            try {
                new JSONObject(value);
                // Lets an unframed JSON object through at once, but only when no parts are pending
                // for this UUID.
                if(parts.size()==0 && !value.equals("")){
                    // A complete JSON object on a fresh read is returned as is.
                    mReadBuffer.remove(uuid);
                    return value;
                }
            } catch (JSONException e){
                // Not a JSON object; buffer it as a part.
            }

            if(value!=null) {
                parts.add(bytes);
            }

            mReadBuffer.put(uuid, parts);

            return ":more";
        } catch (Exception e){
            Log.d("FBEXCEPTION", e.toString());
            return ":more";
        }
    }

}
