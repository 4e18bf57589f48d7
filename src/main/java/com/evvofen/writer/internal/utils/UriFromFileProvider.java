package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an image into the app's cache folder "images" and returns a Uri from GingerProvider under
 * FILE_PROVIDER_DOMAIN. Each call empties that folder, so only the latest file survives.
 */
public class UriFromFileProvider {
	private static final boolean DBG = false;
	private static UriFromFileProvider instance;
	private static final String TAG = "UriFromFileProvider";
	private static final String GINGER_TEMP_FILE_NAME = "GingerRandomFile";
	private static String iRandomFileName = "";
	/**
	 * Authority passed to GingerProvider.getUriForFile for every Uri this class returns.
	 */
	public static String FILE_PROVIDER_DOMAIN = "com.evvofen";
  private File iLastCreatedFile;

  public static UriFromFileProvider getInstance() { 
		if (instance == null) {
			instance = new UriFromFileProvider();
		}
		return instance;
	}

  public Uri getImageUriFromResource(Context context, int iResourceId, String iExtension, boolean iFlattenOnWhite) {
		return getImageUri(context, context.getResources().openRawResource(iResourceId), iExtension, iFlattenOnWhite, null);
	}

	/**Note: This function allows deleting last file in case of successive calls
	 */
	public Uri getImageUriFromByteArray(Context context, byte[] iImage, String arg, boolean iFlattenOnWhite) {
    InputStream is = new ByteArrayInputStream(iImage);
		return getImageUri(context, is, arg, iFlattenOnWhite, null);
	}
  
  /**Note: This function allows deleting last file in case of successive calls
   *  Will flatten on white iff it needs to flatten on white (i.e asked to and it is possible)
   */
  public Uri getImageUriFromBitmap(Context context, Bitmap iImage, String arg, boolean iFlattenOnWhite) {
    return getImageUri(context, null, arg, iFlattenOnWhite, iImage);
  }
  
  public Uri getImageUriFromBitmap(Context context, Bitmap iImage, String arg, boolean iFlattenOnWhite, String fileName) {
    return getImageUri(context, null, arg, iFlattenOnWhite, iImage, fileName);
  }
  
  /**
   * @return Uri for a file you may write to via IO stream (its empty)
   */
  public Uri getUriForWritableFile(Context context, String fileSuffix) {
      // Empties the folder and names a new file without creating it. The caller writes the
      // content. fileSuffix becomes the extension after the dot.
      File imagesFolder = prepareCachedFolderForImages(context, "images");
      File out = getOutFile(context, imagesFolder, fileSuffix, GINGER_TEMP_FILE_NAME);
      return GingerProvider.getUriForFile(context, FILE_PROVIDER_DOMAIN, out);
  }
	
  private Uri getImageUri(Context context, InputStream is, String arg, boolean iFlattenOnWhite, Bitmap iImage) {
    return getImageUri(context, is, arg, iFlattenOnWhite, iImage, GINGER_TEMP_FILE_NAME);
  }
  
  /**
   * @return
   * Uri for file, or null iff error
   */
  private Uri getImageUri(Context context, InputStream is, String arg, boolean iFlattenOnWhite, Bitmap iImage, String fileName) {
    File imagesFolder = prepareCachedFolderForImages(context, "images");
    File out = getOutFile(context, imagesFolder, arg, fileName);
		Bitmap.CompressFormat iFormat;
		// Case-sensitive: only "jpg" or "jpeg" gives JPEG, and anything else gives PNG.
		if (arg.equals("jpg") || arg.equals("jpeg"))
		  iFormat=Bitmap.CompressFormat.JPEG;
		else
      iFormat=Bitmap.CompressFormat.PNG;
    Bitmap myBitmap = null;
    Bitmap canvasBtmp = null;
    boolean inc = false;
    // Flattening decodes the input stream and draws it over an opaque white bitmap of the same
    // size. Transparent pixels then come out white, which matters for JPEG because JPEG has no
    // alpha.
    if (iFlattenOnWhite && is != null) {
      try {
        myBitmap = BitmapFactory.decodeStream(is);
        canvasBtmp = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), myBitmap.getConfig());
        // The white fill must come before drawBitmap, or it would cover the image.
        canvasBtmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(canvasBtmp);
        canvas.drawBitmap(myBitmap, 0, 0, null);
        // Set only when flattening finished. After an OutOfMemoryError it stays false and the
        // image is saved as given.
        inc = true;
      } catch(OutOfMemoryError e) {
        // fall back to saving the image as it is
      }
    }
		OutputStream fOut = null;
		try {
			out.createNewFile();
			fOut = new FileOutputStream(out);
			if (iFlattenOnWhite && inc) {
	      canvasBtmp.compress(iFormat, 100, fOut);
	      // Both bitmaps are created here, so they are recycled after compressing.
	      myBitmap.recycle();
	      canvasBtmp.recycle();
			} else if (iImage != null) {
				iImage.compress(iFormat, 100, fOut);
			} else {
				copyFile(is, fOut);
			}
		} catch (IOException e) {
			// The file stays on disk and getLastCreatedFile still returns it.
			return null; // simple temp image failure would not hurt.
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					// the image is written; a failed close changes nothing for the caller
				}
			}
		}
		return GingerProvider.getUriForFile(context, FILE_PROVIDER_DOMAIN, out);
	}

	private File getOutFile(Context context, File folder, String arg, String iGeneralFileName) {
		if (!iRandomFileName.isEmpty()) {
			//cleaning
			File f = new File(folder, iRandomFileName);
			f.delete();
		}
		iRandomFileName = iGeneralFileName + "_" + (System.currentTimeMillis() % 10000) + "." + arg;
      // Recorded before anything is written, so this can name a file whose write failed.
      iLastCreatedFile = new File(folder, iRandomFileName);
      return iLastCreatedFile;
  }

  /**
   * File last created in cache folder. Don't keep it, as the next call replaces it.
   */
  public File getLastCreatedFile() {
    return iLastCreatedFile;
  }
	
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	
  /**
   * Creates the given folder in the cache dir if needed and deletes the files in it.
   */
  private File prepareCachedFolderForImages(Context context, String iDir) {
    File imagesFolder = context.getCacheDir();
    // Without a cache dir this returns null.
    if (imagesFolder==null)
      return null;
    imagesFolder= new File(imagesFolder, iDir);
    // Creates the folder if missing; otherwise deletes its files.
    if (!imagesFolder.exists()) {
      imagesFolder.mkdirs();
	  } else {
	    //clean up
	    File[] filesToDelete = imagesFolder.listFiles(); 
	    // listFiles returns null on an I/O error or when the path is not a directory.
	    if (filesToDelete!=null)
        for (File iFile2Delete : filesToDelete) {
          iFile2Delete.delete();
        }
	  }
    return imagesFolder;
  }

}
