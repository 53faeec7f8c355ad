/*
 * Models one media item that is read from and written to JSON and lazily produces a Bitmap for
 * display. updateWithData copies whichever keys are present, and getJSONObject writes them back.
 * getLoadedImage tries the file cache first, then starts a background download, then decodes the
 * Base64 blob, and finally falls back to a bundled loading image. When the download finishes, it
 * stores the bitmap, marks the item downloaded and calls the registered listener so a view can
 * redraw.
 */
package io.privora.android.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import io.privora.android.R;
import io.privora.android.core.PrivoRaUtility;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FBMedia {

    private String media_uuid;
    private String note_uuid;
    private String mime_type;
    private String public_path;
    private Integer weight;
    private String metadata;
    private String blob;
    private Date created;
    private Bitmap loadedImage;
    private boolean downloaded;
    private boolean session_cover;

    /**
     * This is a single listener slot: setListener replaces any earlier one, and onPostExecute
     * calls it on the main thread.
     */
    private FBMediaCallbackListener mListener;

    public void setListener(FBMediaCallbackListener listener) {
        this.mListener = listener;
    }

    public interface FBMediaCallbackListener {
        void mediaLoaded();
    }

    public FBMedia() {
        // A new item gets a random UUID, which updateWithData overwrites when the data carries
        // media_uuid.
        this.media_uuid = UUID.randomUUID().toString();
    }

    /**
     * Each key is read in its own try, so a missing or mistyped key leaves only that field
     * unchanged and the remaining keys are still read.
     */
    public void updateWithData(JSONObject data) {
        try {
            media_uuid = data.getString("media_uuid");
        } catch (JSONException e) {

        }

        try {
            String blobVal = data.getString("blob");
            // An empty blob string never overwrites a blob that is already held.
            if (blobVal != null && blobVal.length() > 0) {
                blob = blobVal;
            }
        } catch (JSONException e) {

        }

        try {
            note_uuid = data.getString("note_uuid");
        } catch (JSONException e) {

        }

        try {
            mime_type = data.getString("mime_type");
        } catch (JSONException e) {

        }

        try {
            public_path = data.getString("public_path");
        } catch (JSONException e) {

        }

        try {
            weight = data.getInt("weight");
        } catch (JSONException e) {

        }

        try {
            created = PrivoRaUtility.dateFromString(data.getString("created"));
        } catch (JSONException e) {

        }

        try {
            metadata = data.getString("metadata");
        } catch (JSONException e) {

        }

        try {
            downloaded = data.getBoolean("downloaded");
        } catch (JSONException e) {

        }

        try {
            session_cover = data.getBoolean("session_cover");
        } catch (JSONException e) {

        }

    }

    /**
     * A key whose field is null is left out, because JSONObject.put with a null value removes the
     * key. The loaded bitmap and the listener are not written.
     */
    public JSONObject getJSONObject() {
        JSONObject mediaJSON = new JSONObject();

        try {
            mediaJSON.put("media_uuid", media_uuid);
        } catch (JSONException e) {

        }

        try {
            mediaJSON.put("note_uuid", note_uuid);
        } catch (JSONException e) {

        }

        try {
            mediaJSON.put("mime_type", mime_type);
        } catch (JSONException e) {

        }

        try {
            mediaJSON.put("public_path", public_path);
        } catch (JSONException e) {

        }

        try {
            mediaJSON.put("weight", weight);
        } catch (JSONException e) {

        }

        try {
            mediaJSON.put("metadata", metadata);
        } catch (JSONException e) {

        }

        try {
            if (blob != null) {
                mediaJSON.put("blob", blob);
            }
        } catch (JSONException e) {

        }

        try {
            mediaJSON.put("downloaded", downloaded);
        } catch (JSONException e) {

        }

        try {
            mediaJSON.put("session_cover", session_cover);
        } catch (JSONException e) {

        }

        return mediaJSON;
    }

    public String getBlob() {
        return blob;
    }

    public void setBlob(String blob) {
        this.blob = blob;
    }

    public String getMedia_uuid() {
        return media_uuid;
    }

    public void setMedia_uuid(String media_uuid) {
        this.media_uuid = media_uuid;
    }

    public String getNote_uuid() {
        return note_uuid;
    }

    public void setNote_uuid(String note_uuid) {
        this.note_uuid = note_uuid;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getPublic_path() {
        return public_path;
    }

    public void setPublic_path(String public_path) {
        this.public_path = public_path;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * The lookup block runs while no image is held or the item is not yet marked downloaded. Until
     * a load succeeds, each call therefore checks the cache again and, on a miss, starts another
     * download.
     */
    public Bitmap getLoadedImage() {
        // Try the cache first, then start a download, then fall back to the blob
        if (loadedImage == null || !downloaded) {
            if (public_path != null) {
                loadedImage = FBMediaUtility.BitmapWithCache(public_path);

                // On a cache miss, the download runs in the background while this call continues
                // to the blob or the placeholder. The listener later swaps in the downloaded
                // image.
                if (loadedImage == null) {
                    new DownloadPrivoRaBitmap().execute(public_path);
                } else {
                    downloaded = true;
                }
            }

            if (loadedImage == null && blob != null && blob.length() > 0) {
                loadedImage = FBMediaUtility.BitmapWithBlob(blob);
            }
        }

        if (loadedImage == null) {
            // The placeholder is kept in loadedImage, but because downloaded stays false, the next
            // call still retries the cache and blob steps.
            loadedImage = BitmapFactory.decodeResource(PrivoRaUtility.getApplication().getResources(), R.drawable.privora_loading);
        }

        return loadedImage;
    }

    public void downloadBitmap() {
        // Starts a download whatever the cache state or the image already loaded.
        new DownloadPrivoRaBitmap().execute(public_path);
    }

    public void setLoadedImage(Bitmap loadedImage) {
        this.loadedImage = loadedImage;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isSession_cover() {
        return session_cover;
    }

    public void setSession_cover(boolean session_cover) {
        this.session_cover = session_cover;
    }


    private final class DownloadPrivoRaBitmap extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap download = FBMediaUtility.BitmapWithURL(urls[0]);
            return download;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread. A null result is stored as well and still marks the item
            // downloaded before the listener is told.
            loadedImage = result;
            downloaded = true;

            if (mListener != null) {
                mListener.mediaLoaded();
            }
        }

        protected void onProgressUpdate(Integer... values) {
        }
    }
}
