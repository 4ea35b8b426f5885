/*
 * Shows and edits a device's list of on/off time schedules, kept as one comma-separated string in
 * the local timeiot table and pushed to the device either over MQTT or as a UDP broadcast on the
 * local Wi-Fi. onResume loads the stored string, picks the MQTT or the local path from the
 * device_local extra, and showList parses the string into TimeListItem rows for the ListView. Add,
 * modify and delete rewrite g_sTimes at once and then send a SETTIS command. The reply handled by
 * the async task decides whether the new string is written to the database or g_sBackupTimes is
 * put back. Each entry reads mode/flags/0:HH:MM/0:HH:MM, where flags packs the weekday bits and
 * the start/close use bits declared at the top of the class.
 */
package com.alvirex.miotstorylink.SAP_S1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.TimeListAdapter;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class TimeS extends AppCompatActivity {

    private final String TAG = "TimeS";
    /**
     * Set in onCreate and used for the database helper, dialogs, the Wi-Fi service and Utils
     * calls; static so the static helpers and inner tasks can reach it.
     */
    static Context mContext;
    /**
     * Flag bits of an entry's second field: UseClose and UseStart mark the close and start times
     * as enabled. Every bit is distinct, so the code adds them instead of OR-ing them; start on,
     * close off, Tuesday and Wednesday gives 128+4+8=140.
     */
    public static final int UseClose = 256; // 0,1
    public static final int UseStart = 128; // 0,1
    /**
     * Weekday bits run from W0 (Sunday, 1) to W6 (Saturday, 64), so all seven days together add up
     * to 127.
     */
    public static final int W6 = 64;    // sat : 0, 1
    public static final int W5 = 32;    // fri : 0, 1
    public static final int W4 = 16;    // thu : 0, 1
    public static final int W3 = 8;     // wed : 0, 1
    public static final int W2 = 4;     // tue : 0, 1
    public static final int W1 = 2;     // mon : 0, 1
    public static final int W0 = 1;     // sun : 0, 1

    public static final int REQUEST_CODE = 998;
    /**
     * UDP port for the broadcast that SendSocket uses in local mode.
     */
    public static final int SERVERPORT = 7150;

    /**
     * Static because the static getBroadcastAddress reads the DHCP lease through it; assigned in
     * onResume.
     */
    static WifiManager wifi;
    /**
     * Built by initMQTT but not connected there; sendTask connects it on first use.
     */
    BlockingConnection connection = null;
    MQTT mqtt = null;
    private ProgressDialog progressDialog;

    /**
     * 1 after a mode-1 send, 0 after a mode-0 send; the local reply handler shows the
     * update-failed snackbar only when it is 0, and both reply handlers reset it.
     */
    int g_status_sent = 0;

    /**
     * Broker address and credentials, copied from Utils in onResume for devices that are not
     * local.
     */
    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    String sDestination = null;
    /**
     * Full MQTT payload assembled by sendTask for the current publish.
     */
    String sMessage = null;
    String sPlugVersion = null;

    /**
     * Phone identifier: it seeds the MQTT client id, names the topic that replies are read from,
     * and is appended to every SETTIS command.
     */
    public String mac;
    private Dialog progressDot;

    /**
     * Key of this device's row in timeiot, taken from the sno extra.
     */
    String g_sno; // device serial ( DB key )
    String g_sSNo;
    /**
     * Working schedule string; add, modify and delete change it before the device has confirmed
     * the change.
     */
    String g_sTimes;    // Original Main Data Time Schedule
    /**
     * g_sTimez is the time-zone ID used to format timestamps sent to the device; g_sBackupTimes is
     * the last confirmed schedule, put back into g_sTimes when a send fails or is refused.
     */
    String g_sTimez, g_sBackupTimes;
    String g_device_local, g_device_q, g_device_name, g_device_ssid;
    String sCWiFiSSID;
    String[] arraySTime;
    /**
     * 1 routes send() through the UDP broadcast task, 0 through MQTT.
     */
    int isLocal = 0;
    /**
     * Which field the picker edits: 0 for the start time, 1 for the close time.
     */
    int iStartClose = 0;
    /**
     * 0 selects Relay and 1 selects Mood; the stored mode field is the inverse, 1 for Relay.
     */
    int iSwitchMood = 0;
    /**
     * Only the initial switch states; saving reads toggleStart and toggleClose directly.
     */
    int iStartToggle = 1;
    int iCloseToggle = 1;
    /**
     * Each of these holds its day's bit value or 0, not 1 or 0, so the saved flags are their plain
     * sum; Wednesday checked leaves iw3 at 8.
     */
    int iw0 = 0;
    int iw1 = 0;
    int iw2 = 0;
    int iw3 = 0;
    int iw4 = 0;
    int iw5 = 0;
    int iw6 = 0;
    /**
     * Number of schedule entries parsed by showList; the add button refuses a new entry once it
     * reaches 10.
     */
    int g_ListCount = 0;
    /**
     * Hours and minutes last reported by the pop-up picker's change listener.
     */
    int setHours, setMinute;
    int g_iMe = 0;
    DatabaseHelper mdbh;
    LinearLayout LYTime, LYClose, LYStart;
    /**
     * Rebuilt on every showList call; row positions match its indexes, which modify and delete use
     * to rebuild g_sTimes.
     */
    ArrayList<TimeListItem> timesList;

    Button newTimeset;
    SwitchCompat toggleStart, toggleClose;

    TextView TextViewTime, TextViewWeek, TextViewStart, TextViewClose, TextViewStartTime,
            TextViewCloseTime, TextViewCloseTimeUse, TextViewStartTimeUse,
            TextViewTimesBackground_comment;

    AppCompatRadioButton RadioBRelay, RadioBMood;
    TextView TextViewTimesOperation, textViewTI;
    ListView list;
    AppCompatCheckBox btnSun, btnMon, btnTue, btnWed, btnThu, btnFri, btnSat;

    androidx.appcompat.app.AlertDialog dlgTimeConfig;

    /**
     * Polled by ConnectTask every 8 seconds; initMQTT sets it to 0.
     */
    private Integer g_ConnectCheck;
    ConnectTask connecttask;

    /* ***************************************************** */
    /* CoordinatorLayout For SnackBar */
    private CoordinatorLayout coordinatorScheduleUI;
    private TextView progressDot_comment;
    private View bottom_sheet;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBtSheetFloatDelete;
    private BottomSheetDialog mBtSheetFloatFail;

    /* ***************************************************** */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored in the static field before any view or helper needs it.
        mContext = this;

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_times);
        coordinatorScheduleUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityTimes);

        Intent intent = getIntent();
        // Extras supplied by the launching screen; device_local and iMe are read without null
        // checks, so the caller must always pass them.
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        g_device_q = intent.getStringExtra("device_q");
        g_device_local = intent.getStringExtra("device_local");
        g_device_ssid = intent.getStringExtra("device_ssid");
        sCWiFiSSID=intent.getStringExtra("sCWiFiSSID");
        // iMe must be a decimal string; a missing or non-numeric extra throws
        // NumberFormatException here.
        g_iMe = Integer.valueOf(intent.getStringExtra("iMe"));
        TextViewTimesBackground_comment=(TextView) findViewById(R.id.timesBackground_comment);

        initToolbar();

        // Built once and reused as the busy indicator; MQTTsend and Localsend show it, and the
        // task's onProgressUpdate hides it.
        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot);
        // Not cancelable, so the user cannot dismiss it while a send is still waiting for a reply.
        progressDot.setCancelable(false);

        // Copies the dialog's window attributes and shrinks them to wrap content on a transparent
        // background, leaving only the dot layout visible.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.copyFrom(progressDot.getWindow().getAttributes());
        lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(lpWindow);

        progressDot_comment = progressDot.findViewById(R.id.dot_progress_text);

        /*****************************************/
        bottom_sheet = findViewById(R.id.bottom_sheet);
        // Behaviour of the layout's own bottom sheet; both message sheets collapse it before they
        // open.
        mBehavior = BottomSheetBehavior.from(bottom_sheet);

        // float add
        FloatingActionButton btnFloat = (FloatingActionButton) findViewById(R.id.fab_time);
        btnFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ten entries is the limit; at that count the add button only shows a snackbar and
                // opens no dialog.
                if (g_ListCount >= 10) {
                    Utils.uShowSnackBarMSG(view, getString(R.string.CannotAddTime),3000, true);
                } else {
                    // newD 1 opens the dialog in add mode, and pos -1 is never read in that mode.
                    showTimeConfigDLG(g_device_name, 1, -1);
                }
            }
        });

        list=(ListView)findViewById(R.id.times_list);
        /*****************************************/
    }

    /* ************************************************** */
    private void initToolbar() {
        // Uses the device name as the title and shows the up arrow, which onOptionsItemSelected
        // handles.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    /**
     * Ends the activity with the given result code; the caller receives the result text plus the
     * device name and serial so it can tell which device came back.
     */
    private void ReturnToMain(int iResult,String sResult) {
        Intent intent = new Intent();
        intent.putExtra("result", sResult);
        intent.putExtra("device_name", g_device_name);
        intent.putExtra("serial", g_sno);
        setResult(iResult, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving by back or the up arrow reports RESULT_OK with "Canceled", unlike the error
        // sheets, which report RESULT_CANCELED.
        ReturnToMain(Activity.RESULT_OK,"Canceled");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); // close this activity and return to the caller
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish() so that it replaces the default close
        // transition.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new helper is created on each resume, and the schedule is reloaded from the database
        // every time the screen returns to the foreground.
        mdbh = new DatabaseHelper(mContext);
        // sqlEscapeString wraps the serial in quotes and escapes it, so it is matched as a string
        // literal.
        String sQuery = "SELECT * FROM timeiot where main_id =" + DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));
        g_sTimez = "";
        Cursor cursor = mdbh.selectQuery(sQuery);

        // No row yet for this device: one is inserted with an empty schedule, and the time zone
        // stays empty, so the default below applies.
        if (cursor == null || cursor.getCount() == 0) {
            ContentValues data = new ContentValues();
            data.put("main_id", g_sno);
            data.put("stime", "");
            mdbh.insertNewTimeTable(data);
            g_sSNo = g_sno;
            g_sTimes = "";
        } else {
            if (cursor.moveToFirst()) {
                // Null columns are turned into empty strings so that later trim, split and isEmpty
                // calls cannot fail.
                g_sSNo = cursor.getString(cursor.getColumnIndex("main_id"));
                g_sTimes = cursor.getString(cursor.getColumnIndex("stime"));
                g_sTimez = cursor.getString(cursor.getColumnIndex("timez"));
                if (g_sTimes == null) g_sTimes = "";
                if (g_sTimez == null) g_sTimez = "";
            }
        }
        cursor.close();

        // Falls back to a fixed zone when the row stores none.
        if (g_sTimez.isEmpty()) g_sTimez = "Asia/Seoul";

        // The freshly loaded schedule becomes the restore point for the first edit.
        g_sBackupTimes = g_sTimes;
        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);


        // Exactly "0" selects MQTT through the shared broker settings in Utils; any other value
        // selects the local broadcast path.
        if (g_device_local.equals("0")) {
            isLocal=0;
            mac = Utils.strMAC;
            sAddress = Utils.g_mqttip;
            sUserName = Utils.g_mqttuid;
            sPassword = Utils.g_mqttupw;
            sDestination = g_device_q;
            // Only configures the client; no network traffic happens until the first send.
            initMQTT();
        }else{
            isLocal=1;
            LocalAPConnect();
        }
        // Builds the list from the schedule just loaded, after the transport has been chosen.
        showList();

    }


    @Override
    protected void onStop() {
        super.onStop();
        // MQTT mode drops the broker connection when leaving the screen; local mode instead asks
        // Utils to rejoin the network named in sCWiFiSSID.
        if (isLocal == 0) {
            if (connection != null && connection.isConnected()) {
                disconnect();
            }
        }else{
            Utils.uSplugConnectWiFi(mContext,"",sCWiFiSSID,true,1);
        }
    }


    /**
     * Watchdog that wakes every 8 seconds while not cancelled; once g_ConnectCheck reads 0 it
     * reports a single error and stops.
     */
    class ConnectTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            for (; ; ) {
                if (!isCancelled()) {
                    try {
                        Thread.sleep(8000);
                        // An interrupt during the sleep is only logged, and the loop carries on
                        // until it is cancelled or the check fires.
                        if (g_ConnectCheck == 0) {
                            publishProgress(1);
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else break;
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread: it hides the busy dots and opens the error sheet, whose
            // buttons then finish the activity.
            progressDot.hide();
            String sErrorMSG =getString(R.string.ErrorConnect);
            showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), sErrorMSG, "");
        }
    }

    /**
     * Clears the MQTT client but keeps the connection object; any failure is logged and not
     * rethrown.
     */
    private void disconnect() {
        try {
            if (connection.isConnected()) connection.disconnect();
            mqtt = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
    }

    /**
     * Resets the watchdog flag and builds a fresh client from the broker fields set in onResume.
     */
    private void initMQTT() {
        g_ConnectCheck = 0;
        mqtt = new MQTT();
        // Appending the current time makes each session's client id differ from the last one on
        // the same phone.
        mqtt.setClientId(mac + Utils.getTime()); // mac + time
        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException e) {
            // A malformed address is only logged, so the client keeps its default host and the
            // failure shows up later when connecting.
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
        }
        if (sUserName != null && !sUserName.equals("")) {
            mqtt.setUserName(this.sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }
        if (sPassword != null && !sPassword.equals("")) {
            mqtt.setPassword(this.sPassword);
            Log.d(TAG, "Password set");
        }
        // The client retries its first connection at most five times before connect() throws.
        mqtt.setConnectAttemptsMax(5);

        // The blocking connection is created here but left unconnected; sendTask calls connect()
        // when it is first needed.
        connection = mqtt.blockingConnection();
    }

    /**
     * Returns 1 when the broker connection opens and 0 on any exception, so callers can test the
     * outcome without catching anything.
     */
    private int connect() {
        try {
            connection.connect();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Mode 1 labels the dots "connecting" and sets g_status_sent; mode 0, used by every schedule
     * edit, labels them "setting".
     */
    private void MQTTsend(String message, int mode) {
        if (mode == 1) {
            g_status_sent = 1;
            progressDot_comment.setText(getString(R.string.deviceconnecting));

        } else {
            g_status_sent = 0;
            progressDot_comment.setText(getString(R.string.devicesettting));
        }
        progressDot.show();
        MQTTSendSocketTask QSendTask = new MQTTSendSocketTask();
        // The thread-pool executor lets this send run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            QSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        } else {
            QSendTask.execute(message);
        }
    }

    /**
     * Single entry point for schedule commands; the transport is chosen by isLocal, which onResume
     * set.
     */
    private void send(String s, int mode) {
        if (isLocal == 1) Localsend(s, mode);
        else MQTTsend(s, mode);
    }

/* ******************************************************** */

    void showRetMSG(String sMessage){
        Utils.uShowRetMSG(mContext, sMessage);
    }
    
    void showSnackBarMSG(String sMessage) {
        Utils.uShowSnackBarMSG( coordinatorScheduleUI, sMessage, 3000, true);
    }
    /* ******************************************************** */

    private void showBottomSheetErrorMsg(String sSheetTitle,String sMsg,String sMsg2) {
        // Collapses the screen's own bottom sheet first, so the two sheets do not overlap.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);

        ((TextView) view.findViewById(R.id.sheetTitle)).setText(sSheetTitle);
        ((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
        if (sMsg != "")
            ((TextView) view.findViewById(R.id.description)).setText(sMsg);
        // An empty second message hides its text view, so no blank line is left in the sheet.
        if (sMsg2 == "")
            ((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.description2)).setText(sMsg2);
        // Both buttons dismiss the sheet and end the activity with RESULT_CANCELED, so every error
        // shown here leaves the screen.
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(Activity.RESULT_CANCELED,"Error");
            }
        });
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(Activity.RESULT_CANCELED,"Error");
            }
        });

        // A new dialog is built on each call; the dismiss listener below clears the field again.
        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatFail = null;
            }
        });

    }
    /**
     * Confirmation sheet for deleting one schedule; sDevice is the "n. Mode" title built by the
     * edit dialog.
     */
    private void showBottomSheetDeleteDevice(String sDevice, String sMsg, String sMsg2, int dSequenceNumber) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.sheet_floating_delete_common, null);

        if (sDevice != "")
            ((TextView) view.findViewById(R.id.currentDevice)).setText(sDevice);
        if (sMsg != "")
            ((TextView) view.findViewById(R.id.description)).setText(sMsg);
        if (sMsg2 != "")
            ((TextView) view.findViewById(R.id.description)).setText(sMsg2);

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatDelete.dismiss();
            }
        });

        // Confirming removes the entry at dSequenceNumber, which also starts the send, and then
        // redraws the list from the edited g_sTimes before the device replies.
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatDelete.dismiss();
                DeleteTimeS(dSequenceNumber);
                showList();
            }
        });

        mBtSheetFloatDelete = new BottomSheetDialog(this);
        mBtSheetFloatDelete.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBtSheetFloatDelete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatDelete.show();
        mBtSheetFloatDelete.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatDelete = null;
            }
        });
    }

