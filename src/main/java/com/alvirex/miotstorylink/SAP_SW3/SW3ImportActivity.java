/*
 * Imports a switch from another phone that runs BLEExport. The screen asks for the PIN that the
 * exporting phone shows, finds that phone by its SAP-SW3-EXP name and the export service, connects
 * through BluetoothLeService and asks commands 001 to 010 one after another: each request is the PIN
 * and the 3-digit command written to LOCAL_TIME_INFO, each answer "00=555=" + command + 3-digit
 * length + value comes back as a CURRENT_TIME notification. The answers become a new iot row and its
 * timeiot row; 555 then closes the exporting screen. Every way out puts "result" in the returned Intent.
 * SAP_S3.S3ImportActivity imports a plug the same way, through the protected members below.
 */
package com.alvirex.miotstorylink.SAP_SW3;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alvirex.miotstorylink.BluetoothLeService;
import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Control moves through callbacks in a fixed order: onCreate (or the PIN sheet) starts the scan,
 * the first matching result binds BluetoothLeService, onServiceConnected connects, and
 * mGattUpdateReceiver then enables notifications and asks one command per answer until
 * InsertSW3Device stores the row and sends 555. Each step is started by the previous step's
 * callback, so no step runs before the one it depends on has finished.
 */
public class SW3ImportActivity extends AppCompatActivity {
    private static final String TAG = "SW3ImportActivity";
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902). Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peer send notifications for its characteristic.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Longest wait for the exporting phone, for the scan and for each answer.
    private static final long STEP_TIMEOUT = 10000;
    /**
     * gValues gets CMD_LAST + 1 slots, so each command number is its own index. Slot 0 stays
     * unused.
     */
    private static final int CMD_LAST = 10;
    /**
     * Sent after the row is stored. No notification answers it, so its write confirmation is what
     * ends the import.
     */
    private static final int CMD_CLOSE = 555;

    Context mContext;
    DatabaseHelper mdbh;
    TextView textImportState;
    Dialog mSheetFloatImport;
    /**
     * Created while the activity is constructed on the main thread, so mTimeout runs on the UI
     * thread together with the receiver and the dialog callbacks.
     */
    private Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Starts as the Intent's value and is replaced by what the user types in the sheet. It is
     * prefixed to every request.
     */
    private String g_exportPW;
    private String mDeviceAddress;
    /**
     * Guards stopScan against a second stop and makes onScanResult ignore results that arrive
     * after the first match.
     */
    private boolean mIsScanning = false;
    /**
     * Set once the receiver is registered and the service bound. onDestroy unregisters and unbinds
     * only when it is true, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean mBound = false;
    /**
     * onDismiss runs for every way the sheet closes. This flag tells a submit apart from the close
     * button, back key or outside tap.
     */
    private boolean isSubmitted = false;
    /**
     * The command most recently written. Answers must echo it, the timeout log shows it, and the
     * write broadcast checks it for 555.
     */
    private int gCommand = 0;
    // Answers of commands 001..010: 1 name, 2 MAC, 3 hash key, 4 switch count, 5 queue, 6 local
    // flag, 7 time zone, 8..10 switch names.
    protected String[] gValues = new String[CMD_LAST + 1];

    /**
     * One runnable serves every step: FindExportPhone posts it, and each sendCommand removes and
     * reposts it. After the scan matches, the clock is not reset until sendCommand(1). The
     * connect, the service discovery and the descriptor write therefore all have to finish within
     * 10 s of the scan start.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "No answer from the exporting phone, command " + gCommand);
            // Errors return RESULT_OK too; only the "result" string sets them apart from
            // "Completed".
            ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.sw3_import);
        // Back key and the up arrow leave with this result unless a later one replaces it.
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("result", "Cancel"));
        g_exportPW = getIntent().getStringExtra("device_exportpw");
        mdbh = new DatabaseHelper(mContext);
        initToolbar();
        textImportState = (TextView) findViewById(R.id.textImportState);

        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is currently disabled...enabling");
            mBluetoothAdapter.enable();
        }
        // The main screen passes "0000": the PIN is the one shown on the exporting phone.
        if ("0000".equals(g_exportPW))
            showSheetFloatImport();
        else
            FindExportPhone();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Import device");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path, ReturnToMain included, runs through this override, so each one plays
        // the closing animation.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * The isFinishing guard lets only the first outcome set the result. For example, an
     * ACTION_GATT_DISCONNECTED that arrives after "Completed" returns at once instead of
     * overwriting it. device_name stays null until command 1 has been answered.
     */
    private void ReturnToMain(int resCode, String msgString) {
        if (isFinishing()) return;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", msgString);
        returnIntent.putExtra("device_name", gValues[1]);
        putResultValues(returnIntent);
        setResult(resCode, returnIntent);
        finish();
    }

    /** The result's device-specific extras: a switch's count. */
    protected void putResultValues(Intent returnIntent) {
        // Command 4's answer is absent when the import ends earlier, and the extra is then left
        // out.
        if (gValues[4] != null)
            returnIntent.putExtra("sw_count", Integer.parseInt(gValues[4]));
    }

    /** The start of the name the exporting phone advertises. */
    protected String exportName() {
        // Checked with startsWith, so suffixed names such as SAP-SW3-EXP2 also match. A subclass
        // returns its own prefix.
        return "SAP-SW3-EXP";
    }

    /** The last command asked before the row is stored. */
    protected int lastCommand() {
        // BLE_parse_data stores the row once gCommand reaches this value. An override can stop at
        // a lower command, while gValues keeps its 11 slots.
        return CMD_LAST;
    }

    /** The stored row's device-specific columns: a switch's count, switch names and type. */
    protected void putDeviceValues(ContentValues values) {
        values.put("sw_count", gValues[4]);
        values.put("switch_name1", gValues[8]);
        values.put("switch_name2", gValues[9]);
        values.put("switch_name3", gValues[10]);
        // Stored as a constant for every row this class imports.
        values.put("device_type", 1);
    }

    /** Asks for the exporting phone's PIN; closing the sheet without one cancels the import. */
    void showSheetFloatImport() {
        mSheetFloatImport = new Dialog(this);
        mSheetFloatImport.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSheetFloatImport.setContentView(R.layout.sheet_floating_import_device);
        // Cancelable, so the back key and an outside tap also close the sheet; onDismiss then
        // cancels the import.
        mSheetFloatImport.setCancelable(true);
        final EditText userInput = (EditText) mSheetFloatImport.findViewById(R.id.editTextDialogUserInput);
        mSheetFloatImport.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSheetFloatImport.dismiss();
            }
        });
        View.OnClickListener submit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserInput = userInput.getText().toString();
                // An empty PIN keeps the sheet open with a toast, and nothing is sent.
                if (strUserInput.isEmpty()) {
                    Toast.makeText(mContext, getString(R.string.dlgmustInputPassword), Toast.LENGTH_SHORT).show();
                    return;
                }
                g_exportPW = strUserInput;
                // Must be set before dismiss(), so that onDismiss, which runs for this dismissal
                // as well, does not cancel the import.
                isSubmitted = true;
                mSheetFloatImport.dismiss();
                FindExportPhone();
            }
        };
        mSheetFloatImport.findViewById(R.id.btnNextStep).setOnClickListener(submit);
        // Both buttons share one listener and behave the same.
        mSheetFloatImport.findViewById(R.id.submit).setOnClickListener(submit);
        mSheetFloatImport.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!isSubmitted)
                    ReturnToMain(Activity.RESULT_CANCELED, "Cancel");
            }
        });
        mSheetFloatImport.show();
    }

    void FindExportPhone() {
        textImportState.setText(getString(R.string.deviceconnecting));
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // The scanner passes on only advertisements that carry the export service UUID. The name
        // prefix is checked afterwards in the callback.
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleExportProfile.SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
        mIsScanning = true;
        mHandler.postDelayed(mTimeout, STEP_TIMEOUT);
    }

    private void stopScan() {
        // Does nothing when no scan is running, so onDestroy can call it on every path.
        if (mIsScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            mIsScanning = false;
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Either the scan record or the advertised name can be missing. Such results are
            // skipped below.
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            Log.v(TAG, "scan name->" + name + " mac->" + result.getDevice().getAddress());
            // BLEExport names the phone SAP-SW3-EXP1, 2 or 3 by the switch's count.
            if (!mIsScanning || name == null || !name.startsWith(exportName())) return;
            // Stopped first, so mIsScanning turns false and any later results are ignored.
            stopScan();
            mDeviceAddress = result.getDevice().getAddress();
            // The receiver is registered before binding, so no broadcast caused by the connect can
            // arrive unheard.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            // BIND_AUTO_CREATE creates the service if it is not running. The flow continues in
            // onServiceConnected.
            bindService(new Intent(mContext, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
            mBound = true;
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // connect runs only after initialize succeeds. When both succeed, the next step
            // arrives as ACTION_GATT_SERVICES_DISCOVERED in mGattUpdateReceiver.
            if (!mBluetoothLeService.initialize() || !mBluetoothLeService.connect(mDeviceAddress)) {
                Log.e(TAG, "Unable to connect to " + mDeviceAddress);
                ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // From then on the receiver drops every broadcast because of its null check.
            mBluetoothLeService = null;
        }
    };

    /**
     * Every action added here is handled in onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DESCRIPTOR_WRITE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CHARACTERISTIC_WRITE);
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            // Broadcasts that arrive after the service is gone or after a result has been set are
            // dropped.
            if (mBluetoothLeService == null || isFinishing()) return;
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                BluetoothGattCharacteristic answers = getCharacteristic(BleExportProfile.CURRENT_TIME);
                // A missing answer characteristic or descriptor means the peer cannot notify, so
                // the import fails at once.
                if (answers == null || answers.getDescriptor(CLIENT_CONFIG) == null) {
                    ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
                    return;
                }
                // The answers come as notifications: enabled here and on the exporting phone.
                BluetoothGattDescriptor descriptor = answers.getDescriptor(CLIENT_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothLeService.setCharacteristicNotification(answers, true);
                // Command 1 is not sent here but only after this descriptor write completes, so
                // the exporting phone is already set to notify when the first answer comes.
                mBluetoothLeService.writeDescriptor(descriptor);
            } else if (BluetoothLeService.ACTION_GATT_DESCRIPTOR_WRITE.equals(action)) {
                textImportState.setText(getString(R.string.devicechecking));
                sendCommand(1);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The bytes are decoded with the platform's default charset, which is UTF-8 on
                // Android.
                BLE_parse_data(new String(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA)));
            } else if (BluetoothLeService.ACTION_GATT_CHARACTERISTIC_WRITE.equals(action)) {
                // 555 has no answer: its write ends the import.
                if (gCommand == CMD_CLOSE)
                    ReturnToMain(Activity.RESULT_OK, "Completed");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A disconnect at any step before "Completed" ends the import as a communication
                // error.
                ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
            }
        }
    };

    /**
     * Returns null when services are not yet discovered, when the export service is absent, or
     * when the service lacks the characteristic.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        List<BluetoothGattService> services = mBluetoothLeService.getSupportedGattServices();
        if (services == null) return null;
        for (BluetoothGattService service : services) {
            if (BleExportProfile.SERVICE_UUID.equals(service.getUuid()))
                return service.getCharacteristic(uuid);
        }
        return null;
    }

    /** Writes the PIN followed by the 3-digit command, the request BLEExport reads. */
    private void sendCommand(int cmd) {
        // Set before the write, so an answer that arrives quickly is already compared against this
        // command.
        gCommand = cmd;
        BluetoothGattCharacteristic request = getCharacteristic(BleExportProfile.LOCAL_TIME_INFO);
        mHandler.removeCallbacks(mTimeout);
        // Restarting the timeout gives each request its own 10 s.
        mHandler.postDelayed(mTimeout, STEP_TIMEOUT);
        if (request == null) {
            ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
            return;
        }
        // For example, PIN "1234" and command 7 give "1234007", and the close request is
        // "1234555".
        request.setValue((g_exportPW + String.format("%03d", cmd)).getBytes());
        // A false return means the write was never queued, so no answer can come.
        if (!mBluetoothLeService.writeCharacteristic(request))
            ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
    }

    // Answer layout: "00=555=", the 3-digit command, the value's 3-digit length, the value.
    // A wrong PIN is answered with command 999.
    private void BLE_parse_data(String str) {
        Log.d(TAG, "BLE_parse_data:" + str);
        // The seven prefix characters plus the 3-digit command need at least 10 characters before
        // substring(7, 10) can be read.
        if (!str.startsWith("00=555=") || str.length() < 10) {
            ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
            return;
        }
        String cmd = str.substring(7, 10);
        // Checked before the command match, because 999 stands in place of whatever command was
        // asked.
        if (cmd.equals("999")) {
            ReturnToMain(Activity.RESULT_OK, "PasswordError");
            return;
        }
        // Example: "00=555=001004Desk" has length 17, and substring(10, 13) is "004", which equals
        // 17 − 13. A shorter string fails on the first test before any substring is taken.
        if (str.length() < 13 || !cmd.equals(String.format("%03d", gCommand))
                || Integer.parseInt(str.substring(10, 13)) != str.length() - 13) {
            ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
            return;
        }
        gValues[gCommand] = str.substring(13);
        // The next request goes out only after this answer, so one request is outstanding at a
        // time.
        if (gCommand < lastCommand())
            sendCommand(gCommand + 1);
        else
            InsertSW3Device();
    }

    private void InsertSW3Device() {
        // Stops the clock during the database work; sendCommand(CMD_CLOSE) starts it again.
        mHandler.removeCallbacks(mTimeout);
        Cursor cursor = mdbh.db.rawQuery("SELECT id FROM iot WHERE ble_mac = ?", new String[]{gValues[2]});
        int count = cursor.getCount();
        cursor.close();
        // A row with this MAC already exists, so nothing is written and 555 is not sent.
        if (count > 0) {
            ReturnToMain(Activity.RESULT_OK, "DuplicationAddress");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("device_name", gValues[1]);
        values.put("ble_mac", gValues[2]);
        values.put("ble_hashkey", gValues[3]);
        values.put("device_q", gValues[5]);
        values.put("device_local", gValues[6]);
        putDeviceValues(values);
        // An imported device is not this phone's own (export and online config stay hidden).
        values.put("device_me", 0);
        if (!mdbh.insertNewConnection(values)) {
            ReturnToMain(Activity.RESULT_OK, "Insert Fail");
            return;
        }
        // The MAC had no row before the insert, so the row found now is the one just added, and
        // its id links the timeiot row.
        cursor = mdbh.db.rawQuery("SELECT id FROM iot WHERE ble_mac = ?", new String[]{gValues[2]});
        cursor.moveToFirst();
        ContentValues timeValues = new ContentValues();
        timeValues.put("main_id", cursor.getString(0));
        timeValues.put("timez", gValues[7]);
        cursor.close();
        mdbh.insertNewTimeTable(timeValues);
        // The import completes once this write is confirmed through
        // ACTION_GATT_CHARACTERISTIC_WRITE.
        sendCommand(CMD_CLOSE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed so the runnable cannot fire on a destroyed activity.
        mHandler.removeCallbacks(mTimeout);
        stopScan();
        if (mBound) {
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null)
                mBluetoothLeService.disconnect();
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        }
        // Closed last, after every path that queries it has ended.
        mdbh.close();
    }
}
