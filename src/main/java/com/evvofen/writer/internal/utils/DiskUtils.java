package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * <h1>DiskUtils</h1> A static methods class containing disk related functionalities
 */
public class DiskUtils {

    private static final String TAG = "DiskUtils";
	private static final boolean DBG = false;
	public static final long ONE_MB = 1024 * 1024;
	public static final long ONE_KB = 1024;
	private static final long FILE_COPY_BUFFER_SIZE 		= 1024 * 1024 * 30;

	static File sDir;

	/**
	 * get the "files" directory of the application.
	 * */
	public static File getFilesDir(Context context, boolean usePrivateDirectory) {
		// The first result is cached for the process. Later calls return it and ignore both
		// arguments. If getExternalFilesDir returns null, nothing is cached, and the next call
		// chooses again.
		if (sDir != null)
			return sDir;

		// External storage is used only when the caller allows it and isFilesDirExternal holds:
		// permission granted, storage mounted, and at least MIN_DISK_SPACE_REQUIRED_MB free.
		if (!usePrivateDirectory && isFilesDirExternal(context))
			sDir = context.getExternalFilesDir(null);
		else // use the legacy location (under "data")
			sDir = context.getFilesDir();

		return sDir;
	}

	/**
	 * if permission enabled and external storage writable - return true, else
	 * return false
	 */
	public static boolean isFilesDirExternal(Context context) {

		if (Utils.checkForPermission(context,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false)
			return false;

		// check if external storage is available for write operations
		boolean isExternalStorageStateWritable = isExternalStorageWritable();
		// Passing true measures free space under the external storage directory, not the data
		// directory.
		if (isExternalStorageStateWritable)
			isExternalStorageStateWritable = haveEnoughDiskSpace(context, true);
		return isExternalStorageStateWritable;
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}

	/* Checks if external storage is available to at least read */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	// Minimum disk space required to be available AFTER operations is done
	// (otherwise - won't allow operation)
	public static final int MIN_DISK_SPACE_REQUIRED_MB = 20;

	public static boolean haveEnoughDiskSpace(Context context) {
		// The result of isFilesDirExternal picks the volume. true measures the external storage
		// directory, false measures the data directory.
		return haveEnoughDiskSpace(context, isFilesDirExternal(context));
	}

	public static boolean haveEnoughDiskSpace(Context context,
			boolean usePrivateDirectory) {
		long freeSpaceIfCopying = getDiskFreeMemory(usePrivateDirectory);

		// The threshold is inclusive: exactly 20 MB free passes.
		if (freeSpaceIfCopying >= MIN_DISK_SPACE_REQUIRED_MB)
			return true;

		return false;
	}

	/**
	 * Calculate and return the disk's total space in MB
	 */
	public static long getDiskTotalMemory(boolean usePrivateDirectory) {
		File path;
		if (usePrivateDirectory)
			path = Environment.getExternalStorageDirectory();
		else
			path = Environment.getDataDirectory();

		StatFs stat = new StatFs(path.getAbsolutePath());

		// Integer division truncates to whole MB. For example, 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000 bytes, which gives 3906.
		long totalSize = stat.getBlockCountLong() * stat.getBlockSizeLong()
				/ (ONE_MB);

		return totalSize;
	}

	/**
	 * Calculate and return the disk's free space in MB
	 */
	public static long getDiskFreeMemory(boolean usePrivateDirectory) {
		File path;
		if (usePrivateDirectory)
			path = Environment.getExternalStorageDirectory();
		else
			path = Environment.getDataDirectory();

		StatFs stat;
		try {
			stat = new StatFs(path.getAbsolutePath());
		} catch (RuntimeException e) {
			return 0;
		}

			long freeSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong()
				/ (ONE_MB);

		return freeSize;
	}

	/**
	 * Calculate and return the disk's used space in MB
	 */
	public static long getDiskBusyMemory(boolean usePrivateDirectory) {
		File path;
		if (usePrivateDirectory)
			path = Environment.getExternalStorageDirectory();
		else
			path = Environment.getDataDirectory();

		StatFs stat = new StatFs(path.getAbsolutePath());

		long totalMemory = stat.getBlockCountLong() * stat.getBlockSizeLong()
				/ (ONE_MB);
		long freeMemory = stat.getAvailableBlocksLong() * stat.getBlockSizeLong()
				/ (ONE_MB);

		// Total and free are each truncated before subtracting, so the result can differ by 1 MB
		// from the busy bytes divided by ONE_MB.
		return (totalMemory - freeMemory);
	}

	/**
	 * Children are deleted before their parent because File.delete does not remove a non-empty
	 * directory. Failed deletes are not reported.
	 */
	public static void recursiveDelete(File file) {
		// Recursively delete all contents.
		if (file.isDirectory()) {
			if (file.listFiles() != null) {
				for (File innerFile : file.listFiles()) {
					recursiveDelete(innerFile);
				}
			}
		}
		file.delete();
	}

	public static void recursivePrintFileList(File file, String tag) {

		// Recursively print all contents.
		if (file.isDirectory()) {
			if (file.listFiles() != null) {
				for (File innerFile : file.listFiles()) {
					recursivePrintFileList(innerFile, tag);
				}
			}
		}
		// Post-order: each directory is logged after its contents.
		Log.d(tag, file.getAbsolutePath());
	}

	/**
	 * search recursively (current file and sub directories) for a match:
	 * <p> file.getAbsolutePath().contains(pathPart)
	 * <p> file.getName().contains(otherPart)
	 */
	public static File findFile(File file, String pathPart, String otherPart) {
		// Only regular files match. The path and the name must each contain their part. The first
		// match in depth-first listing order wins.
		if (file.isFile() && file.getAbsolutePath().contains(pathPart)) {
			if (file.getName().contains(otherPart))
				return file;
		}

		if (file.isDirectory()) {
			File[] innerFiles = file.listFiles();
			// An unlistable directory stops the search and returns null, even if other branches
			// are still unvisited.
			if (innerFiles == null)
				return null;
			for (File innerFile : innerFiles) {
				File match = findFile(innerFile, pathPart, otherPart);
				if (match != null)
					return match;
			}
		}

		return null;
	}

	public static String readFully(InputStream is) throws IOException {
		byte[] buf = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (true) {
			int readCount = is.read(buf);
			if (readCount == -1) {
				break;
			}
			baos.write(buf, 0, readCount);
		}
		byte[] result = baos.toByteArray();
		baos.close();
		// The bytes are decoded with the platform default charset.
		return new String(result);
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	public static void copyDirFromAssets(String aInputPath, String aOutputPath,
			AssetManager aAssets) throws Throwable {
		DiskUtils.copyDir(aInputPath, aOutputPath, false, aAssets);
	}

	public static void copyDir(String aInputPath, String aOutputPath,
			boolean shouldDeleteAfterCopy) throws Throwable {
		DiskUtils.copyDir(aInputPath, aOutputPath, shouldDeleteAfterCopy, null);
	}

	private static void copyDir(String aInputPath, String aOutputPath,
			boolean shouldDeleteAfterCopy, AssetManager aAssets)
			throws Throwable {

		GenericFile src = new GenericFile(aInputPath, aAssets);

		// With an AssetManager the source path is resolved inside the assets; without one, it is
		// resolved on disk.
		if (!src.exists() || !src.isDirectory()) {
			throw new FileNotFoundException(
					"srcFolderPath param does not exists or it is not directory -"
							+ aInputPath);
		}

		File dst = new File(aOutputPath);
		boolean dstExisted = dst.exists();
		if (!dstExisted) {
			dst.mkdirs();
		}

		try {
			DiskUtils.copyDirectory(src, dst, true);
		} catch (Throwable e) { // serious error - delete targed folder if created here
			if (!dstExisted) {
				DiskUtils.recursiveDelete(dst);
			}
			throw e;
		}

		// The source is removed only after the copy finished without throwing.
		if (shouldDeleteAfterCopy) {
			DiskUtils.recursiveDelete(src);
		}
	}

	private static void copyDirectory(GenericFile srcDir, File destDir,
			boolean preserveFileDate) throws IOException {
		doCopyDirectory(srcDir, destDir, null, preserveFileDate, null);
	}

	private static void doCopyDirectory(GenericFile srcDir, File destDir,
			FileFilter filter, boolean preserveFileDate,
			List<String> exclusionList) throws IOException {
		// recurse
		GenericFile[] srcFiles = (GenericFile[]) (filter == null ? srcDir
				.listFiles() : srcDir.listFiles(filter));
		if (srcFiles == null) { // null if abstract pathname does not denote a
								// directory, or if an I/O error occurs
			throw new IOException("Failed to list contents of " + srcDir);
		}
		if (destDir.exists()) {
			if (destDir.isDirectory() == false) {
				throw new IOException("Destination '" + destDir
						+ "' exists but is not a directory");
			}
		} else {
			// mkdirs returns false when the directory already exists, so the isDirectory check
			// keeps a directory created in between from counting as a failure.
			if (!destDir.mkdirs() && !destDir.isDirectory()) {
				throw new IOException("Destination '" + destDir
						+ "' directory cannot be created");
			}
		}
		if (destDir.canWrite() == false) {
			throw new IOException("Destination '" + destDir
					+ "' cannot be written to");
		}
		for (GenericFile srcFile : srcFiles) {
			File dstFile = new File(destDir, srcFile.getName());
			// Exclusions are compared against the source's canonical path, not its plain path.
			if (exclusionList == null
					|| !exclusionList.contains(srcFile.getCanonicalPath())) {
				if (srcFile.isDirectory()) {
					doCopyDirectory(srcFile, dstFile, filter,
							preserveFileDate, exclusionList);
				} else {
					doCopyFile(srcFile, dstFile, preserveFileDate);
				}
			}
		}

		// Do this last, as the above has probably affected directory metadata
		if (preserveFileDate) {
			destDir.setLastModified(srcDir.lastModified());
		}
	}

	private static void doCopyFile(GenericFile srcFile, File destFile,
			boolean preserveFileDate) throws IOException {
		if (destFile.exists() && destFile.isDirectory()) {
			throw new IOException("Destination '" + destFile
					+ "' exists but is a directory");
		}

		long expectedLengh = -1;
		// An asset's size is not known beforehand, so the byte count returned by copyAssetFile
		// becomes the expected length.
		if (srcFile.isFileAsset()) {
			expectedLengh = copyAssetFile(srcFile, destFile);
		} else {
			copyFile(srcFile, destFile);
			expectedLengh = srcFile.length();
		}

		long curLength = destFile.length();
		// This catches short copies, including a copyFile loop that stopped early on a zero
		// transfer.
		if (expectedLengh != curLength) {
			throw new IOException("Failed to copy full contents from '"
					+ srcFile + "' to '" + destFile + "' Expected length: "
					+ expectedLengh + " Actual: " + curLength);
		}
		if (preserveFileDate) {
			destFile.setLastModified(srcFile.lastModified());
		}
	}

	private static void copyFile(File source, File destination)
			throws IOException {
		FileInputStream input = null;
		FileChannel inputChannel = null;
		FileOutputStream output = null;
		FileChannel outputChannel = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(destination);
			inputChannel = input.getChannel();
			outputChannel = output.getChannel();
			long size = inputChannel.size();
			long pos = 0;
			long count = 0;
			while (pos < size) {
				// Each transfer moves at most 30 MB. For example, a 70 MB file goes in chunks of
				// 30, 30 and 10.
				count = size - pos > FILE_COPY_BUFFER_SIZE ? FILE_COPY_BUFFER_SIZE
						: size - pos;
				long transferred = outputChannel.transferFrom(inputChannel, pos, count);

				// can happen on IO issues such as device storage
				if (transferred == 0) {
					// Stopping here leaves a shorter file. doCopyFile's length check then turns
					// that into an IOException.
					break;
				}
				pos += transferred;
			}
		} finally {
			// The channels and streams are closed in argument order. A failure on one does not
			// stop the rest.
			closeQuietly(outputChannel, output, inputChannel, input);
		}

	}

	private static long copyAssetFile(GenericFile source, File destination) throws IOException {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = source.open();
			output = new FileOutputStream(destination);
			return Utils.copyStream(input, output);
		} finally {
			closeQuietly(output, input);
		}
	}

