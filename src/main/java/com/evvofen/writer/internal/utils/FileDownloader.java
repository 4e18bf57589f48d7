/*
 * Downloads one or more URLs over HTTP into temporary files in the app's cache directory, each on
 * its own thread, and reports results to a DLManagerEvents listener. addDownloadRequest records
 * each URL in the shared iRequests table, which serves as the in-progress registry, and starts a
 * DownloadThread that removes its entry when it ends. For several URLs the caller's listener is
 * wrapped in MultifilesDLManagerEvents, which waits for every URL to reply and then sends one
 * combined success or one failure. The single shared instance comes from getInstance.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FileDownloader {
    public static final String TAG = "FileDownloader";
    private static final boolean DBG = false;

    /**
     * Created on the first getInstance call; later calls ignore their Context argument and return
     * this same object.
     */
    private static FileDownloader sInstance;
    private final Context iContext;

    /**
     * Keyed by URL; an entry lives from the moment a request is queued until its thread's finally
     * block runs. Hashtable locks each call, so worker threads can remove entries while callers
     * read.
     */
    private final Hashtable<String, DownloadRequest> iRequests;

    public static FileDownloader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FileDownloader(context);
        }

        return sInstance;
    }

    private FileDownloader(Context context) {
        iContext = context;
        iRequests = new Hashtable<String, FileDownloader.DownloadRequest>();
    }

    /**
     * Returns false without starting anything if any URL is already in progress, otherwise starts
     * one thread per URL and returns true. Example: for ["a","b"] the listener is wrapped and both
     * threads keep their temp files so the wrapper can hand over both.
     */
    public synchronized boolean addDownloadRequest(ArrayList<String> url, Object userData,
            DLManagerEvents listener) {
        boolean multiFiles = false;
        if (url.size() > 1) {
            listener = new MultifilesDLManagerEvents(url, listener);
            multiFiles = true;
        }

        // Every URL is checked before any is registered, so a rejected request leaves iRequests
        // unchanged.
        for (int i = 0; i < url.size(); i++) {
            if (isDownloadInPrgressOfUrl(url.get(i))) {
                return false;
            }
        }

        for (int i = 0; i < url.size(); i++) {
            DownloadRequest downloadRequest = new DownloadRequest(url.get(i), listener, userData);
            iRequests.put(url.get(i), downloadRequest);
            // For a single URL eraseFile is true, so the temp file is deleted as soon as
            // onDownloadSuccess returns; the listener has to read or copy it inside the callback.
            DownloadThread downloadThread = new DownloadThread(downloadRequest, !multiFiles);
            downloadThread.start();
        }

        return true;
    }

    public boolean isDownloadInPrgressOfUrl(String url) {
        return iRequests.containsKey(url);
    }

    /**
     * Linear scan over all pending requests, matching with each stored userData's equals method.
     */
    public boolean isDownloadInPrgressOfUserData(Object userData) {
        for (Map.Entry<String, DownloadRequest> entry : iRequests.entrySet()) {
            DownloadRequest record = entry.getValue();
            if (record.userData.equals(userData)) return true;
        }

        return false;
    }

    /**
     * One URL with its listener and the caller's userData; it is both the value stored in
     * iRequests and the object passed back in every callback.
     */
    public class DownloadRequest {
        private final String url;
        private final DLManagerEvents listener;
        private final Object userData;

        private DownloadRequest(String url, DLManagerEvents listener, Object userData) {
            this.url = url;
            this.listener = listener;
            this.userData = userData;
        }

        public String getUrl() {
            return url;
        }

        public Object getUserData() {
            return userData;
        }
    }

    /**
     * Callbacks run on the download thread, not the main thread. Plain requests get the File
     * overload; the multi-file wrapper calls the List overload on the original listener.
     */
    public interface DLManagerEvents {
        void onDownloadSuccess(DownloadRequest downloadRequest, File outputFile);

        void onDownloadSuccess(DownloadRequest downloadRequest, List<File> outputfiles);

        void onDownloadFailure(DownloadRequest downloadRequest, Throwable throwable);
    }

    /**
     * Collects the results of several downloads and reports them in one call
     */
    class MultifilesDLManagerEvents implements DLManagerEvents {
        /**
         * URLs still awaiting a reply, copied so the caller's list is not altered; each callback
         * removes one and an empty list means all have reported.
         */
        private final ArrayList<String> iUrl;
        private boolean hasFailed;
        private Throwable latestError;
        private final List<File> outputFiles;
        private final DLManagerEvents originalListener;

        public MultifilesDLManagerEvents(ArrayList<String> url,
                DLManagerEvents originalListener) {
            this.iUrl = new ArrayList<String>(url);
            this.hasFailed = false;
            this.originalListener = originalListener;
            this.outputFiles = new ArrayList<File>();
        }

        /**
         * DownloadThread only calls the single-file overload, so the wrapper never needs this one.
         */
        @Override
        public void onDownloadSuccess(DownloadRequest downloadRequest, List<File> outputfiles) {
            // Do nothing
        }

        /**
         * Synchronized because every URL's thread calls in concurrently and they share iUrl and
         * outputFiles.
         */
        @Override
        public synchronized void onDownloadSuccess(DownloadRequest downloadRequest, File outputFile) {
            outputFiles.add(outputFile);
            iUrl.remove(downloadRequest.url);

            checkIfAllDownloadsReplied(downloadRequest);
        }

        @Override
        public synchronized void onDownloadFailure(DownloadRequest downloadRequest, Throwable throwable) {
            this.hasFailed = true;
            this.latestError = throwable;

            iUrl.remove(downloadRequest.url);

            checkIfAllDownloadsReplied(downloadRequest);
        }

        /**
         * Acts only when the last URL has replied, and passes that last request to the original
         * listener. Example with three URLs where one fails: the two finished files are deleted
         * and one failure with the latest error is sent; if all succeed, the listener gets all
         * three files, which are deleted once it returns.
         */
        private void checkIfAllDownloadsReplied(DownloadRequest downloadRequest) {
            if (iUrl.isEmpty()) {
                if (hasFailed) {
                    for (File file : outputFiles) {
                        file.delete();
                    }

                    for (int i = 0; i < iUrl.size(); i++) {
                        iRequests.remove(iUrl.get(i));
                    }

                    outputFiles.clear();
                    originalListener.onDownloadFailure(downloadRequest, latestError);
                } else {
                    originalListener.onDownloadSuccess(downloadRequest, outputFiles);

                    for (File file : outputFiles) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Downloads one request into a temp file; the finally block removes the URL from iRequests
     * whatever the outcome, so it can be requested again after the thread ends.
     */
    private class DownloadThread extends Thread {
        private final DownloadRequest request;
        private final boolean eraseFile;

        public DownloadThread(DownloadRequest request) {
            this.request = request;
            this.eraseFile = true;
        }

        public DownloadThread(DownloadRequest request, boolean eraseFile) {
            this.request = request;
            this.eraseFile = eraseFile;
        }

        @Override
        public void run() {
            FileOutputStream outstream = null;
            File tmpFile = null;
            try {

                tmpFile = createTempFile();

                outstream = new FileOutputStream(tmpFile);

                this.downloadFile(request.url, outstream);
                outstream.close();
                outstream = null;

                // The listener runs before the finally block, so during the callback the URL still
                // counts as in progress and the temp file still exists.
                request.listener.onDownloadSuccess(request, tmpFile);
            } catch (Throwable throwable) {
                // The partial file is deleted only after the listener has been told.
                request.listener.onDownloadFailure(request, throwable);
                if (tmpFile != null) tmpFile.delete();
            } finally {
                iRequests.remove(request.url);

                if (outstream != null) {
                    try {
                        outstream.close();
                    } catch (IOException e) {
                    }
                }

                // When eraseFile is false the file is left for MultifilesDLManagerEvents to
                // delete.
                if (eraseFile && tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }

        /**
         * With a null suffix File.createTempFile appends ".tmp"; it also inserts a unique part
         * after the prefix.
         */
        private File createTempFile() throws IOException {
            File cacheDir = iContext.getCacheDir();
            final String suffixAppendOn = null;
            return File.createTempFile("data_" + System.currentTimeMillis(), suffixAppendOn,
                    cacheDir);
        }

        /**
         * Streams the response body to outputStream in 4096-byte chunks and closes that stream
         * itself in finally. Always returns null; success is signalled only by returning without
         * an exception.
         */
        protected String downloadFile(String url, FileOutputStream outputStream) throws Throwable {
            InputStream inputStream = null;

            HttpURLConnection urlConnection = null;
            try {

                URL urlObj = new URL(url);

                // The connection is wrapped by Firebase Performance so the request is measured;
                // both timeouts are 12 seconds.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                urlConnection.setConnectTimeout(12000);
                urlConnection.setReadTimeout(12000);
                urlConnection.connect();
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // goes to the error branch.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    inputStream = urlConnection.getInputStream();

                    byte[] buf = new byte[4096];
                    int bytesRead = -1;

                    while ((bytesRead = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, bytesRead);
                    }
                } else {
                    ServerHttpException theServerHttpException = new ServerHttpException(url,
                            urlConnection.getResponseCode(), "Http error - "
                            + urlConnection.getResponseCode() + " "
                            + urlConnection.getResponseMessage(), "");

                    throw theServerHttpException;

                }
            } catch (Exception e) {
                throw new Exception("Error with downloading file: " + url + " \nCaused by: "
                        + e.getCause());

            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }

                if (urlConnection != null) urlConnection.disconnect();

            }

            return null;
        }
    }
}
