/*
 * Extracts zip archives into a target directory in two ways. unpackZip returns null on success or
 * a Throwable describing the failure, while unZipIt returns the first entry's name minus its last
 * character, or an empty string on failure. Both resolve each entry through fileInsideDir, which
 * rejects names whose canonical path leaves the target. Both record the failure in a static field,
 * read through getLastUnzipException, which each call resets first.
 */
package com.evvofen.writer.internal.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private static final String TAG = "Decompress";
    /**
     * Shared by every caller; concurrent unzips overwrite each other's value.
     */
    private static Throwable sUnzipLastException;

    /**
     * Unpack zip file
     */
    public static Throwable unpackZip(final String aZipPath, final String aZipTargetPath)
    {
        BufferedInputStream is = null;
        FileInputStream fi = null;
        ZipInputStream zis = null;
        ByteArrayOutputStream os = null;
        OutputStream output = null;

        sUnzipLastException = null;

        try
        {
            fi = new FileInputStream(aZipPath);
            is = new BufferedInputStream(fi);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            // Entry names are appended to this path directly, so it should end with a separator:
            // "/out" plus "a.txt" gives "/outa.txt", which fileInsideDir rejects.
            final String aTargetPathWithSepp = aZipTargetPath;
            dirChecker(aTargetPathWithSepp);

            while ((ze = zis.getNextEntry()) != null)
            {
                os = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int count;
                final String filename = ze.getName();

                // An entry that resolves outside the target throws IOException, which ends the
                // whole extraction through the catch below.
                final File aOutFile = fileInsideDir(new File(aTargetPathWithSepp), aTargetPathWithSepp + filename);
                if (ze.isDirectory())
                {
                    aOutFile.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                if (aOutFile.getParentFile() != null)
                    aOutFile.getParentFile().mkdirs();
                output = new FileOutputStream(aOutFile);

                // Each chunk passes through the byte buffer and is written as is, so the file
                // receives exactly the bytes read.
                while ((count = zis.read(buffer)) != -1)
                {
                    os.write(buffer, 0, count);
                    output.write(os.toByteArray());
                    os.reset();
                }

                os.close();
                os = null;
                output.close();
                output = null;
                zis.closeEntry();
            }

            zis.close();
        }
        catch (final Throwable aEx)
        {
            // The message reports whether the target path exists and its length, and the returned
            // Throwable wraps the original cause.
            sUnzipLastException = aEx;
            final File aZipOrLockFile = new File(aZipTargetPath);
            final String errMsg = "Unable to unpackZip zip file! " + (!aZipOrLockFile.exists() ?
                                      "File does not exists! " :
                                      "File size is=" + aZipOrLockFile.length() + ". ") + "File path: " + aZipTargetPath;
            Log.e(TAG, errMsg, aEx);
            return new Throwable(errMsg, aEx);
        }
        finally
        {
            Utils.closeStream(os);
            Utils.closeStream(output);
            Utils.closeStream(zis);
            Utils.closeStream(fi);
        }

        return null;
    }

    /**
     * Returns a file for the given path if it lies within the given directory.
     */
    private static File fileInsideDir(final File aDir, final String aPath) throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links before the comparison. Example:
        // with dir /data/out, the path /data/out/../x becomes /data/x, which lacks the prefix
        // /data/out/ and is rejected; the directory itself is accepted.
        final String aDirPath = aDir.getCanonicalPath();
        final File aFile = new File(aPath);
        final String aFilePath = aFile.getCanonicalPath();
        final String aDirPrefix = aDirPath.endsWith(File.separator) ? aDirPath : aDirPath + File.separator;
        if (!aFilePath.equals(aDirPath) && !aFilePath.startsWith(aDirPrefix))
            throw new IOException("Zip entry is outside of the target directory: " + aPath);
        return aFile;
    }

    /**
     * Checks if directory exists, create otherwise.
     */
    private static void dirChecker(final String path)
    {
        final File zipWriteDirFile = new File(path);
        if (!zipWriteDirFile.isDirectory())
        {
            zipWriteDirFile.mkdirs();
        }
    }

    public static String unZipIt(final String aZipSrc, final String aZipTargetPath)
    {
        String aFirstDir = null;

        sUnzipLastException = null;

        final byte[] buffer = new byte[1024];
        try
        {
            final File folder = new File(aZipTargetPath);
            if (!folder.exists())
                folder.mkdir();

            final ZipInputStream zipInStream = new ZipInputStream(new FileInputStream(aZipSrc));
            ZipEntry ze = zipInStream.getNextEntry();
            boolean isFirst = true;

            while (ze != null)
            {
                if (isFirst)
                {
                    aFirstDir = ze.getName();
                    isFirst = false;
                }

                final String fileName = ze.getName();
                // Unlike unpackZip, this inserts the separator between the target path and the
                // entry name.
                final File newFile = fileInsideDir(folder, aZipTargetPath + File.separator + fileName);

                if (!ze.isDirectory())
                {
                    new File(newFile.getParent()).mkdirs();

                    final FileOutputStream fos = new FileOutputStream(newFile);

                    int aLen;
                    // Reads until read returns 0 or less, which marks the end of the current
                    // entry.
                    while ((aLen = zipInStream.read(buffer)) > 0)
                    {
                        fos.write(buffer, 0, aLen);
                    }

                    fos.close();
                }
                else
                {
                    new File(newFile.getParent()).mkdirs();
                }

                ze = zipInStream.getNextEntry();
            }

            zipInStream.closeEntry();
            zipInStream.close();
        }
        catch (final IOException aEx)
        {
            sUnzipLastException = aEx;
            // Only IOException is caught here, including the one thrown by fileInsideDir.
            return "";
        }

        // An archive with no entries returns "".
        if (aFirstDir == null)
            return "";

        // The first entry is taken to be a directory with a trailing slash; for example "book/"
        // returns "book".
        return aFirstDir.substring(0, aFirstDir.length() - 1);
    }

    public static Throwable getLastUnzipException()
    {
        return sUnzipLastException;
    }
}
