/*
 * Runs the countdown-timer screen for one device: the user picks a duration and whether the power
 * or mood output turns on or off, and the resulting schedule is sent to the device and stored in
 * the local timeiot table. Commands travel either over MQTT through one shared blocking connection
 * or, for a locally reached device, as a UDP broadcast; each goes through an AsyncTask whose
 * progress callback parses the reply on the UI thread. A TimeTaskT thread ticks once a second,
 * redraws the countdown through showList and sends a STATUS poll about every six seconds. The
 * poll's reply carries the device clock into g_cTimes, which both the countdown and new schedules
 * are measured against. The schedule lives in g_sTimes, and g_sBackupTimes is restored into it
 * whenever the device rejects a change or the exchange fails.
 */
package com.alvirex.miotstorylink;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvirex.miotstorylink.SAP_S1.TimeListItem;
import com.alvirex.miotstorylink.util.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.sql.Date;
import java.text.ParseException;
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

/**
 * All screen, connection and schedule state sits in plain fields shared by the UI thread, the tick
 * thread and the send tasks; the only locking is around the MQTT exchange.
 */
public class TimeT extends AppCompatActivity{
    private final String TAG = TimeT.class.getSimpleName();
    ImageView PlugMainBtn;
    ImageView PlugMainProgBtn;
    TextView PlugTimer;
    TextView PlugTimerH;
    TextView PlugTimerM;
    LinearLayout PlugTimerLayout;
    AppCompatRadioButton RadioBRelay;
    AppCompatRadioButton RadioBMood;
    AppCompatRadioButton RadioOn;
    AppCompatRadioButton RadioOff;
    Button newTimeset;
    String g_device_name;
    /**
     * Used both as the MQTT destination topic and as the password field of the local UDP packet.
     */
    String g_device_q;
    String g_device_local;
    String g_device_ssid;
    String sCWiFiSSID;
    /**
     * 1 selects the C_Time label for the device clock in local mode; any other value selects
     * C_PlugTime.
     */
    int g_iMe;
    static Context mContext;
    Button LeftButton;
    Button TimerToLeft;
    Button TimerToRight;
    Button btnTimerStart;
    ProgressBar  controlProgress;
    TimeZone m_tz;
    Date g_Date;
    ArrayList<TimeListItem> timesList;
    ArrayAdapter idAdapter;
    String[] arraySTime;
    AppCompatSpinner mSpinner;
    /**
     * Schedule string "switch/onoff/y:m:d/00:startMin:endMin", empty when no timer is set; for
     * example "1/0/y:m:d/00:1350:1395" means power, off, from 22:30 to 23:15.
     */
    String g_sTimes;
    /**
     * Time-zone id used to format every timestamp sent to the device and the phone-clock fallback
     * in showList.
     */
    String g_sTimez;
    int setHours;
    int setMinute;
    TextView  TextTime;
    TextView textViewTI;
    String g_sno;
    DatabaseHelper mdbh;
    String g_sSNo;
    /**
     * Built once in initMQTT and reused by every MQTTSendSocketTask; sendTask reconnects it lazily
     * when it has dropped.
     */
    BlockingConnection connection = null;
    MQTT mqtt = null;
    TextView timerTextViewSpace;
    TextView timerTextViewOperation;
    LinearLayout OperationOptions;
    /**
     * Device clock as "yyyy/MM/dd HH:mm" from the last STATUS reply; Add_NewTimeT slices it by
     * position, so the controls stay disabled until a reply has filled it.
     */
    String g_cTimes = "";
    String g_OldTimez;
    /**
     * Last schedule the device confirmed or that was loaded from the database; copied back into
     * g_sTimes on any failed or rejected change.
     */
    String g_sBackupTimes = "";
    /**
     * 0 while a user command is in flight, 1 for a background STATUS poll; decides whether a
     * failure raises an error dialog.
     */
    int g_status_sent = 0;
    AlertDialog WaitProgDialog;
    TextView PlugVersion;
    TextView deviceName;
    TextView deviceDesc;
    TextView PlugWifi;
    TextView tzCurrentDate;
    TextView tzCurrentTime;
    int first_check = 0;
    TextView PlugLoading;
    TextView PlugLoading2;
    public String mac;
    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    String sDestination = null;
    String sMessage = null;
    String sPlugVersion = null;
    int g_ListCount = 0;
    static WifiManager wifi;
    private Integer g_ConnectCheck;
    TimeTaskT timetaskTimer;
    private CoordinatorLayout coordinatorScheduleUI;
    /**
     * 0 means no timer, 1 counting down, 2 time elapsed; set by showList and DeleteTimeS and read
     * by the start button to choose its action.
     */
    int g_TimerMode = 0;
    /**
     * Counts one-second ticks so a STATUS poll goes out on every sixth tick.
     */
    int g_TimeTask_cnt = 0;
    int g_action_resp = 0;
    /**
     * Toggled each tick so the remaining time alternates colour while a timer runs.
     */
    int g_blink_time = 0;
    /**
     * Seconds elapsed since the computed remaining time last changed, capped at 60, so the
     * progress bar keeps shrinking between minute-resolution clock updates.
     */
    int g_SecOffset = 0;
    /**
     * UDP port the local-mode packet is broadcast to.
     */
    public static final int SERVERPORT = 7150;
    public static final int REQUEST_CODE = 998;
    /**
     * Static on/off flag: the tick thread loops only while it is 1, and dialogs, snackbars and
     * animations are skipped once onStop or onDestroy sets it to 0.
     */
    static int runCheckThread = 1;
    /**
     * Remaining time in milliseconds from the previous showList pass; a different value resets
     * g_SecOffset.
     */
    long g_diffComp = 0;
    /**
     * 0 routes commands over MQTT, 1 over local UDP; chosen in onResume from the device_local
     * extra.
     */
    int isLocal = 0;
    /**
     * 0 selects the power output, 1 the mood output; Add_NewTimeT stores it inverted, so power is
     * written as 1.
     */
    int iSwitchMood = 0;
    /**
     * 1 turns the chosen output on when the timer ends, 0 turns it off; written as the second
     * schedule field.
     */
    int iOnOff = 1;
    int iStartClose = 0;
    int iStartToggle = 1;
    int iCloseToggle = 1;
    int plugStatus = -1;
    int moodStatus = -1;
    /**
     * Becomes true once a STATUS reply has supplied the device clock; the send tasks re-enable the
     * controls only after that.
     */
    boolean g_cTimesEnable = false;
    /**
     * 1 lets the tick thread send polls; each send task holds it at 0 during its exchange so no
     * poll overlaps it.
     */
    private Integer g_SendCheck = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;;
        overridePendingTransition(R.anim.start_enter,R.anim.start_exit);
        setContentView(R.layout.time_timer);
        coordinatorScheduleUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityTimeTimer);
        final Intent i = getIntent();
        g_sno =  i.getStringExtra("sno");
        g_device_name = i.getStringExtra("device_name");
        g_device_q = i.getStringExtra("device_q");
        g_device_local = i.getStringExtra("device_local");
        g_device_ssid = i.getStringExtra("device_ssid");
        sCWiFiSSID = i.getStringExtra("sCWiFiSSID");
        final String sMe = i.getStringExtra("iMe");
        // Integer.valueOf throws NumberFormatException if the iMe extra is missing or not a
        // number, so the caller must always pass it.
        g_iMe = Integer.valueOf(sMe);
        setTitle(g_device_name);

        Typeface centuryFontface = Typeface.createFromAsset(this.getAssets(), "fonts/GOTHIC.TTF");
        PlugMainBtn = (ImageView) findViewById(R.id.plugCenterBtn);
        PlugMainProgBtn = (ImageView) findViewById(R.id.plugProgressDash);
        timerTextViewSpace = (TextView) findViewById(R.id.timerTextViewSpace);
        timerTextViewSpace.setVisibility(View.GONE);
        timerTextViewOperation = (TextView) findViewById(R.id.timerTextViewOperation);
        OperationOptions = (LinearLayout) findViewById(R.id.timerLayoutRadiobotton);
        PlugTimer = (TextView) findViewById(R.id.PlugTimer);
        PlugTimer.setTypeface(centuryFontface);
        PlugTimerH = (TextView) findViewById(R.id.PlugTimerH);
        PlugTimerH.setTypeface(centuryFontface);
        PlugTimerM = (TextView) findViewById(R.id.PlugTimerM);
        PlugTimerM.setTypeface(centuryFontface);
        PlugTimerLayout = (LinearLayout) findViewById(R.id.PlugTimerLyout);
        PlugTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both views always hold two-digit numbers written through %02d, so parsing them
                // here is safe and seeds the picker with the time on screen.
                int iH = Integer.parseInt(PlugTimerH.getText().toString());
                int iM = Integer.parseInt(PlugTimerM.getText().toString());
                AlertDialogTimePicker(iH, iM,PlugTimerH,PlugTimerM);
            }
        });
        btnTimerStart = (Button) findViewById(R.id.btnTimerStart);
        btnTimerStart.setText(getString(R.string.startMsg));
        btnTimerStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's action follows g_TimerMode: a running timer is cancelled, an
                // elapsed one is reset and cleared, otherwise a new one is created.
                PlugTimer.setTextColor(getResources().getColor(R.color.colorPrimary));
                if (g_TimerMode == 1) {
                    DeleteTimeS();
                    btnTimerStart.setText(getString(R.string.startMsg));
                } else if (g_TimerMode == 2) {
                    PlugTimerH.setText(String.format("%02d",0));
                    PlugTimerM.setText(String.format("%02d",15));
                    setProgressAnimate(controlProgress, 0);
                    DeleteTimeS();
                    btnTimerStart.setText(getString(R.string.startMsg));
                } else {
                    // No timer yet: build a schedule from the shown duration and send it; the
                    // duration view is locked so it cannot change mid-countdown.
                    Add_NewTimeT();
                    PlugTimerLayout.setEnabled(false);
                    btnTimerStart.setText(getString(R.string.stoptMsg));
                }
                PlugTimer.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        TimerToLeft = (Button) findViewById(R.id.btnPlugLeft);
        TimerToLeft.setTypeface(centuryFontface);
        TimerToLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the duration down to the previous multiple of five minutes with a floor of
                // one minute: 01:07 is 67, 67 % 5 = 2, so 65 gives 01:05; 00:10 gives 00:05; 00:05
                // or less gives 00:01.
                int steps = 5;
                int nH = Integer.parseInt(PlugTimerH.getText().toString());
                int nM = Integer.parseInt(PlugTimerM.getText().toString());
                int sumTime = (nH * 60) + nM;
                if (sumTime <= steps) {
                    sumTime = 1;
                } else {
                    if (sumTime % steps == 0) {
                        sumTime = sumTime - steps;
                    } else
                        sumTime = sumTime - (sumTime % steps);
                }
                PlugTimerH.setText(String.format("%02d",sumTime / 60));
                PlugTimerM.setText(String.format("%02d",sumTime % 60));
            }
        });
        TimerToRight = (Button) findViewById(R.id.btnPlugRight);
        TimerToRight.setTypeface(centuryFontface);
        TimerToRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the duration up to the next multiple of five minutes, wrapping within a
                // day: 00:15 becomes 00:20, 00:17 becomes 00:20, and 23:58 (1438) becomes 1440,
                // which wraps to 00:00.
                int steps = 5;
                int nH = Integer.parseInt(PlugTimerH.getText().toString());
                int nM = Integer.parseInt(PlugTimerM.getText().toString());
                int sumTime = (nH * 60) + nM;
                if (sumTime % steps == 0) {
                    sumTime = sumTime + steps;
                } else {
                    sumTime = sumTime + (steps - (sumTime % steps));
                }
                if (sumTime >= 1440) {
                    sumTime = sumTime - 1440;
                }
                PlugTimerH.setText(String.format("%02d",sumTime / 60));
                PlugTimerM.setText(String.format("%02d",sumTime % 60));
            }
        });

        RadioBRelay = (AppCompatRadioButton) findViewById(R.id.radioTimerPower);
        RadioBRelay.setText(getString(R.string.PlugBtnPower));
        // Each radio handler sets its field and then Check_SM or Check_Onoff resets both buttons
        // of the pair, keeping exactly one checked.
        RadioBRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSwitchMood = 0;
                Check_SM();
            }
        });

        RadioBMood = (AppCompatRadioButton) findViewById(R.id.radioTimerMood);
        RadioBMood.setText(R.string.PlugBtnMood);
        RadioBMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSwitchMood = 1;
                Check_SM();
            }
        });
        RadioOff = (AppCompatRadioButton) findViewById(R.id.radioTimerOff);
        RadioOff.setText(getString(R.string.PlugSwitchOff));
        RadioOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iOnOff = 0;
                Check_Onoff();
            }
        });

        RadioOn = (AppCompatRadioButton) findViewById(R.id.radioTimerOn);
        RadioOn.setText(R.string.PlugSwitchOn);
        RadioOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iOnOff = 1;
                Check_Onoff();
            }
        });
        TextTime = (TextView) findViewById(R.id.TextTime);
        PlugLoading = (TextView) findViewById(R.id.PlugLoading);
        PlugLoading2 = (TextView) findViewById(R.id.PlugLoading2);
        controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
        controlProgress.setIndeterminate(true);

        ScrollView progressDialogSV = (ScrollView) ((LayoutInflater) getSystemService ( Context.LAYOUT_INFLATER_SERVICE )).inflate (R.layout.dlg_progressdialog, null);
        TextView tvProgressMsg = (TextView) progressDialogSV.findViewById(R.id.textViewProgressDialog);
        tvProgressMsg.setText(getString(R.string.dlgSettingSplug));

        AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog);
        LocalprogDialogBuilder.setTitle(R.string.waitmsg);
        LocalprogDialogBuilder.setIcon(R.drawable.ic_hourglass_empty_gray_24dp);
        LocalprogDialogBuilder.setView(progressDialogSV);
        LocalprogDialogBuilder.setCancelable(false);
        WaitProgDialog = LocalprogDialogBuilder.create();

        // InitData zeroes both choices before the radios are drawn, so the screen always opens on
        // Power and Off despite iOnOff's initial 1.
        InitData();
        Check_SM();
        Check_Onoff();
        // The flag must be 1 before the thread starts, or its loop condition fails at once and the
        // thread ends.
        runCheckThread = 1;
        g_SendCheck = 1;
        first_check = 0;
        controlProgress.setIndeterminate(true);
        // Controls stay disabled until the first STATUS reply sets g_cTimesEnable and the send
        // task calls enableItems.
        disableItems();
        timetaskTimer = new TimeTaskT();
        timetaskTimer.start();
    }

    /**
     * The home arrow closes the screen through the overridden finish, so the exit animation plays.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Plays the closing transition after every finish, including the one in AlertDialogError.
     */
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.end_enter,R.anim.end_exit);
    }

    /**
     * Reloads the schedule and reopens the link on every return to the screen, since onStop tore
     * the connection down.
     */
    protected void onResume() {
        super.onResume();

        mdbh = new DatabaseHelper(mContext);
        // sqlEscapeString quotes the id, so the value is embedded as a string literal.
        final String query = "SELECT * FROM timeiot where main_id ="  + DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));
        g_sTimez = "";
        Cursor c1 = mdbh.selectQuery(query);
        int count =c1.getColumnCount();
        String SSS ="";
        for (int ii =0; ii < count ; ii ++){
            SSS = SSS + c1.getColumnName(count -1) +"\r\n";
        }
        // Only the first matching row is used; null columns become empty strings so later isEmpty
        // checks hold.
        if (c1 != null && c1.getCount() != 0) {
            if (c1.moveToFirst()) {
                g_sSNo = c1.getString(c1.getColumnIndex("main_id"));
                g_sTimes = c1.getString(c1.getColumnIndex("ttime"));
                if (g_sTimes == null) g_sTimes = "";
                g_sTimez = c1.getString(c1.getColumnIndex("timez"));
                if (g_sTimez == null) g_sTimez = "";
            }
        } else {
            // A missing row is created at once with an empty schedule, because successful TMR
            // replies only update the row keyed by main_id and would otherwise change nothing.
            ContentValues values = new ContentValues();
            values.put("main_id", g_sno );
            values.put("ttime", "");
            mdbh.insertNewTimeTable(values);
            g_sSNo = g_sno;
            g_sTimes = "";
        }
        c1.close();
        // An empty stored zone falls back to a fixed default, so every formatter has a valid zone.
        if (g_sTimez.isEmpty()) {
            g_sTimez = "Asia/Seoul";
        }
        // The loaded schedule becomes the fallback restored on a failed send.
        g_sBackupTimes = g_sTimes;
        runCheckThread = 1;
        g_SendCheck = 1;
        // the tick thread ends once onStop clears runCheckThread: start it again on a return
        if (!timetaskTimer.isAlive()) {
            timetaskTimer = new TimeTaskT();
            timetaskTimer.start();
        }

        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        //mac info
        mac = Utils.strMAC;

        // "0" means the device is reached through the MQTT server whose address and credentials
        // sit in Utils; any other value uses a local UDP broadcast. Both paths send a STATUS poll
        // at once.
        if (g_device_local.equals("0")) {
            isLocal =0;
            sAddress = Utils.g_mqttip;
            sUserName = Utils.g_mqttuid;
            sPassword = Utils.g_mqttupw;
            sDestination = g_device_q;
            initMQTT();
        } else {
            isLocal =1;
            LocalAPConnect();
        }
        // Draws either the setup controls or the countdown from the freshly loaded schedule.
        showList();
        controlProgress.setIndeterminate(true);

    }



    /**
     * Clearing the flag lets the tick thread fall out of its loop after its current one-second
     * sleep.
     */
    protected void onDestroy() {
        super.onDestroy();
        try {
            runCheckThread = 0;
        } catch(Exception e) {

        }
    }


    /**
     * Both flags are cleared first so no new tick or poll starts; after a 100 ms pause the MQTT
     * connection is closed, or in local mode uSplugConnectWiFi is called with the saved SSID from
     * the intent.
     */
    protected void onStop() {
        super.onStop();
        try {
            runCheckThread = 0;
            g_SendCheck = 0;
            Thread.sleep(100);
            if(isLocal == 0) {
                if (connection != null && connection.isConnected()) {
                    disconnect();
                }
            } else {
                Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, 1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets both radio choices to 0, meaning Power and Off.
     */
    private void InitData() {
        iSwitchMood = 0;
        iOnOff = 0;
    }

    /**
     * Locks every control while a command is in flight or before the device clock is known.
     */
    private void disableItems() {
        OperationOptions.setEnabled(false);
        TimerToLeft.setEnabled(false);
        TimerToRight.setEnabled(false);
        PlugTimerLayout.setEnabled(false);
        btnTimerStart.setEnabled(false);
        RadioBRelay.setEnabled(false);
        RadioBMood.setEnabled(false);
        RadioOff.setEnabled(false);
        RadioOn.setEnabled(false);
    }

    /**
     * Unlocks the controls; the send tasks call it only after g_cTimesEnable is true and the
     * screen is running.
     */
    private void enableItems() {
        OperationOptions.setEnabled(true);
        TimerToLeft.setEnabled(true);
        TimerToRight.setEnabled(true);
        PlugTimerLayout.setEnabled(true);
        btnTimerStart.setEnabled(true);
        RadioBRelay.setEnabled(true);
        RadioBMood.setEnabled(true);
        RadioOff.setEnabled(true);
        RadioOn.setEnabled(true);
    }

    private void Check_SM() {
        RadioBRelay.setChecked(iSwitchMood == 0);
        RadioBMood.setChecked(iSwitchMood == 1);
    }

    private void Check_Onoff() {
        RadioOff.setChecked(iOnOff == 0);
        RadioOn.setChecked(iOnOff == 1);
    }

    /**
     * Toasts only while the screen is running, so late task callbacks show nothing after onStop.
     */
    void showRetMSG(String pMSG) {
        if(runCheckThread == 1) {
            Utils.uShowRetMSG(mContext, pMSG);
        }
    }

    /**
     * Error dialog whose confirm button also closes the whole screen; it is not shown once the
     * screen has stopped.
     */
    private void AlertDialogError(final String title, final String comment , String comment2) {
        ScrollView DialogSV = (ScrollView) ((LayoutInflater) getSystemService ( Context.LAYOUT_INFLATER_SERVICE )).inflate (R.layout.dlg_error, null);
        TextView CommentMsg = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg);
        CommentMsg.setText(comment);
        TextView CommentMsg2 = (TextView) DialogSV.findViewById(R.id.textViewErrorMsg2);
        CommentMsg2.setText(comment2);

        AlertDialog.Builder dg = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        dg.setTitle(title);
        dg.setIcon(R.drawable.ic_error_outline_red_24dp);
        dg.setView(DialogSV);

        dg.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        });
        if(runCheckThread == 1) dg.show();
    }

    void showSnackBarMSG(String pMSG) {
        if(  runCheckThread == 1) {
            Utils.uShowSnackBarMSG(coordinatorScheduleUI, pMSG, 3000, true);
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Opens a 24-hour picker preset to the given time; OK writes the picked hour and minute as two
     * digits into TargetH and TargetM, and Cancel leaves them unchanged.
     */
    private void AlertDialogTimePicker(int Hours, int Minutes, final TextView TargetH, final TextView TargetM){

        ScrollView dialogView = (ScrollView) ((LayoutInflater) getSystemService ( Context.LAYOUT_INFLATER_SERVICE )).inflate (R.layout.dlg_timepickerdialog, null);
        setHours = Hours;
        setMinute = Minutes;
        final TimePicker timePickerDlg = (TimePicker) dialogView.findViewById(R.id.timePickerDialog);
        timePickerDlg.setIs24HourView(true);
        timePickerDlg.setCurrentHour(Hours);
        timePickerDlg.setCurrentMinute(Minutes);
        timePickerDlg.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                setHours = hourOfDay;
                setMinute = minute;
            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle(getString(R.string.dlgTimerTimePickerTitle));
        alertDialogBuilder.setIcon(R.drawable.ic_av_timer_black_24dp);
        alertDialogBuilder
                .setPositiveButton(R.string.setok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int id) {
                        TargetH.setText(String.format("%02d", timePickerDlg.getCurrentHour()));
                        TargetM.setText(String.format("%02d", timePickerDlg.getCurrentMinute()));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        if(runCheckThread == 1) alertDialog.show();
    }

    /**
     * Animates the bar from its current progress to progressTo over 500 ms with deceleration;
     * skipped once the screen has stopped.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo)
    {
        if(runCheckThread == 1) {
            ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(),progressTo );
            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }
    }

    /**
     * Any exception while disconnecting is only logged; mqtt is cleared so initMQTT builds a new
     * client next time.
     */
    private void disconnect(){
        try{
            if (connection.isConnected()) connection.disconnect();
            mqtt = null;
        }catch(Exception e){
            Log.e(TAG, "Exception " + e);
        }
    }

    private void initMQTT () {
        g_ConnectCheck = 0;
        mqtt = new MQTT();
        // The MAC plus the current time gives each session its own client id on the server.
        mqtt.setClientId(mac+Utils.getTime());
        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch(URISyntaxException urise) {
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + urise);
        }
        if(sUserName != null && !sUserName.equals("") ) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }
        if(sPassword != null && !sPassword.equals("") ) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }
        // The client library gives up after five connection attempts.
        mqtt.setConnectAttemptsMax(5);
        connection = mqtt.blockingConnection();
        // The first STATUS poll goes out as a background type (1), so its failure raises no
        // dialog.
        send("STATUS"+mac, 1);
    }

    /**
     * Returns 1 on success and 0 on any exception, which sendTask turns into -1.
     */
    private int connect(){
        int ret = 0;
        try {
            connection.connect();
            ret = 1;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return  ret;
    }

    private void LocalAPConnect() {
        Localsend("STATUS",1);
    }

    /**
     * Type 0 is a user command: controls lock and the bar spins until the reply; type 1 is a quiet
     * poll. The thread-pool executor lets tasks run in parallel rather than queueing behind one
     * another.
     */
    private void Localsend(String msg, int iType) {
        if (iType == 0 ) {
            if (runCheckThread == 1) {
                disableItems();
                controlProgress.setIndeterminate(true);
            }
            g_status_sent = 0;
        } else {
            g_status_sent = 1;
        }
        LocalModeSendSocketTask tt = new LocalModeSendSocketTask();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        }
        else{
            tt.execute(msg);
        }
    }
    /**
     * g_status_sent must be set before the task is created, because MQTTSendSocketTask copies it
     * into iType at construction.
     */
    private void MQTTsend(String msg, int iType) {
        if (iType == 0 ) {
            if (runCheckThread == 1) {
                disableItems();
                controlProgress.setIndeterminate(true);
            }
            g_status_sent =0;
        } else {
            g_status_sent =1;
        }
        MQTTSendSocketTask tt = new MQTTSendSocketTask();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        }
        else{
            tt.execute(msg);
        }
    }
    /**
     * Routes a command over UDP or MQTT according to isLocal; the type has the same meaning on
     * both paths.
     */
    private void send(String msg, int iType){
        if (isLocal == 1) {
            Localsend(msg,iType);
        } else {
            MQTTsend(msg,iType);
        }
    }

    /**
     * Returns null when no DHCP info is available; the UDP send then fails inside the task's try
     * block and counts as a failed attempt.
     */
    private static InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            return null;
        }
        // Keeps the network bits and sets every host bit; with a /24 netmask the last byte becomes
        // 255. quads takes the lowest byte first, matching how DhcpInfo packs the address into its
        // int.
        int broadcast = (dhcp.ipAddress  & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Appends length spaces; a zero or negative length leaves str unchanged. "STATUS" padded with
     * 26 spaces fills a 32-character field.
     */
    public static String Pad(String str, Integer length) {
        for (int i = 0; i < length; i++) {
            str = str + " ";
        }
        return str;
    }


    /**
     * Runs every tick and after each reply: with no schedule it shows the setup controls,
     * otherwise it recomputes the remaining time and progress from the schedule and the device
     * clock.
     */
    private void showList() {
        if(  runCheckThread == 1) {
            // No schedule: show the setup controls, unlock the duration and offer Start.
            if (g_sTimes.isEmpty() || g_sTimes == null) {
                OperationOptions.setVisibility(View.VISIBLE);
                TimerToLeft.setVisibility(View.VISIBLE);
                TimerToRight.setVisibility(View.VISIBLE);
                timerTextViewOperation.setVisibility(View.VISIBLE);
                timerTextViewSpace.setVisibility(View.GONE);
                PlugLoading.setText(getString(R.string.MsgTimerSetTime));
                PlugTimerLayout.setEnabled(true);
                btnTimerStart.setText(getString(R.string.startMsg));
            } else {
                String sMSG = g_sTimes;
                String[] array = sMSG.split("/");
                String sT1;
                String sT2;
                String sT3;
                String sT4;
                String sT5;
                // Only a four-field schedule is drawn; any other shape leaves the screen as it
                // was.
                if(array.length == 4) {
                    // Field 0 is the inverted output choice: 1 is Power, anything else Mood; field
                    // 1 is 1 for On.
                    int iSwitchMode = Integer.parseInt(array[0]);
                    if (iSwitchMode == 1) {
                        sT1 = getString(R.string.PlugBtnPower);
                    } else {
                        sT1 = getString(R.string.PlugBtnMood);
                    }
                    int iOnOffValue = Integer.parseInt(array[1]);
                    if (iOnOffValue == 1 ) {
                        sT2 = getString(R.string.PlugSwitchOn);
                    } else {
                        sT2 = getString(R.string.PlugSwitchOff);
                    }
                    sT3 = array[2];
                    // The date is stored as "y:m:d" and becomes "y-m-d" to match transFormat.
                    sT3 = sT3.replace(":", "-");
                    sMSG = array[3];
                    array = sMSG.split(":");
                    int iH1;
                    int iM1;
                    // Field 3 is "00:start:end" in minutes from midnight; 1350 gives 22:30 and
                    // 1395 gives 23:15.
                    int itempS = Integer.parseInt(array[1]);
                    final int iHM1 = itempS;
                    if (itempS == 0) {
                        iH1 = 0;
                        iM1 = 0;
                    } else {
                        iH1 = itempS / 60;
                        iM1 = itempS % 60;
                    }
                    sT4 = String.format("%02d:%02d",iH1,iM1);

                    int iH2;
                    int iM2;
                    int itempE = Integer.parseInt(array[2]);
                    final int iHM2 = itempE;
                    if (itempE == 0) {
                        iH2 = 0;
                        iM2 = 0;
                    } else {
                        iH2 = itempE / 60;
                        iM2 = itempE % 60;
                    }
                    sT5 = String.format("%02d:%02d",iH2,iM2);

                    /* Date 형 문자열 넣기 */
                    String from = sT3 + " " + sT4+":00";//"2015-1-1 01:01:01";

                    SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.util.Date from1;
                    java.util.Date from2;
                    long diff;
                    long diffSeconds;
                    long diffMinutes;
                    long diffHours;
                    long diffDays;
                    try {
                        Calendar cal1 = Calendar.getInstance();
                        Calendar cal2 = Calendar.getInstance();
                        Calendar cal3 = Calendar.getInstance();
                        java.util.Date to = transFormat.parse(from);
                        from1 = to;
                        cal1.setTime(to);
                        SimpleDateFormat transFormatS = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String strS = transFormatS.format(from1);

                        from = sT3 + " " + sT5+":00";
                        to = transFormat.parse(from);
                        from2 = to;

                        strS = transFormatS.format(from2);
                        // A start after the end means the timer crosses midnight: start 1430
                        // (23:50) with end 10 (00:10) moves the end 24 hours forward, giving a
                        // 20-minute span.
                        if (iHM1 > iHM2) {
                            // end time lies on the following day
                            cal2.setTime(from2);
                            cal2.add(Calendar.HOUR, 24);
                            java.sql.Date resultdate = new java.sql.Date(cal2.getTimeInMillis());
                            strS = transFormatS.format(resultdate);
                            from2 = resultdate;
                        }
                        /* 두 날짜간의 차이 */
                        diff = from2.getTime() - from1.getTime();
                        // diffSeconds is the full span of the timer, the denominator of the
                        // progress percentage; 22:30 to 23:15 gives 2700.
                        diffSeconds = diff / 1000;
                        diffMinutes = diff / (60 * 1000) % 60;
                        diffHours = diff / (60 * 60 * 1000) % 24;
                        diffDays = diff / (24 * 60 * 60 * 1000);
                        long now = System.currentTimeMillis();
                        g_Date = new Date(now);
                        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        TimeZone tz = java.util.TimeZone.getTimeZone(g_sTimez);
                        sdfNow.setTimeZone(tz);
                        String strNow = sdfNow.format(g_Date);
                        // "Now" is the device clock when known, with slashes turned to dashes,
                        // otherwise the phone clock in g_sTimez; both have minute resolution, so
                        // ":00" completes the seconds.
                        if (g_cTimes.isEmpty()) from = strNow + ":00";
                        else {
                            String strCNow = g_cTimes.replace("/", "-");
                            from = strCNow.trim() + ":00";
                        }

                        to = transFormat.parse(from);
                        from1 = to;
                        diff = from2.getTime() - from1.getTime();

                        // g_SecOffset grows by one each tick while the remaining time stays the
                        // same and resets when a new minute arrives, smoothing the bar between
                        // clock updates.
                        if (g_SecOffset < 60) g_SecOffset++;
                        if (g_diffComp != diff) g_SecOffset = 0;
                        g_diffComp = diff;
                        int TimerComplete;
                        // A zero-length span counts as complete and avoids dividing by zero.
                        if (diffSeconds == 0) {
                            TimerComplete = 100;
                        } else {
                            // Percent still remaining: with 1500 s left of 2700 and offset 0,
                            // (1500 × 100) / 2700 = 55.
                            TimerComplete = (int) ((((diff / 1000) - g_SecOffset) * 100) / diffSeconds);
                        }
                        // The end time has passed: show completion, zero the display and turn the
                        // button into Cancel, which clears the schedule.
                        if (diff <=0) {
                            g_TimerMode = 2;
                            PlugLoading.setText(getString(R.string.MsgTimerSetConmplete));
                            PlugTimerH.setText(String.format("%02d", 0));
                            PlugTimerM.setText(String.format("%02d", 0));
                            setProgressAnimate(controlProgress, 0);
                            OperationOptions.setVisibility(View.GONE);
                            TimerToLeft.setVisibility(View.GONE);
                            TimerToRight.setVisibility(View.GONE);
                            timerTextViewOperation.setVisibility(View.GONE);
                            timerTextViewSpace.setVisibility(View.VISIBLE);
                            PlugTimer.setTextColor(getResources().getColor(R.color.colorPrimary));
                            PlugTimerLayout.setEnabled(false);

                            btnTimerStart.setText(getString(R.string.cancelMsg));
                        } else {
                            // Remaining time shown as hours and minutes within a day: 1500 s gives
                            // 00:25; the seconds and days parts are not displayed.
                            long diffSecondsPart = diff / 1000 % 60;
                            long diffMinutes2 = diff / (60 * 1000) % 60;
                            long diffHours2 = diff / (60 * 60 * 1000) % 24;
                            long diffDaysPart = diff / (24 * 60 * 60 * 1000);
                            PlugTimerH.setText(String.format("%02d", diffHours2));
                            PlugTimerM.setText(String.format("%02d", diffMinutes2));
                            setProgressAnimate(controlProgress, TimerComplete);
                            g_TimerMode = 1;
                            OperationOptions.setVisibility(View.GONE);
                            TimerToLeft.setVisibility(View.GONE);
                            TimerToRight.setVisibility(View.GONE);
                            timerTextViewOperation.setVisibility(View.GONE);
                            timerTextViewSpace.setVisibility(View.VISIBLE);
                            PlugLoading.setText(sT5+getString(R.string.MsgTimerSetStatus1)+" "+sT1+" " +getString(R.string.MsgTimerSetStatus2)+sT2+" "+ getString(R.string.MsgTimerSetStatus3));

                            // Alternates the countdown's colour each tick so a running timer
                            // blinks.
                            if(g_blink_time == 1 ) {
                                PlugTimer.setTextColor(getResources().getColor(R.color.colorPrimary));
                            } else {
                                PlugTimer.setTextColor(getResources().getColor(R.color.colorBasicWhite2));
                            }
                            PlugTimerLayout.setEnabled(false);
                            btnTimerStart.setText(getString(R.string.stoptMsg));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

            }
        }
    }

    /**
     * UI-refresh thread: each one-second tick posts its work to the UI thread, so showList and the
     * send calls never touch views from this thread.
     */
    public class TimeTaskT extends Thread {
        public void run() {
            while (runCheckThread ==1) {
                try {
                    Thread.sleep(1000); //1000ms = 1 sec
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The counter runs 0 to 5, so one STATUS poll goes out every sixth
                            // tick, about every six seconds.
                            if (g_TimeTask_cnt > 4) {
                                g_TimeTask_cnt = 0;
                                // Skips the poll while a send task is busy (g_SendCheck 0) or
                                // after the screen has stopped.
                                if (g_SendCheck == 1 &&  runCheckThread ==1) {
                                    send("STATUS"+mac,1);
                                }
                            } else {
                                g_TimeTask_cnt ++;
                            }
                            g_blink_time = (g_blink_time != 1)? 1: 0;
                            showList();
                        }
                    });
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Builds a schedule that starts at the device's current time and ends after the shown
     * duration, then sends it with SETTMR.
     */
    private void Add_NewTimeT()
    {
        int ism;
        // The schedule stores the output choice inverted: Power (0) is written as 1 and Mood as 0.
        if (iSwitchMood == 0) {
            ism = 1;
        }else {
            ism = 0;
        }
        int iweek = iOnOff;

        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy:MM:dd");
        SimpleDateFormat sdfNow2 = new SimpleDateFormat("HH:mm");

        TimeZone tz = java.util.TimeZone.getTimeZone(g_sTimez);
        sdfNow.setTimeZone(tz);
        sdfNow2.setTimeZone(tz);

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeZone(tz);
        String strNow;
        int iYY;
        int iMM;
        int iDD;
        int iH;
        int iM;

        // g_cTimes is "yyyy/MM/dd HH:mm": the first ten characters give the date and everything
        // after index 11 the time.
        String sMSG = g_cTimes.substring(0,10).trim();
        String[] array = sMSG.split("/");
        iYY = Integer.parseInt(array[0]);
        iMM = Integer.parseInt(array[1]);
        iDD = Integer.parseInt(array[2]);
        String.format("Date %d:%d:%d",iYY,iMM,iDD);
        // The date is written without zero padding; showList still parses it because
        // SimpleDateFormat accepts single digits.
        strNow = String.format("%d:%d:%d",iYY,iMM,iDD);
        sMSG = g_cTimes.substring(11).trim();
        array = sMSG.split(":");
        iH = Integer.parseInt(array[0]);
        iM = Integer.parseInt(array[1]);
        String.format("%d",iH*60+iM);
        // Calendar months are zero-based, hence iMM-1.
        cal1.set(iYY, iMM-1, iDD, iH, iM);

        // iH already holds the hours converted to minutes, so iH+iM is the whole duration in
        // minutes.
        iH = Integer.parseInt(PlugTimerH.getText().toString().trim()) * 60;
        iM = Integer.parseInt(PlugTimerM.getText().toString().trim());
        // A duration of 00:00 is refused with a snackbar and nothing is sent.
        if(iH * 60 + iM < 1 ) {
            showSnackBarMSG(getString(R.string.MsgTimerNoTime));
            return;
        }

        // Adding the duration lets Calendar roll over midnight: 22:30 plus 00:45 gives 23:15, and
        // 23:50 plus 00:20 gives 00:10.
        cal1.add(Calendar.MINUTE, iH+iM);
        java.sql.Date resultdate = new java.sql.Date(cal1.getTime().getTime());
        String sMSG1 = sdfNow2.format(resultdate);
        String[] array1 = sMSG1.split(":");
        // End time as minutes from midnight: 23:15 gives 23*60+15 = 1395.
        iH = Integer.parseInt(array1[0])*60;
        iM = Integer.parseInt(array1[1]);

        String strEH = String.format("%d",iH+iM);
        // Start time in minutes from the device clock itself: 22:30 gives 1350.
        sMSG1 = g_cTimes.substring(11).trim();
        array1 = sMSG1.split(":");
        iH = Integer.parseInt(array1[0]) * 60;
        iM = Integer.parseInt(array1[1]);

        String strSH = String.format("%d",iH + iM);
        // With Power, Off, start 1350 and end 1395 this yields "1/0/y:m:d/00:1350:1395", the
        // format showList parses.
        String newStr = String.format("%d/%d/%s/00:%s:%s",ism,iweek,strNow,strSH,strEH);

        // g_sTimes takes the new value before the reply; a failure restores g_sBackupTimes, which
        // still holds the old schedule.
        g_sTimes = newStr;
        g_action_resp = 1;
        g_SecOffset = 0;
        send("SETTMR"+mac, 0);
    }

    /**
     * Cancels by sending an empty schedule; the mode is reset immediately, while g_sTimes comes
     * back from the backup if the device rejects the change.
     */
    void DeleteTimeS() {
        g_sBackupTimes = g_sTimes;
        g_sTimes = "";
        g_TimerMode = 0;
        g_action_resp = 1;
        g_SecOffset = 0;
        send("SETTMR"+mac, 0);

    }
    /**
     * One local UDP exchange: doInBackground retries the send up to three times, then
     * onProgressUpdate parses the reply on the UI thread.
     */
    private class LocalModeSendSocketTask  extends AsyncTask<String, Integer, Integer> {
        private  String sMSG;
        private  String LMsg;
        private String LogMsg;
        private int ssteps;
        /**
         * Returns 1 when a reply was received and 0 on any exception; ssteps records the stage
         * reached so the failure log shows how far it got.
         */
        protected Integer SendSocket(String pMSG) {
            int ret;
            try {
                InetAddress serverAddr = getBroadcastAddress();
                DatagramSocket socket = new DatagramSocket();
                byte[]  tempArr = new byte[1024];
                ret = 1;
                ssteps = 1;;
                // The timestamp sent to the device is formatted in g_sTimez, so the device follows
                // the chosen zone.
                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.TimeZone tz = java.util.TimeZone.getTimeZone(g_sTimez);
                sdfNow.setTimeZone(tz);
                String strNow = sdfNow.format(date);
                for (int i=0; i < 1024;i++) tempArr[i] = 0x00;
                // packet header, ending in the "TIME" tag
                byte[] buf = tempArr;
                buf[0] = 0x1B;
                buf[1] = (byte)0xF2;
                buf[2] =buf[3] = 0x00;
                buf[4] = 0x54;
                buf[5] = 0x49;
                buf[6] = 0x4D;
                buf[7] = 0x45;

                // Body after the 8-byte header: 19-character timestamp, command padded to 32
                // characters, g_device_q padded to 63, then the schedule; "STATUS" with an empty
                // schedule gives 19+32+63 = 114 bytes.
                String strCMSG = pMSG.trim();
                String strPW = g_device_q.trim();
                String strSendData = strNow+Pad(strCMSG, 32-strCMSG.length())+Pad(strPW,63-strPW.length())+g_sTimes;
                System.arraycopy(strSendData.getBytes(), 0, buf, 8, strSendData.length());
                ssteps = 2;
                // The packet length counts the header plus the body, and it goes to the subnet
                // broadcast address.
                DatagramPacket packet = new DatagramPacket(buf,strSendData.length()+8,serverAddr,SERVERPORT);
                // The receive below waits at most 10 seconds; a timeout throws and counts as a
                // failed attempt.
                socket.setSoTimeout(10000);
                socket.send(packet);
                ssteps = 3;
                for (int i=0; i < 1024;i++) tempArr[i] = 0x00;
                ssteps = 4;
                // The reply overwrites the same buffer and packet, so sMSG is read from that
                // buffer.
                socket.receive(packet);
                tempArr = packet.getData();
                ssteps = 5;
                sMSG = new String(tempArr,0,tempArr.length);
                LMsg = "OK";
                socket.close();
            } catch (SocketException e) {
                ret = 0;
                e.printStackTrace();
            }  catch (Exception e) {
                ret = 0;
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate (Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 1){
                showRetMSG(LogMsg);
            } else {
                // The 300 ms pause runs on the UI thread before the controls are unlocked.
                SystemClock.sleep(300);
                if (g_cTimesEnable && runCheckThread == 1)
                {
                    enableItems();
                    controlProgress.setIndeterminate(false);
                }
                // A result other than 1 from uSplugConnectWiFi is reported with a dialog that
                // closes the screen, and the reply is not parsed.
                if (Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1)  != 1) {
                    AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3_2), "");
                } else {
                    // LMsg stays "ERROR" when all three attempts failed; the schedule is rolled
                    // back, and only a user command (type 0) raises a dialog.
                    if (LMsg.indexOf("ERROR") >= 0) {
                        g_sTimes = g_sBackupTimes;
                        if (g_status_sent == 0) AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3), "");
                        g_status_sent = 0;
                    }
                    if (LMsg.indexOf("OK") >= 0) {
                        g_status_sent = 0;
                        // RET codes set both outputs: "RET=01" power on, mood off; "RET=10" the
                        // reverse; "RET=11" both on; "RET=00" both off; any other code leaves them
                        // unchanged.
                        if (sMSG.contains("RET")) {
                            if (sMSG.contains("RET=01")) {
                                plugStatus = 1;
                                moodStatus = 0;
                            } else {
                                if (sMSG.contains("RET=10")) {
                                    plugStatus = 0;
                                    moodStatus = 1;
                                } else if (sMSG.contains("RET=11")) {
                                    plugStatus = 1;
                                    moodStatus = 1;
                                } else if (sMSG.contains("RET=00")) {
                                    plugStatus = 0;
                                    moodStatus = 0;
                                }
                            }
                            // A full STATUS reply splits on "=" into four parts: part 2 is the
                            // firmware version and part 3 the device clock "yyyy/MM/dd HH:mm",
                            // whose second space-separated piece is the time shown.
                            String array[] = sMSG.split("=");
                            if (array.length ==4 ) {
                                String arrayTime [] = array[3].split(" ");
                                sPlugVersion = array[2].trim();
                                g_cTimes = array[3];
                                g_cTimesEnable= true;
                                if (runCheckThread == 1) {
                                    enableItems();
                                    controlProgress.setIndeterminate(false);
                                }
                                if (runCheckThread == 1) {
                                    if (g_iMe == 1) {
                                        TextTime.setText(getString(R.string.C_Time) + arrayTime[1]);
                                    } else {
                                        TextTime.setText(getString(R.string.C_PlugTime) + " " + arrayTime[1]);
                                    }
                                }
                                // A firmware version that does not match TTime_VERSION raises a
                                // dialog that closes the screen.
                                if (Utils.VserionCheck(sPlugVersion, Utils.TTime_VERSION) != 0 ) {
                                    AlertDialogError(getString(R.string.ErrorControlTitle), getString(R.string.FWUp110),  getString(R.string.CurrentFW)+": "+sPlugVersion+"\r\n"+getString(R.string.RequireFW)+": "+Utils.TTime_VERSION);
                                }
                            } else {
                                showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
                            }
                        }else if (sMSG.contains("TMR")) {
                            // A TMR reply echoes the schedule the device stored; only an exact
                            // match with g_sTimes is saved to the database and becomes the new
                            // backup.
                            String array[] = sMSG.split("=");
                            setProgressAnimate(controlProgress, 0);
                            if (array.length ==2) {
                                String S1 = (array[1].trim());
                                String S2 = g_sTimes.trim();
                                if (S1.equals(S2)){
                                    ContentValues Dvalues = new ContentValues();
                                    Dvalues.put("ttime", g_sTimes);
                                    String query = "main_id = ?";
                                    mdbh.db.update("timeiot", Dvalues, query, new String[]{String.valueOf(g_sSNo)});
                                    g_sBackupTimes = g_sTimes;
                                    showSnackBarMSG(getString(R.string.MsgTimerUpdateOk));
                                    showList();
                                } else {
                                    showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
                                    g_sTimes = g_sBackupTimes;
                                    showList();
                                }
                            }
                        } else {
                            // Neither RET nor TMR: the change is rolled back; FAILPW gets its own
                            // message, anything else the generic socket error.
                            g_sTimes = g_sBackupTimes;
                            if (sMSG.contains("FAILPW")) AlertDialogError(getString(R.string.ErrorControlTitle), getString(R.string.deviceOther),"");
                            else AlertDialogError(getString(R.string.ErrorSettingTitle), getString(R.string.SocketError3), "");
                        }
                    }
                }
            }
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected Integer doInBackground(String... msg) {
            sMSG = msg[0];
            int ret =0 ;
            ssteps =0;
            LMsg = "ERROR";
            g_SendCheck = 0;
            for (int i = 0; i < 3; i++) {
                ret = SendSocket(sMSG);
                if (ret == 1) break;
                LogMsg = "SendSOcket ret"+ssteps;
            }
            publishProgress(99);
            g_SendCheck = 1;
            return ret;
        }
    }

    /**
     * One MQTT exchange over the shared connection: publish to the device topic and wait for the
     * reply on the topic named by the phone's MAC.
     */
    private class MQTTSendSocketTask  extends AsyncTask<String, Integer, Integer> {
        private  String sMSG;
        private  String LMsg;
        private String ErrMSG;
        private  String returnMSG;
        // g_status_sent as MQTTsend set it for this task; a later send sets it again
        private int iType = g_status_sent;

        /**
         * Returns -1 when the connection cannot be opened, 1 when a reply was read and 0 on any
         * other failure, such as no reply arriving in time.
         */
        private int sendTask(String pMSG) {
            int ret = 0;
            String messagePayLoad = null;
            if(!connection.isConnected()) {
                if (connect() == 0 ) {
                    ret = -1;
                    return ret;
                }
            }
            sDestination = sDestination.trim();
            // SETTMR carries the whole schedule, STATUS the current time in g_sTimez, and anything
            // else is sent as it is.
            if (pMSG.contains("SETTMR")) {
                sMessage = pMSG.trim() + g_sTimes.trim();
            } else if (pMSG.contains("STATUS")){
                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.TimeZone tz = java.util.TimeZone.getTimeZone(g_sTimez);
                sdfNow.setTimeZone(tz);
                String strNow = sdfNow.format(date);
                sMessage = pMSG.trim() + strNow;
            } else {
                sMessage = pMSG.trim();
            }
            Topic[] ClientTopics = { new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};
            try{
                connection.subscribe(ClientTopics);
                // The first receive waits up to a second and discards whatever is pending, so the
                // receive after publishing takes the reply to this request.
                Message message1 = connection.receive(1000, TimeUnit.MILLISECONDS);
                connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
                // The device has five seconds to answer; any failure reading the reply lands in
                // the catch block, so the result stays 0 and the loop retries.
                message1 = connection.receive(5000, TimeUnit.MILLISECONDS);
                byte[] payload = message1.getPayload();
                messagePayLoad = new String(payload);
                message1.ack();;
                connection.unsubscribe(new String[]{sDestination});
                returnMSG = messagePayLoad;
                ret = 1;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate (Integer... values) {
            super.onProgressUpdate(values);
            if (g_cTimesEnable && runCheckThread == 1)
            {
                enableItems();
                controlProgress.setIndeterminate(false);
            }

            if (LMsg.indexOf("OK") >= 0) {
                g_status_sent = 0;
                // Same RET codes as the local path: 01 power only, 10 mood only, 11 both, 00
                // neither.
                if (returnMSG.contains("RET")) {
                    if (returnMSG.contains("RET=01")) {
                        plugStatus = 1;
                        moodStatus = 0;
                    } else {
                        if (returnMSG.contains("RET=10")) {
                            plugStatus = 0;
                            moodStatus = 1;
                        } else if (returnMSG.contains("RET=11")) {
                            plugStatus = 1;
                            moodStatus = 1;
                        } else if (returnMSG.contains("RET=00")) {
                            plugStatus = 0;
                            moodStatus = 0;
                        }
                    }
                    // Four "=" parts give the firmware version in part 2 and the device clock in
                    // part 3; any other shape only shows the update-failure snackbar.
                    String array[] = returnMSG.split("=");
                    if (array.length ==4 ) {
                        String arrayTime [] = array[3].split(" ");
                        g_cTimes = array[3];
                        g_cTimesEnable = true;
                        if (runCheckThread == 1) {
                            enableItems();
                            controlProgress.setIndeterminate(false);
                            TextTime.setText(getString(R.string.C_Time)+arrayTime[1]);
                        }
                        sPlugVersion = array[2].trim();
                        showList();
                        if (Utils.VserionCheck(sPlugVersion, Utils.TTime_VERSION) != 0 ) {
                            AlertDialogError(getString(R.string.ErrorControlTitle), getString(R.string.FWUp110),  getString(R.string.CurrentFW)+": "+sPlugVersion+"\r\n"+getString(R.string.RequireFW)+": "+Utils.TTime_VERSION);
                        }
                    } else {
                        showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
                    }
                } else if (returnMSG.contains("TMR")) {
                    if(runCheckThread == 1) setProgressAnimate(controlProgress, 0);
                    String array[] = returnMSG.split("=");
                    if (array.length ==2) {
                        String S1 = (array[1].trim());
                        String S2 = g_sTimes.trim();
                        if (S1.contains("OK")){
                            ContentValues Dvalues = new ContentValues();
                            Dvalues.put("ttime", g_sTimes);
                            String query = "main_id = ?";
                            mdbh.db.update("timeiot", Dvalues, query, new String[]{String.valueOf(g_sSNo)});
                            g_sBackupTimes = g_sTimes;
                            showSnackBarMSG(getString(R.string.MsgTimerUpdateOk));
                            showList();
                        } else {
                            showSnackBarMSG(getString(R.string.MsgTimerUpdateFail));
                            g_sTimes = g_sBackupTimes;
                            showList();
                        }
                    }
                }
            }
            // Failures raise a dialog only for user commands, using iType copied when the task was
            // created rather than the shared field.
            if (LMsg.indexOf("ERROR") >= 0) {
                if (iType == 0) {
                    AlertDialogError(getString(R.string.ErrorSettingTitle), ErrMSG, "");
                }
                g_status_sent = 0;
            }
        }

        @Override
        protected Integer doInBackground(String... msg) {
            sMSG = msg[0];
            LMsg = "ERROR";
            ErrMSG = getString(R.string.ErrorSend);
            int ret = 0;
            int i =0;
            g_SendCheck = 0;
            while (true) {
                // one exchange at a time on the shared connection: a user's send and a background
                // poll would take each other's replies
                synchronized (TimeT.this) {
                    ret = sendTask(sMSG);
                }
                if (ret == -1) {
                    LMsg = "ERROR";
                    ErrMSG = getString(R.string.Check_Internet);
                    g_sTimes = g_sBackupTimes;
                    break;
                } else if (ret == 1) {
                    LMsg = "OK";
                    break;
                }
                if(i++  > 2 ) break;
            }
            g_SendCheck = 1;
            publishProgress(99);
            return ret;
        }
    }

}
