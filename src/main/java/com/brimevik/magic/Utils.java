/*
 * Helpers for downloaded items: they live in the app's private files folder, and a stream reader
 * turns one item's JSON file into a JSONObject.
 */
package com.brimevik.magic;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The folder of downloaded items: their JSON files and jpeg images.
     */
    public static File getStoragePath(Context context) {
        return context.getFilesDir();
    }

    /**
     * Reads the whole stream as UTF-8, closes it and parses it. Bad JSON throws.
     */
    public static JSONObject parseJSONFile(InputStream is) throws IOException, JSONException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read gives -1 only at the end of the stream; each chunk is copied with its real
            // length, so a short last read adds no stale bytes.
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // In finally, so the stream is closed even when reading or parsing throws.
            is.close();
        }
    }
}
