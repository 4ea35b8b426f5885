/*
 * Lets the user list, add, edit and delete repeating on/off timer entries for one device, kept as
 * a single comma-separated string in g_sTimes that is mirrored in the rtime column of the local
 * timeiot table. onResume loads that string, picks MQTT or UDP broadcast from the device_local
 * extra, starts TimeTaskFw and draws the list. Each add, edit or delete rewrites g_sTimes, keeps
 * the previous text in g_sBackupTimes and calls send with a SETRTS command. The reply is handled
 * on the UI thread by one of two AsyncTasks, which either store the new string in the database or
 * put the backup back. Until a STATUS reply reports the firmware version, TimeTaskFw keeps sending
 * STATUS probes; onStop ends that loop and the connection.
 */
package com.alvirex.miotstorylink;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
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
 * The activity reads the sno, device_name, device_q, device_local, device_ssid, sCWiFiSSID and iMe
 * extras from its intent. The views set up in showTimeConfigDLG are kept in fields, so the Check_
 * helpers and the entry builders read whichever dialog was opened last.
 */
public class TimeR extends AppCompatActivity {

    private final String TAG = "TimeR";

    /**
     * Weekday bits, W0 for the Sunday box through W6 for the Saturday box, added into the week
     * field of an entry. iw0 to iw6 each hold either their bit or 0.
     */
    public static final int W0 = 0x0001;
    public static final int W1 = 0x0002;
    public static final int W2 = 0x0004;
    public static final int W3 = 0x0008;
    public static final int W4 = 0x0010;
    public static final int W5 = 0x0020;
    public static final int W6 = 0x0040;

    /**
     * Every entry written here sets both of these flags through the literal 0x0180, which equals
     * UseStart + UseClose. With all seven days checked the week field is 0x01FF, that is 511.
     */
    public static final int UseStart = 0x0080;
    public static final int UseClose = 0x0100;

    public static final int REQUEST_CODE = 0x03E6;

    /**
     * UDP port that local-mode packets are broadcast to. The reply is read back on the same
     * socket.
     */
    public static final int SERVERPORT = 7150;

    ConnectTask connecttask;
    BlockingConnection connection = null;
    MQTT mqtt = null;
    /**
     * Holds 1 when no send task is running. Each task's doInBackground sets it to 0 while it
     * works, so TimeTaskFw sends no STATUS probe in the meantime.
     */
    private Integer g_SendCheck = 0;
    /**
     * Becomes true when a STATUS reply carries a version, or on any error path. From then on
     * TimeTaskFw stops probing.
     */
    boolean g_versionCheckComplete = false;
    private CoordinatorLayout coordinatorScheduleUI;
    /**
     * Number of STATUS probes TimeTaskFw has sent since the last resume. It is compared with 3 to
     * decide when to give up.
     */
    int g_TimeTask_cnt = 0;

    AlertDialog dlgTimeConfig;

    TextView TextViewWeek, TextViewOptime;
    AppCompatCheckBox btnSun, btnMon, btnTue, btnWed, btnThu, btnFri, btnSat;

    TextView TextViewStartTime, TextViewCloseTime;
    TextView TextViewStart, TextViewClose;
    TextView TextViewStartTimeUse, TextViewCloseTimeUse;
    TextView TextViewTimesOperation;
    TextView textViewOpStartTime, textViewOpEndTime;
    TextView textViewOpTimeUse;
    public String mac;

    AppCompatRadioButton RadioBRelay, RadioBMood;

    AppCompatSeekBar timeRpSeekOpen, timeRpSeekClose;

    SwitchCompat toggleOptime, toggleStart, toggleClose;

    LinearLayout LYTime, LYOperatingTimeSetting, LYStart, LYClose;

    DatabaseHelper mdbh;


    static WifiManager wifi;

    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    String sDestination = null;
    String sMessage = null;

    String sPlugVersion = null;

    int isLocal = 0;

    private ProgressDialog progressDialog = null;

    /**
     * Set to 1 when the latest send is a background STATUS probe and to 0 for a user change. Reply
     * handlers read it to decide whether a failure is reported to the user.
     */
    int g_status_sent = 0;

    static Context mContext;

    ArrayList<TimeListItem> timesList;

    TextView textViewTI;

    String[] arraySTime;

    /**
     * Static, so one flag is shared by all instances. onResume sets it to 1, onStop sets it to 0,
     * and the TimeTaskFw loop runs only while it is 1.
     */
    static int runCheckThread = 1;

    ListView list;
    /**
     * Number of entries parsed from g_sTimes by the last showList. The add button refuses a new
     * entry once it reaches 10.
     */
    int g_ListCount = 0;
    Button newTimeset, device_back;
    TextView TextViewTimesBackground_comment;

    String g_sSNo;
    /**
     * Entries are separated by commas, each written as sm/week/startMin:HH:MM/endMin:HH:MM. For
     * example, 1/511/0:00:10/1439:00:50 is the relay radio on all days, a window from minute 0 to
     * minute 1439, and repeat times 00:10 and 00:50.
     */
    String g_sTimes;
    /**
     * g_sTimes as it was before the last edit. Reply handlers copy it back when the device refuses
     * the change or does not answer, and copy g_sTimes into it on success.
     */
    String g_sBackupTimes;
    /**
     * Time zone ID read from the table. It is used to stamp local time into STATUS and UDP
     * messages, and onResume falls back to a fixed zone ID when it is empty.
     */
    String g_sTimez;

    private Integer g_ConnectCheck;
    AlertDialog dlgOption;
    AlertDialog WaitProgDialog;
    TextView tvProgressMsg;

    TextView TextViewTime;

    /**
     * Which picker (0 to 3) was opened last. It is passed as PositionID to choose the picker's
     * title and icon.
     */
    int iStartClose = 0;
    /**
     * 0 while the relay radio is chosen and 1 for mood. It is stored inverted in the entry's first
     * field.
     */
    int iSwitchMood = 0;
    /**
     * 1 when the operating-window switch should start on. It is only used to set the switch;
     * saving reads the switch itself.
     */
    int iOptimeToggle = 0;
    int iStartToggle = 1;
    int iCloseToggle = 1;
    int iw0 = 0;
    int iw1 = 0;
    int iw2 = 0;
    int iw3 = 0;
    int iw4 = 0;
    int iw5 = 0;
    int iw6 = 0;
    int setHours, setMinute;
    String g_sno;
    String g_device_name, g_device_q, g_device_ssid, g_device_local, sCWiFiSSID;

    int g_iMe;

