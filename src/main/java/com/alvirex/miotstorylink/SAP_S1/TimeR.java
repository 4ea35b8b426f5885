/*
 * Lets the user view, add, edit and delete a device's repeat timer entries, which are kept as one
 * comma-separated string in the local timeiot table and pushed to the device either through an
 * MQTT broker or as a UDP broadcast on the local Wi-Fi. onResume loads that string into g_sTimes,
 * picks the transport from the device_local extra, sends a first STATUS request and starts
 * TimeTaskFw, which keeps probing until a firmware version reply arrives. Each add, edit or delete
 * rebuilds g_sTimes and sends SETRTS. The reply handler either writes the new string to the
 * database or puts back g_sBackupTimes, the last confirmed value. The flags g_SendCheck,
 * runCheckThread and g_versionCheckComplete are shared by the probe thread, the send tasks and the
 * UI callbacks.
 */
package com.alvirex.miotstorylink.SAP_S1;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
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

public class TimeR extends AppCompatActivity {

    private final String TAG = "TimeR";
    /**
     * UDP port that every local-mode packet is broadcast to.
     */
    public static final int SERVERPORT = 7150;
    /**
     * Static so that the static getBroadcastAddress can read DHCP data from it; it is assigned in
     * onResume, before any local send can run.
     */
    static WifiManager wifi;
    public static final int REQUEST_CODE = 998;

    /**
     * The probe thread loops while this is 1; onStop sets it to 0, so the thread leaves its loop
     * after its current 3-second sleep.
     */
    static int runCheckThread = 1;
    static Context mContext = null;

    AlertDialog WaitProgDialog  , dlgTimeConfig;
    LinearLayout LYOperatingTimeSetting , LYTime , LYStart , LYClose;
    DatabaseHelper mdbh;
    AppCompatRadioButton  RadioBRelay   , RadioBMood;
    AppCompatCheckBox btnSun  ,btnMon , btnTue , btnWed , btnThu , btnFri , btnSat;
    TextView TextViewClose , TextViewCloseTime , TextViewStart , TextViewStartTime , TextViewWeek ,TextViewTimesOperation ,  TextViewTime ,  TextViewOptime ,  textViewOpTimeUse , TextViewTimesBackground_comment  ,TextViewStartTimeUse , TextViewCloseTimeUse   , textViewOpStartTime , textViewOpEndTime , textViewTI;
    ListView list;
    Button newTimeset;
    SwitchCompat toggleOptime, toggleStart , toggleClose;
    /**
     * Pieces of g_sTimes split at commas, one per entry; showList refreshes it each time it runs.
     */
    String [] arraySTime;
    /**
     * Each entry in g_sTimes reads mode/week/opStart:HH:MM/opEnd:HH:MM, where opStart and opEnd
     * are minutes of the day. For example, the defaults of a new entry give
     * "1/511/0:00:10/1439:00:50". g_sTimez is the time-zone id used to stamp outgoing requests.
     */
    String g_sBackupTimes , g_device_local ,g_device_ssid , g_device_name , g_sno , g_sTimes , g_device_q  , g_sTimez ,   sCWiFiSSID  , g_sSNo;

