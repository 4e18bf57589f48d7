/*
 * Gives theme code one way to list and read files, either from the app's assets (through
 * AssetsIndex and the AssetManager) or from the file system. The choice is fixed by the
 * constructor flag. Listings never come back null, and openToByteArray reads a whole file and
 * closes its stream.
 */
package com.evvofen.writer.internal.theme;

import android.content.Context;

import com.evvofen.writer.internal.utils.AssetsIndex;
import com.evvofen.writer.internal.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileAccess {
    private Context iContext;
    private boolean iFromAssests;

    public FileAccess(Context iContext, boolean iFromAssests) {
        this.iContext = iContext;
        this.iFromAssests = iFromAssests;
    }

    /**
     * Concatenates each path's listing in order, so an empty paths array gives an empty result and
     * a missing directory adds nothing.
     */
    String[] list(String[] paths) throws IOException {
        String[] result = new String[0];
        int count = paths.length;
        for (int i = 0; i < count; i++)
            result = Utils.addAll(result, list(paths[i]));
        return result;
    }

    /**
     * File.list returns null when the path is not a readable directory; the null is normalized to
     * an empty array.
     */
    String[] list(String path) throws IOException {
        String[] result;
        if (this.iFromAssests)
            result = AssetsIndex.getInstance().list(path, true);
        else
            result = new File(path).list();
        if (result == null)
            result = new String[0];
        return result;
    }

    /**
     * Asset paths are relative to the assets root, while non-asset paths go straight to
     * FileInputStream, which throws FileNotFoundException for a missing file.
     */
    InputStream open(String path) throws IOException {
        InputStream stream;
        if (this.iFromAssests) {
            stream = this.iContext.getAssets().open(path);
            if (stream == null)
                throw new FileNotFoundException("Filename does not exists - " + path);
        } else {
            stream = new FileInputStream(new File(path));
        }
        return stream;
    }

    byte[] openToByteArray(String path) throws IOException {
        InputStream stream = open(path);
        byte[] bytes = Utils.inputStreamToByteArray(stream);
        Utils.closeStream(stream);
        return bytes;
    }

    public static void init(Context ctx) {
    }
}
