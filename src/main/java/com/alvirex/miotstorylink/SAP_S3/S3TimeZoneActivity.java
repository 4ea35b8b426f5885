package com.alvirex.miotstorylink.SAP_S3;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.SAP_S1.TimeZ;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * The S3's time zone, the Bluetooth LE counterpart of SAP_S1.TimeZ on its layout, opened from the
 * row's option sheet (request 900). The spinner lists Utils.stringTimeZone as TimeZ does and shows
 * the zone stored for the row (timeiot timez, Asia/Seoul when none). A zone the user picks goes to
 * the device as TimeZ's SETTIZ data, its whole-hour offset ("9", "-5"), through S3BleLink as 'Z';
 * the device answers with the offset it holds, and 'z' reads it. An answer with the offset sent
 * stores the zone; any other restores the previous one. The device's date and time are shown from
 * the offset it holds. The zone is the device's own: SW3TimeZoneActivity is this screen.
 */
public class S3TimeZoneActivity extends AppCompatActivity implements S3BleLink.Listener {

    private static final char CODE_ZONE = 'Z';
    private static final char CODE_ZONE_READ = 'z';

    Context mContext;
    String g_sno, g_device_name, mDeviceAddress, HASHCODE;
    // The zone shown and stored; g_OldTimez the one before the latest pick; g_SendMSG its offset.
    String gDevice_TimeZone, g_OldTimez, g_SendMSG = "";
    boolean g_bSetting = false;
    DatabaseHelper mdbh;
    S3BleLink mLink;

