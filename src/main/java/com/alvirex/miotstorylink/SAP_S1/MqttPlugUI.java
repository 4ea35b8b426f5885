/*
 * Controls a device with a relay ("power") and a mood light over MQTT: it shows both states,
 * toggles either on tap, and opens sub-screens for timers, schedules, time zone and firmware. Taps
 * and a 5-second status poller (TimeTask) put QItem commands into a one-slot queue. ThreadCheckQ
 * takes each item and calls MQTTsend on the UI thread, which checks the network and connection and
 * then starts an MQTTSendSocketTask. That task publishes to the device topic, waits for the reply
 * on the topic named by the MAC, and on the UI thread turns a reply such as "RET=01" into
 * plugStatus, moodStatus and the views. The static runCheckThread flag, the g_checktime poll gate
 * and the g_ControlAction failure counter are shared, and onResume must build the queue, threads
 * and connection before anything is sent, while onStop tears them down.
 */
package com.alvirex.miotstorylink.SAP_S1;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.OptionSelectDialog;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.net.URISyntaxException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * Activity and click handler in one: onClick serves the power, mood, centre and schedule buttons,
 * and the nested threads and tasks reach the views and the connection through the enclosing
 * instance.
 */
public class MqttPlugUI extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it holds the most recently created instance of this activity; it is the Context
     * for the intents, the database helper and the Utils network checks.
     */
    static Context mContext;
    static WifiManager wifi;

    /**
     * Parsed from the "iMe" extra in onCreate. Only the value 1 unlocks the schedule button and
     * the menu sub-screens; any other value shows deviceMEError instead.
     */
    private int g_iMe;
    String g_sno;
    String g_device_name;
    /**
     * Device topic from the "device_q" extra; onResume copies it to sDestination, which every
     * command is published to.
     */
    String g_device_q;
    /**
     * Forced to "0" in onCreate whatever the extra held, and passed on that way to the
     * sub-screens.
     */
    String g_device_local;
    String g_device_ssid;
    private String g_LSSID_pui;
    String sCWiFiSSID;
    /**
     * Reset to 0 in onCreate, onResume and initMQTT; ConnectTask reports a connection error after
     * any 8-second wait that ends with it still at 0.
     */
    private Integer g_ConnectCheck;

    ImageView PlugNetworkIcon;
    TextView PlugVersion, PlugOpmode, TextTime, PlugBtnSchedule, PlugLoading;
    ProgressBar controlProgress;
    /**
     * Large centre icon; it shows the channel named by BtnSelected, lit or dimmed by that
     * channel's last reported state.
     */
    ImageView PlugMainBtn;
    /**
     * Clickable overlay of the centre icon; a tap sends the toggle for the selected channel again.
     */
    ImageView PlugMainProgBtn;
    private FloatingActionButton fabBtPower, fabBtLighting, fabBtSchedule;

    /**
     * Time zone ID read from the timeiot row in onResume, with a fixed fallback; it stamps status
     * requests and heads the device time shown when g_iMe is 1.
     */
    String g_sTimez;
    TextView PlugWifi;

    //Bottom Sheet UI
    private View bottom_sheet;
    /**
     * Behaviour of the layout's own bottom sheet; showBottomSheetErrorMsg collapses it before
     * opening the floating error sheet.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * mBtSheetFloatFail holds the error sheet while it is shown and is set back to null when that
     * sheet is dismissed.
     */
    private BottomSheetDialog mBtSheetFloatFail, mBtSheetFloatDelete;

    //MQTT
    BlockingConnection connection = null;
    /**
     * Client and its blocking connection, built again by initMQTT on each resume. MQTTsend and
     * connect() use the connection on the UI thread, and sendTask uses it on pool threads; the
     * publish-and-receive step runs under a lock on the activity.
     */
    MQTT mqtt = null;
    /**
     * MAC taken from Utils.strMAC in onResume; it ends every command, names the reply topic and
     * starts the client ID.
     */
    public String mac;

    /**
     * Firmware version this app expects; a reply whose version makes Utils.VserionCheck return 1
     * triggers a one-time upgrade notice.
     */
    private final String FWVersion = Utils.SPLUG_VERSION;
    private final String TAG = "MQTTClient";

    /**
     * Set to 1 by the first sendTask call, which also starts an extra TimeTask. Nothing resets it,
     * so this happens once per activity instance.
     */
    int check_progressDialog = 0;
    /**
     * Selected channel: 0 is power (relay) and 1 is the mood light. It decides what the centre
     * icon and progress ring show and what the centre button toggles.
     */
    int BtnSelected = 0;
    int g_MqttSendCheck = 0;
    /**
     * Broker host and credentials come from Utils in onResume; sDestination is the device topic
     * and is trimmed before each publish.
     */
    String sAddress = null;
    String sUserName = null;
    String sPassword = null;
    String sDestination = null;

    DatabaseHelper mdbh;
    Button btnPlug, btnMood, btnschedule, btnTimer;
    TextView btnTimerName;
    TextView textViewTI;
    Button device_edit, device_back, device_time, deleteDevice;
    TextView PlugBtnMood, PlugBtnPower;
    /**
     * Request code for the sub-screens that CallMQTTUITaskPUI launches for a result.
     */
    public static final int REQUEST_CODE = 998;

    /**
     * Failures are counted in g_ControlActionCnt, and the warning appears once the count exceeds
     * this value. Starting from 0, failures one to four raise the count to 4, and the fifth shows
     * the snackbar and resets the count to 0.
     */
    public static int MAX_CONNECTION_RETRY = 3;

    OptionSelectDialog OptionSelectDialog;
    /**
     * Intent for the next sub-screen. The menu or schedule button sets it, and CallMQTTUITaskPUI
     * reads it when it runs, so the task launches whichever intent was set last.
     */
    private Intent g_iPui;

    /**
     * From preferences: whitecontrolback picks the light layout and the dark icon set.
     * immecontrol, true by default, makes a power or mood tap send at once; when it is off, a tap
     * on the other channel only selects that channel.
     */
    private Boolean g_IsWhiteControlBack, g_IsImmeControl;
    /**
     * Firmware version parsed from the last RET reply that split into four parts.
     */
    String sPlugVersion;

    private CoordinatorLayout coordinatorPlugUI;
    /**
     * True until the upgrade notice has been shown, so the notice appears at most once per
     * activity instance.
     */
    private Boolean g_AnnounceDone;

    /**
     * Non-cancellable dot dialog shown while CallMQTTUITaskPUI waits for a network.
     */
    private Dialog progressDot;
    private TextView progressDot_comment;

    ConnectTask connecttask;
    /**
     * Poll gate: a poller queues a status request only when it reads 0, and sets it to 1 first.
     * MQTTsend sets it to 1 when a send starts and to 0 when it cannot send, and the send task's
     * result sets it back to 0.
     */
    int g_checktime;
    /**
     * True while a user command or the first status request awaits its result; only then are
     * network, connect and send failures counted toward the warning. A successful reply clears it.
     */
    boolean g_ControlAction;
    int g_ControlActionCnt;

    boolean needReconnect;
    /**
     * Last states reported by the device, 0 for off and 1 for on; taps send the opposite command.
     * onResume resets both to 0 until the first reply arrives.
     */
    int moodStatus;
    int plugStatus;
    TimeTask timetask;

    /**
     * Status poller: every 5 seconds, if g_checktime is 0, it claims the gate and queues a status
     * request with sType 1. onResume starts one of these, and the first sendTask starts another.
     */
    public class TimeTask extends Thread {

        @Override
        public void run() {

            while (runCheckThread == 1) try {
                Thread.sleep(5000);
                if (g_checktime == 0) {
                    g_checktime = 1;
                    QItem q = new QItem();
                    if (g_iMe == 1) {
                        q.Msg = "STATUS" + mac;
                    } else {
                        q.Msg = "STATUS" + mac;
                    }

                    q.sType = 1;
                    // The flag is checked again after the sleep, so a poller outliving onStop does
                    // not queue. Put blocks while the one-slot queue still holds an item.
                    if (runCheckThread == 1) T1.Put(q);
                    // After queuing, the next check comes at least 7 seconds later: 2 here plus
                    // the 5 at the top of the loop.
                    Thread.sleep(2000);
                }

            } catch (InterruptedException e) {
                // onStop interrupts this poller, which ends it.
                return;
            }
        }

        public void execute() {

        }
    }

    /**
     * One queued command: Msg is the full command text ending in the MAC, and sType is the kind
     * passed on to MQTTsend (0 from taps, 1 from the pollers).
     */
    public class QItem {
        String Msg;
        int sType;
    }

    ThreadCheckQ T1;
    TimeTask T2;
    /**
     * Capacity 1 and created in onResume: at most one item waits, and a further Put blocks until
     * ThreadCheckQ takes it.
     */
    BlockingQueue<QItem> SendQ;
    /**
     * Static run flag, 1 from onResume to onStop. The threads loop on it, and the queued Runnables
     * and message helpers check it, so work arriving after onStop does nothing.
     */
    static int runCheckThread = 1;

    /**
     * Consumer of SendQ for one resume; it never sends by itself but hands each item to the UI
     * thread.
     */
    public class ThreadCheckQ extends Thread {

        protected BlockingQueue<QItem> queue = null;

        public ThreadCheckQ(BlockingQueue<QItem> queue) {

            this.queue = queue;

        }

        @Override
        public void run() {

            // Takes one item at a time and runs MQTTsend on the UI thread, because MQTTsend
            // touches views. The 100 ms sleep limits how fast queued items are drained. Each
            // Runnable keeps its own item, so one taken before the UI thread ran the last is not
            // lost.
            while (runCheckThread == 1) try {
                Thread.sleep(100);

                final QItem msg = queue.take();

                MqttPlugUI.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (runCheckThread == 1)  MQTTsend(msg.Msg, msg.sType);

                            }
                        });
            } catch (InterruptedException e) {
                // onStop interrupts this thread, also while it waits in take(), which ends it.
                return;
            }
        }

        /**
         * Blocking put. onClick calls it on the UI thread, so a tap waits while the previous item
         * is still in the queue; an interrupt raises InterruptedException, which the callers print
         * before dropping the command.
         */
        public void Put(QItem _msg) throws InterruptedException {
            queue.put(_msg);
        }
    }

    /**
     * Sets up the screen only; the queue, threads and MQTT connection are built later in onResume.
     * Preferences are read first because they choose the layout that every findViewById below
     * depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        g_IsWhiteControlBack = sharedPref.getBoolean("whitecontrolback", false);
        g_IsImmeControl = sharedPref.getBoolean("immecontrol", true);

        if (g_IsWhiteControlBack) {
            setContentView(R.layout.plug_ui3);
        } else {
            setContentView(R.layout.plug_ui2);
        }

        mContext = this;
        coordinatorPlugUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutPlugUI);
        wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        Intent intent = getIntent();
        g_sno = intent.getStringExtra("sno");
        g_device_name = intent.getStringExtra("device_name");
        g_device_q = intent.getStringExtra("device_q");
        g_device_local = intent.getStringExtra("device_local");
        g_device_ssid = intent.getStringExtra("device_ssid");  //Device own SSID
        sCWiFiSSID = intent.getStringExtra("sCWiFiSSID");
        // The "iMe" extra must be a decimal integer string; otherwise Integer.valueOf throws
        // NumberFormatException, including when the extra is missing.
        g_iMe = Integer.valueOf(intent.getStringExtra("iMe"));
        g_LSSID_pui = g_device_ssid;
        // Overrides the extra, so the screen always runs in online mode and hands "0" to the
        // sub-screens.
        g_device_local = "0";
        g_AnnounceDone = true;
        initToolbar();

        // Progress dialog with no title, not cancellable by back or outside taps, sized to its
        // content on a transparent window.
        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot);
        progressDot.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(progressDot.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(lp);

        progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);

        bottom_sheet = findViewById(R.id.bottom_sheet);
        mBehavior = BottomSheetBehavior.from(bottom_sheet);

        PlugWifi = (TextView) findViewById(R.id.PlugNetwork);
        PlugOpmode = (TextView) findViewById(R.id.PlugOperation);
        PlugOpmode.setText(getString(R.string.csLabel_onlineMode));

        PlugBtnSchedule = (TextView) findViewById(R.id.fabBtScheduleLabel);
        controlProgress = (ProgressBar) findViewById(R.id.plugProgress2);
        // Spins until the first reply sets a state.
        controlProgress.setIndeterminate(true);

        PlugMainBtn = (ImageView) findViewById(R.id.plugCenterBtn);
        PlugMainProgBtn = (ImageView) findViewById(R.id.plugProgressDash);
        // Only the dash overlay takes clicks; PlugMainBtn beneath it gets no listener.
        PlugMainProgBtn.setOnClickListener(this);

        PlugNetworkIcon = (ImageView) findViewById(R.id.PlugNetworkIcon);
        PlugLoading = (TextView) findViewById(R.id.PlugLoading);
        g_ConnectCheck = 0;

        fabBtPower = (FloatingActionButton) findViewById(R.id.fabBtPower);
        fabBtPower.setOnClickListener(this);
        fabBtLighting = (FloatingActionButton) findViewById(R.id.fabBtLight);
        fabBtLighting.setOnClickListener(this);
        fabBtSchedule = (FloatingActionButton) findViewById(R.id.fabBtSchedule);
        fabBtSchedule.setOnClickListener(this);

        // When g_iMe is not 1, the schedule button and its label are disabled and dimmed; the menu
        // items check the same value when tapped.
        if (g_iMe != 1) {
            fabBtSchedule.setEnabled(false);
            PlugBtnSchedule.setEnabled(false);
            PlugBtnSchedule.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
        }

        PlugVersion = (TextView) findViewById(R.id.PlugVersion);
        TextTime = (TextView) findViewById(R.id.TextTime);
    }

    /**
     * Uses the device name as the title; the up arrow arrives as android.R.id.home in
     * onOptionsItemSelected.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.grey_900);
    }

    /**
     * Returns vRet to the caller with the message, device name and serial, then closes the screen;
     * finish() adds the exit animation.
     */
    private void ReturnToMain(int vRet, String vMsg) {
        Intent retInt = new Intent();
        retInt.putExtra("result", vMsg);
        retInt.putExtra("device_name", g_device_name);
        retInt.putExtra("serial", g_sno);
        setResult(vRet, retInt);
        finish();
    }

    /**
     * Back is reported as RESULT_OK with "Canceled", the same as the up arrow.
     */
    @Override
    public void onBackPressed() {
        ReturnToMain(RESULT_OK, "Canceled");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.devicecontrol, menu);
        return true;
    }

    /**
     * Each of the four device menu items builds an intent for its sub-screen with the same seven
     * extras. When g_iMe is 1 it starts CallMQTTUITaskPUI, which waits for a network and then
     * launches the intent; otherwise only a snackbar appears. Every handled item returns true to
     * consume the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_device_timeconunt:
                g_iPui = new Intent(mContext, TimeT.class);
                if (g_iMe == 1) {
                    g_iPui.putExtra("sno", g_sno);
                    g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                    g_iPui.putExtra("device_name", g_device_name);
                    g_iPui.putExtra("device_ssid", g_device_ssid);
                    g_iPui.putExtra("device_local", g_device_local);
                    g_iPui.putExtra("device_q", g_device_q);
                    g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                    // The thread pool executor lets this task run beside other AsyncTasks instead
                    // of queuing behind them on the serial default executor of newer platforms;
                    // older platforms only offer execute().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CallMQTTUITaskPUI().execute();
                    }
                } else {
                    showRetMSGSBn(getString(R.string.deviceMEError));
                }

                return true;
            case R.id.action_device_timerepeat:
                g_iPui = new Intent(mContext, TimeR.class);
                if (g_iMe == 1) {
                    g_iPui.putExtra("sno", g_sno);
                    g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                    g_iPui.putExtra("device_name", g_device_name);
                    g_iPui.putExtra("device_ssid", g_device_ssid);
                    g_iPui.putExtra("device_local", g_device_local);
                    g_iPui.putExtra("device_q", g_device_q);
                    g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CallMQTTUITaskPUI().execute();
                    }
                } else {
                    showRetMSGSBn(getString(R.string.deviceMEError));
                }


                return true;
            case R.id.action_device_timezone:
                g_iPui = new Intent(mContext, TimeZ.class);
                if (g_iMe == 1) {
                    g_iPui.putExtra("sno", g_sno);
                    g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                    g_iPui.putExtra("device_name", g_device_name);
                    g_iPui.putExtra("device_ssid", g_device_ssid);
                    g_iPui.putExtra("device_local", g_device_local);
                    g_iPui.putExtra("device_q", g_device_q);
                    g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CallMQTTUITaskPUI().execute();
                    }
                } else {
                    showRetMSGSBn(getString(R.string.deviceMEError));
                }
                return true;
            case R.id.action_device_update:
                g_iPui = new Intent(mContext, PlugFWUpdate.class);
                if (g_iMe == 1) {
                    g_iPui.putExtra("sno", g_sno);
                    g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                    g_iPui.putExtra("device_name", g_device_name);
                    g_iPui.putExtra("device_ssid", g_device_ssid);
                    g_iPui.putExtra("device_local", g_device_local);
                    g_iPui.putExtra("device_q", g_device_q);
                    g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CallMQTTUITaskPUI().execute();
                    }
                } else {
                    showRetMSGSBn(getString(R.string.deviceMEError));
                }
                return true;
            case android.R.id.home:
                ReturnToMain(RESULT_OK, "Canceled");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A power or mood tap first shows the current state of that channel, then, when allowed, sends
     * the opposite command. The centre button always sends for the selected channel, and schedule
     * opens its sub-screen like the menu items. Example with immecontrol off and mood selected: a
     * power tap only switches the display to power, and a second power tap sends RELAON or RELAOF.
     */
    @Override
    public void onClick(View v) {

        // A new item for each click, because the queue keeps a reference to the item until it is
        // taken.
        QItem q = new QItem();
        if (v == fabBtPower) {
            if (plugStatus == 0) {
                controlProgress.setProgress(0);
                if (g_IsWhiteControlBack) {
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
                } else {
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                }

                PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
            } else {
                controlProgress.setProgress(100);
                if (g_IsWhiteControlBack) {
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
                } else {
                    PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                }

                PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
            }

            // BtnSelected still holds the previous choice here; it is updated only after the send
            // decision.
            if (g_IsImmeControl || BtnSelected == 0) {
                controlProgress.setIndeterminate(true);
                PlugLoading.setText(getString(R.string.Control));
                if (plugStatus == 0) {
                    try {
                        // Starts failure counting for this command from zero.
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "RELAON" + mac;
                        q.sType = 0;
                        // Queued, not sent directly: ThreadCheckQ passes the item to MQTTsend on
                        // the UI thread.
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "RELAOF" + mac;
                        q.sType = 0;
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Selecting power after the decision makes a second power tap send even with
            // immecontrol off.
            BtnSelected = 0;

        } else if (v == fabBtLighting) {
            if (moodStatus == 0) {
                controlProgress.setProgress(0);
                if (g_IsWhiteControlBack) {
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                } else {
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                }

                PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
            } else {
                controlProgress.setProgress(100);
                if (g_IsWhiteControlBack) {
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                } else {
                    PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                }

                PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn));

            }

            if (g_IsImmeControl || BtnSelected == 1) {
                controlProgress.setIndeterminate(true);
                PlugLoading.setText(getString(R.string.Control));
                if (moodStatus == 0) {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "MOODON" + mac;
                        q.sType = 0;
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "MOODOF" + mac;
                        q.sType = 0;
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
            BtnSelected = 1;


        } else if (v == PlugMainProgBtn) {
            // The centre button needs no selection step and sends regardless of immecontrol.
            controlProgress.setIndeterminate(true);
            if (BtnSelected == 0) {

                PlugLoading.setText(getString(R.string.Control));
                if (plugStatus == 0) {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "RELAON" + mac;
                        q.sType = 0;
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "RELAOF" + mac;
                        q.sType = 0;
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                PlugLoading.setText(getString(R.string.Control));
                if (moodStatus == 0) {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "MOODON" + mac;
                        q.sType = 0;
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        g_ControlAction = true;
                        g_ControlActionCnt = 0;
                        q.Msg = "MOODOF" + mac;
                        q.sType = 0;
                        T1.Put(q);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }


        } else if (v == fabBtSchedule) {
            // Opens the schedule screen under the same g_iMe rule and with the same extras as the
            // menu items.
            g_iPui = new Intent(mContext, TimeS.class);
            if (g_iMe == 1) {
                g_iPui.putExtra("sno", g_sno);
                g_iPui.putExtra("iMe", String.valueOf(g_iMe));
                g_iPui.putExtra("device_name", g_device_name);
                g_iPui.putExtra("device_ssid", g_device_ssid);
                g_iPui.putExtra("device_local", g_device_local);
                g_iPui.putExtra("device_q", g_device_q);
                g_iPui.putExtra("sCWiFiSSID", sCWiFiSSID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new CallMQTTUITaskPUI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CallMQTTUITaskPUI().execute();
                }
            } else {
                showRetMSGSBn(getString(R.string.deviceMEError));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Plays the exit animation that pairs with the start animation set in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Loads the device's time zone, then rebuilds the send pipeline and connection for this visit
     * and requests status at once. The first status request goes straight to MQTTsend rather than
     * through the queue, so it is sent as soon as the screen shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mdbh = new DatabaseHelper(mContext);
        ContentValues values;
        // sqlEscapeString quotes the serial, so it is compared as a string literal.
        String SelectTimes = "SELECT * FROM timeiot where main_id =" + DatabaseUtils.sqlEscapeString(String.valueOf(g_sno));
        Cursor timeCursor;
        g_sTimez = "";
        timeCursor = mdbh.selectQuery(SelectTimes);
        // With no row yet, one is created with an empty stime, and the zone stays empty until it
        // is set elsewhere.
        if (timeCursor == null || timeCursor.getCount() == 0) {
            values = new ContentValues();
            values.put("main_id", g_sno);
            values.put("stime", "");
            mdbh.insertNewTimeTable(values);
        } else {
            if (timeCursor.moveToFirst()) {
                // A null timez column counts as empty.
                g_sTimez = timeCursor.getString(timeCursor.getColumnIndex("timez"));
                if (g_sTimez == null) {
                    g_sTimez = "";
                }
            }
        }
        timeCursor.close();

        // An empty zone falls back to a fixed zone ID, so stamping and display always have a zone.
        if (g_sTimez.isEmpty()) {
            g_sTimez = "Asia/Seoul";
        }

        mac = Utils.strMAC;
        // Reopens the run flag that onStop cleared, before the new threads start looping on it.
        runCheckThread =1;
        g_checktime = 0;
        g_MqttSendCheck = 0;
        // Gates and counters start fresh for each visit.
        g_ConnectCheck = 0;

        SendQ = new ArrayBlockingQueue<>(1);
        // Fresh queue and threads on each resume. onStop interrupted the previous ones, which
        // ended them.
        T1 = new ThreadCheckQ(SendQ);
        T1.start();

        timetask =new TimeTask();
        timetask.start();

        sAddress = Utils.g_mqttip;
        sUserName = Utils.g_mqttuid;
        sPassword = Utils.g_mqttupw;
        sDestination = g_device_q;
        moodStatus = 0;
        plugStatus = 0;
        // Builds the client but does not connect; MQTTsend connects on the first send.
        initMQTT();
        PlugLoading.setText(getString(R.string.connecting));
        controlProgress.setIndeterminate(true);
        // The first status request counts as an action, so repeated failures to reach the device
        // bring up the Check_Internet warning.
        g_ControlAction = true;
        g_ControlActionCnt = 0;
        MQTTsend("STATUS" + mac, 1);


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag keeps a Runnable already posted by ThreadCheckQ from sending, and
        // the interrupts end both threads of this resume, also one waiting in take(). The 100 ms
        // pause gives a send in progress a moment before the connection is closed.
        runCheckThread = 0;
        T1.interrupt();
        timetask.interrupt();
        // Clears the gate and the failure count so that nothing from this visit counts toward the
        // warning.
        g_checktime = 0;
        g_ControlAction = false;
        g_ControlActionCnt = 0;
        try {
            Thread.sleep(100);
            // Only an open connection is closed. disconnect() also drops the MQTT client, and the
            // next onResume builds a new one.
            if (connection != null && connection.isConnected()) {
                disconnect();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static run flag, which every instance of this activity shares.
        super.onDestroy();
        try {
            runCheckThread = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Animates the progress property from its current value to progressTo over 500 ms, slowing
     * toward the end; for example, 0 to 100 when a channel turns on.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo)
    {
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * All three helpers show nothing once runCheckThread is 0, so results of tasks that finish
     * after onStop stay silent. The two snackbar helpers differ only in the boolean they pass to
     * Utils.uShowSnackBarMSG.
     */
    void showRetMSG(String sMessage) {
        if (runCheckThread == 1) Utils.uShowRetMSG(mContext, sMessage);
    }

    void showRetMSGSB(String sMessage) {
        if (runCheckThread == 1) Utils.uShowSnackBarMSG(coordinatorPlugUI, sMessage,3000,true);
    }

    void showRetMSGSBn(String sMessage) {
        if (runCheckThread == 1) Utils.uShowSnackBarMSG(coordinatorPlugUI, sMessage,3000,false);
    }

    /**
     * Shows a floating error sheet with a title and up to two messages; either button closes it
     * and ends the screen with RESULT_CANCELED and "Error". An MSG2 equal to "" hides the second
     * line, and the first line keeps its layout text when MSG1 is "".
     */
    private void showBottomSheetErrorMsg(String sTitle, String MSG1, String MSG2) {

        // An expanded in-layout sheet is collapsed first, so the two sheets are not open together.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        final View view = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);


        ((TextView) view.findViewById(R.id.sheetTitle)).setText(sTitle);
        ((TextView) view.findViewById(R.id.currentDevice)).setVisibility(View.GONE);

        if (MSG1 != "") {
            ((TextView) view.findViewById(R.id.description)).setText(MSG1);
        }

        if (MSG2 == "") {
            ((TextView) view.findViewById(R.id.description2)).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.description2)).setText(MSG2);
        }

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
                ReturnToMain(RESULT_CANCELED, "Error");
            }
        });

        // A new dialog on each call; the dismiss listener below sets the field back to null.
        mBtSheetFloatFail = new BottomSheetDialog(this);
        mBtSheetFloatFail.setContentView(view);

        // The translucent status bar flag is added only where the platform level supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();
        // Registered after show(); dismissal cannot happen before this call returns, because
        // dismissal also runs on this UI thread.
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatFail = null;
            }
        });
    }

    //Set MQTT
    private void initMQTT() {

        // Builds a new client for each resume: the client ID is the MAC followed by
        // Utils.getTime(), the host comes from sAddress, and the user name and password are set
        // only when non-empty. A bad host URI is only logged, and the connection object is still
        // created. setConnectAttemptsMax caps the client's connect attempts at 5. Nothing connects
        // here.
        g_ConnectCheck = 0;

        mqtt = new MQTT();

        mqtt.setClientId(mac + Utils.getTime());

        try {
            mqtt.setHost(sAddress);
            Log.d(TAG, "Address set: " + sAddress);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException connecting to " + sAddress + " - " + e);
        }

        if (sUserName != null && !sUserName.equals("")) {
            mqtt.setUserName(sUserName);
            Log.d(TAG, "UserName set: [" + sUserName + "]");
        }

        if (sPassword != null && !sPassword.equals("")) {
            mqtt.setPassword(sPassword);
            Log.d(TAG, "Password set");
        }
        mqtt.setConnectAttemptsMax(5);
        connection = mqtt.blockingConnection();

    }

    /**
     * Returns 1 when connection.connect() succeeds and 0 on any exception, which is printed.
     * MQTTsend on the UI thread and sendTask on pool threads use the 0 to give up or to return -1.
     */
    private int connect() {
        int result = 0;
        try {
            connection.connect();
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Closes the connection if it is open and drops the client; errors are only logged.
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
     * Updates the network label and icon, and returns 0 when sending may go ahead: on Wi-Fi whose
     * SSID does not contain CHECKING, or on mobile data. It returns -1 while the Wi-Fi SSID still
     * contains CHECKING and -3 with no network. While g_ControlAction is set, both non-zero cases
     * count as a failure.
     */
    private int CheckNetworkState() {
        //Checking Newtork State and choosing Wi_Fi or data
        int iRet = 0;
        int conn = Utils.getConnectivityStatus(mContext);
        if (Utils.TYPE_WIFI == conn) {
            if (Utils.getCSSID(mContext).indexOf("CHECKING") >= 0) {
                iRet = -1;
                PlugWifi.setText(getString(R.string.connecting));
                PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
                if (g_IsWhiteControlBack) {
                    PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
                } else {
                    PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
                }

                // Counted like every other failure: the warning shows on the fifth consecutive
                // one, as worked out at MAX_CONNECTION_RETRY.
                if (g_ControlAction) {
                    if (g_ControlActionCnt > MAX_CONNECTION_RETRY) {
                        showRetMSGSB(getString(R.string.Check_Internet));
                        g_ControlActionCnt = 0;
                    } else {
                        g_ControlActionCnt++;
                    }
                }

            } else {
                PlugWifi.setText(getString(R.string.C_SSID) + " " + Utils.getCSSID(mContext));
                if (g_IsWhiteControlBack) {
                    PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
                } else {
                    PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
                }
                PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);

            }
        } else if (Utils.TYPE_MOBILE == conn) {
            PlugWifi.setText(getString(R.string.C_MobileData));
            if (g_IsWhiteControlBack) {
                PlugWifi.setTextColor(getResources().getColor(R.color.colorTextBlackDim3));
            } else {
                PlugWifi.setTextColor(getResources().getColor(R.color.colorTextWhiteDim));
            }
            PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);

        } else {
            PlugWifi.setText(getString(R.string.C_NoNetwork));
            PlugWifi.setTextColor(getResources().getColor(R.color.colorWarning));
            if (g_IsWhiteControlBack) {
                PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_black_18dp);
            } else {
                PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_18dp);
            }

            iRet = -3;

            if (g_ControlAction) {
                if (g_ControlActionCnt > MAX_CONNECTION_RETRY) {
                    showRetMSGSB(getString(R.string.Check_Internet));
                    g_ControlActionCnt = 0;
                } else {
                    g_ControlActionCnt++;
                }
            }

        }

        return iRet;

    }

    /**
     * Runs on the UI thread, called from ThreadCheckQ's Runnable and from onResume. If the network
     * check or connect() fails, it gives up and clears g_checktime so a poller tries again on its
     * next tick. Otherwise it marks a send in progress, brightens the network icon and starts a
     * send task on the pool.
     */
    private void MQTTsend(String sMsg, int sType) { //sType => 0 Control Message 1. Status check

        if (CheckNetworkState() != 0) {
            g_checktime = 0;
            return;
        }

        // Connects here only when needed; sendTask checks again and may connect by itself.
        if (!connection.isConnected()) {
            if (connect() == 0) {
                g_checktime = 0;
                if (g_ControlAction) {
                    if (g_ControlActionCnt > MAX_CONNECTION_RETRY) {
                        showRetMSGSB(getString(R.string.Check_Internet));
                        g_ControlActionCnt = 0;
                    } else {
                        g_ControlActionCnt++;
                    }
                }
                return;
            }
        }
        // Holds the pollers back until the task's onProgressUpdate clears the gate.
        g_checktime = 1;
        if (g_IsWhiteControlBack) {
            PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_18dp);
        } else {
            PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_18dp);
        }

        MQTTSendSocketTask SendTask1 = new MQTTSendSocketTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SendTask1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sMsg);
        } else {
            SendTask1.execute(sMsg);
        }

    }


    /**
     * Sends one command with retries off the UI thread and applies the reply on it. LMsg ends as
     * OK or ERROR, ErrMSG holds the text for a failure, returnMSG holds the device reply, and
     * iStatusChk is 1 when the message was a status request.
     */
    private class MQTTSendSocketTask extends AsyncTask<String, Integer, Integer> {
        private String sMSG;
        private int iStatusChk;
        private String LMsg;
        private String ErrMSG;
        private String returnMSG;

        /**
         * Runs on the UI thread after doInBackground is done. It always reopens the poll gate and
         * greys the network icon; on ERROR it counts the failure, and on OK it ends the action and
         * applies the reply.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            g_checktime = 0;
            PlugNetworkIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_gray_18dp);

            if (LMsg.indexOf("ERROR") >= 0) {
                // Sleeps 300 ms on the UI thread before updating the views.
                SystemClock.sleep(300);
                // Only a failed control command shows the connecting text again; a failed status
                // request leaves the last display in place.
                if (iStatusChk == 0) {
                    PlugLoading.setText(getString(R.string.connecting));
                    controlProgress.setIndeterminate(true);
                }
                if (g_ControlAction) {
                    if (g_ControlActionCnt > MAX_CONNECTION_RETRY) {
                        showRetMSGSB(ErrMSG);
                        g_ControlActionCnt = 0;
                    } else {
                        g_ControlActionCnt++;
                    }
                }

            } else if (LMsg.indexOf("OK") >= 0) {

                PlugLoading.setText("");
                controlProgress.setIndeterminate(false);
                g_ControlAction = false;
                g_ControlActionCnt = 0;

                // A RET reply split on "=" must give exactly four parts. For example,
                // "RET=01=<version>=<time>" gives [RET, 01, <version>, <time>], so part 2 becomes
                // the version and part 3 the device time; any other count skips both.
                if (returnMSG.contains("RET")) {

                    String[] TimeReturn = returnMSG.split("=");
                    if (TimeReturn.length == 4) {
                        sPlugVersion = TimeReturn[2].trim();
                        PlugVersion.setText(getString(R.string.C_Firmware) + sPlugVersion);
                        if (Utils.VserionCheck(sPlugVersion, FWVersion) == 1) {
                            if (g_AnnounceDone) {
                                showRetMSGSB(getString(R.string.dlgeditDeviceUpgradeNeed) + " V" + FWVersion);
                                g_AnnounceDone = false;
                            }
                        }

                        if (g_iMe == 1) {
                            // When g_iMe is 1, the stored zone's display name heads the device
                            // time; otherwise the time is shown alone.
                            TextTime.setText(TimeZone.getTimeZone(g_sTimez.trim()).getDisplayName() + "\n" + getString(R.string.C_Time) + " " + TimeReturn[3]);
                        } else {
                            TextTime.setText(getString(R.string.C_PlugTime) + " " + TimeReturn[3]);
                        }
                    }
                }

                // The branches below read the first digit after "RET=" as the mood state and the
                // second as the relay state: RET=01 means relay on and mood off. The checks use
                // contains and run in the order 00, 01, 10, 11, so the first match wins.
                if (returnMSG.contains("RET=00")) {
                    //Switch Status OFF / Mood Status OFF
                    plugStatus = 0;
                    moodStatus = 0;
                    fabBtPower.setColorFilter(getResources().getColor(R.color.grey_90));
                    fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    fabBtLighting.setColorFilter(getResources().getColor(R.color.grey_90));
                    fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    controlProgress.setIndeterminate(false);
                    // Only the selected channel drives the ring and the centre icon; the two FAB
                    // colours show both channels.
                    if (BtnSelected == 0) {
                        setProgressAnimate(controlProgress,0);
                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                        }
                        PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
                    } else {
                        setProgressAnimate(controlProgress,0);
                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                        }
                        PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
                    }

                } else if (returnMSG.contains("RET=01")) {
                    //Switch Status ON / Mood Status OFF
                    plugStatus = 1;
                    moodStatus = 0;
                    fabBtPower.setColorFilter(getResources().getColor(R.color.white));
                    fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    fabBtLighting.setColorFilter(getResources().getColor(R.color.grey_90));
                    fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    controlProgress.setIndeterminate(false);
                    if (BtnSelected == 0) {
                        setProgressAnimate(controlProgress,100);
                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                        }

                        PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
                    } else {
                        setProgressAnimate(controlProgress,0);
                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_black_t30_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_white_t30_64dp);
                        }
                        PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOff));
                    }
                } else if (returnMSG.contains("RET=10")) {
                    //Switch Status OFF / Mood Status ON
                    plugStatus = 0;
                    moodStatus = 1;
                    fabBtPower.setColorFilter(getResources().getColor(R.color.grey_90));
                    fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    fabBtLighting.setColorFilter(getResources().getColor(R.color.white));
                    fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    controlProgress.setIndeterminate(false);

                    if (BtnSelected == 0) {
                        setProgressAnimate(controlProgress,0);

                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_black_t30_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_white_t30_64dp);
                        }
                        PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOff));
                    } else {
                        setProgressAnimate(controlProgress,100);
                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                        }
                        PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn));
                    }
                } else if (returnMSG.contains("RET=11")) {
                    //Switch Status ON / Mood Status ON
                    plugStatus = 1;
                    moodStatus = 1;
                    fabBtPower.setColorFilter(getResources().getColor(R.color.white));
                    fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    fabBtLighting.setColorFilter(getResources().getColor(R.color.white));
                    fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    controlProgress.setIndeterminate(false);

                    if (BtnSelected == 0) {
                        setProgressAnimate(controlProgress,100);
                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue4_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_device_plug1_blue_64dp);
                        }

                        PlugLoading.setText(getString(R.string.PlugBtnPower) + " " + getString(R.string.PlugSwitchOn));
                    } else {
                        setProgressAnimate(controlProgress,100);
                        if (g_IsWhiteControlBack) {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue4_64dp);
                        } else {
                            PlugMainBtn.setImageResource(R.drawable.ic_highlight_blue_64dp);
                        }
                        PlugLoading.setText(getString(R.string.PlugBtnMood) + " " + getString(R.string.PlugSwitchOn));
                    }

                } else if (returnMSG.contains("VER")) {
                    PlugLoading.setText(returnMSG);
                } else if (returnMSG.contains("USTART")) {

                } else {
                    // Any other OK reply resets both FABs to their idle colours and leaves
                    // plugStatus and moodStatus unchanged.
                    fabBtPower.setColorFilter(getResources().getColor(R.color.grey_90));
                    fabBtPower.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    fabBtLighting.setColorFilter(getResources().getColor(R.color.grey_90));
                    fabBtLighting.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                }

            }
        }

        /**
         * One attempt: returns -1 when no connection could be made, 1 when a reply arrived and was
         * acknowledged, and 0 on any other exception. For status requests, the current time in
         * g_sTimez is appended after the MAC as 19 characters in yyyy-MM-dd HH:mm:ss form.
         */
        private int sendTask(String PassedMessage) {

            int bSuccess = 0;
            try {

                if (!connection.isConnected()) {
                    if (connect() == 0) return -1;
                }

                sDestination = sDestination.trim();
                String sMessage = PassedMessage.trim();
                SimpleDateFormat format;
                Date date;
                String stamp;
                long now;
                iStatusChk = 0;
                // Both the STATUS and the STATU0 forms get the stamp, built from the trimmed
                // PassedMessage.
                if (sMessage.contains("STATUS")) {
                    now = System.currentTimeMillis();
                    date = new Date(now);
                    format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The stamp uses the stored zone rather than the phone's default zone.
                    format.setTimeZone(TimeZone.getTimeZone(g_sTimez));
                    stamp = format.format(date);
                    sMessage = PassedMessage.trim() + stamp;
                    iStatusChk = 1;
                }

                if (sMessage.contains("STATU0")) {
                    now = System.currentTimeMillis();
                    date = new Date(now);
                    format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone(g_sTimez));
                    stamp = format.format(date);
                    sMessage = PassedMessage.trim() + stamp;
                    iStatusChk = 1;
                }


                // The first send of this instance starts a second TimeTask beside the one from
                // onResume. onStop does not interrupt this one; it stops once it finds
                // runCheckThread at 0 when its loop condition is tested.
                if (check_progressDialog == 0) {
                    check_progressDialog = 1;
                    T2 = new TimeTask();
                    T2.start();
                }


                // Subscribes to the topic named by the MAC to receive the reply. No receive runs
                // before the publish: in this client a receive that timed out stays queued and takes
                // the next message, which would be the answer to this publish. One task at a time
                // sends and takes its reply, as the tasks share the connection.
                Topic[] topics = {new Topic(Buffer.utf8(mac), QoS.AT_MOST_ONCE)};
                synchronized (MqttPlugUI.this) {
                    connection.subscribe(topics);
                    connection.publish(sDestination, sMessage.getBytes(), QoS.AT_MOST_ONCE, false);
                    Message message = connection.receive(5000, TimeUnit.MILLISECONDS);

                    byte[] payload = message.getPayload();

                    returnMSG = new String(payload);
                    message.ack();
                    connection.unsubscribe(new String[]{sDestination});
                }
                // Reached only after a reply was received, acknowledged and unsubscribed without
                // an exception.
                bSuccess = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bSuccess;
        }

        /**
         * Retries sendTask until it returns 1. A -1 stops at once with the Check_Internet text,
         * and a 0 is retried until four attempts have failed in total: iRetry values 0, 1 and 2
         * allow another try, and 3 stops. Because each attempt can wait up to 5 s for a reply, a
         * silent device can hold the task for about 20 s.
         */
        @Override
        protected Integer doInBackground(String... params) {
            this.sMSG = params[0];
            this.LMsg = "ERROR";
            ErrMSG = getString(R.string.ErrorSend);
            int iRet = 0;
            int iRetry = 0;
            while ((iRet = sendTask(sMSG)) != 1) {
                if (iRet == -1) {
                    ErrMSG = getString(R.string.Check_Internet);
                    break;
                }

                if (iRetry++ > 2)
                    break;
            }
            if (iRet == 1) {
                LMsg = "OK";
            }

            // Always reports, so onProgressUpdate handles both outcomes on the UI thread; the
            // value 99 itself is not read.
            publishProgress(99);
            return iRet;
        }

    }



    /**
     * Sleeps 8 seconds per loop and, the first time g_ConnectCheck reads 0 after a sleep, reports
     * once and ends. The report opens the connection error sheet, whose buttons end the screen.
     * Cancellation is checked before each sleep, and an interrupted sleep is printed before the
     * loop goes on.
     */
    class ConnectTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... message) {
            int sendProgress = 0;
            while (true) {
                if (this.isCancelled()) {
                    break;
                }
                try {

                    Thread.sleep(8000);
                    if (g_ConnectCheck != 0) continue;
                    sendProgress = 1;

                    publishProgress(sendProgress);
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            controlProgress.setIndeterminate(false);
            showBottomSheetErrorMsg(getString(R.string.ErrorControlTitle), getString(R.string.ErrorConnect), "");
            PlugLoading.setText(getString(R.string.ErrorControl));
        }
    }


    /**
     * Waits for any network before launching the prepared sub-screen. While Utils reports no
     * connection, it shows the dot dialog and checks again each second; on the sixth failed check,
     * about 5 seconds in, it shows the socket error sheet instead. Once connected, it starts
     * g_iPui for a result from this background thread and hides the dialog.
     */
    private class CallMQTTUITaskPUI extends AsyncTask<String, Integer, Integer> {

        String LogTitle, LogMsg, LogMsg2;

        @Override
        protected Integer doInBackground(String... voids) {

            this.LogTitle = "";
            this.LogMsg = "";
            this.LogMsg2 = "";

            // Sub-screens launched from here always receive device_local "0".
            g_iPui.putExtra("device_local", "0");
            int iCheckRetry = 0;

            while (Utils.getConnectivityStatus(mContext) == Utils.TYPE_NOT_CONNECTED) {
                if (++iCheckRetry > 5) {
                    this.LogTitle = getString(R.string.SocketErrorTitle);
                    this.LogMsg = getString(R.string.SocketError3);
                    this.LogMsg2 = getString(R.string.SocketError3_2);
                    publishProgress(1);
                    return 0;
                }
                publishProgress(2);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            startActivityForResult(g_iPui, REQUEST_CODE);
            publishProgress(99);
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // 1 means give up: the dialog is hidden and the error sheet shown, which ends this
            // screen when closed. 2 means still waiting, and 99 hides the dialog.
            if (progress[0] == 1) {
                progressDot.hide();
                showBottomSheetErrorMsg(this.LogTitle, this.LogMsg, this.LogMsg2);
            } else if (progress[0] == 2) {
                progressDot_comment.setText(getString(R.string.deviceconnecting));
                progressDot.show();
            } else {
                progressDot.hide();
            }
        }
    }


}