/* ******************************************************** */
    void DeleteTimeS(int iClickItem) {
        // Rebuilds the schedule string from timesList with the clicked index left out; the reply
        // handler restores the backup if the device refuses the result.
        TimeListItem o = new TimeListItem();
        int iCount = 0;

        // Saves the current string first, so a failed send can roll back to it.
        g_sBackupTimes= g_sTimes;
        g_sTimes="";
        for (int i = 0; i < timesList.size(); i++) {
            if (i != iClickItem ) {
                o = timesList.get(i);
                String stm = "";
                // iCount counts the entries already written, so the comma is skipped only before
                // the first kept entry; deleting index 0 of A,B,C gives B,C.
                if ( iCount == 0 ) {
                    stm = String.format("%d/%d/0:%s/0:%s",
                            o.getSM(), o.getWeek(), o.getsSart_time(), o.getsClose_time());
                }else {
                    stm = String.format(",%d/%d/0:%s/0:%s",
                            o.getSM(), o.getWeek(), o.getsSart_time(), o.getsClose_time());
                }
                g_sTimes = g_sTimes.trim() + stm;
                iCount++;
            }
        }
        // Only the command and phone id go here; sendTask appends g_sTimes for MQTT, and
        // SendSocket packs it after the header for local mode.
        send("SETTIS" + mac, 0);
    }

    /**
     * Writes the working schedule string into this device's timeiot row, keyed by the main_id read
     * in onResume.
     */
    private void Update_StartTime() {
        ContentValues data = new ContentValues();
        data.put("stime", g_sTimes);

        String sWhere = "main_id = ?";
        mdbh.db.update("timeiot", data, sWhere, new String[]{String.valueOf(g_sSNo)});
    }

    private void Check_WEEK() {
        // Any non-zero day value counts as checked, because the fields hold bit values such as 8
        // rather than 1.
        btnSun.setChecked(iw0 != 0);
        btnMon.setChecked(iw1 != 0);
        btnTue.setChecked(iw2 != 0);
        btnWed.setChecked(iw3 != 0);
        btnThu.setChecked(iw4 != 0);
        btnFri.setChecked(iw5 != 0);
        btnSat.setChecked(iw6 != 0);
    }

    private void Check_SM() {
        // Keeps the two radio buttons mutually exclusive by setting both from iSwitchMood.
        if (iSwitchMood == 0) {
            RadioBRelay.setChecked(true);
            RadioBMood.setChecked(false);
        } else {
            RadioBRelay.setChecked(false);
            RadioBMood.setChecked(true);
        }
    }

    /**
     * Sets each switch and its Use or NotUse label and colour from the initial toggle fields; the
     * switch listeners keep the labels in step afterwards.
     */
    private void Check_Toggle() {
        if ( iStartToggle == 1) {
            toggleStart.setChecked(true);
            TextViewStartTimeUse.setText(getString(R.string.Use));
            TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
        }
        else {
            toggleStart.setChecked(false);
            TextViewStartTimeUse.setText(getString(R.string.NotUse));
            TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
        }
        if ( iCloseToggle == 1) {
            toggleClose.setChecked(true);
            TextViewCloseTimeUse.setText(getString(R.string.Use));
            TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
        }
        else {
            toggleClose.setChecked(false);
            TextViewCloseTimeUse.setText(getString(R.string.NotUse));
            TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
        }
    }

    /**
     * Defaults for a new entry: every day, Relay, and both times in use, so saving them unchanged
     * gives flags 128+256+127=511.
     */
    private void InitData(){
        iw0 = W0;
        iw1 = W1;
        iw2 = W2;
        iw3 = W3;
        iw4 = W4;
        iw5 = W5;
        iw6 = W6;
        iStartClose = 0;
        iSwitchMood = 0;
        iStartToggle = 1;
        iCloseToggle = 1;
    }

    /**
     * Pops a 24-hour picker preset to the given time and writes "HH:MM" into Target on OK; Cancel
     * leaves Target unchanged.
     */
    private void AlertDialogTimePicker(final int iStartClose,final int iSetHours,final int iSetMinutes, final TextView Target) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.dlg_timepickerdialog, null);
        // Seeds the shared hour and minute fields with the preset; the change listener then tracks
        // the user's edits.
        setHours=iSetHours;
        setMinute=iSetMinutes;

        final TimePicker  timePickerDlg=(TimePicker)layout.findViewById(R.id.timePickerDialog);
        timePickerDlg.setIs24HourView(true);
        timePickerDlg.setCurrentHour(iSetHours);
        timePickerDlg.setCurrentMinute(iSetMinutes);
        timePickerDlg.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int Hours, int Minutes) {
                setHours = Hours;
                setMinute = Minutes;
            }
        });
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        builder.setView(layout);

        if (iStartClose == 0) {
            builder.setTitle(getString(R.string.StartTimeConfig));
            builder.setIcon(R.drawable.ic_alarm_on_black_t30_24dp);
        } else {
            builder.setTitle(getString(R.string.CloseTimeConfig));
            builder.setIcon(R.drawable.ic_alarm_off_black_t30_24dp);
        }

        builder.setPositiveButton(R.string.setok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The OK handler reads the picker itself rather than setHours and
                        // setMinute, and %02d pads the values, so 7:05 is written as "07:05".
                        Target.setText(String.format("%02d:%02d", timePickerDlg.getCurrentHour(), timePickerDlg.getCurrentMinute()));
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Builds the add or edit dialog: newD 1 fills in defaults and a start time taken from the
     * clock, while any other value loads entry pos from timesList and adds a Delete button.
     */
    private void showTimeConfigDLG(String sTitle, int newD, int pos) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.dlg_timeconfig, null);

        // This picker is only read for the current time in add mode; its row is hidden below.
        TimePicker timePickerConfig=(TimePicker)layout.findViewById(R.id.timePickerConfig);
        timePickerConfig.setIs24HourView(true);

        // Tapping the start row reopens the pop-up picker at the time already shown, which must be
        // in "HH:MM" form for the split and parse.
        LYStart = (LinearLayout) layout.findViewById(R.id.LYStart);
        LYStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iStartClose = 0;
                String strStartTime = TextViewStartTime.getText().toString();
                String aStartTime[] = strStartTime.split(":");
                int iSetHours=Integer.parseInt(aStartTime[0]);
                int iSetMinutes=Integer.parseInt(aStartTime[1]);
                AlertDialogTimePicker(iStartClose,iSetHours,iSetMinutes,TextViewStartTime);
            }
        });

        // Same as the start row, but the close time goes into TextViewCloseTime and the close
        // title is used.
        LYClose = (LinearLayout) layout.findViewById(R.id.LYClose);
        LYClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iStartClose = 1;
                String strCloseTime = TextViewCloseTime.getText().toString();
                String aCloseTime[] = strCloseTime.split(":");
                int iSetHours=Integer.parseInt(aCloseTime[0]);
                int iSetMinutes=Integer.parseInt(aCloseTime[1]);
                AlertDialogTimePicker(iStartClose,iSetHours,iSetMinutes,TextViewCloseTime);
            }

        });

        LYTime = (LinearLayout) layout.findViewById(R.id.LYTime);
        // Hides the inline picker row, so times are changed only through the pop-up picker.
        LYTime.setVisibility(View.GONE);

        RadioBRelay = (AppCompatRadioButton) layout.findViewById(R.id.radioRelay);
        RadioBRelay.setText(getString(R.string.Relay));
        RadioBRelay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iSwitchMood = 0;
                Check_SM();
            }
        });

        RadioBMood = (AppCompatRadioButton) layout.findViewById(R.id.radioMood);
        RadioBMood.setText(R.string.Mood);
        RadioBMood.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iSwitchMood = 1;
                Check_SM();
            }
        });

        btnSun = (AppCompatCheckBox) layout.findViewById(R.id.buttonS);
        // Each day's listener stores the day's bit or 0; setting the box through Check_WEEK fires
        // it too and rewrites the same value.
        btnSun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw0 = buttonView.isChecked() ? W0 : 0;
            }
        });

        btnMon = (AppCompatCheckBox) layout.findViewById(R.id.buttonM);
        btnMon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw1 = buttonView.isChecked() ? W1 : 0;
            }
        });

        btnTue = (AppCompatCheckBox) layout.findViewById(R.id.buttonTU);
        btnTue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw2 = buttonView.isChecked() ? W2 : 0;
            }
        });

        btnWed = (AppCompatCheckBox) layout.findViewById(R.id.buttonW);
        btnWed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw3 = buttonView.isChecked() ? W3 : 0;
            }
        });

        btnThu = (AppCompatCheckBox) layout.findViewById(R.id.buttonTH);
        btnThu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw4 = buttonView.isChecked() ? W4 : 0;
            }
        });

        btnFri = (AppCompatCheckBox) layout.findViewById(R.id.buttonF);
        btnFri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw5 = buttonView.isChecked() ? W5 : 0;
            }
        });

        btnSat = (AppCompatCheckBox) layout.findViewById(R.id.buttonSA);
        btnSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw6 = buttonView.isChecked() ? W6 : 0;
            }
        });

        TextViewStart = (TextView) layout.findViewById(R.id.TextViewStart);
        TextViewStart.setText(getString(R.string.StartTimeConfig));
        TextViewStartTime = (TextView) layout.findViewById(R.id.textViewStartTime);

        TextViewClose = (TextView) layout.findViewById(R.id.TextViewClose);
        TextViewClose.setText(getString(R.string.CloseTimeConfig));
        TextViewCloseTime = (TextView) layout.findViewById(R.id.TextViewCloseTime);

        TextViewWeek = (TextView) layout.findViewById(R.id.textViewWeek);
        TextViewWeek.setText(getString(R.string.WeekConfig));

        TextViewCloseTimeUse = (TextView) layout.findViewById(R.id.textViewCloseTimeUse);
        TextViewStartTimeUse = (TextView) layout.findViewById(R.id.textViewStartTimeUse);

        toggleStart = (SwitchCompat) layout.findViewById(R.id.toggleStart);
        // Only the label follows the switch here; the use bit is read from isChecked when the
        // entry is saved.
        toggleStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( buttonView.isChecked() ) {
                    TextViewStartTimeUse.setText(getString(R.string.Use));
                    TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
                }
                else {
                    TextViewStartTimeUse.setText(getString(R.string.NotUse));
                    TextViewStartTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                }
            }
        });

        toggleClose = (SwitchCompat) layout.findViewById(R.id.toggleClose);
        toggleClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( buttonView.isChecked() ) {
                    TextViewCloseTimeUse.setText(getString(R.string.Use));
                    TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
                }
                else {
                    TextViewCloseTimeUse.setText(getString(R.string.NotUse));
                    TextViewCloseTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                }
            }
        });


        TimeListItem o = new TimeListItem();
        String strModifyOption="";

        // Add mode resets the fields first, so values left over from an earlier edit do not carry
        // into the new entry.
        if (newD == 1) { // Add new Times.
            InitData();
            strModifyOption=getString(R.string.Add);
            long currentTimeInMs = Calendar.getInstance().getTimeInMillis();

            long in10min = currentTimeInMs + 10 * 60 * 1000;
            java.sql.Date sqlDate10 = new java.sql.Date(in10min);
            long in10min9 = sqlDate10.getTime();

            // A new TimePicker starts at the current time, so the start field shows the clock's
            // hour and minute.
            int ScurrentMinute = (timePickerConfig.getCurrentHour() * 60) + timePickerConfig.getCurrentMinute();
            int sStartHours=(ScurrentMinute)/ 60;
            int sSetMinute=(ScurrentMinute) % 60;
            TextViewStartTime.setText(String.format("%02d:%02d",sStartHours ,sSetMinute));

            // The close time is ten minutes later and wraps past midnight: 23:55 is 1435 minutes,
            // plus 10 is 1445, and 1445/60=24, %24=0, 1445%60=5, giving "00:05".
            ScurrentMinute+=10;
            int sHours=(ScurrentMinute)/ 60 % 24;
            sSetMinute=(ScurrentMinute) % 60;
            TextViewCloseTime.setText(String.format("%02d:%02d", sHours, sSetMinute));

            // Runs after the text fields are filled and after all listeners are attached, so the
            // checkbox listeners see the values InitData set.
            Check_Toggle();
            Check_SM();
            Check_WEEK();

            dlgTimeConfig = new androidx.appcompat.app.AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.TitleTimesConfig))
                    .setIcon(R.drawable.ic_alarm_gray_24dp)
                    .setView(layout)
                    .setPositiveButton(strModifyOption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // In this dialog newD is always 1, so OK appends the new entry and
                            // starts the send; showList then redraws from the edited string.
                            if (newD == 1) Add_NewTimeS();
                            else {
                                ModifyTimeS(pos);
                            }
                            dialog.dismiss();
                            showList();
                        }
                    })
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else {  //Timer Modify option.
            // Edit mode reads the chosen row, whose index matches its position in g_sTimes.
            o = timesList.get(pos);

            // Masks each day's bit out of the flags; with flags 140, iw2 becomes 4, iw3 becomes 8
            // and the others 0.
            iw0=o.getWeek()&W0;
            iw1=o.getWeek()&W1;
            iw2=o.getWeek()&W2;
            iw3=o.getWeek()&W3;
            iw4=o.getWeek()&W4;
            iw5=o.getWeek()&W5;
            iw6=o.getWeek()&W6;
            iStartClose=0;
            iSwitchMood=0;
            // Stored mode 1 means Relay, which is iSwitchMood 0; any other stored value selects
            // Mood.
            if ( o.getSM() == 1) iSwitchMood = 0;
            else iSwitchMood = 1;

            // The two high bits decide the initial switch states; 140 has bit 128 but not 256, so
            // start is on and close is off.
            if ( (o.getWeek()&UseStart)>0) iStartToggle=1;
            else iStartToggle=0;

            if ( (o.getWeek()&UseClose)>0) iCloseToggle=1;
            else iCloseToggle=0;
            
            strModifyOption=getString(R.string.setok);
            // The times are shown exactly as parsed, already in "HH:MM" form.
            TextViewStartTime.setText(String.format("%s", o.getsSart_time()));
            TextViewCloseTime.setText(String.format("%s", o.getsClose_time()));

            Check_Toggle();
            Check_SM();
            Check_WEEK();

            dlgTimeConfig = new androidx.appcompat.app.AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.TitleTimesConfig))
                    .setIcon(R.drawable.ic_alarm_gray_24dp)
                    .setView(layout)
                    .setPositiveButton(strModifyOption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (newD == 1)
                            {
                                Add_NewTimeS();
                                Update_StartTime();
                            }
                            else {
                                ModifyTimeS(pos);
                            }
                            dialog.dismiss();
                            showList();
                        }
                    })
                    .setNeutralButton(R.string.setDelete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The title shown is one-based: the row at pos 2 in Relay mode reads
                            // "3. Relay".
                            Integer i = pos + 1;
                            String sTitle = (i).toString();
                            String sMood = "";
                            if (iSwitchMood == 0) sMood = getString(R.string.Relay);
                            else sMood = getString(R.string.Mood);

                            sTitle = sTitle + ". " + sMood;
                            showBottomSheetDeleteDevice(sTitle, "", "", pos);

                        }
                    })
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // The neutral button only exists once the dialog is shown, so its colour is set in the
            // show listener.
            dlgTimeConfig.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dlgTimeConfig.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorAccent));
                }
            });
            dlgTimeConfig.show();
        }
    }


    /**
     * Replaces entry iNo with the values in the dialog and rebuilds the rest of the string from
     * timesList, keeping the order.
     */
    private void ModifyTimeS(int iNo) {
        // Turns the radio choice back into the stored mode field, where 1 means Relay.
        int isM = iSwitchMood == 0 ? 1 : 0;
        int useS = toggleStart.isChecked() ? UseStart : 0;
        int useC = toggleClose.isChecked() ? UseClose: 0;
        String strStartTime= TextViewStartTime.getText().toString().trim();
        String strCloseTime= TextViewCloseTime.getText().toString().trim();

        // The flags are the sum of the use bits and the day fields; start and close on, Monday and
        // Friday only gives 128+256+2+32=418.
        int week = useS + useC + iw0 + iw1 + iw2 + iw3 + iw4 + iw5 + iw6;
        // The new entry uses the same layout showList parses: mode/flags/0:start/0:close.
        String sTimeTemp = String.format("%d/%d/0:%s/0:%s", isM, week, strStartTime,strCloseTime);

        TimeListItem o = new TimeListItem();
        g_sBackupTimes= g_sTimes;
        g_sTimes = "";
        for (int i = 0; i < timesList.size(); i++) {
            if (i != iNo) {
                o = timesList.get(i);
                String stm = "";
                // Every index is written, so a comma goes before every entry except the one at
                // index 0.
                if ( i == 0 ) {
                    stm = String.format("%d/%d/0:%s/0:%s",
                            o.getSM(), o.getWeek(), o.getsSart_time(), o.getsClose_time());
                }else {
                    stm = String.format(",%d/%d/0:%s/0:%s",
                            o.getSM(), o.getWeek(), o.getsSart_time(), o.getsClose_time());
                }
                g_sTimes = g_sTimes.trim() + stm;
            } else {
                if ( i == 0) g_sTimes = g_sTimes.trim() + sTimeTemp;
                else  g_sTimes = g_sTimes.trim() + "," + sTimeTemp;
            }
        }
        // The device's reply decides whether the rebuilt string is saved or the backup is
        // restored.
        send("SETTIS" + mac, 0);
    }

    /**
     * Local counterpart of MQTTsend: same labels and g_status_sent handling, but the command goes
     * out as a UDP broadcast.
     */
    private void Localsend(String message, int mode) {
        LocalModeSendSocketTask QSendTask = new LocalModeSendSocketTask();
        if (mode == 1) {
            g_status_sent = 1;
            progressDot_comment.setText(getString(R.string.deviceconnecting));
        } else {
            g_status_sent = 0;
            progressDot_comment.setText(getString(R.string.devicesettting));
        }
        progressDot.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            QSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        } else {
            QSendTask.execute(message);
        }
    }

    private void LocalAPConnect() {
    }

    /**
     * Broadcasts one command over UDP with up to three attempts, then handles the reply on the UI
     * thread through onProgressUpdate.
     */
    private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {
        /**
         * LMsg holds "OK" or "ERROR" for the last attempt; sMSG starts as the command and is
         * replaced by the reply text when one arrives.
         */
        private String LMsg;
        private String sMSG;


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread, so this 300 ms pause holds the screen before the dots are
            // hidden.
            SystemClock.sleep(300);

            progressDot.hide();
            // Any result other than 1 from Utils opens the error sheet and skips the reply
            // handling entirely.
            int connectResult = Utils.uSplugConnectWiFi(mContext,"L",g_device_ssid,false,1);

            if ( connectResult != 1 ) {
                String sErrorMSG = getString(R.string.SocketError3_2);
                showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), sErrorMSG, "");
                return;
            }
            // Every attempt failed: the edit is rolled back and the list redrawn, with a snackbar
            // only for mode-0 sends.
            if (LMsg.indexOf("ERROR") >= 0) {
                g_sTimes=g_sBackupTimes;
                showList();
                if ( g_status_sent == 0 ) {
                    showSnackBarMSG(getString(R.string.MsgTimesUpdateFail));
                }
                    g_status_sent = 0;
            } else if (LMsg.indexOf("OK") >= 0) {
                g_status_sent = 0;

                if (sMSG.contains("RET")) {
                    String[] strTemp = sMSG.split("=");
                } else if (sMSG.contains("TIS")) {
                    String[] strTemp = sMSG.split("=");
                    if (strTemp.length == 2) {
                        // The device must echo back exactly the string that was sent; trim also
                        // strips the zero bytes that fill the rest of the receive buffer, since
                        // they sort below the space character.
                        if ( strTemp[1].trim().equals(g_sTimes.trim())) {
                            g_sBackupTimes = g_sTimes;
                            ContentValues data = new ContentValues();
                            data.put("stime", g_sTimes);
                            showSnackBarMSG(getString(R.string.MsgTimesUpdateOk));
                            String where = "main_id = ?";
                            mdbh.db.update("timeiot", data, where, new String[]{String.valueOf(g_sSNo)});
                            showList();
                        }
                        else
                        {
                            showSnackBarMSG(getString(R.string.MsgTimesUpdateFail));
                            g_sTimes=g_sBackupTimes;
                            showList();
                        }
                    }
                } else {
                    // Any other reply rolls back the edit; FAILPW gets its own message, and
                    // everything else gets a general socket error.
                    g_sTimes=g_sBackupTimes;
                    if (sMSG.contains("FAILPW")) {
                        String sErrorMSG = getString(R.string.deviceOther);
                        showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), sErrorMSG, "");

                    } else {
                        String sErrorMSG = getString(R.string.SocketError3);
                        showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), sErrorMSG, "");
                    }
                }
            }
        }

        /**
         * Returns 1 once a reply datagram arrives and 0 after any exception, including the
         * ten-second receive timeout.
         */
        protected Integer SendSocket(String sSendMSG) {
            int bReturn = 0;
            try {
                // The subnet broadcast address of the current Wi-Fi lease, so the packet does not
                // depend on the device's own IP.
                InetAddress broadcastIP = getBroadcastAddress();
                DatagramSocket serverSocket = new DatagramSocket();
                byte[] receiveData = new byte[1024];
                // The phone's current time, formatted in the device's zone, goes at the front of
                // the text.
                long currentTimeInMs = System.currentTimeMillis();
                java.sql.Date sqlDate = new java.sql.Date(currentTimeInMs);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone(g_sTimez));
                String sTimestamp = sdf.format(sqlDate);

                // The buffer is cleared so that bytes past the message are zero.
                for (int i = 0; i < 1024; i++) receiveData[i] = 0;

                // A fixed eight-byte header comes before the text; the text starts at offset 8.
                receiveData[0] = 0x1B;
                receiveData[1] = -14;
                receiveData[2] = 0;
                receiveData[3] = 0;
                receiveData[4]=0x54;
                receiveData[5]=0x49;
                receiveData[6]=0x4D;
                receiveData[7]=0x45;

                int start = 8;
                String str1 = sSendMSG.trim();
                // Command and queue are space-padded to fixed widths of 32 and 63 characters;
                // longer values are not cut, because Pad adds nothing for a count of zero or less.
                int sleft = 32 - str1.length();
                str1 += Pad("", sleft);
                String str2 = g_device_q.trim();
                int dleft = 63 - str2.length();
                str2 += Pad("", dleft);
                // The text is the 19-character timestamp, 32-character command and 63-character
                // queue name, then the schedule, so the schedule starts at byte 8+19+32+63=122.
                String sMsg = sTimestamp + str1 + str2 + g_sTimes;
                System.arraycopy(sMsg.getBytes(), 0, receiveData, start, sMsg.length());
                DatagramPacket sendPacket = new DatagramPacket(receiveData,
                        sMsg.length() + start,
                        broadcastIP,
                        SERVERPORT);
                // Set before send, so the receive below gives up after ten seconds and the attempt
                // counts as failed.
                serverSocket.setSoTimeout(10000);
                serverSocket.send(sendPacket);
                for (int i = 0; i < 1024; i++) receiveData[i] = 0;
                // The same packet and buffer take the reply; the buffer is cleared first so that
                // bytes left over from the request cannot show up in the reply.
                serverSocket.receive(sendPacket);
                receiveData = sendPacket.getData();
                // Decodes the whole 1024-byte buffer, so the reply text carries trailing zero
                // bytes that the handlers trim or skip.
                sMSG = new String(receiveData, 0, receiveData.length);
                LMsg = "OK";
                serverSocket.close();
                bReturn = 1;
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bReturn;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected Integer doInBackground(String... params) {
            // LMsg starts as "ERROR" and only a successful SendSocket changes it to "OK".
            sMSG = params[0];
            LMsg = "ERROR";
            int bReturn = 0;

            // At most three attempts, stopping at the first one that gets a reply.
            for (int i = 0; i < 3; i++) { // retry 3
                bReturn = SendSocket(sMSG);
                if (bReturn == 1) break;  // 성공 면 빠져 나간다.
            }
            // Passes control to onProgressUpdate on the UI thread, where the reply or failure is
            // handled; the value 99 itself is not read.
            publishProgress(99);
            return bReturn;
        }
    }

    /**
     * Publishes one command to the device's queue and waits for its reply on the phone's own
     * topic, retrying failures in doInBackground.
     */
    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String LMsg;
        private String sMSG;
        private String ErrMSG;
        private String returnMSG;

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDot.hide();

            // A reply arrived; only a two-part TIS reply changes the schedule state, and the list
            // is redrawn in every OK case.
            if (LMsg.indexOf("OK") >= 0) {
                g_status_sent = 0;
                if (returnMSG.contains("RET")) {
                    String[] strTemp = returnMSG.split("=");
                } else if (returnMSG.contains("TIS")) {
                    String[] strTemp = returnMSG.split("=");
                    if (strTemp.length == 2) {
                        String sRet = strTemp[1].trim();
                        String sTXTimes = g_sTimes.trim();

                        // The second part only has to contain "OK" here, unlike local mode, where
                        // the device must echo the whole schedule.
                        if ( sRet.contains("OK") ) {
                            showSnackBarMSG(getString(R.string.MsgTimesUpdateOk));
                            ContentValues data = new ContentValues();
                            data.put("stime", g_sTimes);
                            String where = "main_id = ?";
                            mdbh.db.update("timeiot", data, where, new String[]{String.valueOf(g_sSNo)});
                            g_sBackupTimes= g_sTimes;
                        }
                        else {
                            // A TIS reply without OK restores the last confirmed schedule.
                            g_sTimes=g_sBackupTimes;
                        }
                    }
                }
                showList();
            }
            // ErrMSG was chosen in doInBackground; the sheet it opens ends the activity when
            // closed.
            if (LMsg.indexOf("ERROR") >= 0) {
                int iSent=g_status_sent;
                showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle), ErrMSG, "");
                g_status_sent = 0;
            }
        }

        /**
         * Returns -1 when the broker cannot be reached, 1 when a reply was read, and 0 when
         * subscribe, publish or receive threw.
         */
        private int sendTask(String str) {
            int isError = 1;
            if (!connection.isConnected()) if (connect() == 0) return -1;
            sDestination = sDestination.trim();
            // SETTIS commands carry the working schedule directly after the command text and phone
            // id.
            if ( str.contains("SETTIS")) {
                sMessage = str.trim() + g_sTimes.trim();
            }
            else if ( str.contains("STATUS")) {
                long currentTimeInMs = System.currentTimeMillis();
                java.sql.Date sqlDate = new java.sql.Date(currentTimeInMs);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone(g_sTimez));
                String sTimestamp = sdf.format(sqlDate);
                sMessage = str.trim() + sTimestamp;
            }
            else {
                sMessage = str.trim();
            }
            // Replies are read from the topic named by the phone id; subscribing before publishing
            // ensures that the reply cannot arrive ahead of the subscription.
            Topic[] topics = {new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};
            try {
                connection.subscribe(topics);
                // No receive before the publish: in this client a receive that timed out stays
                // queued and takes the next message, which would be the reply to this publish.
                connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
                // Waits up to five seconds; anything thrown from here to the unsubscribe lands in
                // the catch and returns 0.
                Message message = connection.receive(5000, TimeUnit.MILLISECONDS);
                byte[] payload = message.getPayload();
                String msg = new String(payload);
                message.ack();
                connection.unsubscribe(new String[]{sDestination});
                returnMSG = msg;
            } catch (Exception e) {
                e.printStackTrace();
                isError = 0;
            }
            return isError;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Starts from a generic send error; the loop below replaces it with the internet
            // message or with "OK".
            sMSG = params[0];
            LMsg = "ERROR";
            ErrMSG = getString(R.string.ErrorSend);
            int iRv = 0;
            int iTry = 0;

            // 0 retries: iTry goes 0, 1, 2, 3 and the break at 3 gives four attempts in all; -1
            // and 1 stop at once.
            for (; ; ) {
                iRv = sendTask(sMSG);
                // An unreachable broker is not retried; the backup is restored here because the UI
                // handler only shows the error.
                if (iRv == -1) {
                    LMsg = "ERROR";
                    ErrMSG = getString(R.string.Check_Internet);
                    g_sTimes=g_sBackupTimes;
                    break;
                } else if (iRv == 1) {
                    LMsg = "OK";
                    break;
                }
                if (iTry > 2) break;
                iTry++;
            }
            publishProgress(99);
            return iRv;
        }
    }

    /**
     * Builds the subnet broadcast address from the DHCP lease, or returns null when there is none.
     */
    private static InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) return null;
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Appends sp spaces to str; a count of zero or less returns str unchanged, so Pad("", 3) gives
     * three spaces.
     */
    public static String Pad(String str, Integer sp) {
        while (sp-- > 0) str += " ";
        return str;
    }

    /**
     * Parses g_sTimes into timesList, updates the count and the empty-list hint, and installs a
     * fresh adapter whose row clicks open the edit dialog.
     */
    private void showList() {

        g_ListCount=0;
        // Splitting an empty string yields one empty element, which the check below counts as zero
        // entries; "A,B" counts as two.
        arraySTime = g_sTimes.split(",");
        if ( arraySTime.length == 1 ) {
            if ( arraySTime[0].isEmpty()) g_ListCount =0;
            else g_ListCount=1;
        }
        else
        {
            g_ListCount=arraySTime.length;
        }
        // A new list each time, so positions always match the order of the entries in the current
        // string.
        timesList = new ArrayList<>();
        timesList.clear();

        if(g_ListCount==0){
            TextViewTimesBackground_comment.setText(getString(R.string.TimerNoList));
        } else
            TextViewTimesBackground_comment.setText("");
        for (int i = 0; i < g_ListCount; i++) {
            String strDetailTime="";
            String strTime="";
            TimeListItem o = new TimeListItem();
            String sData=arraySTime[i];
            if ( !sData.isEmpty()) {
               // 1/140/0:21:30/0:21:40
                String[] arraySTimeTemp = sData.split("/");
                // Each row's sno is its index in the split string.
                o.setSno(i);
                o.setSM(Integer.parseInt(arraySTimeTemp[0]));
                o.setWeek(Integer.parseInt(arraySTimeTemp[1]));

                // "1/140/0:21:30/0:21:40" splits into four fields; the third then splits at ":"
                // into 0, 21 and 30, which are joined back as "21:30".
                strDetailTime = arraySTimeTemp[2];
                String sStartTime[] = strDetailTime.split(":");
                strTime = String.format("%s:%s", sStartTime[1],sStartTime[2]);
                o.setStart_time(strTime);

                strDetailTime = arraySTimeTemp[3];
                String sCloseTime[] = strDetailTime.split(":");
                strTime = String.format("%s:%s", sCloseTime[1],sCloseTime[2]);
                o.setClose_time(strTime);
                timesList.add(o);
            }
        }

        // A fresh adapter is set on each rebuild, so the ListView always shows the latest parse.
        TimeListAdapter adapter = new TimeListAdapter(mContext,timesList,0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimeListItem obj = timesList.get(position);
                // Opens the edit dialog for the clicked position, which indexes timesList
                // directly.
                showTimeConfigDLG(g_device_name,0,position);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws the list from the current in-memory string when another screen returns, without
        // reloading from the database.
        showList();
    }

    /**
     * Appends one entry built from the dialog to the working string and sends it, as ModifyTimeS
     * does for an existing entry.
     */
    private void Add_NewTimeS() {
        int isM = iSwitchMood == 0 ? 1 : 0;
        int useS = toggleStart.isChecked() ? UseStart : 0;
        int useC = toggleClose.isChecked() ? UseClose: 0;
        String strStartTime= TextViewStartTime.getText().toString().trim();
        String strCloseTime= TextViewCloseTime.getText().toString().trim();

        // Defaults give 128+256+127=511; with close off and only Sunday and Saturday checked,
        // 128+1+64=193.
        int week = useS + useC + iw0 + iw1 + iw2 + iw3 + iw4 + iw5 + iw6;
        String sTimeTemp = "";
        // The comma is added only when entries already exist, so the first entry has none in front
        // of it.
        if ( g_sTimes.isEmpty())
            sTimeTemp=String.format("%d/%d/0:%s/0:%s", isM, week, strStartTime,strCloseTime);
        else
            sTimeTemp=String.format(",%d/%d/0:%s/0:%s", isM, week, strStartTime,strCloseTime);

        g_sTimes=g_sTimes.trim()+sTimeTemp;

        // g_sBackupTimes still holds the last confirmed string, so a refused reply drops this new
        // entry again.
        send("SETTIS" + mac, 0);
    }
}