	/**
	 * Unconditionally close a set of <code>Closeable</code>.
	 * <p>
	 * Equivalent to {@link Closeable#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param closeables
	 *            the objects to close
	 */
	public static void closeQuietly(Closeable... closeables) {
		// A null array is ignored, and so are null elements.
		if (closeables == null)
			return;
		for (Closeable closeable : closeables) {
			closeQuietly(closeable);
		}
	}

	/**
	 * Unconditionally close an <code>InputStream</code>.
	 * <p>
	 * Equivalent to {@link InputStream#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * <p>
	 * Example code:
	 * 
	 * <pre>
	 * byte[] data = new byte[1024];
	 * InputStream in = null;
	 * try {
	 * 	in = new FileInputStream(&quot;foo.txt&quot;);
	 * 	in.read(data);
	 * 	in.close(); // close errors are handled
	 * } catch (Exception e) {
	 * 	// error handling
	 * } finally {
	 * 	DiskUtils.closeQuietly(in);
	 * }
	 * </pre>
	 * 
	 * @param input
	 *            the InputStream to close, may be null or already closed
	 */
	public static void closeQuietly(InputStream input) {
		closeQuietly((Closeable) input);
	}

	/**
	 * Unconditionally close an <code>OutputStream</code>.
	 * <p>
	 * Equivalent to {@link OutputStream#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * <p>
	 * Example code:
	 * 
	 * <pre>
	 * byte[] data = &quot;Hello, World&quot;.getBytes();
	 * 
	 * OutputStream out = null;
	 * try {
	 * 	out = new FileOutputStream(&quot;foo.txt&quot;);
	 * 	out.write(data);
	 * 	out.close(); // close errors are handled
	 * } catch (IOException e) {
	 * 	// error handling
	 * } finally {
	 * 	DiskUtils.closeQuietly(out);
	 * }
	 * </pre>
	 * 
	 * @param output
	 *            the OutputStream to close, may be null or already closed
	 */
	public static void closeQuietly(OutputStream output) {
		closeQuietly((Closeable) output);
	}

