/*
 * Writes an image, given as a raw resource, a byte array or a bitmap, into a TempImages folder at
 * the external storage root and returns a file Uri to it. Every call goes through getImageUri,
 * which first empties that folder and then picks a fresh file name, so only the newest image stays
 * on disk. The last name used sits in a static field, and the helper is a singleton created on
 * first request.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriFromExternalStorage {
	private static final boolean DBG = false;
	private static UriFromExternalStorage instance;
	private static final String TAG = "UriFromExternalStorage";
	private static final String GINGER_TEMP_FILE_NAME = "GingerRandomFile";
	private static String iRandomFileName = "";


	public static UriFromExternalStorage getInstance() {
		if (instance == null) {
			instance = new UriFromExternalStorage();
		}
		return instance;
	}

	public Uri getImageUriFromResource(Context context, int iResourceId, String iExtension) {
		InputStream is = context.getResources().openRawResource(iResourceId);
		return getImageUri(context, is, iExtension, null, GINGER_TEMP_FILE_NAME);
	}

	public Uri getImageUriFromBitmap(Context context, Bitmap iImage, String arg) {
		return getImageUri(context, null, arg, iImage, GINGER_TEMP_FILE_NAME);
	}
	
	public Uri getImageUriFromByteArray(Context context, byte[] iImage, String arg) {
    InputStream is = new ByteArrayInputStream(iImage);
		return getImageUri(context, is, arg, null, GINGER_TEMP_FILE_NAME);
	}

	private Uri getImageUri(Context context, InputStream is, String arg, Bitmap iImage, String iGeneralFileName) {
		File folder = prepareFolderForImages();
		File out = getOutFile(folder, arg, iGeneralFileName);
		// The extension alone picks the encoder: only "jpg" or "jpeg" give JPEG, and anything
		// else, such as "webp", is written as PNG under that extension.
		Bitmap.CompressFormat iFormat = (arg.equals("jpg") || arg.equals("jpeg")) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		try {
			out.createNewFile();
			OutputStream fOut = new FileOutputStream(out);
			try {
				if (iImage != null) {
					iImage.compress(iFormat, 100, fOut);
				} else {
					copyFile(is, fOut);
				}
			} finally {
				fOut.close();
			}
		} catch (IOException e) {
			// Callers get null when the file cannot be created or written.
			return null; // simple temp image failure would not hurt.
		}
		return Uri.fromFile(out);
	}

	private File getOutFile(File folder, String arg, String iGeneralFileName) {
		if (!iRandomFileName.isEmpty()) {
			//cleaning
			File f = new File(folder, iRandomFileName);
			f.delete();
		}
		// For example, a clock of 1700000012345 ms with extension "jpg" gives
		// "GingerRandomFile_2345.jpg"; only four digits of the time vary, so names repeat every
		// ten seconds.
		iRandomFileName = iGeneralFileName + "_" + (System.currentTimeMillis() % 10000) + "." + arg;
		File out = new File(folder, iRandomFileName);
		return out;
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private File prepareFolderForImages() {
		String root = Environment.getExternalStorageDirectory().toString();
		File imagesFolder = new File(root + "/TempImages");
		// A missing folder is created, while an existing one has every entry deleted; this is what
		// keeps only the newest image.
		if (!imagesFolder.isDirectory() || !imagesFolder.exists()) {
			imagesFolder.mkdirs();
		} else {
			//clean up and start over
			String[] children = imagesFolder.list();
			for (int i = 0; children != null && i < children.length; i++) {
			    new File(imagesFolder, children[i]).delete();
			}
		}
		return imagesFolder;
	}
}
