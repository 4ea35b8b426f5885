/*
 * The Bluetooth LE link that the switch screens (SW3ScanActivity, SW3MainActivity,
 * dfu/SW3DfuActivity) share, done the way SAP_S3/S3PlugFWUpdate does it: the Nordic compat scanner
 * finds the switch, BluetoothLeService (bound) holds the GATT link, notifications are enabled on the
 * 2AAA characteristic and requests go out on it as frames of code char, hash key, length char and
 * payload. A reply comes back as a notification: code, one length byte, payload. One request is out
 * at a time; one that gets no reply is sent once more, as S3PlugFWUpdate's ProcessMSG_Connect does,
 * and then the link counts as failed.
 */
package com.alvirex.miotstorylink.SAP_SW3;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.alvirex.miotstorylink.BluetoothLeService;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.scanner.ExtendedBluetoothDevice;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public abstract class SW3BleActivity extends AppCompatActivity {

    private static final String TAG = "SW3Ble";
    static final long SCAN_DURATION = 5000;
    // Wait for one reply before the request goes out again (S3PlugFWUpdate waits about 7 s), and
    // for the link to come up after the switch was chosen.
    static final long REPLY_TIMEOUT = 7000;
    static final long CONNECT_TIMEOUT = 10000;
    // The key a frame carries while the switch's own key is not known yet (registration, 'K').
    static final String NO_HASHKEY = "00000000";

    protected Context mContext;
    protected String mDeviceAddress;
    protected String HASHCODE;
    BluetoothLeService mBluetoothLeService;
    protected final Handler mHandler = new Handler();
    final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();
    boolean mIsScanning = false;
    private boolean mBound = false;
    // Requests waiting to go out (code, payload) and the one that waits for its reply.
    private final ArrayList<String[]> SendQ = new ArrayList<>();
    private String[] mPending;
    private boolean mResent;

    Dialog progressDot;
    TextView progressDot_comment;
    AppCompatButton progressDot_AppCompat;
    private BottomSheetDialog mBtSheetFloatFail;

    /** Whether this advertiser is the switch the screen looks for. */
    protected abstract boolean matches(ScanResult result);

    /** A matching switch was heard for the first time (it is the last of mListValues). */
    protected abstract void onDeviceFound(ExtendedBluetoothDevice device);

    /** The scan window is over. */
    protected abstract void onScanEnd();

    /** Notifications are on: requests can go out. */
    protected abstract void onLinkReady();

    protected abstract void onReply(char code, String payload);

    /** The link did not come up, was lost, or a request stayed unanswered. */
    protected abstract void onLinkFailed();

    /** The stop button of the wait dialog. */
    protected abstract void onStopPressed();

    /** The sheet of showBottomSheetErrorMsg was closed. */
    protected void onErrorSheetClosed() {
    }

    /**
     * Returns why the switch cannot be reached (the result texts S3PlugFWUpdate uses), or null
     * when Bluetooth LE is on and the location permission is granted.
     */
    protected String CheckBLE() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return "No Bluetooth";
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "No Bluetooth Features";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "Location permisssion";
            }
        }
        return null;
    }

    protected void initProgressDot() {
        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot_stop);
        progressDot.setCancelable(false);
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);
        progressDot_AppCompat = (AppCompatButton) progressDot.findViewById(R.id.dot_progress_stop);
        progressDot_AppCompat.setText(getString(R.string.stoptMsg));
        progressDot_AppCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStopPressed();
            }
        });
    }

    protected void BLEWaitDialog(String sMsg) {
        progressDot_comment.setText(sMsg);
        progressDot.show();
    }

    protected void StopBLEWaitDialog() {
        progressDot.hide();
    }

    /**
     * Either button closes the sheet, and then onErrorSheetClosed, where a screen closes itself as
     * S3PlugFWUpdate's sheet with finishM does.
     */
    protected void showBottomSheetErrorMsg(String s1, String s2) {
        if (mBtSheetFloatFail != null) return;
        View viewB = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        ((TextView) viewB.findViewById(R.id.sheetTitle)).setText(s1);
        viewB.findViewById(R.id.currentDevice).setVisibility(View.GONE);
        ((TextView) viewB.findViewById(R.id.description)).setText(s2);
        viewB.findViewById(R.id.description2).setVisibility(View.GONE);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
            }
        };
        viewB.findViewById(R.id.bt_close).setOnClickListener(close);
        viewB.findViewById(R.id.submit).setOnClickListener(close);
        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(viewB);
        ((View) viewB.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface builder) {
                onErrorSheetClosed();
            }
        });
        mBtSheetFloatFail.show();
    }

    protected void FindBleDevice() {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        scanner.startScan(new ArrayList<ScanFilter>(), settings, scanCallback);
        mIsScanning = true;
        mHandler.postDelayed(mScanEnd, SCAN_DURATION);
    }

    private final Runnable mScanEnd = new Runnable() {
        @Override
        public void run() {
            if (mIsScanning) {
                stopScan();
                onScanEnd();
            }
        }
    };

    protected void stopScan() {
        if (mIsScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            mIsScanning = false;
        }
    }

    private void update(final List<ScanResult> results) {
        for (final ScanResult result : results) {
            if (!mIsScanning) return;
            if (!matches(result)) continue;
            boolean known = false;
            for (final ExtendedBluetoothDevice device : mListValues) {
                if (device.matches(result)) known = true;
            }
            if (!known) {
                Log.v(TAG, "scan mac->" + result.getDevice().getAddress());
                mListValues.add(new ExtendedBluetoothDevice(result));
                onDeviceFound(mListValues.get(mListValues.size() - 1));
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            update(results);
        }
    };

    /** Binds BluetoothLeService, which connects to mDeviceAddress; the GATT events come back to mGattUpdateReceiver. */
    protected void connectToDevice() {
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        mBound = true;
        mHandler.postDelayed(mTimeout, CONNECT_TIMEOUT);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize() || !mBluetoothLeService.connect(mDeviceAddress)) {
                Log.e(TAG, "Unable to connect to " + mDeviceAddress);
                LinkFailed();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DESCRIPTOR_WRITE);
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            if (mBluetoothLeService == null || isFinishing()) return;
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                BluetoothGattCharacteristic data = getDataCharacteristic();
                if (data == null || data.getDescriptors().isEmpty()) {
                    LinkFailed();
                    return;
                }
                // Replies come as notifications: enabled here and on the switch.
                final BluetoothGattDescriptor descriptor = data.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothLeService.setCharacteristicNotification(data, true);
                mBluetoothLeService.writeDescriptor(descriptor);
            } else if (BluetoothLeService.ACTION_GATT_DESCRIPTOR_WRITE.equals(action)) {
                mHandler.removeCallbacks(mTimeout);
                onLinkReady();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] dt = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                if (dt.length > 1 && mPending != null) {
                    int len = Math.min(dt[1] & 0xff, dt.length - 2);
                    mPending = null;
                    mHandler.removeCallbacks(mTimeout);
                    onReply((char) dt[0], new String(dt, 2, len, Charset.forName("UTF-8")));
                    SendNext();
                }
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                LinkFailed();
            }
        }
    };

    // No reply in time: the request goes out once more, then the link counts as failed.
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mPending != null && !mResent) {
                mResent = true;
                Log.v(TAG, "Re SendQ:" + mPending[0]);
                SendFrame();
            } else {
                LinkFailed();
            }
        }
    };

    private void LinkFailed() {
        mHandler.removeCallbacks(mTimeout);
        mPending = null;
        SendQ.clear();
        if (!isFinishing()) onLinkFailed();
    }

    /** Queues one request; it goes out when the ones before it have their replies. */
    protected void Send(char code, String payload) {
        SendQ.add(new String[]{String.valueOf(code), payload});
        if (mPending == null) SendNext();
    }

    private void SendNext() {
        if (SendQ.isEmpty() || isFinishing()) return;
        mPending = SendQ.remove(0);
        mResent = false;
        SendFrame();
    }

    private void SendFrame() {
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, REPLY_TIMEOUT);
        if (!SendLEData(mPending[0], HASHCODE, mPending[1])) {
            Log.w(TAG, "SendLEData failed:" + mPending[0]);
        }
    }

    /** The frame as S3PlugFWUpdate.SendLEData builds it. */
    private boolean SendLEData(String szCode, String szHashKey, String szMsg) {
        String szTemp;
        SystemClock.sleep(30);
        if (szMsg.isEmpty()) {
            char c = (char) 0x0;
            szTemp = String.format("%s%s%c   ", szCode, szHashKey, c);
        } else {
            char c = (char) szMsg.length();
            szTemp = String.format("%s%s%c%s", szCode, szHashKey, c, szMsg);
        }
        BluetoothGattCharacteristic data = getDataCharacteristic();
        if (data == null) return false;
        data.setValue(szTemp.getBytes(Charset.forName("UTF-8")));
        return mBluetoothLeService.writeCharacteristic(data);
    }

    private BluetoothGattCharacteristic getDataCharacteristic() {
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
        if (gattServices == null) return null;
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (gattCharacteristic.getUuid().toString().substring(4, 8).equalsIgnoreCase("2AAA")) {
                    return gattCharacteristic;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        stopScan();
        if (progressDot != null) progressDot.dismiss();
        if (mBtSheetFloatFail != null) {
            mBtSheetFloatFail.setOnDismissListener(null);
            mBtSheetFloatFail.dismiss();
        }
        if (mBound) {
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) mBluetoothLeService.disconnect();
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
            mBound = false;
        }
    }
}
