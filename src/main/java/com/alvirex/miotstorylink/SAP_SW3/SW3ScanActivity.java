/*
 * Registers a new switch (SMainActivity.CallBLEScan, request 800, extras "device_name" and
 * "sw_count"). It scans for switches, which advertise a name that starts with "SAP-SW3-" (a phone
 * exporting a switch advertises "SAP-SW3-EXP..." and is left out), and lists them; the switch the
 * user taps is linked through BluetoothLeService and asked for its hash key with 'K' (key
 * "00000000", no payload; the reply's payload is the 8-character key). The switch then becomes an
 * iot row and the screen finishes with RESULT_OK and "result" "Completed"; a scan that finds none
 * or a link that fails gives another "result", and leaving the screen gives RESULT_CANCELED.
 */
package com.alvirex.miotstorylink.SAP_SW3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.scanner.ExtendedBluetoothDevice;
import com.alvirex.miotstorylink.util.Tools;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class SW3ScanActivity extends SW3BleActivity {

    static final String SW3_NAME_PREFIX = "SAP-SW3-";
    static final String SW3_EXPORT_PREFIX = "SAP-SW3-EXP";

    String g_device_name;
    int g_sw_count;
    TextView textScanState;
    ArrayAdapter<String> mScanAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.sw3_scan);
        mContext = this;

        Intent intent = getIntent();
        g_device_name = intent.getStringExtra("device_name");
        g_sw_count = intent.getIntExtra("sw_count", 3);

        initToolbar();
        initProgressDot();
        textScanState = (TextView) findViewById(R.id.textScanState);
        ListView scanList = (ListView) findViewById(R.id.scan_list);
        mScanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        scanList.setAdapter(mScanAdapter);
        scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RegisterDevice(mListValues.get(position));
            }
        });

        String sReason = CheckBLE();
        if (sReason != null) {
            ReturnToMain(sReason.equals("Location permisssion") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, sReason);
            return;
        }
        textScanState.setText(getString(R.string.deviceScanning));
        FindBleDevice();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void ReturnToMain(int resCode, String msgString) {
        if (isFinishing()) return;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", msgString);
        returnIntent.putExtra("device_name", g_device_name);
        returnIntent.putExtra("sw_count", g_sw_count);
        setResult(resCode, returnIntent);
        finish();
    }

    @Override
    protected boolean matches(ScanResult result) {
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        return name != null && name.startsWith(SW3_NAME_PREFIX) && !name.startsWith(SW3_EXPORT_PREFIX);
    }

    @Override
    protected void onDeviceFound(ExtendedBluetoothDevice device) {
        mScanAdapter.add(device.getName() + "\n" + device.getAddress());
        textScanState.setText(getString(R.string.sw3ScanSelect));
    }

    @Override
    protected void onScanEnd() {
        if (mListValues.isEmpty()) ReturnToMain(Activity.RESULT_OK, "NotFound");
    }

    /** The tapped switch: link to it and ask for its hash key. */
    void RegisterDevice(ExtendedBluetoothDevice device) {
        if (mDeviceAddress != null) return;
        stopScan();
        mDeviceAddress = device.getAddress();
        HASHCODE = NO_HASHKEY;
        BLEWaitDialog(getString(R.string.devicechecking));
        connectToDevice();
    }

    @Override
    protected void onLinkReady() {
        Send('K', "");
    }

    @Override
    protected void onReply(char code, String payload) {
        if (code != 'K') return;
        if (payload.length() != NO_HASHKEY.length()) {
            ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
            return;
        }
        HASHCODE = payload;
        InsertSW3Device();
    }

    /** Default switch names as SMainActivity's rename sheet labels the gangs of each model. */
    private void InsertSW3Device() {
        String[] names;
        if (g_sw_count == 1) {
            names = new String[]{getString(R.string.SmartSwitchBtnName), getString(R.string.Relay1), getString(R.string.SmartSwitchBtnName)};
        } else if (g_sw_count == 2) {
            names = new String[]{getString(R.string.Relay1), getString(R.string.SmartSwitchBtnName), getString(R.string.Relay2)};
        } else {
            names = new String[]{getString(R.string.Relay1), getString(R.string.Relay2), getString(R.string.Relay3)};
        }
        ContentValues values = new ContentValues();
        values.put("device_name", g_device_name);
        values.put("device_type", 1);
        values.put("sw_count", g_sw_count);
        values.put("switch_name1", names[0]);
        values.put("switch_name2", names[1]);
        values.put("switch_name3", names[2]);
        values.put("ble_mac", mDeviceAddress);
        values.put("ble_hashkey", HASHCODE);
        // Linked by Bluetooth only until "Online config" gives it a bridge.
        values.put("device_local", 1);
        DatabaseHelper db = new DatabaseHelper(mContext);
        boolean inserted = db.insertNewConnection(values);
        db.close();
        ReturnToMain(Activity.RESULT_OK, inserted ? "Completed" : "Insert Fail");
    }

    @Override
    protected void onLinkFailed() {
        ReturnToMain(Activity.RESULT_OK, "RegCommunicationError");
    }

    @Override
    protected void onStopPressed() {
        ReturnToMain(Activity.RESULT_CANCELED, "Canceled");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMain(Activity.RESULT_CANCELED, "Canceled");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        ReturnToMain(Activity.RESULT_CANCELED, "Canceled");
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
}
