/*
 * Shows a file server's pages in a WebView, can scan the local /24 subnet for a server on port
 * 8080, and downloads files the pages link to. The address to open arrives as the KEY_address
 * intent extra, and init shows it and loads it. While reading the Wi-Fi address, init also stores
 * the first three octets in mAddress, and each later scan builds its 255 probe URLs from that
 * value. Probes are isUrlAvail tasks that report on the UI thread: a 200 loads that URL, and the
 * 255th report closes the dialog. Page links go through LocalWebViewClient, which opens paths
 * ending in '/' in place and sends any other link to startDownload, whose progress appears in the
 * managed dialog made by onCreateDialog.
 */
package com.norrivio.httpwebserver.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norrivio.httpwebserver.R;
import com.norrivio.httpwebserver.download.DownloadStateListener;
import com.norrivio.httpwebserver.download.DownloadFileAsync;
import com.norrivio.httpwebserver.utils.TaskHelper;
import com.startapp.android.publish.StartAppAd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class LocateServerActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTxt_serverAddress;
    private Button mBtn_back, mBtn_frwd, mBtn_retry;
    private WebView webview;
    /**
     * mAddress holds the first three octets written by intToIP, e.g. 192.168.1. mNewaddress is
     * only the last URL scanURLs built, because each probe gets its URL as a task argument.
     */
    private String mAddress, mNewaddress;
    private ProgressDialog pd;
    /**
     * mCount counts reports of the current scan, from 0 up to 255. mScan goes up on every retry,
     * and it identifies the current scan.
     */
    private int mCount = 0;
    private int mScan = 0;
    /**
     * URL of the last 200 reply in the current scan. If it is still empty when the scan ends, the
     * not-found toast is shown.
     */
    private String mFinalUrl = "";
    private String msg = "";
    private static final String TAG = "Local";

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Assigned in onCreateDialog the first time showDialog(DIALOG_DOWNLOAD_PROGRESS) runs, so it
     * stays null until a download has started.
     */
    private ProgressDialog mProgressDialog;

    private StartAppAd startAppAd = new StartAppAd(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locate_server);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webview = findViewById(R.id.webview);
        init();
        // pd is built after init, which works because init only loads the page. pd is first used
        // when retry is clicked.
        pd = new ProgressDialog(LocateServerActivity.this);
        pd.setMessage("Finding server...");
        pd.setCancelable(false);
        startAppAd.loadAd();
    }

    public void init() {
        WifiManager mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        Log.e("IP in Mask Integer", "" + mWifiInfo.getIpAddress());
        // Besides logging, intToIP sets mAddress as a side effect, and scanURLs depends on that
        // value for every retry.
        Log.e("IP Address", "" + intToIP(mWifiInfo.getIpAddress()));

        System.out.println("IP Address" + intToIP(mWifiInfo.getIpAddress()));

        mTxt_serverAddress = findViewById(R.id.address);
        mBtn_back = findViewById(R.id.btn_back);
        mBtn_frwd = findViewById(R.id.btn_frwd);
        mBtn_retry = findViewById(R.id.btn_retry);

        mBtn_back.setOnClickListener(this);
        mBtn_frwd.setOnClickListener(this);
        mBtn_retry.setOnClickListener(this);

        // Put here by MainActivity from the URL that answered 200. If the extra is absent, string
        // concatenation turns null into the text null for both the label and the WebView.
        String url = getIntent().getStringExtra("KEY_address");

        mTxt_serverAddress.setText("Server : " + url);

        loadURL(url);
    }

    @Override
    public void onClick(View v) {
        // Back and forward walk the WebView's own history; at either end the click does nothing.
        if (v == mBtn_back) {
            if (webview.canGoBack())
                webview.goBack();
        }
        if (v == mBtn_frwd) {
            if (webview.canGoForward())
                webview.goForward();

        }
        if (v == mBtn_retry) {
            // Reset these before rescanning so the scan, the result count and the not-found check
            // start fresh. Scanning starts 3000 ms after the dialog is shown.
            mScan++;
            mCount = 0;
            mFinalUrl = "";
            pd.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanURLs();
                }
            }, 3000);
        }
    }

    public void scanURLs() {
        for (int i = 0; i < 255; i++) {
            mNewaddress = "http://" + mAddress + "." + i + ":8080/";
            isUrlAvail async = new isUrlAvail();
            TaskHelper.execute(async, mNewaddress);
        }
    }


    /**
     * Fetches in doInBackground off the UI thread and handles the status in onPostExecute on the
     * UI thread, so mCount and mFinalUrl only change on the UI thread.
     */
    class isUrlAvail extends
            AsyncTask<String, Void, Integer> {
        // The scan that started this probe (a probe of an earlier scan reports nothing) and the
        // URL it probes.
        private final int mProbeScan = mScan;
        private String mUrl;

        protected void onPostExecute(Integer statusCode) {
            if (mProbeScan != mScan) {
                return;
            }
            // Counted for 200 replies too, so mCount reaches 255 once every probe of this scan has
            // reported. With two servers answering, the page shown is whichever 200 came last.
            mCount++;
            if (statusCode == 200) {
                mFinalUrl = mUrl;
                hideProgressDialog();
                loadURL(mFinalUrl);
            } else {
                // Only a non-200 final report reaches this check. If the final report is a 200,
                // the branch above has already closed the dialog.
                if (mCount == 255) {
                    hideProgressDialog();
                    if(mFinalUrl.equals("")) {
                        Toast.makeText(LocateServerActivity.this, "Server not found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.e("LOGURL---------------", params[0]);
            // Saved so onPostExecute knows which URL answered. A status of 0 from fetchStatusCode
            // counts as a miss.
            mUrl = params[0];
            return fetchStatusCode(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public String intToIP(int ipInt) { // convert int ip to string
        // The lowest byte becomes the first octet. For example, 0x1401A8C0 gives 192, 168, 1 and
        // 20, so mAddress becomes 192.168.1 and the method returns 192.168.1.20. The & 0xFF after
        // each >> removes the sign bits a top byte of 128 or more would carry in.
        mAddress = ((ipInt & 0xFF) + "."
                + ((ipInt >> 8) & 0xFF) + "."
                + ((ipInt >> 16) & 0xFF));
        return ((ipInt & 0xFF) + "."
                + ((ipInt >> 8) & 0xFF) + "."
                + ((ipInt >> 16) & 0xFF)
                + "." + ((ipInt >> 24) & 0xFF));
    }

    public void loadURL(String url) {
        try {
            // The client is set before loading so that link clicks inside the page reach
            // LocalWebViewClient, and JavaScript is enabled for the served pages.
            webview = findViewById(R.id.webview);

            webview.setWebViewClient(new LocalWebViewClient());

            webview.getSettings().setJavaScriptEnabled(true);
            webview.loadUrl("" + url);
            webview.setVisibility(View.VISIBLE);

            mTxt_serverAddress.setText("Server : " + url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background thread. Returns the HTTP status, or 0 when the request throws (no
     * host, refused, timed out or malformed URL). The 5000 ms limits cover connecting and each
     * read. For a 200, onPostExecute records the URL in mFinalUrl and loads it.
     */
    public int fetchStatusCode(String url) {
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
        HttpResponse response;
        int statusCode = 0;
        try {
            HttpGet get = new HttpGet(url);
            response = client.execute(get);
            StatusLine status = response.getStatusLine();
            statusCode = status.getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each probe creates its own client, and this runs after an exception too, so every
            // probe's connection manager gets shut down.
            client.getConnectionManager().shutdown();
        }
        return statusCode;
    }

    private void hideProgressDialog() {
        // Several replies of one scan can reach this; the isShowing check turns the later calls
        // into no-ops.
        if (pd.isShowing()) {
            pd.hide();
        }
    }


    public class LocalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // lastChar stays 0 for a null or empty URL, so such a URL takes the download branch.
            char lastChar = 0;
            if (url != null && url.length()>0) {
                lastChar = url.charAt(url.length()-1);
            }

            boolean overrided = false;
            if (lastChar != '/') {

                Log.d(TAG, "url: " + url);
                String decodedUrl = decodeUri(url);

                String fileName = decodedUrl.substring(decodedUrl.lastIndexOf("/")+1);

                 startDownload(fileName,url);

                // Returning true keeps the WebView from loading the file link itself.
                overrided = true;
            }
            else {
                view.loadUrl(url);
            }

            return overrided;
        }
    }

    private void startDownload(String downloadPath, String url) {

        Log.d(TAG, "startDownload...: "+downloadPath);
        Log.d(TAG, "startDownload...: "+url);

        // All three listeners are attached before execute at the end starts the downloader.
        final DownloadFileAsync downloader = new DownloadFileAsync(LocateServerActivity.this, downloadPath, url);

        downloader.setOnDownloadStartedListener(new DownloadStateListener.OnDownloadStartedListener() {
            @Override
            public void onDownloadStarted(String downloadPath, String url, int total) {
                // The first showDialog for this id calls onCreateDialog, which assigns
                // mProgressDialog. The activity keeps that dialog for later downloads, so
                // mProgressDialog is set before the lines below run.
                showDialog(DIALOG_DOWNLOAD_PROGRESS);
                mProgressDialog.setMessage("downloading " + downloadPath);
                mProgressDialog.setProgress(total);
                // Set again on every start, so dismissing the dialog, whether by cancelling it or
                // through dismissDialog when the download finishes, calls stopDownload on the
                // current downloader.
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        downloader.stopDownload();
                    }
                });
            }
        });

        downloader.setOnProgressUpdateListener(new DownloadStateListener.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(String downloadPath, String url, int percent) {
                mProgressDialog.setMessage("downloading " + downloadPath);
                // percent is drawn against the maximum of 100 set in onCreateDialog.
                mProgressDialog.setProgress(percent);
            }
        });

        downloader.setOnDownloadFinishedListener(new DownloadStateListener.OnDownloadFinishedListener() {
            @Override
            public void onDownloadFinished(String downloadPath, String url) {
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            }
        });

        downloader.execute(downloadPath, url);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                // Runs only while no managed dialog exists for this id. The bar is determinate
                // from 0 to 100, and Back can cancel it, which also fires the dismiss listener set
                // in startDownload.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading file...");
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    private String decodeUri(String s)
    {
        String sDecoded = "" ;

        try {
            // Decoding also turns + into a space and %2F into '/'. An encoded slash therefore
            // moves the cut made by lastIndexOf: a file named a%2Fb.txt yields fileName b.txt.
            sDecoded = URLDecoder.decode(s, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Stays empty only if the charset name were rejected, which cannot happen for utf-8
        // because every Java platform must support it.
        return sDecoded;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){

            case android.R.id.home:
                // The up arrow enabled in onCreate simply finishes this screen.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The Back press goes to StartAppAd first, then the default handling finishes the
        // activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }
}
