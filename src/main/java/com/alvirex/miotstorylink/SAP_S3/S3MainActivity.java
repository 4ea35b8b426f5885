/*
 * The control screen reads the plug's row from the intent extras, sets up the shared plug layout
 * with only the power button and opens an S3BleLink at once. onLinkReady asks for the state, and
 * every state or switch reply goes through ShowPlugStatus. ShowPlugStatus sets plugStatus, which
 * onClick needs before it will send a switch. Failures only show an error text and leave the
 * screen open. Back and up return Canceled, and onDestroy closes the link.
 */
package com.alvirex.miotstorylink.SAP_S3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The S3's control screen, the Bluetooth LE counterpart of SAP_S1.PlugUI on its layout, opened
 * from the S3's row in SMainActivity (request 999). It links to device_blemac through S3BleLink,
 * asks the plug's state ('S') and switches it ('O' with "1" on or "0" off); each reply carries
 * the state the plug is in then, one byte, 1 on or 0 off.
 */
public class S3MainActivity extends AppCompatActivity implements View.OnClickListener, S3BleLink.Listener {

    Context mContext;
    /**
     * g_sno and g_device_name go back in ReturnToMain's result.
     */
    String g_sno, g_device_name, g_device_ssid, g_device_q, g_sCWiFiSSID;
    int g_iMe, g_local;
    private String mDeviceAddress;
    /**
     * Every request frame sent from this screen carries this key.
     */
    public String HASHCODE = null;

    private final String TAG = "S3Main";
    private static final char CODE_STATUS = 'S';
    private static final char CODE_SWITCH = 'O';

    // -1 until the plug told its state, then 0 off or 1 on.
    int plugStatus = -1;
    /**
     * Created in onCreate and closed in onDestroy.
     */
    private S3BleLink mLink;

    TextView PlugNetwork, PlugOpmode, PlugLoading;
    ImageView PlugMainBtn, PlugMainProgBtn;
    ProgressBar controlProgress;
    private FloatingActionButton fabBtPower;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.plug_ui2);
        mContext = this;

        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");
        g_device_name = intent.getStringExtra("device_name");
        g_device_ssid = intent.getStringExtra("device_ssid");
        g_device_q = intent.getStringExtra("device_q");
        g_iMe = intent.getIntExtra("iMe", 0);
        g_sCWiFiSSID = intent.getStringExtra("sCWiFiSSID");
        // Here the local flag arrives as iLocal, not device_local.
        g_local = intent.getIntExtra("iLocal", 0);

        initToolbar();

        PlugNetwork = (TextView) findViewById(R.id.PlugNetwork);
        // The network line shows the plug's MAC.
        PlugNetwork.setText(mDeviceAddress);
        PlugOpmode = (TextView) findViewById(R.id.PlugOperation);
        PlugOpmode.setText(getString(g_local == 1 ? R.string.csLabel_offlineMode : R.string.csLabel_onlineMode));
        controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
        // The progress bar spins until the first state reply or a failure stops it.
        controlProgress.setIndeterminate(true);
        PlugMainBtn = (ImageView) findViewById(R.id.plugCenterBtn);
        PlugMainProgBtn = (ImageView) findViewById(R.id.plugProgressDash);
        // The dashed ring and the power button both send a switch through onClick.
        PlugMainProgBtn.setOnClickListener(this);
        PlugLoading = (TextView) findViewById(R.id.PlugLoading);
        PlugLoading.setText(getString(R.string.connecting));
        fabBtPower = (FloatingActionButton) findViewById(R.id.fabBtPower);
        fabBtPower.setOnClickListener(this);
        // The S3 has the power switch only: the mood light and schedule buttons stay hidden.
        ((View) findViewById(R.id.fabBtLight).getParent()).setVisibility(View.GONE);
        ((View) findViewById(R.id.fabBtSchedule).getParent()).setVisibility(View.GONE);

        // The state is asked only once the link reports ready, in onLinkReady.
        mLink = new S3BleLink(mContext, mDeviceAddress, this);
        mLink.open();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.grey_900);
    }

    /**
     * Only back and up call this, each with Canceled; the serial goes back along with the name.
     */
    private void ReturnToMain(int IVal, String SVal) {
        Intent outIntent = new Intent();
        outIntent.putExtra("result", SVal);
        outIntent.putExtra("device_name", g_device_name);
        outIntent.putExtra("serial", g_sno);
        setResult(IVal, outIntent);
        finish();
    }

    void ShowPlugStatus(int status) {
        // Stored first, so the next tap sends the opposite of what is now shown.
        plugStatus = status;
        controlProgress.setIndeterminate(false);
        // Any status other than 1 is drawn as off.
        if (status == 1) {
            controlProgress.setProgress(100);
            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
            fabBtPower.setColorFilter(getResources().getColor(R.color.white));
            fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
        } else {
            controlProgress.setProgress(0);
            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
            fabBtPower.setColorFilter(getResources().getColor(R.color.grey_90));
            fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
        }
    }

    @Override
    public void onClick(View v) {
        // Switching waits for the plug's state, and sends the opposite of it.
        if ((v == fabBtPower || v == PlugMainProgBtn) && plugStatus >= 0) {
            // The spinner runs until a reply with the new state stops it in ShowPlugStatus, or a
            // failure does.
            controlProgress.setIndeterminate(true);
            PlugLoading.setText(getString(R.string.Control));
            // Example: with plugStatus 1 the payload "0" goes out as the character '0', preceded
            // by a length char of 1.
            if (!mLink.send(CODE_SWITCH, HASHCODE, plugStatus == 1 ? "0" : "1")) onLinkFailed();
        }
    }

    @Override
    public void onLinkReady() {
        if (!mLink.send(CODE_STATUS, HASHCODE, "")) onLinkFailed();
    }

    @Override
    public void onReply(char code, String payload) {
        // A reply with an empty payload leaves the screen as it was.
        if ((code == CODE_STATUS || code == CODE_SWITCH) && !payload.isEmpty()) {
            // The payload is decoded from the reply bytes, so a state byte of 1 becomes the char
            // U+0001. That is why it is compared with the number 1 and not with '1'; every other
            // value shows off.
            ShowPlugStatus(payload.charAt(0) == 1 ? 1 : 0);
        }
    }

    @Override
    public void onLinkFailed() {
        // plugStatus keeps its last value, so the last known state stays the basis for a later
        // tap.
        controlProgress.setIndeterminate(false);
        PlugLoading.setText(getString(R.string.ErrorControl));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // RESULT_OK with Canceled as the result text.
                ReturnToMain(RESULT_OK, "Canceled");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        ReturnToMain(RESULT_OK, "Canceled");
    }

    @Override
    public void finish() {
        super.finish();
        // This comes after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always creates mLink, so no null check is needed.
        mLink.close();
    }
}