    TimeTaskFw timetaskFwCheck;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is static and is used by dialogs and tasks, so it always points to the most
        // recently created instance.
        mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_timer);


        coordinatorScheduleUI = findViewById(R.id.coordinatorLayoutActivityTimer);

        Intent i = getIntent();

        g_sno = i.getStringExtra("sno");

        g_device_name = i.getStringExtra("device_name");
        g_device_q = i.getStringExtra("device_q");
        g_device_local = i.getStringExtra("device_local");
        g_device_ssid = i.getStringExtra("device_ssid");
        sCWiFiSSID = i.getStringExtra("sCWiFiSSID");
        String sMe = i.getStringExtra("iMe");
        // The intent must carry a numeric iMe extra, or Integer.valueOf throws and creation fails.
        g_iMe = Integer.valueOf(sMe);

        TextViewTimesBackground_comment = findViewById(R.id.timesBackground_comment);

        setTitle(g_device_name);

        // One wait dialog is built here and reused: the send paths change its text and show it,
        // and the reply handlers dismiss it.
        ScrollView progressDialogSV = (ScrollView) ((LayoutInflater)
                this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dlg_progressdialog, null);

        tvProgressMsg = progressDialogSV.findViewById(R.id.textViewProgressDialog);
        tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
        // Create the LocalAP alert dialog builder
        AlertDialog.Builder LocalprogDialogBuilder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        LocalprogDialogBuilder.setTitle(R.string.waitmsg);
        LocalprogDialogBuilder.setIcon(R.drawable.ic_hourglass_empty_gray_24dp);
        LocalprogDialogBuilder.setView(progressDialogSV);
        LocalprogDialogBuilder.setCancelable(false);
        WaitProgDialog = LocalprogDialogBuilder.create();



        list = findViewById(R.id.times_list);


        // These flags are reset again in onResume, which runs after onCreate and after every
        // return to the screen.
        runCheckThread = 1;
        g_SendCheck = 1;
        g_versionCheckComplete = false;

        FloatingActionButton fab_time = (FloatingActionButton) findViewById(R.id.fab_time);
        fab_time.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The limit is checked against the count from the last showList, so it reflects
                // g_sTimes as it was last drawn.
                if(g_ListCount >= 10){
                    Utils.uShowSnackBarMSG(view, getString(R.string.CannotAddTime), 3000, true);
                }else {
                    // newD 1 with pos -1 opens the dialog in add mode.
                    showTimeConfigDLG(g_device_name, 1, -1);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen through finish, so the exit animation runs; every other item goes
        // to the default handling.
        boolean retS = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retS = super.onOptionsItemSelected(item);
                break;
        }

        return retS;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so that the closing transition uses these animations.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, because onStop sets runCheckThread to 0, and that ends the
        // previous TimeTaskFw loop. The probe count starts again too.
        runCheckThread = 1;
        g_SendCheck = 1;
        g_versionCheckComplete = false;
        g_TimeTask_cnt = 0;

        // A new helper is made on each resume. The reply handlers later write through its db
        // field.
        mdbh = new DatabaseHelper(mContext);

        // Loads this device's row, found by the serial passed in the intent.
        String query = "SELECT * FROM timeiot where main_id ='" + g_sno + "'";

        g_sTimez = "";

        Cursor c1 = mdbh.selectQuery(query);

        String SSS = "";
        int ii = 0;
        int count = c1.getColumnCount();
        for (ii = 0; ii < count; ii++) {
            SSS = SSS + c1.getColumnName(count - 1) + "\r\n";
        }
        // Later updates are keyed on main_id, so a missing row is inserted with an empty rtime and
        // the list starts empty.
        if (c1 == null || c1.getCount() == 0) {
            // no row yet for this device: create an empty one
            ContentValues values = new ContentValues();
            values.put("main_id", g_sno);
            values.put("rtime", "");
            mdbh.insertNewTimeTable(values);

            g_sSNo = g_sno;
            g_sTimes = "";
        } else {
            if (c1.moveToFirst()) {
                g_sSNo = c1.getString(c1.getColumnIndex("main_id"));
                g_sTimes = c1.getString(c1.getColumnIndex("rtime"));
                g_sTimez = c1.getString(c1.getColumnIndex("timez"));

                // Null columns become empty strings, so the split and isEmpty calls below never
                // see null.
                if (g_sTimes == null) {
                    g_sTimes = "";
                }

                if (g_sTimez == null) {
                    g_sTimez = "";
                }
            }
        }

        c1.close();

        if (g_sTimez.isEmpty()) {
            g_sTimez = "Asia/Seoul";
        }

        // The loaded string is the fallback until the device confirms the first change.
        g_sBackupTimes = g_sTimes;

        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // device_local "0" selects MQTT: broker settings come from Utils and commands go to the
        // device_q topic. Any other value selects UDP broadcast on the current network.
        if (g_device_local.equals("0")) {
            isLocal = 0;
            mac = Utils.strMAC;

            sAddress = Utils.g_mqttip;
            sUserName = Utils.g_mqttuid;
            sPassword = Utils.g_mqttupw;

            sDestination = g_device_q;
            initMQTT();
        } else {
            isLocal = 1;
            LocalAPConnect();
        }

        // Started after the transport is set up, because its probes go through send. Each resume
        // starts a new thread, and the one from before ended when onStop zeroed the flag.
        timetaskFwCheck = new TimeTaskFw();
        timetaskFwCheck.start();

        showList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Zeroing these ends the TimeTaskFw loop after its current sleep and stops any probe it
        // has already posted from sending.
        runCheckThread = 0;
        g_SendCheck = 0;

        if (isLocal == 0) {
            if (connection != null && connection.isConnected()) {
                disconnect();
            }
        } else {
            // Local mode has no connection to close; instead Utils.uSplugConnectWiFi is called
            // with the SSID passed as sCWiFiSSID.
            Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, 1);
        }
    }

    /**
     * Errors while disconnecting are only logged. mqtt is cleared, and initMQTT builds a new
     * client on the next resume.
     */
    private void disconnect() {
        try {
            if (connection.isConnected()) {
                connection.disconnect();
            }
            mqtt = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
    }

    /**
     * Builds a new client on each resume and sends the first STATUS at once, rather than waiting
     * for TimeTaskFw's first 3-second tick.
     */
    private void initMQTT() {
        // Instantiate a mqtt object
        g_ConnectCheck = 0;

        mqtt = new MQTT();

        // The client ID is the MAC plus the current time, so each session gets a distinct ID.
        mqtt.setClientId(mac + Utils.getTime());

        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException urise) {
            // A malformed address is only logged, and setup goes on without a host set.
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + urise);
        }

        if (sUserName != null && !sUserName.equals("")) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }

        if (sPassword != null && !sPassword.equals("")) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }

        // At most five connect attempts are made per connect call.
        mqtt.setConnectAttemptsMax(5L);

        // The blocking connection is only created here. sendTask connects it on first use and
        // again whenever it is found disconnected.
        connection = mqtt.blockingConnection();

        String startMSG = "STATUS";
        send(startMSG + mac, 1);
    }


    /**
     * Returns 1 on success and 0 on any exception. sendTask turns 0 into -1, which ends its retry
     * loop at once.
     */
    private int connect() {
        int ret = 0;

        try {
            connection.connect();
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * iBack 1 marks a background STATUS probe: the dialog text changes but the dialog is not
     * shown. iBack 0 is a user change: it shows the wait dialog, which the reply handler
     * dismisses.
     */
    private void MQTTsend(String msg, int iBack) {
        if (iBack == 1) {
            g_status_sent = 1;
            tvProgressMsg.setText(getString(R.string.dlgFindSplug));
        } else {
            g_status_sent = 0;
            tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
            WaitProgDialog.show();
        }

        // Runs on the thread pool, so a probe and a user change can both be in flight;
        // doInBackground serialises their actual exchanges on the connection.
        MQTTSendSocketTask tt = new MQTTSendSocketTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        else
            tt.execute(msg);
    }

    /**
     * Single entry point for both transports; isLocal, chosen in onResume, decides which one is
     * used.
     */
    private void send(String msg, int iBack) {
        if (isLocal == 1) {
            Localsend(msg, iBack);
        } else {
            MQTTsend(msg, iBack);
        }
    }

    void showRetMSG(String s) {
        Utils.uShowRetMSG(mContext, s);
    }

    void showSnackBarMSG(String s) {
        Utils.uShowSnackBarMSG(coordinatorScheduleUI, s, 3000, true);
    }

    /**
     * OK removes the entry at pos and redraws from the new g_sTimes at once. If the reply later
     * fails, the backup is put back and the list is drawn again.
     */
    private void AlertDialogDelete2(String title, String comment, String comment2, final int pos) {
        ScrollView DialogSV = (ScrollView) ((LayoutInflater)
                this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dlg_delete, null);

        TextView CommentMsg = DialogSV.findViewById(R.id.textViewDeleteMsg);
        CommentMsg.setText(comment);

        TextView CommentMsg2 = DialogSV.findViewById(R.id.textViewDeleteMsg2);
        CommentMsg2.setText(comment2);

        AlertDialog.Builder dg =
                new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        dg.setTitle(title);

        dg.setIcon(R.drawable.ic_error_outline_red_24dp);
        dg.setView(DialogSV);

        dg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeleteTimeS(pos);
                showList();
            }
        });
        dg.show();

    }


    /**
     * Rebuilds g_sTimes from timesList without the entry at pos. j counts the entries kept, so
     * only the first kept entry goes without a leading comma; for example, entries A,B,C with pos
     * 0 give B,C.
     */
    void DeleteTimeS(int pos) {
        TimeListItem timesListItem = new TimeListItem();

        // The backup is taken before g_sTimes is cleared, so a failed reply can bring back the old
        // list.
        g_sBackupTimes = g_sTimes;

        g_sTimes = "";

        int j = 0;
        for (int i = 0; i < timesList.size(); i++) {
            if (i != pos) {
                timesListItem = timesList.get(i);

                String newStr;

                if (j == 0) {
                    newStr = String.format("%d/%d/%s:%s/%s:%s"
                            , timesListItem.getSM()
                            , timesListItem.getWeek()
                            , timesListItem.getsSart_h()
                            , timesListItem.getsSart_time()
                            , timesListItem.getsClose_h()
                            , timesListItem.getsClose_time());
                } else {
                    newStr = String.format(",%d/%d/%s:%s/%s:%s"
                            , timesListItem.getSM()
                            , timesListItem.getWeek()
                            , timesListItem.getsSart_h()
                            , timesListItem.getsSart_time()
                            , timesListItem.getsClose_h()
                            , timesListItem.getsClose_time());
                }

                g_sTimes = g_sTimes.trim() + newStr;
                j++;
            }
        }

        if ( (g_sTimes.length() > 2) && (g_sTimes.substring(0,1) == ",") ){
            g_sTimes = g_sTimes.substring(1);
        }

        // Only the command and MAC are passed; both transports append the current g_sTimes
        // themselves when they build the message.
        send("SETRTS" + mac, 0);
    }


    /**
     * Writes g_sTimes into the rtime column of this device's row.
     */
    private void Update_StartTime() {
        ContentValues values = new ContentValues();
        values.put("rtime", g_sTimes);

        String query = "main_id = ?";

        mdbh.db.update("timeiot", values, query, new String[]{g_sSNo});

    }

    /**
     * setChecked fires each box's listener, which writes the same bit back into its iw field, so
     * the fields and the boxes stay in step.
     */
    private void Check_WEEK() {
        btnSun.setChecked(iw0 != 0);
        btnMon.setChecked(iw1 != 0);
        btnTue.setChecked(iw2 != 0);
        btnWed.setChecked(iw3 != 0);
        btnThu.setChecked(iw4 != 0);
        btnFri.setChecked(iw5 != 0);
        btnSat.setChecked(iw6 != 0);
    }

    private void Check_SM() {
        if (iSwitchMood == 0) {
            RadioBRelay.setChecked(true);
            RadioBMood.setChecked(false);
        } else {
            RadioBRelay.setChecked(false);
            RadioBMood.setChecked(true);
        }
    }

    /**
     * Sets the switch, its label and the window panel from iOptimeToggle. Add_NewTimeS and
     * ModifyTimeS read the switch itself, not this field.
     */
    private void Check_Toggle() {
        if (iOptimeToggle == 1) {
            toggleOptime.setChecked(true);
            textViewOpTimeUse.setText(getString(R.string.Use));
            textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
            LYOperatingTimeSetting.setVisibility(LinearLayout.VISIBLE);
        } else {
            toggleOptime.setChecked(false);
            textViewOpTimeUse.setText(getString(R.string.AlwaysUse));
            textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
            LYOperatingTimeSetting.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Moves both seek bars to match the HH:MM texts. For example, 00:10 is 10 minutes, which gives
     * (10/5)*3 = 6; 02:00 is 120 minutes, which gives 36 + 60/5 = 48; 09:00 is 540 minutes, which
     * gives 96.
     */
    private void Check_SeekBar() {
        String[] array = TextViewStartTime.getText().toString().split(":");
        int iH = Integer.parseInt(array[0]);
        int iM = Integer.parseInt(array[1]);
        int RepeatTime = iH * 60 + iM;

        // minutes to seek position: 5-min steps up to 1h, then 5, 10 and 30-min steps
        int RepeatTimeProgress = 0;
        if (RepeatTime < 60) {
            // Below an hour the value is rounded down to a 5-minute step. So 7 minutes gives
            // position 3, which the bar reads as 5 minutes, while the text is put back to 00:07.
            RepeatTimeProgress = (RepeatTime / 5) * 3;
        } else if (RepeatTime < 180) {
            RepeatTimeProgress = 36 + ((RepeatTime - 60) / 5);
        } else if (RepeatTime < 540) {
            RepeatTimeProgress = 60 + ((RepeatTime - 180) / 10);
        } else {
            RepeatTimeProgress = 96 + ((RepeatTime - 540) / 30);
        }


        timeRpSeekOpen.setProgress(RepeatTimeProgress);
        // setProgress runs the listener, which writes the step's time; the time itself is put back.
        TextViewStartTime.setText(String.format("%02d:%02d", iH, iM));


        // Same conversion for the close bar and its text.
        array = TextViewCloseTime.getText().toString().split(":");

        iH = Integer.parseInt(array[0]);
        iM = Integer.parseInt(array[1]);


        RepeatTime = iH * 60 + iM;

        RepeatTimeProgress = 0;
        if (RepeatTime < 60) {
            RepeatTimeProgress = (RepeatTime / 5) * 3;
        } else if (RepeatTime < 180) {
            RepeatTimeProgress = 36 + ((RepeatTime - 60) / 5);
        } else if (RepeatTime < 540) {
            RepeatTimeProgress = 60 + ((RepeatTime - 180) / 10);
        } else {
            RepeatTimeProgress = 96 + ((RepeatTime - 540) / 30);
        }

        timeRpSeekClose.setProgress(RepeatTimeProgress);
        TextViewCloseTime.setText(String.format("%02d:%02d", iH, iM));

    }

    /**
     * Defaults for a new entry: all seven days, the relay radio, and the operating window switched
     * off.
     */
    private void IninData() {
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

        iOptimeToggle = 0;
    }


    /**
     * The chosen time is written to Target as HH:MM. A total below minimumT minutes sets the
     * minute to minimumT, so with minimumT 1 a pick of 00:00 becomes 00:01, while minimumT 0
     * accepts any time.
     */
    private void AlertDialogTimePicker(int PositionID, int Hours, int Minutes, final TextView Target, final int minimumT) {
        ScrollView dialogView = (ScrollView) LayoutInflater.from(mContext).inflate(R.layout.dlg_timepickerdialog, null);

        // setHours and setMinute follow the picker through its listener, but the OK handler reads
        // the picker directly.
        setHours = Hours;
        setMinute = Minutes;

        final TimePicker timePickerDlg = dialogView.findViewById(R.id.timePickerDialog);
        timePickerDlg.setIs24HourView(true);
        timePickerDlg.setCurrentHour(Hours);
        timePickerDlg.setCurrentMinute(Minutes);
        timePickerDlg.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                setHours = hourOfDay;
                setMinute = minute;
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        alertDialogBuilder.setView(dialogView);

        switch (PositionID) {
            case 0:    //start time repeat
                alertDialogBuilder.setTitle(this.getString(R.string.StartTimeRepeat));
                alertDialogBuilder.setIcon(R.drawable.ic_alarm_on_black_t30_24dp);
                break;
            case 1:    //close time repeat
                alertDialogBuilder.setTitle(this.getString(R.string.CloseTimeRepeate));
                alertDialogBuilder.setIcon(R.drawable.ic_alarm_off_black_t30_24dp);
                break;
            case 2:    //setting start time
                alertDialogBuilder.setTitle(this.getString(R.string.StartTimeConfig2));
                alertDialogBuilder.setIcon(R.drawable.ic_alarm_start_black_t30_24dp);
                break;
            case 3:    //setting close time
                alertDialogBuilder.setTitle(this.getString(R.string.CloseTimeConfig2));
                alertDialogBuilder.setIcon(R.drawable.ic_alarm_end_black_t30_24dp);
                break;
        }

        alertDialogBuilder.setPositiveButton(R.string.setok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int mTmP = timePickerDlg.getCurrentHour();
                int mTmM = timePickerDlg.getCurrentMinute();
                int compMI = mTmP * 60 + mTmM;

                if (compMI < minimumT) {
                    mTmM = minimumT;
                }

                Target.setText(String.format("%02d:%02d", mTmP, mTmM));
                // Re-syncs both seek bars with the texts, so each bar's position matches the time
                // just picked.
                Check_SeekBar();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * newD 1 builds an add dialog with defaults; otherwise the entry at pos is loaded from
     * timesList for editing. Both modes inflate a new layout and store its views in fields that
     * the Check_ helpers, Add_NewTimeS and ModifyTimeS read.
     */
    private void showTimeConfigDLG(String T, final int newD, final int pos) {
        ScrollView LName;

        LName = (ScrollView) ((LayoutInflater)
                this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dlg_timerconfig, null);

        final TimePicker timePicker = (TimePicker) LName.findViewById(R.id.timePickerConfig);
        timePicker.setIs24HourView(true);

        TextViewStart = (TextView) LName.findViewById(R.id.TextViewStart);
        TextViewStart.setText(getString(R.string.StartTimeRepeat));
        TextViewStartTime = LName.findViewById(R.id.textViewStartTime);
        TextViewClose = (TextView) LName.findViewById(R.id.TextViewClose);
        TextViewClose.setText(getString(R.string.CloseTimeRepeate));
        TextViewCloseTime = (TextView) LName.findViewById(R.id.TextViewCloseTime);

        TextViewWeek = (TextView) LName.findViewById(R.id.textViewWeek);
        TextViewWeek.setText(getString(R.string.WeekConfig));

        //Operating time settings
        LYOperatingTimeSetting = (LinearLayout) LName.findViewById(R.id.LYOperatingTimeSetting);
        LYOperatingTimeSetting.setVisibility(LinearLayout.GONE);
        TextViewOptime = (TextView) LName.findViewById(R.id.TextViewOptime);
        TextViewOptime.setText(getString(R.string.TitleOperatingTime));
        textViewOpTimeUse = (TextView) LName.findViewById(R.id.textViewOpTimeUse);

        timeRpSeekOpen = LName.findViewById(R.id.timeRpSeekOpen);
        // Maps a bar position to minutes, the inverse of Check_SeekBar. For example, 35 gives
        // (35/3)*5 = 55, 36 gives 60, 59 gives 175, 60 gives 180, 95 gives 530 and 96 gives 540.
        timeRpSeekOpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                int RepeatTime = 0;
                // Position 0 gives 1 minute rather than 0, so the bar never shows 00:00.
                if (progress == 0) {
                    RepeatTime = 1;
                } else if (progress < 36) {
                    RepeatTime = (progress / 3) * 5;
                } else if (progress < 60) {
                    RepeatTime = 60 + ((progress - 36) * 5);
                } else if (progress < 96) {
                    RepeatTime = 180 + ((progress - 60) * 10);
                } else {
                    RepeatTime = 540 + ((progress - 96) * 30);
                }

                TextViewStartTime.setText(String.format("%02d:%02d", RepeatTime / 60, RepeatTime % 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
        });

        timeRpSeekClose = LName.findViewById(R.id.timeRpSeekClose);
        // Same mapping as the start bar, written to the close-time text.
        timeRpSeekClose.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                int RepeatTime = 0;
                if (progress == 0) {
                    RepeatTime = 1;
                } else if (progress < 36) {
                    RepeatTime = (progress / 3) * 5;
                } else if (progress < 60) {
                    RepeatTime = 60 + ((progress - 36) * 5);
                } else if (progress < 96) {
                    RepeatTime = 180 + ((progress - 60) * 10);
                } else {
                    RepeatTime = 540 + ((progress - 96) * 30);
                }

                TextViewCloseTime.setText(String.format("%02d:%02d", RepeatTime / 60, RepeatTime % 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
        });

        // The repeat-time pickers pass minimumT 1, so they cannot store 00:00; the
        // operating-window pickers below pass 0.
        TextViewStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                iStartClose = 0;
                String[] array = TextViewStartTime.getText().toString().split(":");
                int iH = Integer.parseInt(array[0]);
                int iM = Integer.parseInt(array[1]);

                AlertDialogTimePicker(iStartClose, iH, iM, TextViewStartTime, 1);
            }
        });

        TextViewCloseTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                iStartClose = 1;
                String[] array = TextViewCloseTime.getText().toString().split(":");
                int iH = Integer.parseInt(array[0]);
                int iM = Integer.parseInt(array[1]);

                AlertDialogTimePicker(iStartClose, iH, iM, TextViewCloseTime, 1);
            }
        });

        textViewOpStartTime = LName.findViewById(R.id.textViewOpStartTime);
        textViewOpStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                iStartClose = 2;
                String[] array = textViewOpStartTime.getText().toString().split(":");
                int iH = Integer.parseInt(array[0]);
                int iM = Integer.parseInt(array[1]);

                AlertDialogTimePicker(iStartClose, iH, iM, textViewOpStartTime, 0);
            }
        });

        textViewOpEndTime = LName.findViewById(R.id.textViewOpEndTime);
        textViewOpEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                iStartClose = 3;
                String[] array = textViewOpEndTime.getText().toString().split(":");
                int iH = Integer.parseInt(array[0]);
                int iM = Integer.parseInt(array[1]);

                AlertDialogTimePicker(iStartClose, iH, iM, textViewOpEndTime, 0);
            }
        });


        // The LYTime block is always hidden in this dialog.
        LYTime = (LinearLayout) LName.findViewById(R.id.LYTime);
        LYTime.setVisibility(LinearLayout.GONE);

        //Relay Mood selection
        RadioBRelay = (AppCompatRadioButton) LName.findViewById(R.id.radioRelay);
        RadioBRelay.setText(getString(R.string.Relay));
        // Each radio sets iSwitchMood, and Check_SM then sets both radios so exactly one is
        // checked.
        RadioBRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                iSwitchMood = 0;
                Check_SM();
            }
        });

        RadioBMood = (AppCompatRadioButton) LName.findViewById(R.id.radioMood);
        RadioBMood.setText(R.string.Mood);
        RadioBMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                iSwitchMood = 1;
                Check_SM();
            }
        });


        //week check
        btnSun = (AppCompatCheckBox) LName.findViewById(R.id.buttonS);
        // Each box stores its bit or 0; Add_NewTimeS and ModifyTimeS add these fields together to
        // form the week mask.
        btnSun.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                iw0 = compoundButton.isChecked()? W0 : 0;
            }
        });

        btnMon = (AppCompatCheckBox) LName.findViewById(R.id.buttonM);
        btnMon.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                iw1 = compoundButton.isChecked()? W1 : 0;
            }
        });

        btnTue = (AppCompatCheckBox) LName.findViewById(R.id.buttonTU);
        btnTue.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                iw2 = compoundButton.isChecked()? W2 : 0;
            }
        });

        btnWed = (AppCompatCheckBox) LName.findViewById(R.id.buttonW);
        btnWed.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                iw3 = compoundButton.isChecked()? W3 : 0;
            }
        });

        btnThu = (AppCompatCheckBox) LName.findViewById(R.id.buttonTH);
        btnThu.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                iw4 = compoundButton.isChecked()? W4 : 0;
            }
        });

        btnFri = (AppCompatCheckBox) LName.findViewById(R.id.buttonF);
        btnFri.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                iw5 = compoundButton.isChecked()? W5 : 0;
            }
        });

        btnSat = (AppCompatCheckBox) LName.findViewById(R.id.buttonSA);
        btnSat.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                iw6 = compoundButton.isChecked()? W6 : 0;
            }
        });

        toggleOptime = (SwitchCompat) LName.findViewById(R.id.toggleOptime);
        // Only the panel and the label follow the switch here. iOptimeToggle is left alone,
        // because saving reads isChecked directly.
        toggleOptime.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isChecked()) {
                    textViewOpTimeUse.setText(getString(R.string.Use));
                    textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));
                    LYOperatingTimeSetting.setVisibility(LinearLayout.VISIBLE);
                } else {
                    textViewOpTimeUse.setText(getString(R.string.AlwaysUse));
                    textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                    LYOperatingTimeSetting.setVisibility(LinearLayout.GONE);
                }
            }
        });


        TimeListItem item1 = new TimeListItem();

        if (newD == 1) {
            IninData();

            String sButtonText = getString(R.string.Add);
            long CurTime = Calendar.getInstance().getTimeInMillis();
            long d = new Date(CurTime + 10 * 60000).getTime();


            // The default window runs from the picker's current time to two hours later, wrapping
            // past midnight. For example, 23:30 is 1410 minutes, and (1410 + 120) % 1440 = 90,
            // shown as 01:30.
            int currentTime = timePicker.getCurrentHour()*60 + timePicker.getCurrentMinute();
            int nextTime = (currentTime + 120)%1440;
            if(nextTime > 1439)
                nextTime = 1439;
            textViewOpStartTime.setText(String.format("%02d:%02d"
                    , currentTime / 60, currentTime % 60));
            textViewOpEndTime.setText(String.format("%02d:%02d"
                    , nextTime / 60, nextTime % 60));


            // Default repeat times are 00:10 and 00:50; Check_SeekBar then moves the bars to
            // positions 6 and 30.
            TextViewStartTime.setText(String.format("00:10"));
            TextViewCloseTime.setText(String.format("00:50"));
            // The widgets are synced from the fields only after every view and listener is set up,
            // because these helpers touch those views.
            Check_Toggle();
            Check_SM();
            Check_WEEK();
            Check_SeekBar();

            // The positive button gets a null listener here, and its real handler is attached
            // after show, because AlertDialog creates its buttons only once it is shown.
            dlgTimeConfig = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.dlgeditDeviceTimeR))
                    .setIcon(R.drawable.ic_repeat_time_gray_24dp)
                    .setView(LName)
                    .setPositiveButton(sButtonText, null)
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show()
            ;
            // The button's own click listener: a dialog listener would have the dialog closed even
            // when the entry is refused, losing what was entered.
            dlgTimeConfig.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int ConfTimeCheck = 0;

                    if (newD == 1) {
                        // Both builders return 0 on success, or -1 when the switch is on and the
                        // window does not end after its start.
                        ConfTimeCheck = Add_NewTimeS();
                    } else {
                        ConfTimeCheck = ModifyTimeS(pos);
                    }

                    if (ConfTimeCheck == 0) {
                        dlgTimeConfig.dismiss();
                        showList();
                    } else {
                        showSnackBarMSG(getString(R.string.IncorrectOperatingTime));
                    }
                }
            });
        } else {
            // The values come from the parsed entry. A stored SM of 1 is shown as the relay radio,
            // and any other value as mood.
            item1 = timesList.get(pos);

            // Each iw field keeps only its own bit of the mask. For example, week 387 (0x183)
            // gives iw0 = 1, iw1 = 2 and zero for the rest.
            iw0 = item1.getWeek() & W0;
            iw1 = item1.getWeek() & W1;
            iw2 = item1.getWeek() & W2;
            iw3 = item1.getWeek() & W3;
            iw4 = item1.getWeek() & W4;
            iw5 = item1.getWeek() & W5;
            iw6 = item1.getWeek() & W6;
            iStartClose = 0;
            iSwitchMood = 0;

            if (item1.getSM() == 1) {
                iSwitchMood = 0;
            } else {
                iSwitchMood = 1;
            }

            iStartToggle = 1;
            iCloseToggle = 1;


            String sButtonText = getString(R.string.setok);

            TextViewStartTime.setText(String.format("%s", item1.getsSart_time()));
            TextViewCloseTime.setText(String.format("%s", item1.getsClose_time()));

            textViewOpStartTime.setText(String.format("%s", item1.getsSart_Rh()));
            textViewOpEndTime.setText(String.format("%s", item1.getsClose_Rh()));
            // Window width in minutes. The full-day window 0 to 1439 gives 1439 and leaves the
            // switch off; a narrower one, such as 480 to 1020, gives 540 and turns it on.
            int OptimeD =  Integer.parseInt(item1.getsClose_h()) - Integer.parseInt(item1.getsSart_h());

            if(OptimeD < 1439)
                iOptimeToggle = 1;
            else
                iOptimeToggle = 0;


            Check_Toggle();
            Check_SM();
            Check_WEEK();
            Check_SeekBar();

            // Edit mode adds a delete button, which closes this dialog and asks for confirmation
            // before anything is removed.
            dlgTimeConfig = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.dlgeditDeviceTimeR))
                    .setIcon(R.drawable.ic_repeat_time_gray_24dp)
                    .setView(LName)
                    .setPositiveButton(sButtonText, null)
                    .setNeutralButton(R.string.setDelete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            AlertDialogDelete2(getString(R.string.deleteDeviceTitle)
                                    , String.valueOf(pos + 1) + ". " + ((iSwitchMood == 0) ? getString(R.string.Relay) : getString(R.string.Mood))
                                    , getString(R.string.deleteTimerMsg)
                                    , pos);

                        }
                    })
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // The neutral button exists only once the dialog is shown, so its colour is set from
            // the show listener.
            dlgTimeConfig.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = dlgTimeConfig.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            });

            dlgTimeConfig.show();
            // As in the new entry's dialog, a refused change keeps the dialog open.
            dlgTimeConfig.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int ConfTimeCheck = 0;

                    if (newD == 1) {
                        ConfTimeCheck = Add_NewTimeS();
                        Update_StartTime();
                    } else {
                        ConfTimeCheck = ModifyTimeS(pos);
                    }

                    if (ConfTimeCheck == 0) {
                        dlgTimeConfig.dismiss();
                        showList();
                    } else {
                        showSnackBarMSG(getString(R.string.IncorrectOperatingTime));
                    }
                }
            });
        }
    }

    /**
     * Builds the edited entry from the dialog widgets and writes it into g_sTimes in place of
     * entry pos, keeping every other entry in order, then sends SETRTS. Returns -1 without
     * changing anything when the window is invalid.
     */
    private int ModifyTimeS(int pos) {
        int ism = 0;

        // The radio is stored inverted: relay (iSwitchMood 0) is written as 1, and mood as 0.
        if (iSwitchMood == 0) {
            ism = 1;
        } else {
            ism = 0;
        }

        String strSH, strEH;
        int nSH, nEH;
        if(toggleOptime.isChecked()) {
            String[] array = textViewOpStartTime.getText().toString().trim().split(":");
            // Window bounds are stored as minutes since midnight; for example, 08:30 becomes 510.
            nSH = Integer.parseInt(array[0])*60 + Integer.parseInt(array[1]);
            strSH = String.format("%d", nSH);

            array = textViewOpEndTime.getText().toString().trim().split(":");
            nEH = Integer.parseInt(array[0])*60 + Integer.parseInt(array[1]);
            strEH = String.format("%d", nEH);
            // Equal or reversed bounds, such as 18:00 to 08:00 (1080 and 480), are refused, and
            // the dialog stays open with a message.
            if(nEH <= nSH)
                return -1;
        }
        else{
            // With the switch off, the window covers the whole day, from 0 to 1439.
            strSH = String.format("%d", 0);
            strEH = String.format("%d", 1439);
        }

        String strS = TextViewStartTime.getText().toString().trim();
        String strC = TextViewCloseTime.getText().toString().trim();
        // UseStart | UseClose flags plus the weekday bits
        int iweek = 0x0180 + iw0 + iw1 + iw2 + iw3 + iw4 + iw5 + iw6;

        String newStr = String.format("%d/%d/%s:%s/%s:%s"
                , ism
                , iweek
                , strSH
                , strS
                , strEH
                , strC);

        TimeListItem timesListItem = new TimeListItem();

        // Kept so that a failed reply can put the list back as it was.
        g_sBackupTimes = g_sTimes;

        g_sTimes = "";
        for (int i = 0; i < timesList.size(); i++) {
            if (i != pos) {
                timesListItem = timesList.get(i);

                String tmpStr;
                // Whatever sits at index 0 is written without a leading comma and every later
                // entry with one, so replacing entry 0 or any other entry gives the same
                // separators.
                if (i == 0) {
                    tmpStr = String.format("%d/%d/%s:%s/%s:%s"
                            , timesListItem.getSM()
                            , timesListItem.getWeek()
                            , timesListItem.getsSart_h()
                            , timesListItem.getsSart_time()
                            , timesListItem.getsClose_h()
                            , timesListItem.getsClose_time());
                } else {
                    tmpStr = String.format(",%d/%d/%s:%s/%s:%s"
                            , timesListItem.getSM()
                            , timesListItem.getWeek()
                            , timesListItem.getsSart_h()
                            , timesListItem.getsSart_time()
                            , timesListItem.getsClose_h()
                            , timesListItem.getsClose_time());
                }

                g_sTimes = g_sTimes.trim() + tmpStr;
            } else {
                if (i == 0) {
                    g_sTimes = g_sTimes.trim() + newStr;
                } else {
                    g_sTimes = g_sTimes.trim() + "," + newStr;
                }
            }
        }

        send("SETRTS" + mac, 0);

        return 0;
    }

	/**
	 * First STATUS in local mode, sent at once just as initMQTT does in remote mode.
	 */
	private void LocalAPConnect()
	{
		Localsend("STATUS", 1);
	}

	/**
	 * Same flag and dialog handling as MQTTsend, but the UDP task does not read g_status_sent when
	 * it is created.
	 */
	private void Localsend(String msg, int iBack){
		LocalModeSendSocketTask tt = new LocalModeSendSocketTask();
		if (iBack == 1)
		{
			g_status_sent = 1;
			tvProgressMsg.setText(getString(R.string.dlgFindSplug));
		}else
		{
			g_status_sent = 0;
			tvProgressMsg.setText(getString(R.string.dlgSettingSplug));
			WaitProgDialog.show();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
		else
			tt.execute(msg);
	}

    private static InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp != null) {
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            return InetAddress.getByAddress(quads);
        }

        return null;
    }

    /**
     * Appends length spaces, so Pad(s, 32 - s.length()) widens s to 32 characters; a zero or
     * negative length leaves s unchanged. For example, STATUS gets 26 spaces.
     */
    public static String Pad(String str, Integer length) {
        for (int i = 0; i < length; i++) {
            str += " ";
        }
        return str;
    }

    /**
     * Its only button closes the dialog and finishes the activity, so every path that shows it
     * ends this screen.
     */
    private void AlertDialogError(String title, String comment, String comment2) {
        ScrollView DialogSV = (ScrollView) ((LayoutInflater)
                this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dlg_error, null);

        TextView CommentMsg = DialogSV.findViewById(R.id.textViewErrorMsg);
        CommentMsg.setText(comment);

        TextView CommentMsg2 = DialogSV.findViewById(R.id.textViewErrorMsg2);
        CommentMsg2.setText(comment2);

        AlertDialog.Builder dg =
                new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        dg.setTitle(title);
        dg.setIcon(R.drawable.ic_error_outline_red_24dp);
        dg.setView(DialogSV);

        dg.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        dg.show();


    }

    /**
     * Parses g_sTimes into timesList and rebuilds the adapter, so it must run after every change
     * to g_sTimes. For example, 1/511/0:00:10/1439:00:50 splits on / into four parts, and the
     * third splits on : into 0, 00 and 10, giving window start 0 and repeat time 00:10.
     */
    private void showList() {
        g_ListCount = 0;

        arraySTime = g_sTimes.split(",");

        // split always returns at least one element; an empty string gives a single empty element,
        // which counts as zero entries.
        if (arraySTime.length == 1) {
            if (arraySTime[0].isEmpty()) {
                g_ListCount = 0;
            } else {
                g_ListCount = 1;
            }
        } else {
            g_ListCount = arraySTime.length;
        }

        timesList = new ArrayList<TimeListItem>();
        timesList.clear();

        if (g_ListCount == 0) {

            TextViewTimesBackground_comment.setText(getString(R.string.RepeatTimerNoList));

        } else {
            TextViewTimesBackground_comment.setText("");
        }

        for (int i = 0; i < g_ListCount; i++) {
            TimeListItem timesListItem = new TimeListItem();

            String S1 = arraySTime[i];

            // Empty pieces are skipped and add no row.
            if (S1.isEmpty()) {

            } else {
                String[] A1 = S1.split("/");
                // Sno is the piece's index within g_sTimes.
                timesListItem.setSno(i);
                timesListItem.setSM(Integer.parseInt(A1[0]));
                timesListItem.setWeek(Integer.parseInt(A1[1]));
                String[] A2 = A1[2].split(":");
                timesListItem.setStart_h(String.format("%s", A2[0]));
                timesListItem.setStart_time(String.format("%s:%s", A2[1], A2[2]));
                A2 = A1[3].split(":");
                timesListItem.setClose_h(String.format("%s", A2[0]));
                timesListItem.setClose_time(String.format("%s:%s", A2[1], A2[2]));

                timesList.add(timesListItem);
            }
        }

        TimeListAdapter TListAdapter = new TimeListAdapter(mContext, timesList, 1);
        list.setAdapter(TListAdapter);

        // A tap opens the edit dialog with the row index, which ModifyTimeS and DeleteTimeS use as
        // the index into timesList.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id) {
                TimeListItem item = timesList.get(pos);

                showTimeConfigDLG(g_device_name, 0, pos);
            }
        });

    }


    /**
     * Any returning activity result redraws the list from the current g_sTimes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showList();
    }

    /**
     * Appends a new entry to g_sTimes, with a leading comma unless the list is empty, then sends
     * SETRTS. It refuses the same invalid windows as ModifyTimeS. For example, mood, Monday only,
     * switch off and repeat 00:10/00:50 appends 0/386/0:00:10/1439:00:50.
     */
    private int Add_NewTimeS() {
        int ism = 0;

        if (iSwitchMood == 0) {
            ism = 1;
        } else {
            ism = 0;
        }

        String strSH, strEH;
        int nSH, nEH;
        if(toggleOptime.isChecked()) {
            String[] array = textViewOpStartTime.getText().toString().trim().split(":");
            nSH = Integer.parseInt(array[0])*60 + Integer.parseInt(array[1]);
            strSH = String.format("%d", nSH);

            array = textViewOpEndTime.getText().toString().trim().split(":");
            nEH = Integer.parseInt(array[0])*60 + Integer.parseInt(array[1]);
            strEH = String.format("%d", nEH);
            if(nEH <= nSH)
                return -1;
        }
        else{
            strSH = String.format("%d", 0);
            strEH = String.format("%d", 1439);
        }

        String strS = TextViewStartTime.getText().toString().trim();
        String strC = TextViewCloseTime.getText().toString().trim();
        // UseStart | UseClose flags plus the weekday bits
        int iweek = 0x0180 + iw0 + iw1 + iw2 + iw3 + iw4 + iw5 + iw6;

        String newStr;
        if (g_sTimes.isEmpty()) {
            newStr = String.format("%d/%d/%s:%s/%s:%s"
                    , ism
                    , iweek
                    , strSH
                    , strS
                    , strEH
                    , strC);
        } else {
            newStr = String.format(",%d/%d/%s:%s/%s:%s"
                    , ism
                    , iweek
                    , strSH
                    , strS
                    , strEH
                    , strC);
        }

        g_sTimes = g_sTimes.trim() + newStr;

        send("SETRTS" + mac, 0);

        return 0;
    }


    /**
     * Sends one command as a UDP broadcast that carries the whole g_sTimes, tries up to three
     * times, and handles the result on the UI thread. sMSG holds the command at the start and the
     * received datagram text after a reply. LMsg becomes OK only when a datagram arrives.
     */
    private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer>
    {
        private String sMSG;
        private String LMsg;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

			// Waits 300 ms on the UI thread before dismissing the wait dialog.
			SystemClock.sleep(300);
            WaitProgDialog.dismiss();

            // When Utils.uSplugConnectWiFi does not return 1, the error dialog ends the screen and
            // the reply is not examined.
            if (Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1) != 1) {
                AlertDialogError(TimeR.this.getString(R.string.ErrorSettingTitle), TimeR.this.getString(R.string.SocketError3_2), "");
            } else {
                // No datagram arrived in any try: the list goes back to the backup, and only a
                // user change, not a probe, shows the failure message.
                if (LMsg.indexOf("ERROR") >= 0) {
                    g_sTimes = g_sBackupTimes;

                    showList();

                    if (g_status_sent == 0) {
                        showSnackBarMSG(getString(R.string.MsgTimeRUpdateFail));
                    }

					g_status_sent = 0;

                }else if (LMsg.indexOf("OK") >= 0) {
                    g_status_sent = 0;
                    // A RET reply must split on = into exactly four parts, and the third part is
                    // the firmware version. A non-zero VserionCheck result against
                    // Utils.RTime_VERSION shows the dialog that closes the screen.
                    if (sMSG.contains("RET")) {
                        String[] array = sMSG.split("=");
                        if (array.length == 4) {
                            sPlugVersion = array[2].trim();

                            g_versionCheckComplete = true;
                            int Vcheckpot = Utils.VserionCheck(sPlugVersion, Utils.RTime_VERSION);
                            if (Vcheckpot != 0) {
                                AlertDialogError(getString(R.string.ErrorControlTitle),
                                        getString(R.string.FWUp110),
                                        getString(R.string.CurrentFW) + ": " + sPlugVersion + "\r\n" + getString(R.string.RequireFW) + ": " + Utils.RTime_VERSION);
                            }
                        }
                    } else if (sMSG.contains("RTS")) {
                        // An RTS reply is accepted only when the text after = equals g_sTimes,
                        // meaning the device echoed the list that was sent; the string is then
                        // saved and becomes the backup. trim also strips the zero bytes left after
                        // the datagram text.
                        String[] array = sMSG.split("=");

                        if (array.length == 2) {
                            String S1 = array[1].trim();
                            String S2 = g_sTimes.trim();

                            if (S1.equals(S2)) {
                                g_sBackupTimes = g_sTimes;

                                ContentValues Dvalues = new ContentValues();
                                Dvalues.put("rtime", g_sTimes);

                                showSnackBarMSG(getString(R.string.MsgTimeRUpdateOk));

                                String query = "main_id = ?";

                                mdbh.db.update("timeiot", Dvalues, query, new String[]{g_sSNo});
                                showList();
                            } else {
                                showSnackBarMSG(getString(R.string.MsgTimeRUpdateFail));
                                g_sTimes = g_sBackupTimes;
                                showList();
                            }
                        }
                    } else {
                        // Any other reply puts the backup back, stops probing, and ends the screen
                        // through the error dialog; a reply containing FAILPW selects a different
                        // message.
                        g_sTimes = g_sBackupTimes;
                        g_versionCheckComplete = true;

                        if (sMSG.contains("FAILPW")) {
                            AlertDialogError(TimeR.this.getString(R.string.ErrorSettingTitle),
                                    TimeR.this.getString(R.string.deviceOther), "");
                        } else {
                           AlertDialogError(TimeR.this.getString(R.string.ErrorSettingTitle),
                                    TimeR.this.getString(R.string.SocketError3), "");
                        }

                    }
                }
            }

        }

        /**
         * Builds and broadcasts one datagram and waits for a reply. After the eight header bytes
         * it carries the zone-local time as yyyy-MM-dd HH:mm:ss (19 characters), the command
         * padded to 32, the device_q value padded to 63, and g_sTimes. Returns 1 once a datagram
         * arrives, or 0 on any exception, including a timeout.
         */
        protected Integer SendSocket(String pMSG){
            InetAddress serverAddr;
            DatagramPacket packet;
            DatagramSocket socket;

            byte[] buf;

            byte[] tempArr;

            try {

                // the client opens a datagram socket

                serverAddr = getBroadcastAddress();

                socket = new DatagramSocket();

                // get current date time with Date()
                long now = System.currentTimeMillis();
                // java.sql.Date is used here only as a java.util.Date for formatting.
                Date date = new Date(now);

                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // An unknown zone ID makes getTimeZone fall back to GMT.
                TimeZone tz = TimeZone.getTimeZone(g_sTimez);

                sdfNow.setTimeZone(tz);

                String strNow = sdfNow.format(date);

                tempArr = new byte[1024];
                for (int i = 0; i < 1024; i++) {
                    tempArr[i] = 0;
                }

                buf = tempArr;

                // header: 0x1B 0xF2 0x00 0x00 followed by "TIME"
                buf[0] = 0x1b;
                buf[1] = (byte) 0xf2;
                buf[2] = 0;
                buf[3] = 0;
                buf[4] = 0x54;
                buf[5] = 0x49;
                buf[6] = 0x4d;
                buf[7] = 0x45;

                String strCMSG = pMSG.trim();
                String strPW = g_device_q.trim();

                // When the command and the key fit their widths, the text before the times is 19 +
                // 32 + 63 = 114 characters.
                String strSendData = strNow + Pad(strCMSG, 32 - strCMSG.length())
                        + Pad(strPW, 63 - strPW.length())
                        + g_sTimes;

                // Text longer than the 1016 bytes left after the header makes arraycopy throw, and
                // that attempt counts as failed.
                System.arraycopy(strSendData.getBytes(), 0, buf, 8, strSendData.length());

                // create a UDP packet with data and its destination ip & port

                packet = new DatagramPacket(buf, strSendData.length() + 8, serverAddr,
                        SERVERPORT);

                // A silent device makes receive throw after 10 s, so each of the three attempts
                // can take that long.
                socket.setSoTimeout(10000);
                socket.send(packet);

                // the client waits to receive a packet from the server

                for (int i = 0; i < 1024; i++) {
                    tempArr[i] = 0;
                }

                // The same packet object is reused, so the reply lands in buf.
                socket.receive(packet);

                tempArr = packet.getData();

                // The whole buffer becomes the text, trailing zero bytes included, which is why
                // later checks use contains and trim.
                sMSG = new String(tempArr, 0, tempArr.length);
                LMsg = "OK";

                socket.close();

                return 1;
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }

        /**
         * Makes up to three attempts and stops at the first reply. publishProgress runs the UI
         * handler whatever the outcome, and g_SendCheck stays 0 until the attempts end.
         */
        @Override
        @SuppressLint("SimpleDateFormat")
        protected Integer doInBackground(String... msg) {
            sMSG = msg[0];

            LMsg = "ERROR";

            g_SendCheck = 0;

            int ret = 0;
            for (int i = 0; i < 3; i++) {
                ret = SendSocket(sMSG);
                if (ret == 1) {
                    break;
                }
            }

            publishProgress(99);

            g_SendCheck = 1;
            return ret;
        }
    }


    /**
     * Performs one publish-and-wait exchange on the shared blocking connection off the UI thread,
     * then handles the result in onProgressUpdate. returnMSG holds the reply payload, LMsg becomes
     * OK only when a reply was read, and ErrMSG is the text shown when a user change fails.
     */
    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String sMSG;
        private String LMsg;
        private String ErrMSG;
        private String returnMSG;
        // g_status_sent as MQTTsend set it for this task; a later send sets it again.
        private int iBack = g_status_sent;


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            WaitProgDialog.dismiss();
            if (LMsg.indexOf("OK") >= 0) {
                g_status_sent = 0;

                // A RET reply follows the same rule as in local mode: four parts, the version
                // third, and a non-zero VserionCheck result closes the screen.
                if (returnMSG.contains("RET")) {
                    String[] array = returnMSG.split("=");
                    if (array.length == 4) {
                        sPlugVersion = array[2].trim();

                        g_versionCheckComplete = true;
                        int Vcheckpot = Utils.VserionCheck(sPlugVersion, Utils.RTime_VERSION);
                        if (Vcheckpot != 0) {
                            AlertDialogError(getString(R.string.ErrorControlTitle),
                                    getString(R.string.FWUp110),
                                    getString(R.string.CurrentFW) + ": " + sPlugVersion + "\r\n" + getString(R.string.RequireFW) + ": " + Utils.RTime_VERSION);

                        }
                    }
                } else if (returnMSG.contains("RTS")) {
                    // For an RTS reply, the text after = must contain OK. g_sTimes is then saved
                    // and becomes the backup; otherwise the backup is put back before the redraw.
                    String[] array = returnMSG.split("=");

                    if (array.length == 2) {
                        String S1 = array[1].trim();
                        String S2 = g_sTimes.trim();

                        if (S1.contains("OK")) {
                            showSnackBarMSG(getString(R.string.MsgTimeRUpdateOk));

                            ContentValues Dvalues = new ContentValues();
                            Dvalues.put("rtime", g_sTimes);

                            String query = "main_id = ?";

                            mdbh.db.update("timeiot", Dvalues, query, new String[]{g_sSNo});

                            g_sBackupTimes = g_sTimes;
                        } else {
                            g_sTimes = g_sBackupTimes;
                        }
                    }

                }

                // Redraws after every received reply, so the list shows the saved or restored
                // string.
                showList();
            }

            // A failed user change (iBack 0) shows the dialog that ends the screen; a failed probe
            // is silent, and TimeTaskFw keeps counting.
            if (LMsg.indexOf("ERROR") >= 0) {
                if (iBack == 0) {
                    AlertDialogError(getString(R.string.ErrorSettingTitle),
                            ErrMSG, "");
                    g_versionCheckComplete = true;
                }
                g_status_sent = 0;
            }
        }

        /**
         * Returns -1 when the connection cannot be made, 1 when a reply payload was read, and 0
         * when the exchange threw.
         */
        private int sendTask(String msg)
        {
            int ret = 0;
            if (!connection.isConnected())
            {
                if (connect() == 0)
                {
                    return -1;
                }
            }


            sDestination = sDestination.trim();
            // SETRTS carries the full g_sTimes after the MAC, STATUS carries the zone-local time,
            // and any other command goes as it is.
            if (msg.contains("SETRTS")) {
                sMessage = msg.trim() + g_sTimes.trim();

            } else if (msg.contains("STATUS")) {
                long now = System.currentTimeMillis();
                Date date = new Date(now);

                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone tz = TimeZone.getTimeZone(g_sTimez);

                sdfNow.setTimeZone(tz);

                String strNow = sdfNow.format(date);

                sMessage = msg.trim() + strNow;
            } else
                {
                sMessage = msg.trim();
            }

            // Replies come back on a topic named by the MAC, which is subscribed before
            // publishing.
            Topic[] ClientTopics = {new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};

            String messagePayLoad = "";
            Message message1;

            try {
                connection.subscribe(ClientTopics);
                // Takes any message already waiting, for up to 1 s, and discards it, leaving the
                // receive after the publish for the reply.
                message1 = connection.receive(1000, TimeUnit.MILLISECONDS);

                connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
                // Waits up to 5 s. If no message is returned, reading its payload throws and the
                // catch leaves ret at 0.
                message1 = connection.receive(5000, TimeUnit.MILLISECONDS);

                byte[] payload = message1.getPayload();
                messagePayLoad = new String(payload);

                message1.ack();

                connection.unsubscribe(new String[]{sDestination});

                returnMSG = messagePayLoad;
                ret = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected Integer doInBackground(String... msg) {
            sMSG = msg[0];

            LMsg = "ERROR";
            ErrMSG = getString(R.string.ErrorSend);

            g_SendCheck = 0;

            int ret;
            // A result of 0 retries: i goes 0, 1, 2, 3, and the check i++ > 2 first holds at 3, so
            // sendTask runs at most four times. A result of -1 stops at once, with the backup put
            // back and the connection message set.
            for (int i = 0; ;) {
                // One exchange at a time on the shared connection, so a user's change and a
                // STATUS probe do not take each other's replies.
                synchronized (TimeR.this) {
                    ret = sendTask(sMSG);
                }
                if(ret == -1) {
                    LMsg = "ERROR";
                    ErrMSG = getString(R.string.Check_Internet);
                    g_sTimes = g_sBackupTimes;
                    break;
                }
                else if(ret == 1){
                    LMsg = "OK";
                    break;
                }
                if (i++ > 2)
                    break;
            }
            g_SendCheck = 1;

            publishProgress(99);
            return ret;
        }
    }


    /**
     * Checks g_ConnectCheck every 8 s. Once it reads 0, it publishes once and ends, and the UI
     * side shows the connection error that closes the screen; while the flag is non-zero it keeps
     * waiting until cancelled.
     */
    class ConnectTask extends AsyncTask<String, Integer, Integer> {
        public ConnectTask() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            while (!isCancelled()) {
                try {
                    Thread.sleep(8000);
                    if (g_ConnectCheck != 0)
                        continue;
                    publishProgress(1);
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            WaitProgDialog.dismiss();

            AlertDialogError(getString(R.string.ErrorSettingTitle),
                    getString(R.string.ErrorConnect), "");
        }
    }

    /**
     * Background loop that, every 3 s, posts one check to the UI thread, so the check runs on the
     * same thread as the reply handlers that update its fields.
     */
    public class TimeTaskFw extends Thread {
        @Override
        public void run() {
            while (runCheckThread == 1) {
                try {
                    // The loop test is read only between sleeps, so after onStop the thread can
                    // live up to 3 s longer; the runCheckThread test inside the posted block drops
                    // any probe posted in that gap.
                    Thread.sleep(3000);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Probes only when no send is in flight, the screen is active, and the
                            // firmware is still unconfirmed. One STATUS goes out every 3 s. After
                            // four unanswered probes the not-found dialog, shown once, closes the
                            // screen.
                            if (g_SendCheck == 1 && runCheckThread == 1 && g_versionCheckComplete == false) {
                                if (g_TimeTask_cnt > 3) {
                                    AlertDialogError(getString(R.string.ErrorSettingTitle),
                                            getString(R.string.dlgeditDeviceNotFound), "");
                                    g_versionCheckComplete = true;
                                } else {
                                    String startMSG = "STATUS";
                                    send(startMSG + mac, 1);

                                    g_TimeTask_cnt++;
                                }
                            }
                        }
                    });


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