    private CoordinatorLayout coordinatorUI;
    private BottomSheetDialog mBtSheetFloatFail;
    TextView tzCurrentTime, tzCurrentDate;
    View connectionState;
    private AppCompatSpinner mSpinner;
    private ArrayAdapter<String> idAdapter;
    // TimeZ's entries "sign hh:mm:index:ID:display name:", sorted; position i is the spinner's i.
    private ArrayList<String> TzLink;
    // The position the screen itself selected last.
    private int g_shownPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.timezone);
        coordinatorUI = findViewById(R.id.coordinatorLayoutActivityTimeZone);
        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");
        initToolbar();

        ((TextView) findViewById(R.id.deviceDesc)).setText(getString(R.string.TimeZoneDesc));
        tzCurrentTime = findViewById(R.id.tzCurrentTime);
        tzCurrentDate = findViewById(R.id.tzCurrentDate);
        connectionState = findViewById(R.id.connectionState);

        mdbh = new DatabaseHelper(mContext);
        Cursor c = mdbh.db.rawQuery("SELECT * FROM timeiot WHERE main_id = ?", new String[]{String.valueOf(g_sno)});
        gDevice_TimeZone = "";
        if (c.moveToFirst()) {
            gDevice_TimeZone = c.getString(c.getColumnIndex("timez"));
            if (gDevice_TimeZone == null) gDevice_TimeZone = "";
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("main_id", g_sno);
            contentValues.put("stime", "");
            mdbh.insertNewTimeTable(contentValues);
        }
        c.close();
        if (gDevice_TimeZone.isEmpty()) gDevice_TimeZone = "Asia/Seoul";

        populateAndUpdateTimeZone();
        mSpinner.setEnabled(false);
        mLink = new S3BleLink(mContext, mDeviceAddress, this);
        mLink.open();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    private void ReturnToMain(int result_code, String result_mesg) {
        if (isFinishing()) return;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", result_mesg);
        resultIntent.putExtra("device_name", g_device_name);
        resultIntent.putExtra("serial", g_sno);
        setResult(result_code, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        ReturnToMain(RESULT_OK, "Canceled");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ReturnToMain(RESULT_OK, "Canceled");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLink.close();
    }

    // TimeZ.populateAndUpdateTimeZone: one entry per display name, ordered by the offset text.
    private void populateAndUpdateTimeZone() {
        mSpinner = (AppCompatSpinner) findViewById(R.id.mytimezonespinner);
        idAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        TzLink = new ArrayList<String>();
        for (int i = 0; i < Utils.stringTimeZone.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(Utils.stringTimeZone[i]);
            if (!TimeZ.containsSubString(TzLink, tz.getDisplayName())) {
                int a = tz.getRawOffset();
                TzLink.add(String.format("%s%02d:%02d:%03d:%s:%s:", a >= 0 ? "+" : "-", Math.abs(a / 3600000),
                        Math.abs((a / 60000) % 60), i, Utils.stringTimeZone[i], tz.getDisplayName()));
            }
        }
        Collections.sort(TzLink);
        for (int i = 0; i < TzLink.size(); i++) {
            String[] arrayone = TzLink.get(i).split(":");
            idAdapter.add(String.format("%s:%s | ", arrayone[0], arrayone[1]) + TimeZone.getTimeZone(arrayone[3]).getDisplayName());
        }
        mSpinner.setAdapter(idAdapter);
        showZone(gDevice_TimeZone);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                // The listener also hears the selection the screen made itself: only the user's sends.
                if (i == g_shownPos) return;
                g_shownPos = i;
                g_OldTimez = gDevice_TimeZone;
                gDevice_TimeZone = TzLink.get(i).split(":")[3];
                // The signed whole hours of the raw offset: America/New_York sends "-5".
                g_SendMSG = String.format("%d", TimeZone.getTimeZone(gDevice_TimeZone).getRawOffset() / 3600000);
                g_bSetting = true;
                send(CODE_ZONE, g_SendMSG);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterview) {
            }
        });
    }

    // Selects the entry of that zone id, as TimeZ.UpdateTimeZoneID does.
    private void showZone(String sID) {
        for (int i = 0; i < TzLink.size(); i++) {
            if (TzLink.get(i).split(":")[3].contains(sID)) {
                mSpinner.setSelection(i);
            }
        }
        g_shownPos = mSpinner.getSelectedItemPosition();
    }

    private void send(char code, String payload) {
        mSpinner.setEnabled(false);
        connectionState.setVisibility(View.VISIBLE);
        if (!mLink.send(code, HASHCODE, payload)) onLinkFailed();
    }

    void showSnackBarMSG(String str) {
        if (!isFinishing()) Utils.uShowSnackBarMSG(coordinatorUI, str, 3000, true);
    }

    @Override
    public void onLinkReady() {
        send(CODE_ZONE_READ, "");
    }

    @Override
    public void onReply(char code, String payload) {
        connectionState.setVisibility(View.GONE);
        mSpinner.setEnabled(true);
        if (code == CODE_ZONE) {
            if (payload.trim().equals(g_SendMSG.trim())) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("timez", gDevice_TimeZone);
                mdbh.db.update("timeiot", contentValues, "main_id = ?", new String[]{String.valueOf(g_sno)});
                // As TimeZ asks for STATUS: the clock shown comes from what the device holds now.
                send(CODE_ZONE_READ, "");
            } else {
                g_bSetting = false;
                showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateFail));
                gDevice_TimeZone = g_OldTimez;
                showZone(gDevice_TimeZone);
            }
        } else if (code == CODE_ZONE_READ) {
            // The device's clock: the phone's UTC time at the offset it holds (the stored zone's
            // offset when it holds none).
            int hours = payload.trim().isEmpty() ? TimeZone.getTimeZone(gDevice_TimeZone).getRawOffset() / 3600000
                    : Integer.parseInt(payload.trim());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+d", hours)));
            String[] datetime = sdf.format(new Date(System.currentTimeMillis())).split(" ");
            tzCurrentDate.setText(datetime[0]);
            tzCurrentTime.setText(datetime[1]);
            if (g_bSetting) showSnackBarMSG(getString(R.string.MsgTimeZonesUpdateOk));
            g_bSetting = false;
        }
    }

    @Override
    public void onLinkFailed() {
        connectionState.setVisibility(View.GONE);
        if (mBtSheetFloatFail != null || isFinishing()) return;
        mBtSheetFloatFail = S3TimerActivity.errorSheet(this, getString(R.string.ErrorSettingTitle),
                getString(R.string.SocketError3), new Runnable() {
                    @Override
                    public void run() {
                        ReturnToMain(RESULT_CANCELED, "Error");
                    }
                });
    }
}
