/*
 * Registration runs as a chain of callbacks on the main thread. onCreate checks Bluetooth, the
 * location permission and, in online mode, the Wi-Fi network, then FindBleDevice starts a
 * 10-second scan. Each batch of results goes to update, which stops the scan at the first suitable
 * S3 and opens an S3BleLink. The link's callbacks then send the 'K' request and, online, the 'U'
 * request, filling HASHCODE and g_device_q until InsertS3Device writes the row. ReturnToMain is
 * the only way out, and onDestroy releases the scanner, the link and the database.
 */
package com.alvirex.miotstorylink.SAP_S3;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Registers an S3 plug (SMainActivity, request 888, extras "device_name" and "device_local", 0
 * online or 1 offline). It scans for a device whose advertised name begins with "S3", links to it
 * through S3BleLink, asks its hash key ('K', sent with the key "00000000" since the key is not
 * known yet) and, in online mode, its queue id ('U'), then stores the iot row (device_type 2).
 * Every finish puts "result": "Completed", "Registration Fail Select Wifi" (online mode with no
 * Wi-Fi network), "Not Found" (no S3 that is not registered yet was heard),
 * "RegCommunicationError", "Insert Fail", or on cancel "Canceled" / "Location permisssion" /
 * "No Bluetooth" (RESULT_CANCELED).
 */
public class BLES3ScanActivity extends AppCompatActivity implements S3BleLink.Listener {

    Context mContext;
    DatabaseHelper mdbh;
    String g_device_name;
    /**
     * Stays an empty string in offline mode and is stored that way.
     */
    String g_device_ssid = "";
    /**
     * Set only by the 'U' reply, so offline rows keep the empty string.
     */
    String g_device_q = "";
    int g_local;
    private String mDeviceAddress;
    /**
     * Null until the first 'K' reply. onReply uses this to keep only the first hash key and to
     * accept a queue id only once a key is known.
     */
    public String HASHCODE = null;

    private final String TAG = "BLES3Scan";
    static final String S3_NAME_PREFIX = "S3";
    private static final String NO_HASHKEY = "00000000";
    private static final char CODE_HASHKEY = 'K';
    private static final char CODE_QUEUE = 'U';

    //-- For Bluetooth Scan
    private static final long SCAN_DURATION = 10000;
    /**
     * Runs mScanTimeout on the main thread; stopScan removes it again.
     */
    private final Handler mHandler = new Handler();
    /**
     * True between startScan and stopScan. update checks it for each result, and stopScan uses it
     * so the scanner is not stopped twice.
     */
    private boolean mIsScanning = false;
    /**
     * Created only after a match, so it stays null when no S3 was found.
     */
    private S3BleLink mLink;