    /**
     * Parsed from g_sTimes by showList; list positions, edit positions and delete indices all
     * index into it.
     */
    ArrayList<TimeListItem> timesList ;
    private Dialog progressDot;
    private TextView progressDot_comment;
    TimeTaskFw timetaskFwCheck;
    private Integer g_ConnectCheck;
    AppCompatSeekBar timeRpSeekOpen , timeRpSeekClose;
    private CoordinatorLayout coordinatorScheduleUI;
    private BottomSheetDialog mBtSheetFloatFail  , mBtSheetFloatDelete;
    private BottomSheetBehavior mBehavior;
    private View bottom_sheet;
    BlockingConnection connection = null;
    MQTT mqtt = null;
    ConnectTask connecttask;
    /**
     * 1 while no send task is running; each task sets it to 0 at its start and back to 1 when its
     * retries end, and the probe thread only sends while it is 1.
     */
    private Integer g_SendCheck = 0;
    /**
     * Once true, the probe thread stops sending STATUS; set by a version reply, by a failure that
     * shows an error sheet, or by the probe limit.
     */
    boolean g_versionCheckComplete = false;
    /**
     * Number of STATUS probes sent by TimeTaskFw since the last resume.
     */
    int g_TimeTask_cnt = 0;
    public String mac;
    String sAddress = null, sUserName = null, sPassword = null, sDestination = null, sMessage = null;
    String sPlugVersion = null;
    /**
     * iSwitchMood is 0 for the relay radio button and 1 for mood; the stored mode field is the
     * opposite (relay is written as 1). iStartClose selects the picker title, from 0 to 3.
     */
    int     isLocal = 0  , iStartClose = 0 , iSwitchMood = 0 , iOptimeToggle = 0 , iStartToggle = 1 , iCloseToggle = 1 , setHours ,setMinute ;
    /**
     * iw0 to iw6 each hold either 0 or their matching W bit, so their sum is the week mask.
     * g_status_sent is 1 while the current send is a STATUS probe, whose failures are not reported
     * to the user.
     */
    int iw0=0, iw1=0, iw2=0, iw3=0, iw4=0, iw5=0, iw6=0, g_ListCount=0 , g_iMe =0 , g_status_sent = 0 ;
    /**
     * Week mask: W0 to W6 are Sunday to Saturday in checkbox order, and UseStart and UseClose are
     * always added on save. Example: Monday, Wednesday and Friday give 2+8+32 = 42, plus 128+256 =
     * 426.
     */
    public static final int W0 = 0b1, W1 = 0b10, W2 = 0b100, W3 = 0b1000, W4 = 0b10000, W5 = 0b100000, W6 = 0b1000000, UseStart = 0b10000000 , UseClose =  0b100000000;
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_timer);
        coordinatorScheduleUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityTimer);

        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        g_device_q = intent.getStringExtra("device_q");
        g_device_local = intent.getStringExtra("device_local");
        g_device_ssid = intent.getStringExtra("device_ssid");
        sCWiFiSSID   = intent.getStringExtra("sCWiFiSSID");
        // Integer.valueOf needs the iMe extra to be a decimal string; a missing or non-numeric
        // extra throws here.
        g_iMe = Integer.valueOf(intent.getStringExtra("iMe"));

        initToolbar();
        TextViewTimesBackground_comment = (TextView) findViewById(R.id.timesBackground_comment);
        // Modal progress dialog shown by MQTTsend and Localsend before each send; only the tasks'
        // progress callbacks hide it.
        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot);
        progressDot.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(progressDot.getWindow().getAttributes());
        lp.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(lp);
        progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);

        // get the bottom sheet view
        bottom_sheet = findViewById(R.id.bottom_sheet);
        mBehavior = BottomSheetBehavior.from(bottom_sheet);

        list = (ListView) findViewById(R.id.times_list);
        runCheckThread   = 1;
        g_SendCheck = 1;
        g_versionCheckComplete = false;

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_time);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // At most 10 entries; g_ListCount is the count computed by the last showList.
                if (g_ListCount >= 10) {
                    Utils.uShowSnackBarMSG(view, getString(R.string.CannotAddTime), 3000, true);
                } else {
                    // newD 1 with position -1 opens the form for a new entry.
                    showTimeConfigDLG(g_device_name, 1, -1);
                }
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    /**
     * Every exit path ends here, so the caller always receives the device name and serial along
     * with the message text.
     */
    private void ReturnToMain(int result_code , String msg)
    {
        Intent intent = new Intent();
        intent.putExtra("result", msg);
        intent.putExtra("device_name", g_device_name);
        intent.putExtra("serial", g_sno);

        setResult(result_code, intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Leaving by back or by the toolbar's up arrow both report RESULT_OK with "Canceled".
        ReturnToMain(RESULT_OK, "Canceled");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMain(RESULT_OK, "Canceled");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Because ReturnToMain calls finish, every exit plays the same exit animation.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flags and the probe count are reset on every resume so that the version probe runs
        // again.
        runCheckThread   = 1;
        g_SendCheck = 1;
        g_versionCheckComplete = false;
        g_TimeTask_cnt = 0;

        // The serial is passed through sqlEscapeString before it is joined into the query text.
        mdbh = new DatabaseHelper(mContext);
        String qry = "SELECT * FROM timeiot where main_id =" + DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));
        g_sTimez = "";
        Cursor mcursor = mdbh.selectQuery(qry);

        int numberOfColumns = mcursor.getColumnCount();
        String tableString = "";
        // get all the column names from the table
        for (int i = 0; i < numberOfColumns; i++) {
            String columnName = mcursor.getColumnName(numberOfColumns - 1);
            tableString += columnName + "\r\n";
        }

        // A device with no row gets one with an empty rtime, so that later updates keyed on
        // main_id have a row to change.
        if (mcursor == null || mcursor.getCount() == 0) {

            // 야간예약표 테이블에 insert
            ContentValues cv = new ContentValues();
            cv.put("main_id", g_sno);
            cv.put("rtime", "");
            mdbh.insertNewTimeTable(cv);

            g_sSNo = g_sno;
            g_sTimes  = "";

        }
        else {
            // Only the first matching row is read; null columns become empty strings so that later
            // trim and split calls work.
            if (mcursor.moveToFirst()) {

                g_sSNo = mcursor.getString(mcursor.getColumnIndex("main_id"));
                g_sTimes = mcursor.getString(mcursor.getColumnIndex("rtime"));
                g_sTimez = mcursor.getString(mcursor.getColumnIndex("timez"));

                if (g_sTimes == null) {g_sTimes = "";}
                if (g_sTimez == null) {g_sTimez = "";}
            }

        }
        mcursor.close();

        // An empty time zone falls back to Asia/Seoul, the zone used to format the time sent with
        // STATUS.
        if(g_sTimez.isEmpty() )        { g_sTimez = "Asia/Seoul"; }

        // At load time the confirmed value and the working value are the same.
        g_sBackupTimes = g_sTimes ;

        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // "0" selects remote mode, with the broker address and credentials taken from Utils and
        // the device queue as the destination; any other value selects a local UDP broadcast. The
        // extra must be present, because equals is called on it.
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

        // Each resume starts a fresh probe thread; its first check comes 3 seconds later.
        timetaskFwCheck = new TimeTaskFw();
        timetaskFwCheck.start();

        // The list is drawn from the database copy at once, before any reply from the device
        // arrives.
        showList();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing both flags stops new probes both here and in any probe tick already queued on
        // the UI thread.
        runCheckThread   = 0;
        g_SendCheck = 0;

        if (isLocal == 0) {
            if (connection != null)
                if (connection.isConnected()) {
                    disconnect();
                }
        } else {
            // Local mode passes the saved sCWiFiSSID to Utils.uSplugConnectWiFi when the screen
            // stops.
            Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, 1);
        }
    }

    private void disconnect()
    {
        try
        {
            // Any error while disconnecting is only logged, and mqtt is dropped only when the
            // disconnect succeeds.
            if(connection.isConnected())
                connection.disconnect();

            mqtt = null;

        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }
    }

    //-----------------------------------------------
    private void initMQTT() {

        g_ConnectCheck = 0;
        mqtt = new MQTT();
        // The client id is the MAC with Utils.getTime() appended.
        mqtt.setClientId(this.mac+ Utils.getTime());

        try {

            // An invalid address is only logged, so connect() later fails and the send task
            // reports -1.
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);

        } catch (URISyntaxException e) {

            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
        }

        if(sUserName!=null)
            if(!sUserName.equals("")) {
                mqtt.setUserName(sUserName);
                Log.d(TAG, "UserName set: [" + sUserName + "]");
            }
        if(sPassword!=null)
            if(!sPassword.equals("")) {
                mqtt.setPassword(sPassword);
                Log.d(TAG, "Password set");
            }

        // The client tries to connect up to 5 times within each connect call.
        mqtt.setConnectAttemptsMax(5);

        // The connection is only created here; sendTask opens it on first use.
        connection = mqtt.blockingConnection();

        // 1.최초 디바이스 정보 가져 온다.
        send("STATUS" + mac , 1);
    }


    /**
     * Reduces every connect failure to 0; success returns 1.
     */
    private int connect()
    {
        boolean success = true;
        try {
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (success) {
            return 1;
        }
        return 0;
    }

    private void MQTTsend(String msg , int Check)
    {
        // Check 1 marks a STATUS probe, which changes both the text of the progress dialog and how
        // a failure is reported later.
        if ( Check == 1 ) {
            g_status_sent = 1;
            progressDot_comment.setText(getString(R.string.deviceconnecting));
        } else {
            g_status_sent = 0;
            progressDot_comment.setText(getString(R.string.devicesettting));
        }

        progressDot.show();

        // The thread-pool executor lets this task run at the same time as other AsyncTasks instead
        // of queuing behind them.
        MQTTSendSocketTask sendTask = new MQTTSendSocketTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        else
            sendTask.execute(msg);
    }

    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {

        private String sMSG ;
        private String LMsg ;
        private String ErrMSG ;
        private String returnMSG ;
        /**
         * Returns -1 when the broker cannot be reached, 0 when subscribe, publish or reading the
         * reply throws (the reply wait is 5 seconds), and 1 with the reply text in returnMSG.
         */
        private int sendTask( String msg ) {

            if (!connection.isConnected()) {
                if (connect() == 0)
                    return -1;
            }

            sDestination = sDestination.trim();

            // SETRTS carries the whole schedule string; STATUS carries the current time in
            // g_sTimez formatted as yyyy-MM-dd HH:mm:ss; any other message is sent as it is.
            if (msg.contains("SETRTS")) {

                sMessage  = msg.trim() + g_sTimes.trim();

            } else  if (msg.contains("STATUS")) {

                long currTime;
                Date date ;

                currTime = System.currentTimeMillis();
                date = new Date(currTime);
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
                String strCurTime = mSimpleDateFormat.format(date);

                sMessage  = msg.trim() + strCurTime;

            }  else {

                sMessage  = msg.trim();
            }

            // Replies come back on a topic named by this phone's MAC, so that topic is subscribed
            // before the request is published to the device queue.
            Topic[] topics = {new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};

            try {
                connection.subscribe(topics);
                // No receive before the publish: in this client a receive that timed out stays
                // queued and takes the next message, which would be the reply to this publish.
                connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);

                Message message = connection.receive(5000, TimeUnit.MILLISECONDS);
                byte[] payload = message.getPayload();
                String messageString = new String(payload);
                message.ack();

                // Only the topic named by sDestination is unsubscribed here; the MAC topic stays
                // subscribed.
                connection.unsubscribe(new String[] { sDestination });
                returnMSG = messageString ;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            return 1;
        }

        @Override
        protected Integer doInBackground(String... strings) {

            int count = 0;
            int ret = 0;
            sMSG  = strings[0];
            LMsg   = "ERROR";
            ErrMSG = getString(R.string.ErrorSend) ;

            g_SendCheck = 0;

            while(true) {
                ret = sendTask(sMSG);
                if ( ret == -1 ) {
                    LMsg   = "ERROR";
                    ErrMSG = getString(R.string.Check_Internet) ;
                    g_sTimes = g_sBackupTimes ;
                    break;
                } else if ( ret == 1 ) {
                    LMsg   = "OK";
                    break;
                }
                count ++;
                if ( count > 3 ) {
                    break;
                }
            }
            // g_SendCheck is set again before the result is posted, so the probe thread may send
            // once more before the UI handles this reply.
            g_SendCheck = 1;
            // The result is handled in onProgressUpdate, on the UI thread.
            publishProgress(99);
            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            progressDot.hide();
            if ( LMsg.indexOf("OK") >= 0 ) {
                g_status_sent = 0;
                if ( returnMSG.contains("RET") ) {
                    String []Result = returnMSG.split("=");
                    if( Result.length == 4 ) {
                        sPlugVersion = Result[2].trim();
                        g_versionCheckComplete = true;

                        if ( Utils.VserionCheck(sPlugVersion,Utils.RTime_VERSION) != 0 ) {

                            showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle),
                                    getString(R.string.FWUp110),
                                    getString(R.string.CurrentFW)+": "+sPlugVersion  +"\r\n"+
                                            getString(R.string.RequireFW)+": "+Utils.RTime_VERSION
                            );
                        }
                    }
                } else if( returnMSG.contains("RTS") ) {
                    // A schedule reply must split into exactly 2 parts. If the second part
                    // contains OK, the new string is stored and becomes the backup; otherwise the
                    // working copy is put back. The list is redrawn in every OK case.
                    String []Result = returnMSG.split("=");
                    if( Result.length == 2 ) {
                        String ret = Result[1].trim();
                        String msg = g_sTimes.trim() ;
                        if (  ret.contains("OK")) {
                            showSnackBarMSG(getString(R.string.MsgTimeRUpdateOk));

                            ContentValues cvu = new ContentValues();
                            cvu.put("rtime", g_sTimes);
                            String whereClause = "main_id = ?";
                            mdbh.db.update("timeiot", cvu, whereClause, new String[] { String.valueOf(g_sSNo) });

                            g_sBackupTimes = g_sTimes;
                        } else {
                            g_sTimes = g_sBackupTimes ;
                        }
                    }
                }
                showList();
            }
            // Failed probes (g_status_sent 1) stay silent, so TimeTaskFw can try again. A failed
            // SETRTS shows a sheet that returns RESULT_CANCELED when closed, and it also stops
            // probing.
            if ( LMsg.indexOf("ERROR") >= 0 ) {
                if ( g_status_sent == 0 ) {
                    showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle),
                            ErrMSG, "");
                    g_versionCheckComplete = true;
                }
                g_status_sent  = 0;
            }
        }
    }

    //---------------------------------------------------------------------------------


    private void send(String msg , int Check) {

        if (isLocal== 1) {
            Localsend(msg , Check);
        } else {
            MQTTsend(msg , Check);
        }
    }

    void showRetMSG(String msg) {
        Utils.uShowRetMSG(mContext, msg);
    }


    void showSnackBarMSG(String msg) {

        Utils.uShowSnackBarMSG(coordinatorScheduleUI, msg, 3000, true);
    }


    //-------------------------
    public void showBottomSheetErrorMsg(String title ,String descript, String descript2)
    {
        if(mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
        ((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);
        if ( descript != "") {
            ((TextView) view.findViewById(R.id.description)).setText(descript);
        }

        if ( descript2  == "") {
            ((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.description2)).setText(descript2);
        }

        (view.findViewById(R.id.bt_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        (view.findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        // A new sheet is built on every call; the dismiss listener clears the field once it
        // closes.
        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBtSheetFloatFail = null;
            }
        });
    }

    //-------------------------
    public void showBottomSheetDeleteDevice(String device_name ,String des_content , String des_content2 , int sNumber )
    {

        if(mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_delete_common, null);
        if ( device_name !="")  {
            ((TextView) view.findViewById(R.id.currentDevice)).setText(device_name);
        }
        if ( des_content !="")  {
            ((TextView) view.findViewById(R.id.description)).setText(des_content );
        }
        if ( des_content2 !="")  {
            ((TextView) view.findViewById(R.id.description)).setText(des_content2 );
        }

        (view.findViewById(R.id.bt_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBtSheetFloatDelete.dismiss();
            }
        });

        (view.findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatDelete.dismiss();
                // showList runs right after DeleteTimeS, so the shortened list appears before the
                // device replies; a failed reply redraws it from the backup.
                DeleteTimeS(sNumber);
                showList();
            }
        });

        mBtSheetFloatDelete = new BottomSheetDialog(this);
        mBtSheetFloatDelete.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatDelete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatDelete.show();
        mBtSheetFloatDelete.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBtSheetFloatDelete = null;
            }
        });
    }


    /**
     * Rebuilds g_sTimes from timesList without index sn, using the counter i so that only the
     * first kept entry has no leading comma. Example: with entries e0, e1 and e2, deleting 0 gives
     * "e1,e2". The previous string is saved as backup first.
     */
    void DeleteTimeS(int sn)
    {
        int i=0;
        String msg = "";
        TimeListItem timeItem = new TimeListItem();

        g_sBackupTimes = g_sTimes ;
        g_sTimes   = "";
        for(int ix=0;ix<timesList.size();ix++) {
            if ( ix == sn) {

            } else {
                timeItem=timesList.get(ix);
                if ( i == 0 ) {
                    msg  = String.format("%d/%d/%s:%s/%s:%s" , timeItem.getSM() ,timeItem.getWeek() ,timeItem.getsSart_h() , timeItem.getsSart_time() ,timeItem.getsClose_h() ,timeItem.getsClose_time() );
                } else {
                    msg  = String.format(",%d/%d/%s:%s/%s:%s" , timeItem.getSM() ,timeItem.getWeek() ,timeItem.getsSart_h() , timeItem.getsSart_time() ,timeItem.getsClose_h() ,timeItem.getsClose_time() );                }
                g_sTimes = g_sTimes.trim() + msg;
                i++;
            }
        }

        if ( g_sTimes.length()>2 ) {
            if( (g_sTimes.substring(0,1)) == ",") {
                g_sTimes = g_sTimes.substring(1);
            }
        }

        // The new schedule is sent with SETRTS; the backup is restored if the device refuses it.
        send("SETRTS" + mac, 0);  //  Local :1 , MQTT :0
    }

    /**
     * Writes the working schedule to the database row without sending it to the device.
     */
    private void Update_StartTime()
    {
        ContentValues cv = new ContentValues();
        cv.put("rtime", g_sTimes);

        String whereClause = "main_id = ?";
        mdbh.db.update("timeiot", cv, whereClause, new String[] { String.valueOf(g_sSNo) });
    }

    /**
     * setChecked fires each checkbox listener, which writes the same bit back into its iw field,
     * so the fields and the boxes stay in step.
     */
    private void Check_WEEK()
    {
        if(iw0!=0) btnSun.setChecked(true);
        else btnSun.setChecked(false);

        if(iw1!=0) btnMon.setChecked(true);
        else btnMon.setChecked(false);

        if(iw2!=0) btnTue.setChecked(true);
        else btnTue.setChecked(false);

        if(iw3!=0) btnWed.setChecked(true);
        else btnWed.setChecked(false);

        if(iw4!=0) btnThu.setChecked(true);
        else btnThu.setChecked(false);

        if(iw5!=0) btnFri.setChecked(true);
        else btnFri.setChecked(false);

        if(iw6!=0) btnSat.setChecked(true);
        else btnSat.setChecked(false);
    }

    private void Check_SM()
    {
        if (iSwitchMood == 0 ) {
            RadioBRelay.setChecked(true);
            RadioBMood.setChecked(false);
        } else {
            RadioBRelay.setChecked(false);
            RadioBMood.setChecked(true);
        }
    }

    /**
     * setChecked also fires the toggle's own listener, which applies the same text and visibility.
     */
    private void Check_Toggle()
    {
        if (iOptimeToggle == 1 ) {
            toggleOptime.setChecked(true);
            textViewOpTimeUse.setText(getString(R.string.Use));
            textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));

            LYOperatingTimeSetting.setVisibility(View.VISIBLE);
        } else {
            toggleOptime.setChecked(false);
            textViewOpTimeUse.setText(getString(R.string.AlwaysUse));
            textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));

            LYOperatingTimeSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Inverse of the seek bar listeners: minutes become a step. Under 60 minutes there are 3 steps
     * per 5 minutes, up to 180 one step per 5 minutes from 36, up to 540 one step per 10 minutes
     * from 60, and after that one step per 30 minutes from 96. Example: 90 minutes gives
     * (90-60)/5+36 = 42.
     */
    private void Check_SeekBar() {
        String[] Temp;
        int     Value = 0;
        int     Open;
        int     Close;

        // The text must be in H:M form, or the split and parseInt throw.
        Temp = TextViewStartTime.getText().toString().split(":");
        Open  = Integer.parseInt(Temp[0])*60+Integer.parseInt(Temp[1]);

        if ( Open < 60 )        {          // 0분 부터 ~ 1시간 까지
            Value = Open/5*3;
        } else if ( Open < 180) {          // 1시간 부터 ~ 3시간 까지
            Value = (Open-60)/5+36;
        } else if ( Open < 540) {          // 3시간 부터 ~ 9시간 까지
            Value = (Open-180)/10+60;
        } else {                            // 9시간 부터 ~ 완료까지
            Value = (Open-540)/30+96;
        }
        timeRpSeekOpen.setProgress(Value);
        // setProgress runs the listener, which writes the step's time; the time itself is put back.
        TextViewStartTime.setText(String.format("%02d:%02d", Open /60, Open %60));

        Temp = TextViewCloseTime.getText().toString().split(":");
        Close  = Integer.parseInt(Temp[0])*60+Integer.parseInt(Temp[1]);

        if ( Close < 60 )        {          // 0분 부터 ~ 1시간 까지
            Value = Close/5*3;
        } else if ( Close < 180) {          // 1시간 부터 ~ 3시간 까지
            Value = (Close-60)/5+36;
        } else if ( Close < 540) {          // 3시간 부터 ~ 9시간 까지
            Value = (Close-180)/10+60;
        } else {                            // 9시간 부터 ~ 완료까지
            Value = (Close-540)/30+96;
        }
        timeRpSeekClose.setProgress(Value);
        TextViewCloseTime.setText(String.format("%02d:%02d", Close /60, Close %60));
    }

    /**
     * Defaults for a new entry: all seven days, relay mode, no operating-time window.
     */
    private void InitData()
    {
        iw0=W0; iw1=W1; iw2=W2; iw3=W3; iw4=W4; iw5=W5; iw6=W6;
        iStartClose = 0;
        iSwitchMood = 0;
        iStartToggle = 1;
        iCloseToggle = 1;
        iOptimeToggle = 0;
    }


    @SuppressLint("ResourceType")
    private void AlertDialogTimePicker(int type, int hours, int minute, TextView AsetValue , int limit) {
        //이벤트예약 설정창 입력값으로 뷰를 생성
        final ScrollView innerSchedule = (ScrollView) LayoutInflater.from(mContext).inflate(R.layout.dlg_timepickerdialog, null);

        // setHours and setMinute follow the picker, but OK reads the picker itself.
        setHours  = hours;
        setMinute = minute;
        //시간설정 알람 초기화
        final TimePicker timePickerDlg = (TimePicker)innerSchedule.findViewById(R.id.timePickerDialog);

        timePickerDlg.setIs24HourView(true);
        timePickerDlg.setCurrentHour(hours);
        timePickerDlg.setCurrentMinute(minute);

        timePickerDlg.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hours, int minute) {
                setHours  = hours;
                setMinute = minute;
            }
        });

        final AlertDialog.Builder alrBuilder = new AlertDialog.Builder(mContext , R.style.AppThemeAlertDialog);

        alrBuilder.setView(innerSchedule);
        // 헤더타이틀
        switch (type) {

            case 0 :
                alrBuilder.setTitle(getString(R.string.StartTimeRepeat));
                alrBuilder.setIcon(R.drawable.ic_alarm_on_black_t30_24dp);
                break;
            case 1 :
                alrBuilder.setTitle(getString(R.string.CloseTimeRepeate));
                alrBuilder.setIcon(R.drawable.ic_alarm_off_black_t30_24dp);
                break;
            case 2 :
                alrBuilder.setTitle(getString(R.string.StartTimeConfig2));
                alrBuilder.setIcon(R.drawable.ic_alarm_start_black_t30_24dp);
                break;
            case 3 :
                alrBuilder.setTitle(getString(R.string.CloseTimeConfig2));
                alrBuilder.setIcon(R.drawable.ic_alarm_end_black_t30_24dp);
                break;
            default: break;
        }

        alrBuilder.setPositiveButton(R.string.setok, new DialogInterface.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //사용자에게 입력받은 값을 텍스트박스에 적용
                int chour = timePickerDlg.getCurrentHour();
                int cminute = timePickerDlg.getCurrentMinute();
                if ( chour*60+cminute  < limit ) {
                    cminute = limit ;
                }
                AsetValue.setText(String.format("%02d:%02d", chour, cminute) );
                // Re-reads both duration texts so that the seek bars match the newly picked value.
                Check_SeekBar();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //취소
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = alrBuilder.create();
        alertDialog.show();
    }


    /**
     * Builds a fresh form on each call and points the activity's view fields at it, which is why
     * Add_NewTimeS, ModifyTimeS and Check_SeekBar read this dialog. newD 1 adds an entry;
     * otherwise position selects the entry in timesList to edit.
     */
    private void showTimeConfigDLG( String devicename  , int newD , int position  )    {

        View innerConfig = null;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        innerConfig = inflater.inflate(R.layout.dlg_timerconfig, null);

        final TimePicker timePickerConfig = (TimePicker) innerConfig.findViewById(R.id.timePickerConfig);
        timePickerConfig.setIs24HourView(true);
        TextViewStart = (TextView) innerConfig.findViewById(R.id.TextViewStart);
        TextViewStart.setText(getString(R.string.StartTimeRepeat) );
        TextViewStartTime = (TextView) innerConfig.findViewById(R.id.textViewStartTime);
        TextViewClose = (TextView) innerConfig.findViewById(R.id.TextViewClose);
        TextViewClose.setText(getString(R.string.CloseTimeRepeate) );
        TextViewCloseTime = (TextView) innerConfig.findViewById(R.id.TextViewCloseTime);
        TextViewWeek = (TextView) innerConfig.findViewById(R.id.textViewWeek);
        TextViewWeek.setText(getString(R.string.WeekConfig) );
        LYOperatingTimeSetting = (LinearLayout) innerConfig.findViewById(R.id.LYOperatingTimeSetting);
        LYOperatingTimeSetting.setVisibility(View.GONE);
        TextViewOptime =(TextView) innerConfig.findViewById(R.id.TextViewOptime);
        TextViewOptime.setText(getString(R.string.TitleOperatingTime)); //운영 시간 설정
        textViewOpTimeUse = (TextView) innerConfig.findViewById(R.id.textViewOpTimeUse);

        timeRpSeekOpen = (AppCompatSeekBar)innerConfig.findViewById(R.id.timeRpSeekOpen);
        // Step to minutes: step 0 shows 1 minute, so 00:00 never appears. Example: step 42 is
        // (42-36)*5+60 = 90 minutes, shown as "01:30".
        timeRpSeekOpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int Open;
                if ( progress == 0 ) {          // 0분 부터
                    Open  = 1;
                }   else if ( progress < 36) {          // 1시간 까지
                    Open  = progress/3*5;
                } else if ( progress < 60) {          // 1시간 부터 ~ 3시간 까지
                    Open  = (progress-36)*5+60;
                } else if ( progress < 96) {          // 3시간 부터 ~ 9시간 까지
                    Open  = (progress-60)*10+180;
                } else {                                // 9시간 부터 ~ 완료까지
                    Open  = (progress-96)*30+540;
                }
                TextViewStartTime.setText(String.format("%02d:%02d", Open /60, Open %60));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        timeRpSeekClose = (AppCompatSeekBar)innerConfig.findViewById(R.id.timeRpSeekClose);
        timeRpSeekClose.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int Close;
                if ( progress == 0 ) {          // 0분 부터
                    Close  = 1;
                }   else if ( progress < 36) {          // 1시간 까지
                    Close  = progress/3*5;
                } else if ( progress < 60) {          // 1시간 부터 ~ 3시간 까지
                    Close  = (progress-36)*5+60;
                } else if ( progress < 96) {          // 3시간 부터 ~ 9시간 까지
                    Close  = (progress-60)*10+180;
                } else {                                // 9시간 부터 ~ 완료까지
                    Close  = (progress-96)*30+540;
                }
                TextViewCloseTime.setText(String.format("%02d:%02d", Close /60, Close %60));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Start and close durations use limit 1, the same 1-minute floor as the seek bars.
        TextViewStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iStartClose = 0 ;
                int chour = 0;
                int  cminute = 0;
                String []Temp = TextViewStartTime.getText().toString().split(":");
                chour = Integer.parseInt(Temp[0]);
                cminute = Integer.parseInt(Temp[1]);
                AlertDialogTimePicker(iStartClose,chour,cminute ,  TextViewStartTime , 1);
            }
        });

        TextViewCloseTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iStartClose = 1 ;
                int chour = 0;
                int  cminute = 0;
                String []Temp = TextViewCloseTime.getText().toString().split(":");
                chour = Integer.parseInt(Temp[0]);
                cminute = Integer.parseInt(Temp[1]);
                AlertDialogTimePicker(iStartClose,chour,cminute ,  TextViewCloseTime , 1);
            }
        });

        // The operating-window times accept any time of day, from 00:00 on.
        textViewOpStartTime = (TextView) innerConfig.findViewById(R.id.textViewOpStartTime);
        textViewOpStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iStartClose = 2 ;
                int chour = 0;
                int  cminute = 0;
                String []Temp = textViewOpStartTime.getText().toString().split(":");
                chour = Integer.parseInt(Temp[0]);
                cminute = Integer.parseInt(Temp[1]);
                AlertDialogTimePicker(iStartClose,chour,cminute ,  textViewOpStartTime , 0);
            }
        });
        textViewOpEndTime = (TextView) innerConfig.findViewById(R.id.textViewOpEndTime);
        textViewOpEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iStartClose = 3 ;
                int chour = 0;
                int  cminute = 0;
                String []Temp = textViewOpEndTime.getText().toString().split(":");
                chour = Integer.parseInt(Temp[0]);
                cminute = Integer.parseInt(Temp[1]);
                AlertDialogTimePicker(iStartClose,chour,cminute ,  textViewOpEndTime , 0);
            }
        });

        // The layout in LYTime stays hidden in this form.
        LYTime = (LinearLayout) innerConfig.findViewById(R.id.LYTime);   // 야간예약 설정화면
        LYTime.setVisibility(View.GONE);

        RadioBRelay = (AppCompatRadioButton) innerConfig.findViewById(R.id.radioRelay);
        RadioBRelay.setText(getString(R.string.Relay));
        RadioBRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iSwitchMood =0;
                Check_SM()        ;
            }
        });

        RadioBMood = (AppCompatRadioButton) innerConfig.findViewById(R.id.radioMood);
        RadioBMood.setText(R.string.Mood);
        RadioBMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iSwitchMood = 1 ;
                Check_SM()        ;
            }
        });

        // Each day checkbox stores its own bit or 0, to be summed into the week mask when the
        // entry is saved.
        btnSun = (AppCompatCheckBox) innerConfig.findViewById(R.id.buttonS);
        btnSun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw0 = buttonView.isChecked() ? W0 : 0 ;
            }
        });
        btnMon = (AppCompatCheckBox) innerConfig.findViewById(R.id.buttonM);
        btnMon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw1 = buttonView.isChecked() ? W1 : 0 ;
            }
        });

        btnTue = (AppCompatCheckBox) innerConfig.findViewById(R.id.buttonTU);
        btnTue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw2 = buttonView.isChecked() ? W2 : 0 ;
            }
        });
        btnWed = (AppCompatCheckBox) innerConfig.findViewById(R.id.buttonW);
        btnWed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw3 = buttonView.isChecked() ? W3 : 0 ;
            }
        });

        btnThu = (AppCompatCheckBox) innerConfig.findViewById(R.id.buttonTH);
        btnThu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw4 = buttonView.isChecked() ? W4 : 0 ;
            }
        });

        btnFri = (AppCompatCheckBox) innerConfig.findViewById(R.id.buttonF);
        btnFri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw5 = buttonView.isChecked() ? W5 : 0 ;
            }
        });
        btnSat = (AppCompatCheckBox) innerConfig.findViewById(R.id.buttonSA);
        btnSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iw6 = buttonView.isChecked() ? W6 : 0 ;
            }
        });

        // Only changes how the form looks; Add_NewTimeS and ModifyTimeS read isChecked directly
        // when deciding whether to write a window.
        toggleOptime = (SwitchCompat) innerConfig.findViewById(R.id.toggleOptime);
        toggleOptime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    textViewOpTimeUse.setText(getString(R.string.Use));
                    textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorControlActivated));

                    LYOperatingTimeSetting.setVisibility(View.VISIBLE);
                } else {
                    // The toggle is disabled
                    textViewOpTimeUse.setText(getString(R.string.AlwaysUse));
                    textViewOpTimeUse.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));

                    LYOperatingTimeSetting.setVisibility(View.GONE);
                }
            }
        });

        String Valuev;
        long dateinMs = 0 ;
        TimeListItem timeItem = new TimeListItem();

        // New entry: the operating window defaults to the time the picker shows and two hours
        // later, wrapped past midnight. Example: 23:30 gives 1410+120 = 1530, and 1530 % 1440 =
        // 90, so 01:30. An end that early is refused if the toggle is turned on.
        if (newD == 1) {
            InitData() ;
            int chour = 0;
            int  cminute = 0;
            Valuev = getString(R.string.Add) ;
            long currTime;
            Date date ;

            Calendar cal = Calendar.getInstance();
            currTime = cal.getTimeInMillis();
            date = new Date(currTime+600000);
            dateinMs = date.getTime();
            chour = timePickerConfig.getCurrentHour();
            cminute = timePickerConfig.getCurrentMinute();
            int timemin = chour * 60 + cminute;
            int stimemin = (timemin + 120) % (60*24);
            if ( stimemin > (60*24-1)) { stimemin = 60*24-1; }

            textViewOpStartTime.setText(String.format("%02d:%02d", timemin/60, timemin%60 ));
            textViewOpEndTime.setText(String.format("%02d:%02d", stimemin/60, stimemin%60 ));
            // Default durations for a new entry: 10 minutes and 50 minutes.
            TextViewStartTime.setText(String.format("00:10"));
            TextViewCloseTime.setText(String.format("00:50"));

            Check_Toggle();
            Check_SM();
            Check_WEEK();
            // Called last, so the seek bars move to the default texts set above.
            Check_SeekBar();

            dlgTimeConfig = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.dlgeditDeviceTimeR))
                    .setIcon(R.drawable.ic_repeat_time_gray_24dp)
                    .setView(innerConfig)
                    .setPositiveButton(Valuev, null)
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //취소
                            dialog.dismiss();
                        }
                    })
                    .show();
            // The button's own click listener: a dialog listener would have the dialog closed even
            // when the entry is refused, losing what was entered.
            dlgTimeConfig.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int ret = 0;
                    if ( newD  == 1 ) {
                        ret = Add_NewTimeS();
                    } else {
                        ret = ModifyTimeS(position);
                    }

                    // A result of 0 means the send has started; the dialog closes and the list is
                    // redrawn from the new working string.
                    if ( ret == 0 ) {
                        dlgTimeConfig.dismiss();
                        showList();
                    } else {
                        showSnackBarMSG(getString(R.string.IncorrectOperatingTime));
                    }
                }
            });
        }  else {
            // Each day field is the stored mask ANDed with its bit. Example: with week 426, iw1 =
            // 426 & W1 = 2, while iw0 = 0.
            timeItem=timesList.get(position);

            iw0= timeItem.getWeek() & W0;
            iw1= timeItem.getWeek() & W1;
            iw2= timeItem.getWeek() & W2;
            iw3= timeItem.getWeek() & W3;
            iw4= timeItem.getWeek() & W4;
            iw5= timeItem.getWeek() & W5;
            iw6= timeItem.getWeek() & W6;

            iStartClose = 0;
            iSwitchMood = 0;
            // A stored mode of 1 is relay, so it maps back to radio value 0.
            if ( timeItem.getSM() == 1 ) { iSwitchMood = 0;  } else {  iSwitchMood = 1; }
            iStartToggle = 1;
            iCloseToggle = 1;
            Valuev = getString(R.string.setok) ;
            TextViewStartTime.setText(String.format("%s", timeItem.getsSart_time() ));
            TextViewCloseTime.setText(String.format("%s", timeItem.getsClose_time() ));
            textViewOpStartTime.setText(String.format("%s", timeItem.getsSart_Rh() ));
            textViewOpEndTime.setText(String.format("%s", timeItem.getsClose_Rh() ));

            // The window is shown as on unless it spans the full 0 to 1439 minutes that are
            // written when the toggle is off. Example: 0 and 1439 give 1439, which is not below
            // 1439, so the toggle is off.
            int   OptimeToggle =  Integer.parseInt(timeItem.getsClose_h()) - Integer.parseInt(timeItem.getsSart_h());
            if ( OptimeToggle < 60*24-1 ) { iOptimeToggle = 1; } else { iOptimeToggle = 0;     }

            Check_Toggle();
            Check_SM();
            Check_WEEK();
            Check_SeekBar();

            dlgTimeConfig = new AlertDialog.Builder(mContext,R.style.AppThemeAlertDialog)
                    .setTitle(getString(R.string.dlgeditDeviceTimeR))
                    .setIcon(R.drawable.ic_repeat_time_gray_24dp)
                    .setView(innerConfig)
                    .setPositiveButton(Valuev, null)

                    .setNeutralButton(R.string.setDelete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //시간 삭제
                            dialog.dismiss();
                            // The sheet label is the 1-based position followed by the mode name,
                            // such as "2. " followed by the relay text.
                            showBottomSheetDeleteDevice(String.valueOf(position+1)+". " +  ( iSwitchMood == 0 ? TimeR.this.getString(R.string.Relay) : TimeR.this.getString(R.string.Mood)  )  ,"", "", position);
                        }
                    })
                    .setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //취소
                            dialog.dismiss();
                        }
                    })
                    .create();

            dlgTimeConfig.setOnShowListener( new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface arg0) {
                    // The button exists only once the dialog is shown, so it is coloured in the
                    // show listener.
                    dlgTimeConfig.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor( R.color.colorAccent));

                }
            });

            dlgTimeConfig.show() ;
            // As in the new entry's dialog, a refused change keeps the dialog open.
            dlgTimeConfig.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int ret = 0;
                    if ( newD  == 1 ) {
                        ret = Add_NewTimeS();
                        Update_StartTime();
                    } else {
                        ret = ModifyTimeS(position);
                    }
                    if ( ret == 0 ) {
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
     * Builds the edited entry in the same way as Add_NewTimeS and returns -1 if the window's end
     * is not after its start. For example, 22:00 to 06:00 gives 360, which is not above 1320, so
     * the change is refused. Otherwise it rebuilds g_sTimes with the entry at sn replaced, keeps
     * the old string as backup, sends SETRTS and returns 0.
     */
    private int ModifyTimeS( int sn )
    {
        String Mform ;
        String msgT;
        String msgR   ;

        int Mode = 0 ;
        int Day = 0 ;
        String OpStartTime = "" ;
        String OpEndTime = "" ;
        String msg = "";
        String msg1 = "";

        if ( iSwitchMood == 0 ){ Mode = 1; } else {Mode = 0; }

        if(toggleOptime.isChecked()) {

            Mform = textViewOpStartTime.getText().toString();

            String []Temp = Mform.trim().split(":");
            int nhour    = Integer.parseInt(Temp[0]);
            int nminute  = Integer.parseInt(Temp[1]);
            int Value = nhour*60+nminute;

            OpStartTime     = String.format("%d",Value);

            Mform = textViewOpEndTime.getText().toString();

            String []Temp1 = Mform.trim().split(":");
            nhour    = Integer.parseInt(Temp1[0]);
            nminute  = Integer.parseInt(Temp1[1]);
            Value = nhour*60+nminute;
            OpEndTime      = String.format("%d",Value);
            if(Value <= Integer.parseInt(OpStartTime)) {
                return -1;
            }
        } else {
            OpStartTime     = String.format("%d",0);
            OpEndTime       = String.format("%d",60*24-1);
        }

        msgT = TextViewStartTime.getText().toString().trim() ;
        msgR = TextViewCloseTime.getText().toString().trim() ;

        // UseStart and UseClose are added whatever days are ticked, so ticking no day still gives
        // 384.
        Day = iw0+iw1+iw2+iw3+iw4+iw5+iw6+UseStart+UseClose;

        msg1  = String.format("%d/%d/%s:%s/%s:%s" , Mode  , Day,OpStartTime  , msgT ,OpEndTime ,msgR );

        TimeListItem timeItem = new TimeListItem();

        g_sBackupTimes = g_sTimes ;
        g_sTimes   = "";
        for(int ix=0;ix<timesList.size();ix++) {
            if ( ix  !=  sn) {
                timeItem=timesList.get(ix);
                if ( ix == 0 ) {
                    msg  = String.format("%d/%d/%s:%s/%s:%s" , timeItem.getSM() ,timeItem.getWeek() ,timeItem.getsSart_h() , timeItem.getsSart_time() ,timeItem.getsClose_h() ,timeItem.getsClose_time() );
                } else {
                    msg  = String.format(",%d/%d/%s:%s/%s:%s" , timeItem.getSM() ,timeItem.getWeek() ,timeItem.getsSart_h() , timeItem.getsSart_time() ,timeItem.getsClose_h() ,timeItem.getsClose_time() );
                }
                g_sTimes = g_sTimes.trim() + msg;            } else {
                if ( ix == 0 ) {
                    g_sTimes = g_sTimes.trim() + msg1;
                } else {
                    g_sTimes = g_sTimes.trim() + ","+ msg1;
                }
            }
        }
        send("SETRTS" + mac, 0);  //  Local :1 , MQTT :0
        return 0 ;
    }

    //-----------------------------------------------------------
    //                       셋 업 중계기
    //-----------------------------------------------------------
    private void LocalAPConnect() {

        Localsend("STATUS" , 1);
    }

    /**
     * Same progress handling as MQTTsend, but the request goes out as a UDP broadcast.
     */
    private void Localsend(String msg , int Check) {
        LocalModeSendSocketTask ControlTask = new LocalModeSendSocketTask();

        if ( Check == 1 ) {
            g_status_sent = 1;
            progressDot_comment.setText(getString(R.string.deviceconnecting));
        } else {
            g_status_sent = 0;
            progressDot_comment.setText(getString(R.string.devicesettting));
        }

        progressDot.show();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ControlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        else
            ControlTask.execute(msg);
    }

    private class LocalModeSendSocketTask extends AsyncTask<String, Integer, Integer> {


        private String sMSG ;
        private String LMsg ;

        /**
         * Packet: an 8-byte header, then the text made of the 19-character timestamp, the request
         * padded to 32 characters, the device queue padded to 63 characters, and g_sTimes. With an
         * empty schedule and short fields that is 8+19+32+63 = 122 bytes. It waits up to 10
         * seconds for one reply; any exception makes it return 0.
         */
        protected Integer SendSocket ( String msg ){

            long currTime;
            Date date ;

            try
            {
                int Result = 0;
                InetAddress broadcastAddress = getBroadcastAddress();

                DatagramSocket Udpsocket = new DatagramSocket();
                byte[] sendData = new byte[1024];
                int i, ix1;

                currTime = System.currentTimeMillis();
                date = new Date(currTime);
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone(g_sTimez));
                String strCurTime = mSimpleDateFormat.format(date);

                for( i = 0; i < 1024; i++) sendData[i] = 0;

                sendData[0] = 0x1b;                 // 패킷 시작 식별자
                sendData[1] = (byte) 0xf2;          // 패킷 응답 식별자 고정
                sendData[2] = 0;                    // 기기번호
                sendData[3] = 0;                    // 기기번호
                sendData[4] = 0x54;                 // TIME : 시간 동기화
                sendData[5] = 0x49;
                sendData[6] = 0x4D;
                sendData[7] = 0x45;

                // The padding only lengthens shorter values; a request longer than 32 characters
                // or a queue longer than 63 is kept whole and shifts the fields that follow.
                msg = msg.trim() ;
                String Qdata = g_device_q;
                Qdata = Qdata.trim() ;

                int msgLen ,tLen ,i1 ;

                msgLen = msg.length();
                for ( i1 = 0 ; i1 < 32 - msgLen ; i1++ ) {msg += " ";}

                tLen = Qdata.length();
                for ( i1 = 0 ; i1 < 63 - tLen ; i1++ ) {Qdata += " ";}

                msg = strCurTime + msg + Qdata + g_sTimes ;

                System.arraycopy(msg.getBytes(),0,sendData,8,msg.length());
                DatagramPacket packetSend = new DatagramPacket(sendData, msg.length() + 8, broadcastAddress, SERVERPORT);

                Udpsocket.setSoTimeout(10000);
                Udpsocket.send(packetSend);

                // The buffer is cleared first because the reply string is built from the whole
                // 1024-byte array, so the bytes after the reply must be zeros.
                for( ix1 = 0; ix1 < 1024; ix1++) {
                    sendData[ix1] = 0;
                }

                // the reply is read into the same packet, so it is limited to the sent length
                Udpsocket.receive(packetSend);
                // The string keeps the trailing zero characters; the later trim calls remove them,
                // because trim strips characters up to the space.
                String data = new String(packetSend.getData(), 0, packetSend.getData().length);
                sMSG = data;

                LMsg = "OK" ;
                Result = 1;

                Udpsocket.close();
                return Result;

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected Integer doInBackground(String...params) {
            String msg;
            msg = params[0];
            int ret = 0;
            sMSG = msg;
            LMsg = "ERROR";

            g_SendCheck = 0;

            int count = 0;
            while(true) {
                ret = SendSocket(msg);
                if ( ret == 1 ) {
                    break;
                }
                count ++;
                if ( count > 2 ) {
                    break;
                }
            }

            publishProgress(99);
            g_SendCheck = 1;

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            SystemClock.sleep(300);
            progressDot.hide();

            if (Utils.uSplugConnectWiFi(mContext, "L", g_device_ssid, false, 1) != 1) {
                showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle) , getString(R.string.SocketError3_2) , "" );
                return;
            }

            // On failure the working copy is put back and redrawn; a failure message is shown only
            // for SETRTS, not for probes.
            if ( LMsg.indexOf("ERROR") >= 0 ) {
                g_sTimes = g_sBackupTimes ;
                showList();

                if ( g_status_sent == 0 ) {
                    showSnackBarMSG(getString(R.string.MsgTimeRUpdateFail));
                }
                g_status_sent = 0 ;
                return;
            }

            if (LMsg.indexOf("OK") >= 0) {
                g_status_sent = 0 ;
                if (sMSG.contains("RET")) {
                    String[] Result = sMSG.split("=");
                    if (Result.length == 4) {
                        sPlugVersion = Result[2].trim();
                        g_versionCheckComplete = true;

                        if ( Utils.VserionCheck(sPlugVersion,Utils.RTime_VERSION) != 0 ) {
                            showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle),
                                    getString(R.string.FWUp110), getString(R.string.CurrentFW) + ": " + sPlugVersion + "\r\n" +
                                            getString(R.string.RequireFW) + ": " + Utils.RTime_VERSION
                            );
                        }
                    }
                } else if (sMSG.contains("RTS")) {
                    // Unlike the MQTT path, a schedule reply counts as success only if its second
                    // part matches the sent g_sTimes exactly after trimming.
                    String[] Result = sMSG.split("=");
                    if (Result.length == 2) {
                        String ret = Result[1].trim();
                        if ( ret.equals(g_sTimes.trim())) {
                            g_sBackupTimes = g_sTimes;
                            ContentValues cvu = new ContentValues();
                            cvu.put("rtime", g_sTimes);

                            showSnackBarMSG(getString(R.string.MsgTimeRUpdateOk));

                            String whereClause = "main_id = ?";
                            mdbh.db.update("timeiot", cvu, whereClause, new String[] { String.valueOf(g_sSNo) });
                            showList();
                        } else {
                            // 변경 실패
                            showSnackBarMSG(getString(R.string.MsgTimeRUpdateFail));
                            g_sTimes = g_sBackupTimes;
                            showList();
                        }
                    }
                }  else  {
                        // Any other reply puts back the schedule and ends probing; FAILPW picks a
                        // different message, and both sheets close the screen when acknowledged.
                        g_sTimes = g_sBackupTimes;
                        g_versionCheckComplete = true;
                        if (sMSG.contains("FAILPW")) {
                            showBottomSheetErrorMsg( getString(R.string.ErrorSettingTitle) ,
                                    getString(R.string.deviceOther), ""   );
                        } else {
                            showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle),
                                    getString(R.string.SocketError3), "");
                        }
                    }
            }
        }
    }

    private static InetAddress getBroadcastAddress() throws IOException {

        DhcpInfo dhcp = wifi.getDhcpInfo();

        if (dhcp == null) {

            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        byte[] quads = new byte[4];

        for (int k = 0; k < 4; k++) {

            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * Appends nbNumbers spaces; it does not pad to a width. Example: Pad("ab", 3) gives "ab"
     * followed by three spaces.
     */
    public static String Pad(String s, Integer nbNumbers) {
        int len = nbNumbers;
        String res = s ;
        for ( int i = 0; i < len; i++) {
            res = res + " ";
        }
        return res;
    }

    //-----------------------------------------------------------
    private void showList() {

        g_ListCount = 0;

        arraySTime  = g_sTimes.split(",");
        if (arraySTime.length==1)  {
            if ( arraySTime[0].isEmpty()) {
                g_ListCount =  0;
            } else {
                g_ListCount =  1;
            }
        } else {
            g_ListCount = arraySTime.length;
        }

        timesList = new ArrayList<>();
        timesList.clear();

        if ( g_ListCount == 0 ) {
            TextViewTimesBackground_comment.setText(getString(R.string.RepeatTimerNoList));
        } else {
            TextViewTimesBackground_comment.setText("");
        }

        for (int i = 0; i < g_ListCount; i++) {
            TimeListItem LTD = new TimeListItem();

            String SetTime = arraySTime[i] ;
            if ( ! SetTime.isEmpty() ) {
                // Each entry must have four '/' fields, and the last two must each split into
                // three ':' parts, or parsing throws. Example: "0:00:10" gives start_h "0" and
                // start_time "00:10".
                String [] TimesF = arraySTime[i].split("/");

                LTD.setSno(i);
                LTD.setSM(Integer.parseInt(TimesF[0]));
                LTD.setWeek(Integer.parseInt(TimesF[1]));

                String [] Temp2 = TimesF[2].split(":");
                LTD.setStart_h(String.format("%s", Temp2[0] ));
                LTD.setStart_time(String.format("%s:%s", Temp2[1] ,  Temp2[2] ));

                Temp2 = TimesF[3].split(":");
                LTD.setClose_h(String.format("%s", Temp2[0] ));
                LTD.setClose_time(String.format("%s:%s", Temp2[1] ,  Temp2[2] ));

                timesList.add(LTD);
            }
        }

        // A new adapter and click listener are set on every redraw; the clicked position is passed
        // to the edit form as an index into timesList.
        TimeListAdapter adapter = new TimeListAdapter(mContext, timesList,1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimeListItem list_data = timesList.get(position);

                showTimeConfigDLG(g_device_name, 0 , position );
            }
        });
    }


    /**
     * Appends the new entry to g_sTimes, with a comma unless the string is empty, then sends
     * SETRTS and returns 0; it returns -1 without sending when the window ends at or before its
     * start. The backup is not changed here, so it still holds the last confirmed schedule to put
     * back on failure.
     */
    private int Add_NewTimeS()
    {
        String Mform ;
        String msgT;
        String msgR   ;

        int Mode = 0 ;
        int Day = 0 ;
        String OpStartTime = "" ;
        String OpEndTime = "" ;

        if ( iSwitchMood == 0 ){ Mode = 1; } else {Mode = 0; }

        if(toggleOptime.isChecked()) {

            Mform = textViewOpStartTime.getText().toString();

            String []Temp = Mform.trim().split(":");
            int nhour    = Integer.parseInt(Temp[0]);
            int nminute  = Integer.parseInt(Temp[1]);
            int Value = nhour*60+nminute;

            OpStartTime     = String.format("%d",Value);

            Mform = textViewOpEndTime.getText().toString();

            String []Temp1 = Mform.trim().split(":");
            nhour    = Integer.parseInt(Temp1[0]);
            nminute  = Integer.parseInt(Temp1[1]);
            Value = nhour*60+nminute;
            OpEndTime      = String.format("%d",Value);
            if(Value <= Integer.parseInt(OpStartTime)) {
                return -1;
            }
        } else {
            OpStartTime     = String.format("%d",0);
            OpEndTime       = String.format("%d",60*24-1);
        }

        msgT = TextViewStartTime.getText().toString().trim();
        msgR = TextViewCloseTime.getText().toString().trim();

        Day = iw0+iw1+iw2+iw3+iw4+iw5+iw6+UseStart+UseClose;

        if(g_sTimes.isEmpty())  {
            msgT  = String.format("%d/%d/%s:%s/%s:%s" , Mode  , Day,OpStartTime  , msgT ,OpEndTime ,msgR );
        } else {
            msgT  = String.format(",%d/%d/%s:%s/%s:%s" , Mode  , Day,OpStartTime  , msgT ,OpEndTime ,msgR );
        }

        g_sTimes = g_sTimes.trim() + msgT;
        send("SETRTS" + mac, 0);   //  Local :1 , MQTT :0
        return 0 ;
    }

    /**
     * Any returning activity result just redraws the list from the current g_sTimes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        showList();
    }

    /**
     * Watchdog: every 8 seconds it checks g_ConnectCheck, and when that is 0 it posts once and
     * stops, so the UI hides the progress dialog and shows the connection error sheet, which
     * closes the screen. An interrupt is only logged, and the loop goes on until the task is
     * cancelled.
     */
    class ConnectTask extends AsyncTask<String, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(String... strings) {
            while (!isCancelled()) {
                try {
                    Thread.sleep(8000);
                    if(g_ConnectCheck == 0){
                        publishProgress(1);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDot.hide();
            showBottomSheetErrorMsg(getString(R.string.ErrorSettingTitle),
                    getString(R.string.ErrorConnect), "");
        }
    }

    // --- Timer Thread
    public  class TimeTaskFw extends Thread {
        public TimeTaskFw() {

        }

        /**
         * runCheckThread is static, so one onStop ends the loop of every probe thread started by
         * this activity.
         */
        public void run() {

            while ( runCheckThread == 1 ) {
                try {
                    sleep(3000);

                    // The checks and the send run on the UI thread, because send touches the
                    // progress dialog and starts AsyncTasks.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {

                            // Every 3 seconds a STATUS probe is sent while no version reply has
                            // arrived and no send is running. After the fourth probe, the
                            // not-found sheet is shown once and probing ends.
                            if ( g_SendCheck ==  1 && runCheckThread == 1 && g_versionCheckComplete == false ) {
                                if ( g_TimeTask_cnt > 3 ) {
                                    showBottomSheetErrorMsg( getString(R.string.ErrorSettingTitle) ,
                                            getString(R.string.dlgeditDeviceNotFound), ""   );
                                    g_versionCheckComplete = true;
                                } else {

                                    send("STATUS" + mac , 1);
                                    g_TimeTask_cnt ++;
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
