/*
 * Main screen that starts and stops an embedded NanoHTTPD server on port 8080, given the external
 * storage root as its directory. It also shows the Wi-Fi state and scans the local /24 subnet for
 * a server on another device. initWifi reads the Wi-Fi connection and, through intToIP, stores the
 * first three octets in mAddress, which the Locate button's 255 isUrlAvail probes are built from.
 * Each probe reports on the UI thread: a 200 passes its URL to LocateServerActivity as
 * KEY_address, and the 255th report closes the progress dialog. Whether the server is running is
 * held in httpServer and in the Start button's label.
 */
package com.norrivio.httpwebserver.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norrivio.httpwebserver.R;
import com.norrivio.httpwebserver.utils.ConnectionManager;
import com.norrivio.httpwebserver.utils.GetIPAddress;
import com.norrivio.httpwebserver.utils.TaskHelper;
import com.norrivio.httpwebserver.webserver.NanoHTTPD;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class MainActivity extends AppCompatActivity {

    /**
     * These fields are assigned directly by MainActivity$$ViewBinder, so they stay
     * package-private.
     */
    @Bind(R.id.txt_status11)
    TextView mTxt_status;

    @Bind(R.id.txt_wifissid)
    TextView mTxt_SSID;

    @Bind(R.id.txt_url)
    TextView mTxt_url;

    @Bind(R.id.path)
    TextView mTxt_path;

    @Bind(R.id.progressbar)
    ProgressBar mProgressbar;

    @Bind(R.id.card_viewwifi1)
    CardView mCard_wifiSSID;

    /**
     * Both are replaced on every initWifi call, and the Start button shows the SSID from that
     * copy.
     */
    WifiInfo mWifiInfo;
    WifiManager mWifiManager;

    private Button mBtn_proceedToPay;

    private EditText mEdt_ip, mEdt_port, mEdt_path;
    /**
     * Null until Start is first clicked. The Stop branch and onDestroy both call stop on it.
     */
    private NanoHTTPD httpServer;

    private ConnectionManager connectionManager;

    /**
     * mAddress holds the first three octets written by intToIP during initWifi, e.g. 192.168.1,
     * and scanURLs appends .0 to .254 to it.
     */
    private String mAddress, mNewaddress;

    private ProgressDialog pd;

    /**
     * mCount counts the current scan's reports up to 255, and mScan identifies the current scan.
     */
    private int mCount = 0;
    private int mScan = 0;

    /**
     * URL of the last 200 reply in this scan. If it is still empty at the end, the scan found no
     * server.
     */
    private String mFinalUrl = "";
    private String msg = "";

    /**
     * Request code sent along with the storage permission request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private static String[] PERMISSIONS_READ_EXTERNAL_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static String[] PERMISSIONS_WRITE_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] PERMISSIONS_EXTERNAL_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Bind(R.id.btn_start)
    Button mBtn_start;

    @Bind(R.id.btn_locate)
    Button mBtn_locate;

    @Bind(R.id.btn_retry)
    Button mBtn_retry;

    private StartAppAd startAppAd = new StartAppAd(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad SDK is initialised before its splash and its ads are used.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        StartAppAd.showSplash(this, savedInstanceState);

        setContentView(R.layout.activity_main);
        // Binding has to follow setContentView, and init has to follow binding because it reads
        // the bound views.
        ButterKnife.bind(this);

        init();
        startAppAd.showAd();
        startAppAd.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission the user denied is requested again when they
        // return.
        showPermissionDialog();
    }

    public void init() {

        connectionManager = new ConnectionManager(this);

        mEdt_ip = findViewById(R.id.edt_select_operator);
        mEdt_port = findViewById(R.id.edt_select_port);
        mEdt_path = findViewById(R.id.edt_select_path);
        mBtn_proceedToPay = findViewById(R.id.btn_proceed_to_pay);

        initWifi();

        // Back can close this dialog mid-scan. The probes keep reporting, and hideProgressDialog
        // then does nothing.
        pd = new ProgressDialog(MainActivity.this);
        pd.setMessage("Finding server...");
        pd.setCancelable(true);

        // This only sets the field's text; the server below is always constructed with 8080.
        mEdt_port.setText("8080");

        mTxt_path.setText("" + Environment.getExternalStorageDirectory().getAbsolutePath());

        mBtn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mWifiManager.isWifiEnabled()) {
                    // Running state is read from the label: Stop means the previous click created
                    // a server.
                    if (mBtn_start.getText().equals("Stop")) {
                        mTxt_SSID.setText("" + mWifiInfo.getSSID() + " is not serving");
                        mProgressbar.setVisibility(View.GONE);
                        httpServer.stop();
                        Toast.makeText(MainActivity.this, "Web Server Stoped", Toast.LENGTH_SHORT).show();
                        mBtn_start.setText("Start");
                        mBtn_start.setBackgroundColor(getResources().getColor(R.color.green_color));
                    } else {
                        try {
                            mTxt_SSID.setText("" + mWifiInfo.getSSID() + " is serving");
                            mProgressbar.setVisibility(View.VISIBLE);
                            // The label only switches to Stop after this constructor returns. An
                            // IOException from it therefore leaves the button at Start and leaves
                            // httpServer as it was.
                            httpServer = new NanoHTTPD(8080, Environment.getExternalStorageDirectory());
                            mBtn_start.setText("Stop");
                            mBtn_start.setBackgroundColor(getResources().getColor(R.color.red_color));
                            Toast.makeText(MainActivity.this, "Web Server Started", Toast.LENGTH_SHORT).show();
                        } catch (IOException ioe) {
                            mTxt_SSID.setText("" + mWifiInfo.getSSID() + " is not serving");
                            mProgressbar.setVisibility(View.GONE);
                            mBtn_start.setText("Start");
                            mBtn_start.setBackgroundColor(getResources().getColor(R.color.green_color));
                            Log.w("Httpd", "The server could not start.");
                            Toast.makeText(MainActivity.this, " Not Started", Toast.LENGTH_SHORT).show();
                        }
                        Log.w("Httpd", "Web server initialized.");
                    }
                } else {
                    Toast.makeText(MainActivity.this, " Please turn on your wifi", Toast.LENGTH_SHORT).show();
                }
            }
        });


        Button button = findViewById(R.id.btn_locateServer);

        mBtn_locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mWifiManager.isWifiEnabled()) {
                    // Start a new scan and clear the count and the found URL so it starts fresh.
                    // Probing begins 3000 ms after the dialog appears.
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
                } else {
                    Toast.makeText(MainActivity.this, " Please turn on your wifi", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBtn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the Wi-Fi state, which also refreshes mAddress for the next scan.
                initWifi();
            }
        });
    }

    public void initWifi() {

        // Connection info is read even when Wi-Fi is off, and the logging lines below run intToIP
        // on it in both cases, so mAddress is always overwritten.
        mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();

        if (mWifiManager.isWifiEnabled()) {
            mTxt_status.setText("Wifi Connected");
            mTxt_url.setText("" + new GetIPAddress(this).getIpAddress());
            mTxt_SSID.setText("" + mWifiInfo.getSSID());
            mCard_wifiSSID.setVisibility(View.VISIBLE);
        } else {
            mTxt_url.setText("" + new GetIPAddress(this).getIpAddress());

            Toast.makeText(MainActivity.this, "Please turn on your wifi", Toast.LENGTH_LONG).show();
            mTxt_status.setText("Wifi Not Connected");
            mCard_wifiSSID.setVisibility(View.GONE);
        }

        Log.e("IP in Mask Integer", "" + mWifiInfo.getIpAddress());
        // Besides logging, intToIP sets mAddress here, and this is the only place it happens in
        // this class.
        Log.e("IP Address", "" + intToIP(mWifiInfo.getIpAddress()));

        System.out.println("IP Address" + intToIP(mWifiInfo.getIpAddress()));
    }

    public void scanURLs() {
        // Launches probes for .0 to .254 on port 8080 with no pause between them. Each task
        // receives its URL as an argument, because mNewaddress is overwritten on the next pass.
        for (int i = 0; i < 255; i++) {
            mNewaddress = "http://" + mAddress + "." + i + ":8080/";
            isUrlAvail async = new isUrlAvail();
            TaskHelper.execute(async, mNewaddress);
        }
    }

    /**
     * Fetches in doInBackground and handles the result in onPostExecute on the UI thread, which is
     * the only place mCount and mFinalUrl change.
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
            // Counted for 200 replies too, so a count of 255 means every probe of the scan has
            // reported.
            mCount++;
            if (statusCode == 200) {
                mFinalUrl = mUrl;
                hideProgressDialog();
                // Each 200 in the current scan starts its own LocateServerActivity, which reads
                // KEY_address in its init.
                Intent intent = new Intent(MainActivity.this, LocateServerActivity.class);
                intent.putExtra("KEY_address", mFinalUrl);
                startActivity(intent);
            } else {
                // Only a non-200 final report reaches here, and the toast appears only if no 200
                // arrived during the scan.
                if (mCount == 255) {
                    hideProgressDialog();
                    if (mFinalUrl.equals("")) {
                        Toast.makeText(MainActivity.this, "Server not found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.e("LOGURL---------------", params[0]);
            // Saved for onPostExecute. A request that throws yields 0, which counts as a miss.
            mUrl = params[0];
            return fetchStatusCode(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public String intToIP(int ipInt) { // int ip to string address
        // Byte 0 becomes the first octet: 0x1401A8C0 sets mAddress to 192.168.1 and returns
        // 192.168.1.20. The & 0xFF removes the sign bits that >> keeps.
        mAddress = (ipInt & 0xFF) + "."
                + ((ipInt >> 8) & 0xFF) + "."
                + ((ipInt >> 16) & 0xFF);
        return (ipInt & 0xFF) + "."
                + ((ipInt >> 8) & 0xFF) + "."
                + ((ipInt >> 16) & 0xFF)
                + "." + ((ipInt >> 24) & 0xFF);

    }

    /**
     * Runs on a background thread and returns the status code, or 0 on any exception. The 5000 ms
     * limits apply to connecting and to each read. For a 200, onPostExecute stores the URL in
     * mFinalUrl.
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
            // Runs after failures as well, closing this probe's own client.
            client.getConnectionManager().shutdown();
        }
        return statusCode;
    }

    private void hideProgressDialog() {
        // Later 200 replies, or a dialog the user already closed, make this a no-op.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    public void showPermissionDialog() {
        // Storage Permissions

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Both branches send the same request for write access; the rationale check does
                // not change what is asked.
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_WRITE_EXTERNAL_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );

            } else {

                // Otherwise, request the permission
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_WRITE_EXTERNAL_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A server still running when the screen goes would keep port 8080 with nothing left to
        // stop it.
        if (httpServer != null) {
            httpServer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // StartAppAd gets the Back press first, then the default handling finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }
}