    TextView textScanStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.ble_s3_scan);
        mContext = this;
        // Opened here and closed in onDestroy; isRegistered and InsertS3Device both query it.
        mdbh = new DatabaseHelper(mContext);

        Intent intent = getIntent();
        g_device_name = intent.getStringExtra("device_name");
        g_local = intent.getIntExtra("device_local", 0);

        initToolbar();
        textScanStatus = (TextView) findViewById(R.id.textScanStatus);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The return stops onCreate, so FindBleDevice never runs once ReturnToMain has finished
        // the screen.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            ReturnToMain(RESULT_CANCELED, "No Bluetooth");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later a BLE scan needs location permission, so without it the
            // screen gives up before scanning.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ReturnToMain(RESULT_CANCELED, "Location permisssion");
                return;
            }
        }
        // Online mode keeps the Wi-Fi network the phone is on, stored without the quotes WifiInfo
        // puts around it, as SMainActivity stores SSIDs.
        if (g_local == 0) {
            String sCSSID = Utils.getCSSID(mContext);
            // The CHECKING answer ends registration here, before any scan starts, as RESULT_OK
            // with a reason text.
            if (sCSSID.equals("CHECKING")) {
                ReturnToMain(RESULT_OK, "Registration Fail Select Wifi");
                return;
            }
            // Only one leading and one trailing quote are removed: "\"HomeNet\"" becomes HomeNet.
            g_device_ssid = sCSSID.replaceAll("^\"|\"$", "");
        }
        FindBleDevice();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    // Late events of the scan or the link may arrive after the first finish: they are dropped.
    private void ReturnToMain(int resCode, String msgString) {
        if (isFinishing()) return;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", msgString);
        // The name and the local flag are echoed in every result, whatever the outcome.
        returnIntent.putExtra("device_name", g_device_name);
        returnIntent.putExtra("device_local", g_local);
        setResult(resCode, returnIntent);
        finish();
    }

    void FindBleDevice() {
        textScanStatus.setText(R.string.deviceScanning);
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // Low latency with a 1000 ms report delay, so results arrive in batches about once a
        // second through onBatchScanResults; hardware batching stays off.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        // An empty filter list lets every advertiser through; the S3 name test is made in update.
        scanner.startScan(new ArrayList<ScanFilter>(), settings, scanCallback);
        mIsScanning = true;
        // With no match for 10 seconds, mScanTimeout ends the screen with Not Found.
        mHandler.postDelayed(mScanTimeout, SCAN_DURATION);
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            // Stopping first means no further batch arrives while the screen finishes.
            stopScan();
            ReturnToMain(RESULT_OK, "Not Found");
        }
    };

    private void stopScan() {
        // This is removed even when no scan is running, so a match in update also cancels the
        // pending Not Found.
        mHandler.removeCallbacks(mScanTimeout);
        if (mIsScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            mIsScanning = false;
        }
    }

    /** The first S3 heard whose MAC is not registered yet ends the scan; a registered one is passed over. */
    public void update(final List<ScanResult> results) {
        for (final ScanResult result : results) {
            // stopScan clears the flag after a match, so the rest of this batch and any batch
            // already queued are skipped, and only one link is opened.
            if (!mIsScanning) return;
            // A result without a scan record has no name and is passed over.
            String sName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            Log.v(TAG, "scan name->" + sName + " mac->" + result.getDevice().getAddress());
            // Example: "S3-1A2B" with an unknown MAC opens the link, the same name with a MAC
            // already in iot is skipped, and a null name is skipped.
            if (sName != null && sName.startsWith(S3_NAME_PREFIX) && !isRegistered(result.getDevice().getAddress())) {
                stopScan();
                mDeviceAddress = result.getDevice().getAddress();
                textScanStatus.setText(R.string.devicechecking);
                // From here the link's own timer guards the exchange, and its failure comes back
                // as onLinkFailed.
                mLink = new S3BleLink(mContext, mDeviceAddress, this);
                mLink.open();
            }
        }
    }

    private boolean isRegistered(String sMac) {
        // Any iot row with this MAC counts, whatever its device_type.
        Cursor crs = mdbh.db.rawQuery("SELECT id FROM iot WHERE ble_mac = ?", new String[]{sMac});
        boolean found = crs.getCount() > 0;
        crs.close();
        return found;
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(final int errorCode) {
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Results are handled in onBatchScanResults, as the report delay is greater than 0.
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            update(results);
        }
    };

    @Override
    public void onLinkReady() {
        // This is the first request once notifications are on. A frame that cannot be written
        // fails the registration at once.
        if (!mLink.send(CODE_HASHKEY, NO_HASHKEY, "")) onLinkFailed();
    }

    @Override
    public void onReply(char code, String payload) {
        // A second 'K' reply, arriving after the key is known, is ignored.
        if (code == CODE_HASHKEY && HASHCODE == null) {
            HASHCODE = payload;
            // Offline registration needs no queue id and stores the row straight away; online mode
            // first asks 'U', sending the key just received.
            if (g_local == 0) {
                if (!mLink.send(CODE_QUEUE, HASHCODE, "")) onLinkFailed();
            } else {
                InsertS3Device();
            }
        } else if (code == CODE_QUEUE && HASHCODE != null) {
            g_device_q = payload;
            InsertS3Device();
        }
    }

    @Override
    public void onLinkFailed() {
        // This is RESULT_OK, not canceled, so the main screen receives the error as the result
        // text.
        ReturnToMain(RESULT_OK, "RegCommunicationError");
    }

    void InsertS3Device() {
        // Offline example: device_ssid and device_q are stored as empty strings; online, both hold
        // the values gathered earlier.
        ContentValues cv = new ContentValues();
        cv.put("device_name", g_device_name);
        cv.put("device_type", 2);
        cv.put("device_local", g_local);
        cv.put("ble_mac", mDeviceAddress);
        cv.put("ble_hashkey", HASHCODE);
        cv.put("device_ssid", g_device_ssid);
        cv.put("device_q", g_device_q);
        // insertNewConnection's boolean picks Completed or Insert Fail, and the screen ends either
        // way.
        if (mdbh.insertNewConnection(cv)) {
            ReturnToMain(RESULT_OK, "Completed");
        } else {
            ReturnToMain(RESULT_OK, "Insert Fail");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMain(RESULT_CANCELED, "Canceled");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        ReturnToMain(RESULT_CANCELED, "Canceled");
    }

    @Override
    public void finish() {
        super.finish();
        // This comes after super.finish so the exit animation replaces the default one.
        this.overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a scan that is still running, and its timeout, when the screen goes before any
        // result, for example through back.
        stopScan();
        // Null when no S3 was matched.
        if (mLink != null) mLink.close();
        mdbh.close();
    }
}
