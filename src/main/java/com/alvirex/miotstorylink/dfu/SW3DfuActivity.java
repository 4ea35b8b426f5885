/*
 * The firmware screen of a registered switch (SMainActivity's option sheet, "Upgrade", request 900),
 * the switch's counterpart of SAP_S3/S3PlugFWUpdate, on the link of SAP_SW3/SW3BleActivity. It finds
 * the switch by its MAC and, with the row's hash key:
 *   'P' (no payload) asks for the firmware; the reply's payload is the 5-character version. When it
 *       is older than Utils.SW3_VERSION the update button shows, else the screen says it is current;
 *   '_' (the button) asks the switch to take the update; a reply '_' with 1 accepts it;
 *   'Q' then starts it: when the switch answers 'Q' it restarts into the update, the screen counts
 *       the restart down as S3PlugFWUpdate does (about 45 s) and finishes with RESULT_OK and
 *       "restart" "OK".
 * A switch that is not found or does not reply ends in the no-reply sheet, which finishes the screen
 * with "result" "Error".
 */
package com.alvirex.miotstorylink.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.SAP_SW3.SW3BleActivity;
import com.alvirex.miotstorylink.scanner.ExtendedBluetoothDevice;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class SW3DfuActivity extends SW3BleActivity implements View.OnClickListener {

    private final String SW3FWVersion = Utils.SW3_VERSION;
    // The restart countdown after 'Q': S3PlugFWUpdate's 500 passes of about 90 ms, as 100 steps
    // shown in percent.
    static final int RESTART_STEPS = 100;
    static final long RESTART_STEP = 450;

    String g_sno, g_device_name;
    // 0 until the switch answered 'Q', then the countdown's step.
    int g_restart_step = 0;

    AppCompatButton btnFWUpgrade;
    TextView textFwInfo2;
    ImageView updateIcon;
    TextView textfwversion, textfwversion2;
    String sSwitchVersion = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.plug_fw_s3);
        mContext = this;

        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");

        initToolbar();
        initProgressDot();

        btnFWUpgrade = (AppCompatButton) findViewById(R.id.acBtnFWUpgrade);
        textFwInfo2 = (TextView) findViewById(R.id.textfwInfo2);
        textFwInfo2.setVisibility(View.GONE);
        btnFWUpgrade.setOnClickListener(this);
        btnFWUpgrade.setText(R.string.dlgeditDeviceFWUp);
        btnFWUpgrade.setVisibility(View.GONE);
        updateIcon = (ImageView) findViewById(R.id.updateIcon);
        updateIcon.setVisibility(View.GONE);
        textfwversion = (TextView) findViewById(R.id.textfwversion);
        textfwversion2 = (TextView) findViewById(R.id.textfwversion2);
        textfwversion.setText("");
        textfwversion2.setText("");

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
        Send('P', "");
    }

    @Override
    protected void onReply(char code, String payload) {
        if ('P' == code) {
            sSwitchVersion = payload.length() > 5 ? payload.substring(0, 5) : payload;
            if (Utils.VserionCheck(sSwitchVersion, SW3FWVersion) == 0) {
                btnFWUpgrade.setVisibility(View.INVISIBLE);
                textFwInfo2.setVisibility(View.INVISIBLE);
                updateIcon.setVisibility(View.VISIBLE);
                textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNoNeed));
                textfwversion2.setText(getString(R.string.CurrentFW) + ": " + sSwitchVersion);
            } else {
                btnFWUpgrade.setVisibility(View.VISIBLE);
                textFwInfo2.setVisibility(View.VISIBLE);
                textFwInfo2.setText(getString(R.string.dlgeditDeviceUpgradeMsg2));
                updateIcon.setVisibility(View.GONE);
                textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNeed));
                textfwversion2.setText(getString(R.string.CurrentFW) + ": " + sSwitchVersion + "\n" + getString(R.string.NewFW) + ": " + SW3FWVersion);
            }
            StopBLEWaitDialog();
        } else if ('_' == code) {
            // As S3PlugFWUpdate: only the value 1 (not the digit '1') accepts the update.
            if (payload.length() > 0 && payload.charAt(0) == 1) {
                Send('Q', "");
            }
        } else if ('Q' == code && g_restart_step == 0) {
            // The switch restarts into the update: the countdown starts only now, after its answer.
            g_restart_step = 1;
            mHandler.postDelayed(mRestartStep, RESTART_STEP);
        }
    }

    // One step of the restart countdown; the last one hands the restart back to SMainActivity.
    private final Runnable mRestartStep = new Runnable() {
        @Override
        public void run() {
            BLEWaitDialog(getString(R.string.dfu_uploading_percentage, g_restart_step * 100 / RESTART_STEPS));
            if (g_restart_step < RESTART_STEPS) {
                g_restart_step++;
                mHandler.postDelayed(this, RESTART_STEP);
                return;
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "Completed");
            returnIntent.putExtra("restart", "OK");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    };

    @Override
    protected void onLinkFailed() {
        // A switch that restarts into its update drops the link: that is no failure.
        if (g_restart_step > 0) return;
        StopBLEWaitDialog();
        showBottomSheetErrorMsg(getString(R.string.Disconnect), getString(R.string.SAPSW1DeviceNoRply));
    }

    @Override
    protected void onErrorSheetClosed() {
        ReturnToMain(0, "Error");
    }

    @Override
    protected void onStopPressed() {
        ReturnToMain(Activity.RESULT_OK, "Canceled");
    }

    @Override
    public void onClick(View view) {
        // The device answers '_' with the value 1 to take the update; 'Q' follows.
        if (view == btnFWUpgrade) {
            BLEWaitDialog(getString(R.string.dfu_status_uploading));
            btnFWUpgrade.setVisibility(View.GONE);
            textFwInfo2.setVisibility(View.GONE);
            textfwversion.setVisibility(View.GONE);
            Send('_', "");
        }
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
