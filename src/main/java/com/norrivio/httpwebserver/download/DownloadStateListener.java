/*
 * Groups three callback interfaces for a download's start, progress and finish; each receives the
 * file name and location, and the first two also an integer progress value.
 */
package com.norrivio.httpwebserver.download;

public class DownloadStateListener {
    public interface OnDownloadStartedListener {
        public void onDownloadStarted(String filename, String fileLocation, int progress);
    }

    public interface OnProgressUpdateListener {
        public void onProgressUpdate(String filename, String fileLocation, int progress);
    }

    public interface OnDownloadFinishedListener {
        public void onDownloadFinished(String filename, String fileLocation);
    }

}
