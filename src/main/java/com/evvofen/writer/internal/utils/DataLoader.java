/*
 * Fetches the bytes behind a URL through three tiers: an in-memory map keyed by URL, a per-URL
 * file in a cache folder, and an HTTP download. It then delivers them to listeners on the main
 * thread. load checks the memory map first; otherwise it joins the LoaderThread already fetching
 * that URL or starts a new one, so concurrent requests for one URL share one fetch. The thread
 * reads the file copy or downloads and saves it, stores the bytes in memory and passes them to
 * notifyDataLoaded, which decodes a BitmapDrawable for ImageLoaderListener instances before
 * posting callbacks. Cancel and an optional timeout both stop a fetch through the thread's abort
 * flag.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeoutException;

/**
 * Downloads data from URL.
 * Supports caching.
 * If required caches data to file and passes downloaded data as Bitmap into listener.
 * Main purpose downloading images.
 */
public class DataLoader
{
    private static final String TAG = "DataLoader";

    private static final boolean DBG = false;

    /**
     * These modes pick the folder for file copies; any value other than 1 or 2, not only
     * CACHE_MODE_OFF, leaves CACHE_FOLDER null and turns file caching off.
     */
    public static final int CACHE_MODE_OFF = 0;
    public static final int CACHE_MODE_SAVE_IN_CACHE_FOLDER = 1;
    public static final int CACHE_MODE_SAVE_IN_DATA_FOLDER = 2;

    private final Context iContext;
    /**
     * Maps a URL to its downloaded bytes; dataLoaded fills it only while iEnableCaching is true
     * and iGiphyLoader is false. Hashtable methods are synchronized, and loader threads write here
     * while callers read.
     */
    private final Hashtable<String, byte[]> iDataCache = new Hashtable<>();
    /**
     * Maps a URL to the thread currently fetching it. The entry is removed by cancel, by the
     * timeout task or when run finishes; after that a new load starts a fresh thread unless the
     * bytes are in iDataCache.
     */
    private final Hashtable<String, LoaderThread> iLoadingThreads = new Hashtable<>();
    /**
     * Every listener callback and the timeout task run through this main-thread handler.
     */
    private final Handler iUIHandler = new Handler(Looper.getMainLooper());
    private final String CACHE_FOLDER;

    /**
     * Static, so size cleanup runs one at a time across every DataLoader instance, including
     * instances that share a folder.
     */
    private static final Object mLock = new Object();

    // Clean up configurations
    private final static long CACHE_FOLDER_SIZE_LIMIT = 1024 * 1024 * 100;
    /**
     * Cleanup starts once the folder holds 100 MiB (104857600 bytes) and deletes the oldest files
     * until about 5 MiB remain; see checkIfCacheSizeLimitExceeded.
     */
    private final static long CACHE_FOLDER_CUT_TO_SIZE = 1024 * 1024 * 5;

    /**
     * Gates only the in-memory map; file caching depends solely on the cache mode.
     */
    private boolean iEnableCaching;

    // When set, listeners get the raw data without in-memory caching or image decoding
    private boolean iGiphyLoader;

    public DataLoader(Context aContext)
	{
		this(aContext, CACHE_MODE_SAVE_IN_CACHE_FOLDER);
	}

	public DataLoader(Context aContext, final int aCacheMode)
	{
        this(aContext, aCacheMode, "DataLoaderFiles");
	}

    /**
     * aFolderName is appended to the app's cache or files directory, and the folder is created
     * here, before any file is written into it.
     */
    public DataLoader(Context aContext, final int aCacheMode, final String aFolderName)
    {
        this.iContext = aContext;

        if (aCacheMode == CACHE_MODE_SAVE_IN_CACHE_FOLDER)
            CACHE_FOLDER = aContext.getCacheDir().getAbsolutePath() + File.separator + aFolderName;
        else if (aCacheMode == CACHE_MODE_SAVE_IN_DATA_FOLDER)
            CACHE_FOLDER = aContext.getFilesDir().getAbsolutePath() + File.separator + aFolderName;
        else
            CACHE_FOLDER = null;

        if (CACHE_FOLDER != null)
        {
            final File aFile = new File(CACHE_FOLDER);
            if (!aFile.exists())
                aFile.mkdirs();
        }

        iEnableCaching = true;
        iGiphyLoader = false;
    }

