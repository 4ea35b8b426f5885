/*
 * The control screen of a registered switch (SMainActivity.ConnectListDevice, request 999). It
 * shows one on/off control per gang, named and placed as SMainActivity's rename sheet does (one
 * gang: the middle row; two gangs: the first and last rows; three: all rows). It finds the switch
 * by its MAC, links through BluetoothLeService and, with the row's hash key:
 *   'S' (no payload) asks for the state; the reply 'S' holds one char per gang, '1' on, '0' off;
 *   'O' with payload "<gang><0|1>" switches gang 1..sw_count; the reply is the 'S' state after it.
 * The controls always show the state the switch reported. A row bridged through an S3 ("Online
 * config": iLocal 0, S3device_q the bridge's queue) is controlled here over Bluetooth as well.
 */
package com.alvirex.miotstorylink.SAP_SW3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.scanner.ExtendedBluetoothDevice;
import com.alvirex.miotstorylink.util.Tools;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class SW3MainActivity extends SW3BleActivity {

    String g_sno, g_device_name, g_s3device_q;
    int g_iLocal, g_iME, g_sw_count;
    // Gang number shown in each of the three rows (0: row not used by this model).
    int[] g_RowGang;
    final SwitchCompat[] mGangSwitch = new SwitchCompat[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.sw3_main);
        mContext = this;

        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        String[] names = {intent.getStringExtra("switch_name1"), intent.getStringExtra("switch_name2"),
                intent.getStringExtra("switch_name3")};
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");
        g_s3device_q = intent.getStringExtra("S3device_q");
        g_iME = intent.getIntExtra("iMe", 0);
        g_iLocal = intent.getIntExtra("iLocal", 1);
        g_sw_count = intent.getIntExtra("sw_count", 3);

        initToolbar();
        initProgressDot();

        if (g_sw_count == 1) g_RowGang = new int[]{0, 1, 0};
        else if (g_sw_count == 2) g_RowGang = new int[]{1, 0, 2};
        else g_RowGang = new int[]{1, 2, 3};
        int[] rowIds = {R.id.lytGang1, R.id.lytGang2, R.id.lytGang3};
        int[] nameIds = {R.id.textGangName1, R.id.textGangName2, R.id.textGangName3};
        int[] switchIds = {R.id.switchGang1, R.id.switchGang2, R.id.switchGang3};
        for (int i = 0; i < 3; i++) {
            findViewById(rowIds[i]).setVisibility(g_RowGang[i] == 0 ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(nameIds[i])).setText(names[i]);
            mGangSwitch[i] = (SwitchCompat) findViewById(switchIds[i]);
            mGangSwitch[i].setEnabled(false);
            final int gang = g_RowGang[i];
            mGangSwitch[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The control goes back to what the switch reports in its reply.
                    Send('O', String.format("%d%c", gang, ((SwitchCompat) v).isChecked() ? '1' : '0'));
                }
            });
        }

        String sReason = CheckBLE();
        if (sReason != null) {
            showBottomSheetErrorMsg(getString(R.string.Disconnect), getString(
                    sReason.equals("Location permisssion") ? R.string.BLEgrantedMsg : R.string.BLENotSupport));
            return;
        }
        BLEWaitDialog(getString(R.string.deviceconnecting));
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
        returnIntent.putExtra("serial", g_sno);
        setResult(resCode, returnIntent);
        finish();
    }

    @Override
    protected boolean matches(ScanResult result) {
        return result.getDevice().getAddress().equalsIgnoreCase(mDeviceAddress);
    }

    @Override
    protected void onDeviceFound(ExtendedBluetoothDevice device) {
        stopScan();
        BLEWaitDialog(getString(R.string.devicechecking));
        connectToDevice();
    }

    @Override
    protected void onScanEnd() {
        onLinkFailed();
    }

    @Override
    protected void onLinkReady() {
        Send('S', "");
    }

    @Override
    protected void onReply(char code, String payload) {
        if (code != 'S') return;
        StopBLEWaitDialog();
        for (int i = 0; i < 3; i++) {
            int gang = g_RowGang[i];
            if (gang == 0 || gang > payload.length()) continue;
            mGangSwitch[i].setChecked(payload.charAt(gang - 1) == '1');
            mGangSwitch[i].setEnabled(true);
        }
    }

    @Override
    protected void onLinkFailed() {
        StopBLEWaitDialog();
        showBottomSheetErrorMsg(getString(R.string.Disconnect), getString(R.string.SAPSW1DeviceNoRply));
    }

    @Override
    protected void onStopPressed() {
        ReturnToMain(Activity.RESULT_OK, "Canceled");
    }

    @Override
    protected void onErrorSheetClosed() {
        ReturnToMain(0, "Error");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMain(Activity.RESULT_OK, "Canceled");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        ReturnToMain(Activity.RESULT_OK, "Canceled");
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
}