	/**
	 * Unconditionally close a <code>Closeable</code>.
	 * <p>
	 * Equivalent to {@link Closeable#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * <p>
	 * Example code:
	 * 
	 * <pre>
	 * Closeable closeable = null;
	 * try {
	 * 	closeable = new FileReader(&quot;foo.txt&quot;);
	 * 	// process closeable
	 * 	closeable.close();
	 * } catch (Exception e) {
	 * 	// error handling
	 * } finally {
	 * 	DiskUtils.closeQuietly(closeable);
	 * }
	 * </pre>
	 * 
	 * @param closeable
	 *            the object to close, may be null or already closed
	 */
	public static void closeQuietly(Closeable closeable) {
		// Only an IOException is swallowed. A runtime exception from close still propagates.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Unconditionally close a <code>Socket</code>.
	 * <p>
	 * Equivalent to {@link Socket#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * <p>
	 * 
	 * @param sock
	 *            the Socket to close, may be null or already closed
	 */
	public static void closeQuietly(Socket sock) {
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (IOException ioe) {
			// ignored
		}
	}

    public static void deleteFileFromUri(Uri path) {
        // Only the URI's path component is used, as a local file path. A null URI is ignored.
        if (path != null)
            deleteFile(new File(path.getPath()));
    }

    public static void deleteFile(File file) {
	    if(file.exists()) {
            file.delete();
        }
    }
}