    public void load(final String aUrl, final DataLoaderListener aListener)
    {
        load(aUrl, null, aListener);
    }

    /**
     * Downloads data from web.
     * If caching is ON - first of all checks if there is any cached data.
     * If no cached data - downloads from web.
     * If requested to save file and caching is ON - saves downloaded data in cache folder.
     *  
     * @param aUrl URL to download data from
     * @param aTimeout - in milliseconds
     * @param aListener optional listener
     */
    public void load(final String aUrl, final Integer aTimeout, final DataLoaderListener aListener)
    {
        // If cache is ON - check if data is cached
        final byte[] aData = iDataCache.get(aUrl);
        // On a memory hit the bytes are delivered without a thread; for an ImageLoaderListener
        // they are decoded again on the calling thread, because no drawable is passed in.
        if (aData != null)
        {
            notifyDataLoaded(aUrl, aData, aListener, null);
        }
        else
        {
            final LoaderThread aLoader = iLoadingThreads.get(aUrl);
            // A thread for this URL is already running, so the listener joins it and no second
            // fetch starts; the timeout given to this call is then ignored.
            if (aLoader != null)
            {
                aLoader.addListener(aListener);
            }
            else
            {
                // The thread is registered before start so that a load for the same URL arriving
                // while it runs finds it.
                final LoaderThread aNewLoader = new LoaderThread(aUrl, aTimeout, aListener);
                iLoadingThreads.put(aUrl, aNewLoader);
                aNewLoader.start();
            }
        }
    }

    public void cancel(final String aUrl)
    {
        // Removing the entry first means a later load for this URL starts a new thread rather than
        // joining the cancelled one.
        final LoaderThread aLoader = iLoadingThreads.remove(aUrl);
        if (aLoader != null)
            aLoader.cancel();
    }

    public void clearChachedData()
    {
        if (iDataCache != null)
            iDataCache.clear();
    }

