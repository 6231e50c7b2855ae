/*
 * Copies an HTTP resource into the public Download folder on a background AsyncTask and reports
 * start, percentage progress and finish to optional listeners on the UI thread. The execute
 * parameters give the target file name and the URL that is fetched, while every callback reports
 * the file name and URL given to the constructor. A stopDownload call from another thread ends the
 * copy loop at its next buffer. A stopped, failed or non-200 transfer deletes the target file and
 * yields false.
 */
package com.norrivio.httpwebserver.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into external storage's Download folder. Takes the file name and the URL as its
 * two parameters; the listeners run on the UI thread.
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = "DownloadFileAsync";

    private final String mFileName, mUrl;
    private DownloadStateListener.OnDownloadStartedListener mStartedListener;
    private DownloadStateListener.OnProgressUpdateListener mProgressListener;
    private DownloadStateListener.OnDownloadFinishedListener mFinishedListener;
    /**
     * Written by stopDownload on the caller's thread and read by the copy loop on the worker
     * thread; volatile makes the write visible there.
     */
    private volatile boolean mStopped;

    public DownloadFileAsync(Context context, String fileName, String url) {
        this.mFileName = fileName;
        this.mUrl = url;
    }

    public void setOnDownloadStartedListener(DownloadStateListener.OnDownloadStartedListener listener) {
        mStartedListener = listener;
    }

    public void setOnProgressUpdateListener(DownloadStateListener.OnProgressUpdateListener listener) {
        mProgressListener = listener;
    }

    public void setOnDownloadFinishedListener(DownloadStateListener.OnDownloadFinishedListener listener) {
        mFinishedListener = listener;
    }

    /**
     * Ends a transfer under way; the partly written file is deleted.
     */
    public void stopDownload() {
        mStopped = true;
    }

    @Override
    protected void onPreExecute() {
        if (mStartedListener != null) {
            mStartedListener.onDownloadStarted(mFileName, mUrl, 0);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the Download folder if it is absent; the result is ignored because an existing
        // folder also returns false.
        folder.mkdirs();
        File file = new File(folder, params[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[1]).openConnection();
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // This is -1 when the server sends no length, and then no progress is
                    // published.
                    long length = connection.getContentLengthLong();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        while (!mStopped && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (length > 0) {
                                // Computed in long before narrowing, so done * 100 cannot overflow
                                // an int; for example, 4096 of 5000 bytes gives 409600 / 5000 =
                                // 81.
                                publishProgress((int) (done * 100 / length));
                            }
                        }
                    }
                    // A stop ends the loop just as end of stream does, so this check keeps a
                    // stopped copy from counting as success and sends it to the delete below.
                    if (!mStopped) {
                        return true;
                    }
                } else {
                    Log.w(TAG, "HTTP " + connection.getResponseCode() + " for " + params[1]);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "Download failed: " + params[1], e);
        }
        // Reached on a stop, a non-200 status or an IOException, and removes whatever file exists
        // under the target name.
        file.delete();
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        if (mProgressListener != null) {
            mProgressListener.onProgressUpdate(mFileName, mUrl, percent[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (mFinishedListener != null) {
            // Called whatever the result in done is, so a listener gets the same callback for
            // success and for failure.
            mFinishedListener.onDownloadFinished(mFileName, mUrl);
        }
    }
}
