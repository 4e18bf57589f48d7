/*
 * A File that points either at the real file system or, when an AssetManager is given, at a path
 * inside the app's assets. Each override checks iAssetsManager: null means plain File behaviour,
 * otherwise lookups go to the AssetsIndex singleton and reads go through the AssetManager. In
 * asset mode mkdir, mkdirs and setLastModified throw and canWrite reports false. listFiles returns
 * GenericFile children carrying the same AssetManager, so a directory walk stays in assets or on
 * disk.
 */
package com.evvofen.writer.internal.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GenericFile extends File {

    /**
     * Null for disk files; whether it is set is the only thing that selects asset mode.
     */
    private AssetManager iAssetsManager;

    public GenericFile(String path) {
        this(path, null);
    }

    public GenericFile(String path, AssetManager assetsManager) {
        super(path);

        if (assetsManager == null) {
            return;
        }

        iAssetsManager = assetsManager;
    }

    @Override
    public boolean isDirectory() {
        if (iAssetsManager == null) {
            return super.isDirectory();
        }

        // AssetsIndex receives the path exactly as given, while reads through the AssetManager
        // drop a leading slash via getPathForManager.
        return AssetsIndex.getInstance().isDirectory(this.getPath());
    }

    @Override
    public boolean exists() {
        if (iAssetsManager == null) {
            return super.exists();
        }

        return AssetsIndex.getInstance().exists(this.getPath());
    }

    @Override
    public String[] list() {
        if (iAssetsManager == null) {
            return super.list();
        }

        return AssetsIndex.getInstance().list(this.getPath(), false);
    }

    /**
     * Example: a disk directory /a holding x and y gives GenericFile("/a/x") and
     * GenericFile("/a/y"), because getPath of each listed File is the full path. In asset mode the
     * names from AssetsIndex.list(path, false) are used as they come. Never returns null; a
     * missing or empty directory gives an empty array.
     */
    @Override
    public File[] listFiles() {
        String[] paths = null;
        if (iAssetsManager == null) {
            paths = getStringNamesFromFileList(super.listFiles());
        } else {
            paths = list();
        }

        if (paths == null) {
            return new GenericFile[0];
        }

        GenericFile[] files = new GenericFile[paths.length];

        for (int i = 0; i < paths.length; i++) {
            files[i] = new GenericFile(paths[i], iAssetsManager);
        }

        return files;
    }

    /**
     * Returns null rather than an empty array for a null or empty input; listFiles turns that null
     * into an empty array.
     */
    public String[] getStringNamesFromFileList(File fileList[]) {

        if (fileList == null || fileList.length == 0) {
            return null;
        }

        String[] fileNames = new String[fileList.length];

        for (int i = 0; i < fileList.length; i++)
            fileNames[i] = fileList[i].getPath();

        return fileNames;
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        // Only entries accepted by the filter are returned; a null filter accepts every entry.
        File[] files = listFiles();
        if (filter == null || files == null) {
            return files;
        }

        ArrayList<File> accepted = new ArrayList<File>();
        for (File file : files) {
            if (filter.accept(file)) {
                accepted.add(file);
            }
        }

        // The array is typed GenericFile[], matching the element type of listFiles().
        return accepted.toArray(new GenericFile[accepted.size()]);
    }

    @Override
    public boolean mkdir() {
        if (iAssetsManager != null) {
            throw new RuntimeException("mkdir() is not supported on assets file!");
        }

        return super.mkdir();
    }

    @Override
    public boolean mkdirs() {
        if (iAssetsManager != null) {
            throw new RuntimeException("mkdirs() is not supported on assets file!");
        }

        return super.mkdirs();
    }

    @Override
    public boolean canWrite() {
        if (iAssetsManager == null) {
            return super.canWrite();
        }

        return false;
    }

    @Override
    public long length() {
        // Asset length comes from openFd, which Android supports only for assets stored
        // uncompressed; any failure becomes a RuntimeException, so in asset mode the initial -1 is
        // never returned.
        if (iAssetsManager == null) {
            return super.length();
        }

        long fileLen = -1;
        AssetFileDescriptor afd = null;

        try {
            afd = iAssetsManager.openFd(getPathForManager());
            fileLen = afd.getLength();

        } catch (Throwable e) {
            throw new RuntimeException("Unable to get file len from AssetFileDescriptor", e);

        } finally {

            try {
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException ignored) {
            }
        }

        return fileLen;
    }

    @Override
    public boolean setLastModified(long time) {
        if (iAssetsManager != null) {
            throw new RuntimeException("setLastModified() is not supported on assets file!");
        }

        return super.setLastModified(time);
    }

    /**
     * Use this instead of new FileInputStream(file) so asset-backed files can be read too; the
     * caller closes the returned stream.
     */
    public InputStream open() throws IOException {
        if (iAssetsManager == null) {
            return new FileInputStream(this);
        }

        return iAssetsManager.open(getPathForManager());
    }

    public boolean isFileAsset() {
        return iAssetsManager != null;
    }

    /**
     * Example: "/fonts/a.ttf" becomes "fonts/a.ttf"; an empty path is returned unchanged.
     */
    private String getPathForManager() {
        String path = getPath();
        if (path.length() > 0 && getPath().charAt(0) == '/') {
            path = path.substring(1);
        }

        return path;
    }
}