    /**
     * One fetch of one URL, with every listener waiting on it. The listener list, iLoadedData and
     * iDrawableFromData are guarded by the thread's own monitor, because addListener runs on the
     * caller's thread while notification runs on this one.
     */
    private class LoaderThread extends Thread
    {
        private final ArrayList<DataLoaderListener> iListeners = new ArrayList<>();
        private final String iUrl;
        private final Integer iTimeout;
        /**
         * Set by cancel or by the timeout task. It is checked between chunks of a download and
         * after the download returns, and both setters check it so that only one of them reports.
         */
        private boolean iAbort;
        /**
         * Holds the first drawable decoded for this URL and reuses it for every later
         * ImageLoaderListener, so the bytes are decoded once per thread, at the size the first
         * notified image listener asked for.
         */
        private BitmapDrawable iDrawableFromData;
        /**
         * Set once listeners have been notified, so a listener joining later still gets the data.
         */
        private byte[] iLoadedData;
        /**
         * Runs on the main thread iTimeout ms after being posted, unless it was removed first. It
         * marks the load aborted, reports a TimeoutException to the listeners and drops the map
         * entry; the download stops at its next chunk and run then skips saving.
         */
        private final Runnable iTimeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (iAbort)
                    return;
                iAbort = true;
                failedToDownload(new TimeoutException("Download timeout " + iTimeout + "ms is over without getting all requested data from " + iUrl));
                iLoadingThreads.remove(iUrl);
            }
        };

        public LoaderThread(final String aUrl, final Integer aTimeout, final DataLoaderListener aListener)
        {
            this.iUrl = aUrl;
            this.iTimeout = aTimeout;
            addListener(aListener);
        }

        /**
         * Listeners are compared with equals, so adding one twice has no effect, and null is
         * ignored. A listener added after dataLoaded has run is notified at once with the stored
         * bytes.
         */
        public void addListener(final DataLoaderListener aListener)
        {
            if (aListener == null)
                return;

            synchronized (this)
            {
                // Make sure that listener was not added before
                if (iListeners.contains(aListener))
                    return;

                iListeners.add(aListener);

                if (iLoadedData != null)
                    notifyListener(aListener, iUrl, iLoadedData);
            }
        }

        @Override
        public void run()
        {
            try
            {
                // Before downloading data from web - check if it saved to file
                final byte[] aDataFromFile = loadDataFromFile(iUrl);
                // A file hit skips both the timeout and the network, and the file is not
                // rewritten.
                if (aDataFromFile != null)
                {
                    // Data found in file - notify listeners
                    dataLoaded(iUrl, aDataFromFile);
                    return;
                }

                // Start timeout watch
                if (iTimeout != null)
                    iUIHandler.postDelayed(iTimeoutTask, iTimeout);

                // No data file - download from Web
                final byte[] aData = downloadDataFromWeb(iUrl);

                // Stop timeout watch
                if (iTimeout != null)
                    iUIHandler.removeCallbacks(iTimeoutTask);

                // An abort during the download, by cancel or timeout, has already informed the
                // listeners and may have left the data null, so nothing is saved or delivered.
                if (iAbort == true)
                    return;

                // New data from web loaded - save it in file and in cache
                newDataLoaded(iUrl, aData);
            }
            catch (final Throwable aEx)
            {
                Log.w(TAG, "Unable to download data !", aEx);
                // Network, stream and decoding errors thrown on this thread land here, and every
                // listener gets onDataLoadFailure; finally still removes the map entry.
                failedToDownload(aEx);
            }
            finally
            {
                    // Runs on every exit, including the file hit and the aborted path, so the URL
                    // no longer counts as loading.
                    iLoadingThreads.remove(iUrl);
            }
        }

        private byte[] loadDataFromFile(final String aUrl)
        {
            if (isFileCachingOff())
                return null;

            // Touching lastModified below counts a read as recent use, so cleanup, which deletes
            // by oldest lastModified, keeps files that are still being read.
            final File aFile = urlToFile(aUrl);
            if (!aFile.exists())
                return null;

            // update last change time for history
            aFile.setLastModified(new Date().getTime());

            // Read file to byte array
            FileInputStream aInput = null;
            try
            {
                aInput = new FileInputStream(aFile);
                // File reads pass false, so the abort flag is not checked while reading from disk.
                return readStream(aInput, false);
            }
            catch (final Throwable aEx)
            {
                Log.w(TAG, "Unable to load data from file !", aEx);
            }
            finally
            {
                closeStream(aInput);
            }

            return null;
        }

        private void failedToDownload(final Throwable aEx)
        {
            synchronized (this)
            {
                for (final DataLoaderListener aListener : iListeners)
                {
                    iUIHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            aListener.onDataLoadFailure(iUrl, aEx);
                        }
                    });
                }
            }
        }

        /**
         * Only the first of cancel or the timeout reports; each listener then gets
         * onDataLoadCancel on the main thread.
         */
        private void cancel()
        {
            if (iAbort)
                return;
            iAbort = true;

            synchronized (this)
            {
                for (final DataLoaderListener aListener : iListeners)
                {
                    iUIHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            aListener.onDataLoadCancel(iUrl);
                        }
                    });
                }
            }
        }

        /**
         * called by loader thread.
         * Saves new data from web in file and in cache
         * and notifies all listeners.
         *
         * @param aUrl requested url
         * @param aData downloaded data
         */
        private void newDataLoaded(final String aUrl, final byte[] aData)
        {
            // Save data in file
            saveDataToFile(aUrl, aData);

            // notify about new data loaded
            dataLoaded(aUrl, aData);
        }

        /**
         * called by loader thread.
         * notifies all listeners in UI thread about data loaded.
         *
         * @param aUrl requested url
         * @param aData downloaded/loaded data
         */
        private void dataLoaded(final String aUrl, final byte[] aData)
        {
            synchronized (this)
            {
                // Stored before notifying, so that addListener serves any listener added from this
                // point on.
                iLoadedData = aData;
                // Giphy loader passes raw data without caching or decoding
                if (!iGiphyLoader && iEnableCaching)
                    iDataCache.put(aUrl, aData);
                for (final DataLoaderListener aListener : iListeners)
                    notifyListener(aListener, aUrl, aData);
            }
        }

        /**
         * With iGiphyLoader set, the raw bytes go straight to onDataLoaded; otherwise
         * notifyDataLoaded decodes if needed, and the drawable it returns is kept for the next
         * listener.
         */
        private void notifyListener(final DataLoaderListener aListener, final String aUrl, final byte[] aData)
        {
            if (iGiphyLoader)
                iUIHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        aListener.onDataLoaded(aUrl, aData);
                    }
                });
            else
            {
                final BitmapDrawable aDrawable = notifyDataLoaded(aUrl, aData, aListener, iDrawableFromData);
                if (aDrawable != null)
                    iDrawableFromData = aDrawable;
            }
        }

        private byte[] downloadDataFromWeb(final String aUrl) throws Throwable
        {
            HttpURLConnection aHttpUrlConnection = null;
            BufferedInputStream aIn = null;

            // The connection is wrapped by Firebase Performance monitoring; reading starts only
            // after getInputStream succeeds and the abort flag is still clear.
            try
            {
                // Open HttpURLConnection on URL address
                aHttpUrlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(aUrl).openConnection());

                // Create in stream
                aIn = new BufferedInputStream(aHttpUrlConnection.getInputStream());

                // Stop if download was aborted
                if (iAbort)
                    return null;

                // General stream reading
                return readStream(aIn, true);
            }
            finally
            {
                // Close stream
                closeStream(aIn);
                // Disconnect connection
                if (aHttpUrlConnection != null)
                    aHttpUrlConnection.disconnect();
            }
        }

        private byte[] readStream(final InputStream aInput, final boolean aAbortIfNeeded) throws IOException
        {
            return toByteArray(aInput, aAbortIfNeeded);
        }

        /**
         * Reads in 4096-byte chunks until end of stream. When aCheckAbort is true and iAbort is
         * seen after a read, it returns null and discards what was read. An empty stream yields an
         * empty array.
         */
        private byte[] toByteArray(final InputStream aInput, final boolean aCheckAbort) throws IOException
        {
            byte[] aBuffer = new byte[4096];
            final ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
            do
            {
                final int aReaded = aInput.read(aBuffer);
                if (aReaded == -1)
                    break;

                // If requested to abort - do abortion
                if (aCheckAbort && iAbort)
                {
                    Utils.closeStream(aOutput);
                    return null; // Operation aborted by user
                }

                aOutput.write(aBuffer, 0, aReaded);
            }
            while (true);
            final byte[] aData = aOutput.toByteArray();
            aOutput.close();

            return aData;
        }

        private void closeStream(final InputStream aInput)
        {
            try
            {
                if (aInput != null)
                    aInput.close();
            }
            catch (final IOException aEx)
            {
                Log.w(TAG, "Unable to close input stream !", aEx);
            }
        }
    }

    /**
     * Writes bytes into the file cache without touching the memory map or any loader, so a later
     * load of that URL finds them on disk.
     */
    public void cashDataToFileManually(final String aUrl, final byte[] data)
    {
        saveDataToFile(aUrl, data);
    }

    /**
     * A failed write is only logged, so the download is still delivered, and the size check runs
     * even then.
     */
    private void saveDataToFile(final String aUrl, final byte[] aData)
    {
        if (isFileCachingOff())
            return;

        final File aFile = urlToFile(aUrl);

        // If file already exists - delete it.
        if (aFile.exists())
            aFile.delete();

        FileOutputStream aOutput = null;
        try
        {
            aOutput = new FileOutputStream(aFile);
            aOutput.write(aData);
        }
        catch (final Throwable aEx)
        {
            Log.w(TAG, "Unable to save data to file !", aEx);
        }
        finally
        {
            Utils.closeStream(aOutput);
        }

        checkIfCacheSizeLimitExceeded();
    }

    /**
     * Works on the folder's direct contents. Example: with 110 MiB present, the amount to free is
     * 110 − 5 = 105 MiB, so files are deleted oldest first until at least 105 MiB are gone,
     * leaving about 5 MiB.
     */
    private void checkIfCacheSizeLimitExceeded()
    {
        final File aCacheFolder = new File(CACHE_FOLDER);
        if (!aCacheFolder.exists() || !aCacheFolder.isDirectory())
            return;

        synchronized (mLock)
        {
            long aLengthCurrent = 0;

            final File[] aFiles = aCacheFolder.listFiles();

            for (File aFile : aFiles)
                aLengthCurrent += aFile.length();

            // Below 100 MiB nothing is deleted.
            if (aLengthCurrent < CACHE_FOLDER_SIZE_LIMIT)
                return;

            final long aCacheFolderCutToSize = aLengthCurrent - CACHE_FOLDER_CUT_TO_SIZE;

            long aDeletedSize = 0;

            // sort files from the oldest to the newest
            Arrays.sort(aFiles, new Comparator<File>()
            {
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            // delete oldest files until enough bytes are freed
            for (File aFile : aFiles)
            {
                final long aFileSize = aFile.length();
                // A file that fails to delete does not count toward the freed total.
                if (aFile.delete())
                    aDeletedSize += aFileSize;

                if (aDeletedSize >= aCacheFolderCutToSize)
                    return;
            }
        }
    }

    /**
     * The file name is the decimal String.hashCode of the URL, which can be negative, for example
     * "-1234".
     */
    private File urlToFile(final String aUrl)
    {
        final String aFileName = aUrl.hashCode() + "";
        final String aFullFileName = CACHE_FOLDER + "/" + aFileName;
        return new File(aFullFileName);
    }

    /**
     * notifies listener about new data
     * @param aUrl requested url
     * @param aData new data
     * @param aListener listener to notify
     */
    private BitmapDrawable notifyDataLoaded(final String aUrl, final byte[] aData, final DataLoaderListener aListener, BitmapDrawable aDrawable)
    {
        // Returns the drawable to reuse: the one passed in, a newly decoded one, or null when
        // decoding failed or the listener is not an ImageLoaderListener. Decoding runs on the
        // calling thread; only the callbacks are posted to the main thread.
        if (aListener == null)
            return aDrawable;

        final ImageLoaderListener imageListener = (aListener instanceof ImageLoaderListener ? (ImageLoaderListener) aListener : null);
        if (imageListener != null && aDrawable == null) {
            // Lets prepare bitmap drawable (if possible)
            Bitmap aBitmap;
            // When both required dimensions are positive, BitmapUtils decodes at a size fitted to
            // them; otherwise the full image is decoded.
            if (imageListener.reqWidth > 0 && imageListener.reqHeight > 0)
                aBitmap = BitmapUtils.decodeBitmapForSize(aData, imageListener.reqWidth, imageListener.reqHeight, imageListener.reqSmallerThenSize);
            else
                aBitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length);
            aDrawable = aBitmap != null ? new BitmapDrawable(iContext.getResources(), aBitmap) : null;
        }

        final BitmapDrawable drawableFromData = aDrawable;

        iUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Continue as usual
                if (imageListener != null) {
                    if (drawableFromData != null)
                        imageListener.onImageLoaded(aUrl, drawableFromData);
                    else {
                        Log.w(TAG, "Unable to decode image from url - " + aUrl);
                        imageListener.onImageDecodeFailure(aUrl);
                    }
                }

                // Image listeners get this call too, after the image callback;
                // ImageLoaderListener's own onDataLoaded does nothing unless overridden.
                aListener.onDataLoaded(aUrl, aData);
            }
        });

        return aDrawable;
    }

    public boolean isFileCachingOff() {
        return CACHE_FOLDER == null;
    }

    public void setEnableCaching(final boolean aCaching) {
        iEnableCaching = aCaching;
    }

    public void setAsGiphyLoader() {
        iGiphyLoader = true;
    }

    public interface DataLoaderListener
    {
        public void onDataLoaded(final String aUrl, final byte[] aData);

        public void onDataLoadCancel(final String aUrl);

        public void onDataLoadFailure(final String aUrl, final Throwable aEx);
    }

    /**
     * DataLoader reads the required size while decoding, so set it before calling load; a shared
     * thread decodes only for the first image listener it notifies.
     */
    public static abstract class ImageLoaderListener implements DataLoaderListener
    {
        private int reqWidth = 0;
        private int reqHeight = 0;
        private boolean reqSmallerThenSize = true;

        @Override
        public void onDataLoaded(String aUrl, byte[] aData) { }

        public abstract void onImageLoaded(final String aUrl, final BitmapDrawable aBitmapDrawable);

        public void onImageDecodeFailure(final String aUrl) { }

        /**
         * The two-argument form also resets reqSmallerThenSize to true.
         */
        public void setRequiredSize(final int aReqWidth, final int aReqHeight)
        {
            this.reqWidth = aReqWidth;
            this.reqHeight = aReqHeight;
            this.reqSmallerThenSize = true;
        }

        public void setRequiredSize(final int aReqWidth, final int aReqHeight, final boolean aSmallerThenSize)
        {
            this.reqWidth = aReqWidth;
            this.reqHeight = aReqHeight;
            this.reqSmallerThenSize = aSmallerThenSize;
        }
    }
}
