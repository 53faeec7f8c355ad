package io.privora.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.privora.android.PrivoRaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The app's local store, kept across launches. Values are strings in SharedPreferences; files
 * (base64 contents keyed by URL) are kept in the cache directory. wipeData clears both.
 */
public class PrivoRaCache {
    private static final String PREFS_NAME = "PrivoRaCache";
    private static final String FILES_DIR = "privora_files";
    private static PrivoRaCache mInstance = null;

    private final SharedPreferences mPrefs;
    private final File mFilesDir;

    private PrivoRaCache(Context ctx) {
        mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mFilesDir = new File(ctx.getCacheDir(), FILES_DIR);
    }

    /**
     * Needs the application context, so it must first be called after PrivoRaApplication.onCreate.
     */
    public static synchronized PrivoRaCache getInstance() {
        if (mInstance == null) {
            mInstance = new PrivoRaCache(PrivoRaApplication.getContext());
        }
        return mInstance;
    }

    public String readData(String key) {
        return mPrefs.getString(key, null);
    }

    /**
     * A null value removes the key, so readData gives null for it afterwards.
     */
    public void commitData(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    public void wipeData() {
        mPrefs.edit().clear().apply();
        File[] files = mFilesDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private File fileFor(String url) {
        return new File(mFilesDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * Returns null when nothing is cached for the URL.
     */
    public static String getFileContents(String url) {
        File file = getInstance().fileFor(url);
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int r = in.read(data, read, data.length - read);
                if (r < 0) break;
                read += r;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("PrivoRaError", "getFileContents: " + e.toString());
            return null;
        }
    }

    /**
     * A null contents removes the cached file.
     */
    public static void saveFileContents(String url, String contents) {
        PrivoRaCache cache = getInstance();
        File file = cache.fileFor(url);
        if (contents == null) {
            file.delete();
            return;
        }
        cache.mFilesDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("PrivoRaError", "saveFileContents: " + e.toString());
        }
    }
}
