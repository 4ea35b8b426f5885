package com.alvirex.miotstorylink.SAP_S3;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.SAP_S1.TimeListItem;
import com.alvirex.miotstorylink.SAP_S1.TimeS;
import com.alvirex.miotstorylink.TimeListAdapter;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * What the S3's schedule (S3ScheduleActivity) and repeat (S3RepeatActivity) screens share, the
 * Bluetooth LE counterpart of what SAP_S1.TimeS and TimeR share: the list of at most 10 entries
 * "M/D/X:HH:MM/Y:HH:MM" (TimeS X = Y = 0, TimeR the operating window's minutes), the add button,
 * the delete sheet and the week days. The whole list goes to the device through S3BleLink as one
 * text, the set code ('A' schedule, 'B' repeat); the device answers with the text it holds, and
 * the read code (the same letter in lower case) reads it. As in the S1 screens' local mode, a
 * change counts only when the device holds the text that was sent: then it is stored in the row's
 * timeiot column, else the list goes back to what it was. A switch (SAP_SW3) has one list per gang:
 * its screens show the gang choice, and every payload (and what timeiot keeps) starts with the
 * gang digit. The dialogs' +/- steps, held, move a time through the screen's updater.
 */
public abstract class S3TimeListActivity extends AppCompatActivity implements S3BleLink.Listener {

    Context mContext;
    String g_sno, g_device_name, mDeviceAddress, HASHCODE;
    // g_sTimes: the entries shown (and sent); g_sBackupTimes: what the device held before.
    String g_sTimes = "", g_sBackupTimes = "";
    int g_ListCount = 0;
    // The switch's gang the list belongs to (1..sw_count); 0 for a plug.
    int g_gang = 0;
    // The days checked in the dialog (TimeS.W0..W6 bits).
    int g_week = 0;
    DatabaseHelper mdbh;
    S3BleLink mLink;
    ArrayList<TimeListItem> timesList = new ArrayList<>();
    ListView list;
    TextView TextViewTimesBackground_comment;
    final AppCompatCheckBox[] btnWeek = new AppCompatCheckBox[7];

    // Set by the screen: its layout, set code, timeiot column, list row layout and messages.
    private final int g_layout, g_coordinator, g_listLayout, g_msgNoList, g_msgOk, g_msgFail;
    private final char g_code;
    private final String g_column;

    private Dialog progressDot;
    private TextView progressDot_comment;
    private CoordinatorLayout coordinatorScheduleUI;
    private BottomSheetDialog mBtSheetFloatFail, mBtSheetFloatDelete;

    /** The add/modify dialog: new entry (newD 1) or the entry at pos. */
    abstract void showTimeConfigDLG(String sTitle, int newD, int pos);

    /** Press (down) or release of a +/- step of the dialog: 0 start -, 1 start +, 2 close -, 3 close +. */
    abstract void holdStep(int step, boolean down);

    /** The dialog's seek bars follow its times (S3RepeatActivity); the schedule has none. */
    void Check_SeekBar() {
    }

    S3TimeListActivity(int layout, int coordinator, char code, String column, int listLayout,
                       int msgNoList, int msgOk, int msgFail) {
        g_layout = layout;
        g_coordinator = coordinator;
        g_code = code;
        g_column = column;
        g_listLayout = listLayout;
        g_msgNoList = msgNoList;
        g_msgOk = msgOk;
        g_msgFail = msgFail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(g_layout);
        coordinatorScheduleUI = (CoordinatorLayout) findViewById(g_coordinator);

        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");
        TextViewTimesBackground_comment = (TextView) findViewById(R.id.timesBackground_comment);

        initToolbar();

        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot);
        progressDot.setCancelable(false);
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot_comment = progressDot.findViewById(R.id.dot_progress_text);

        FloatingActionButton btnFloat = (FloatingActionButton) findViewById(R.id.fab_time);
        btnFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No more than 10 entries are allowed on the device.
                if (g_ListCount >= 10) {
                    Utils.uShowSnackBarMSG(view, getString(R.string.CannotAddTime), 3000, true);
                } else {
                    showTimeConfigDLG(g_device_name, 1, -1);
                }
            }
        });
        list = (ListView) findViewById(R.id.times_list);

        // A device with no timeiot row gets an empty one, so later updates by main_id have a row.
        mdbh = new DatabaseHelper(mContext);
        Cursor cursor = mdbh.db.rawQuery("SELECT * FROM timeiot WHERE main_id = ?", new String[]{String.valueOf(g_sno)});
        if (cursor.getCount() == 0) {
            ContentValues data = new ContentValues();
            data.put("main_id", g_sno);
            data.put(g_column, "");
            mdbh.insertNewTimeTable(data);
        }
        cursor.close();
        showList();

        initGangs();
        showProgress(R.string.deviceconnecting);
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

    /** The gang choice of a switch (SAP_SW3 calls showGangs); the plug has none. */
    protected void initGangs() {
    }

    /** Leads every payload: the switch's gang digit; "" for the plug. */
    protected String gangDigit() {
        return g_gang == 0 ? "" : String.valueOf(g_gang);
    }

    /**
     * The gang spinner of a switch (sw_count gangs), named as SW3MainActivity names its rows (one
     * gang: switch_name2; two: switch_name1 and switch_name3; three: all). Gang 1 is shown first;
     * picking another reads that gang's list from the switch.
     */
    protected void showGangs() {
        Intent intent = getIntent();
        int sw_count = intent.getIntExtra("sw_count", 3);
        String[] names = {intent.getStringExtra("switch_name1"), intent.getStringExtra("switch_name2"),
                intent.getStringExtra("switch_name3")};
        int[] nameOf = sw_count == 1 ? new int[]{1} : (sw_count == 2 ? new int[]{0, 2} : new int[]{0, 1, 2});
        ArrayAdapter<String> gangAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        for (int n : nameOf) gangAdapter.add(names[n]);
        g_gang = 1;
        AppCompatSpinner gangSpinner = (AppCompatSpinner) findViewById(R.id.gangSpinner);
        gangSpinner.setVisibility(View.VISIBLE);
        gangSpinner.setAdapter(gangAdapter);
        gangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i + 1 == g_gang) return;
                g_gang = i + 1;
                g_sTimes = "";
                g_sBackupTimes = "";
                showList();
                readTimes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /** Asks the device for the entries it holds (for the gang shown). */
    protected void readTimes() {
        showProgress(R.string.deviceconnecting);
        if (!mLink.send(Character.toLowerCase(g_code), HASHCODE, gangDigit())) onLinkFailed();
    }

    /** Sends the new entries; the list shows them until the device answers. */
    void sendTimes(String sTimes) {
        g_sBackupTimes = g_sTimes;
        g_sTimes = sTimes;
        showList();
        showProgress(R.string.devicesettting);
        if (!mLink.send(g_code, HASHCODE, gangDigit() + g_sTimes)) onLinkFailed();
    }

    private void showProgress(int msg) {
        progressDot_comment.setText(getString(msg));
        progressDot.show();
    }

    @Override
    public void onLinkReady() {
        readTimes();
    }

    @Override
    public void onReply(char code, String payload) {
        // A switch's reply names its gang first; an empty one: the device holds no entries there.
        if (Character.toUpperCase(code) != g_code || !(payload.isEmpty() || payload.startsWith(gangDigit()))) return;
        String text = payload.isEmpty() ? "" : payload.substring(gangDigit().length());
        progressDot.hide();
        if (code != g_code) {
            g_sTimes = text;
            g_sBackupTimes = text;
        } else if (text.trim().equals(g_sTimes.trim())) {
            g_sBackupTimes = g_sTimes;
            ContentValues data = new ContentValues();
            data.put(g_column, payload);
            mdbh.db.update("timeiot", data, "main_id = ?", new String[]{String.valueOf(g_sno)});
            showSnackBarMSG(getString(g_msgOk));
        } else {
            g_sTimes = g_sBackupTimes;
            showSnackBarMSG(getString(g_msgFail));
        }
        showList();
    }

    @Override
    public void onLinkFailed() {
        progressDot.hide();
        g_sTimes = g_sBackupTimes;
        showList();
        showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3));
    }

    void ReturnToMain(int iResult, String sResult) {
        if (isFinishing()) return;
        Intent intent = new Intent();
        intent.putExtra("result", sResult);
        intent.putExtra("device_name", g_device_name);
        intent.putExtra("serial", g_sno);
        setResult(iResult, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        ReturnToMain(Activity.RESULT_OK, "Canceled");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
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
        progressDot.dismiss();
        mLink.close();
    }

    void showSnackBarMSG(String sMessage) {
        Utils.uShowSnackBarMSG(coordinatorScheduleUI, sMessage, 3000, true);
    }

    // Either button of the error sheet closes the screen with RESULT_CANCELED and "Error".
    private void showBottomSheetErrorMsg(String sSheetTitle, String sMsg) {
        if (mBtSheetFloatFail != null || isFinishing()) return;
        View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(sSheetTitle);
        view.findViewById(R.id.currentDevice).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.description)).setText(sMsg);
        view.findViewById(R.id.description2).setVisibility(View.GONE);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(Activity.RESULT_CANCELED, "Error");
            }
        };
        view.findViewById(R.id.bt_close).setOnClickListener(close);
        view.findViewById(R.id.submit).setOnClickListener(close);
        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(view);
        mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();
    }

    // Asks before the entry at dSequenceNumber is deleted; the deletion goes to the device at once.
    void showBottomSheetDeleteDevice(String sDevice, final int dSequenceNumber) {
        View view = getLayoutInflater().inflate(R.layout.sheet_floating_delete_common, null);
        ((TextView) view.findViewById(R.id.currentDevice)).setText(sDevice);
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatDelete.dismiss();
            }
        });
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatDelete.dismiss();
                sendTimes(joinTimes(dSequenceNumber, null));
            }
        });
        mBtSheetFloatDelete = new BottomSheetDialog(this);
        mBtSheetFloatDelete.setContentView(view);
        mBtSheetFloatDelete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatDelete.show();
    }

    void showList() {
        String[] arraySTime = g_sTimes.split(",");
        // Splitting an empty string yields one empty element, so that case counts as no entries.
        g_ListCount = arraySTime.length == 1 && arraySTime[0].isEmpty() ? 0 : arraySTime.length;
        timesList = new ArrayList<>();
        TextViewTimesBackground_comment.setText(g_ListCount == 0 ? getString(g_msgNoList) : "");
        for (int i = 0; i < g_ListCount; i++) {
            // "1/140/0:21:30/0:21:40": mode, days, then X:HH:MM and Y:HH:MM.
            String[] arraySTimeTemp = arraySTime[i].split("/");
            TimeListItem o = new TimeListItem();
            o.setSno(i);
            o.setSM(Integer.parseInt(arraySTimeTemp[0]));
            o.setWeek(Integer.parseInt(arraySTimeTemp[1]));
            String[] sStartTime = arraySTimeTemp[2].split(":");
            o.setStart_h(sStartTime[0]);
            o.setStart_time(String.format("%s:%s", sStartTime[1], sStartTime[2]));
            String[] sCloseTime = arraySTimeTemp[3].split(":");
            o.setClose_h(sCloseTime[0]);
            o.setClose_time(String.format("%s:%s", sCloseTime[1], sCloseTime[2]));
            timesList.add(o);
        }
        list.setAdapter(new TimeListAdapter(mContext, timesList, g_listLayout));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTimeConfigDLG(g_device_name, 0, position);
            }
        });
    }

    /**
     * The list's entries as the device takes them, comma-separated: the one at pos replaced by
     * entry, or left out when entry is null; with pos -1, entry is added at the end.
     */
    String joinTimes(int pos, String entry) {
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < timesList.size(); i++) {
            TimeListItem o = timesList.get(i);
            if (i != pos) {
                entries.add(String.format("%d/%d/%s:%s/%s:%s", o.getSM(), o.getWeek(),
                        o.getsSart_h(), o.getsSart_time(), o.getsClose_h(), o.getsClose_time()));
            } else if (entry != null) {
                entries.add(entry);
            }
        }
        if (pos < 0) entries.add(entry);
        return TextUtils.join(",", entries);
    }

    /** The dialog's week days; g_week keeps the checked days' bits (TimeS.W0 Sunday .. W6 Saturday). */
    void initWeek(View layout) {
        int[] ids = {R.id.buttonS, R.id.buttonM, R.id.buttonTU, R.id.buttonW, R.id.buttonTH, R.id.buttonF, R.id.buttonSA};
        for (int i = 0; i < 7; i++) {
            final int bit = TimeS.W0 << i;
            btnWeek[i] = (AppCompatCheckBox) layout.findViewById(ids[i]);
            btnWeek[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    g_week = isChecked ? g_week | bit : g_week & ~bit;
                }
            });
        }
    }

    /** Checks the days whose bits are set in week. */
    void Check_WEEK(int week) {
        for (int i = 0; i < 7; i++) btnWeek[i].setChecked((week & (TimeS.W0 << i)) != 0);
    }

    /**
     * Shows the dialog's +/- steps (LYStartStep, LYCloseStep) and hands their presses to holdStep:
     * while one is held, the screen's updater steps its time.
     */
    void initSteps(View layout) {
        int[] ids = {R.id.btnStartMinus, R.id.btnStartPlus, R.id.btnCloseMinus, R.id.btnClosePlus};
        layout.findViewById(R.id.LYStartStep).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.LYCloseStep).setVisibility(View.VISIBLE);
        for (int i = 0; i < 4; i++) {
            final int step = i;
            layout.findViewById(ids[i]).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holdStep(step, true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        holdStep(step, false);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The time picker for target ("HH:MM"): a time before limit minutes gets limit as its minute,
     * as in TimeR. Then the screen's seek bars follow the text.
     */
    void AlertDialogTimePicker(int title, int icon, final TextView target, final int limit) {
        ScrollView layout = (ScrollView) LayoutInflater.from(mContext).inflate(R.layout.dlg_timepickerdialog, null);
        String[] hm = target.getText().toString().split(":");
        final TimePicker timePickerDlg = (TimePicker) layout.findViewById(R.id.timePickerDialog);
        timePickerDlg.setIs24HourView(true);
        timePickerDlg.setCurrentHour(Integer.parseInt(hm[0]));
        timePickerDlg.setCurrentMinute(Integer.parseInt(hm[1]));
        new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                .setView(layout)
                .setTitle(getString(title))
                .setIcon(icon)
                .setPositiveButton(R.string.setok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int chour = timePickerDlg.getCurrentHour();
                        int cminute = timePickerDlg.getCurrentMinute();
                        if (chour * 60 + cminute < limit) cminute = limit;
                        target.setText(String.format("%02d:%02d", chour, cminute));
                        Check_SeekBar();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
}
