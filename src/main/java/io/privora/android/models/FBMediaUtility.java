/*
 * Bitmap helpers for the media models: scaling, JPEG and Base64 encoding and decoding, rotation,
 * timestamped image file creation and a simple grid adapter. URL loading looks in PrivoRaCache
 * first, keyed by the URL. A downloaded bitmap is saved back as a Base64 JPEG string from
 * Bitmap2Blob, which BitmapWithBlob turns back into a Bitmap on the next cache hit.
 */
package io.privora.android.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.privora.android.core.PrivoRaCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FBMediaUtility {

    // scales the bitmap to the given width, keeping its aspect ratio
    public static Bitmap resizeBitmap(Bitmap original, int maxWidth) {
        Bitmap resizedBitmap = null;
        float originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        int newWidth = -1;
        int newHeight = -1;

        float multFactor = -1.0F;
        // Height uses the same factor as width, so 1600x1200 with maxWidth 800 gives a factor of
        // 0.5 and a size of 800x600. A maxWidth above the original width enlarges the image.
        multFactor = (float) maxWidth / originalWidth;
        newHeight = Math.round(originalHeight * multFactor);
        newWidth = Math.round(originalWidth * multFactor);

        resizedBitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
        return resizedBitmap;
    }

    public static String Bitmap2Blob(Bitmap b) {
        String blob = null;
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 80 drops any alpha channel, and DEFAULT Base64 output contains line
            // breaks, which Base64.decode accepts. Any failure, such as a null bitmap, returns
            // null.
            b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] bytes = baos.toByteArray();
            blob = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return blob;
    }

    public static Bitmap downsizeBitmap(Bitmap original) {

        int ow = original.getWidth();
        int oh = original.getHeight();
        int maxRes = 800;
        Bitmap bitmap = null;
        // An image wider than it is tall is scaled to 800 pixels wide. Otherwise the width target
        // passed on is the image's height, capped at 800.
        if (ow > oh) {
            bitmap = resizeBitmap(original, maxRes);
        } else {
            bitmap = resizeBitmap(original, oh >= maxRes ? maxRes : oh);
        }

        return bitmap;
    }

    public static Bitmap BitmapWithBlob(String blob) {
        // Note: Need to protect this from crashing given bad data
        byte[] decodedString = Base64.decode(blob, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image, and Base64.decode throws
        // IllegalArgumentException on malformed input.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    public static Bitmap BitmapWithCache(String url) {
        String fileContents = PrivoRaCache.getFileContents(url);
        // An absent or empty cache entry yields null, which callers treat as a miss.
        return fileContents != null && fileContents.length() > 0 ? BitmapWithBlob(fileContents) : null;
    }

    // If error in the catch, first check manifest file for the following:
    // <uses-permission android:name="android.permission.INTERNET" />
    public static Bitmap BitmapWithURL(String url) {

        // Does network I/O on a cache miss, so call it off the main thread, as
        // DownloadPrivoRaBitmap does.
        Bitmap bitmap = BitmapWithCache(url);

        if (bitmap == null) {
            try {
                URL theUrl = new URL(url);
                InputStream in = theUrl.openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    // Closing in finally releases the stream even when decoding throws.
                    in.close();
                }

                // Downloaded so cache it
                if (bitmap != null) {
                    // Only a decoded bitmap is cached, and it is re-encoded as JPEG, so later hits
                    // return a recompressed copy rather than the downloaded bytes.
                    PrivoRaCache.saveFileContents(url, FBMediaUtility.Bitmap2Blob(bitmap));
                }
            } catch (Exception e) {
                // URL, network and decode failures are logged, and the method returns null.
                Log.e("PrivoRaError", "BitmapWithURL: " + e.getMessage());
            }
        }

        return bitmap;
    }

    public static File createImageFile(Context context) throws IOException {

           // createTempFile adds a unique number between this prefix and the .jpg suffix, so two
           // calls within the same second still get distinct files.
           String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
           String imageFileName = "JPEG_" + timeStamp + "_";
           
           File storageDir = 
           Environment.getExternalStoragePublicDirectory(
                   Environment.DIRECTORY_PICTURES
           );
         
           File image = File.createTempFile(
                   imageFileName,  /* prefix */
                   ".jpg",         /* suffix */
                   storageDir      /* directory */
           );
         
           return image;
        }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new filtered bitmap; at 90 or 270 degrees, the width and height swap.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static class FBMediaGridAdapter extends BaseAdapter {
        private Activity mContext;
        public ArrayList<FBMedia> media;

        public FBMediaGridAdapter(Activity c, ArrayList<FBMedia> media) {
            mContext = c;
            this.media = media;
        }

        public int getCount() {
            return media.size();
        }

        public Object getItem(int position) {
            return media.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds a new 200x200 pixel centre-cropped ImageView on every call instead of reusing
         * convertView, while getItemId reports 0 for every item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContext);

            imageView.setImageBitmap(media.get(position).getLoadedImage());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(200, 200));

            return imageView;
        }
    }

}
