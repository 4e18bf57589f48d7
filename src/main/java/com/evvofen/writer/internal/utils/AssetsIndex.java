/*
 * Holds a process-wide set of asset paths, read once from the JSON array in the index.txt asset,
 * and answers existence, directory and listing queries from that set without opening the assets
 * themselves. init must run before getInstance; later init calls do nothing. Queries add a leading
 * slash to the path, and a path counts as a directory only if the index holds it with a trailing
 * slash.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the index of asset files from "index.txt" and checks if a given file exists or not.
 */
public class AssetsIndex {

    private static final boolean DBG = false;
    private static final String TAG = "AssetsIndex";

    private static final String[] EMPTY_LIST = new String[0];
    /**
     * Set only by init; it stays null if construction throws, so init can be retried.
     */
    private static AssetsIndex sInstance = null;

    public static void init(Context aContext) throws IOException, JSONException {
        if (sInstance == null) sInstance = new AssetsIndex(aContext);
    }

    public static AssetsIndex getInstance() {
        if (sInstance == null) throw new NullPointerException("sInstance == null! Did you forgot to call init() ?");
        return sInstance;
    }

    private HashSet<String> iFilenames;

    /**
     * Reads the whole index into a string and parses it as a JSON array; each element is cast to
     * String, so a non-string element throws ClassCastException. The stream is closed in finally
     * even when parsing fails.
     */
    private AssetsIndex(Context aContext) throws IOException, JSONException {
        iFilenames = new HashSet<String>();
        InputStream stream = null;
        try {
            if (aContext == null) throw new NullPointerException("aContext == null!");
            stream = aContext.getAssets().open("index.txt");
            if (stream == null) throw new FileNotFoundException("Unable to find index.txt !");
            String s = Utils.getStringFromInputStream(stream);
            final JSONArray jsonArray = new JSONArray(s);
            for (int i=0; i < jsonArray.length(); ++i) {
                final String path = (String)jsonArray.get(i);
                iFilenames.add(path);
            }
        } finally {
            Utils.closeStream(stream);
        }
    }

    public boolean exists(String aRelativePath) {
        if (Utils.isEmpty(aRelativePath)) return false;

        // Adds a leading slash, so "fonts/a.ttf" becomes "/fonts/a.ttf" to match the index format.
        if (aRelativePath.charAt(0) != '/') aRelativePath = '/' + aRelativePath;

        // A path matches either a file entry or a directory entry stored with a trailing slash.
        if (iFilenames.contains(aRelativePath)) return true;
        // maybe it's a folder?
        if (iFilenames.contains(aRelativePath + '/')) return true;

        return false;
    }

    public boolean isDirectory(String aRelativePath) {
        if (Utils.isEmpty(aRelativePath)) return false;

        if (aRelativePath.charAt(0) != '/') aRelativePath = '/' + aRelativePath;
        // A trailing slash is added so only directory entries can match.
        if (aRelativePath.charAt(aRelativePath.length() - 1) != '/') aRelativePath += '/';
        if (iFilenames.contains(aRelativePath)) return true;

        return false;
    }

    public String[] list(String aRelativePath, boolean aFilesOnly) {
        if (Utils.isEmpty(aRelativePath)) return EMPTY_LIST;

        if (aRelativePath.charAt(0) != '/') aRelativePath = '/' + aRelativePath;
        if (aRelativePath.charAt(aRelativePath.length() - 1) != '/') aRelativePath += '/';

        // A directory that has no entry of its own yields an empty list, even if deeper paths
        // start with it.
        if (!iFilenames.contains(aRelativePath)) return EMPTY_LIST;

        List<String> fList = new ArrayList<String>();
        // Results follow HashSet iteration order, which is unspecified.
        for (String path : iFilenames) {
            if ((path.length() > aRelativePath.length()) && path.startsWith(aRelativePath)) {
                // Keeps only direct children. Under "/fonts/", "/fonts/a.ttf" has no further slash
                // and is kept, "/fonts/sub/" has its slash at the end and is kept, and
                // "/fonts/sub/a.ttf" is skipped.
                final int indexOfSlash = path.indexOf('/', aRelativePath.length() + 1);
                if ((indexOfSlash != -1) && (indexOfSlash != path.length() - 1)) continue;

                String fileOrFolder = path;

                // When true, each entry is cut to its last path component ("/fonts/sub/" becomes
                // "sub"); folder entries are still included. When false, full paths are returned.
                if (aFilesOnly) {
                    final File file = new File(fileOrFolder);
                    fileOrFolder = file.getName();
                }
                fList.add(fileOrFolder);
            }
        }

        final String[] toReturn = new String[fList.size()];
        fList.toArray(toReturn);
        return toReturn;
    }
}
