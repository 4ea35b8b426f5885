/*
 * Main device screen. onCreate builds the collapsing-toolbar layout, a floating button that opens
 * device-model selection, a reusable dot progress dialog and the bottom sheet behavior. It then
 * checks location permission, applies the saved language, reads the phone MAC and three boolean
 * settings from the default SharedPreferences, opens the database helper, and refreshes the
 * current Wi-Fi SSID and the device list. onResume repeats the last two steps. The settings and
 * announcement dialogs change the in-memory flags through checkbox listeners, write them to
 * preferences only on confirm, and then redraw the list.
 */
package com.alvirex.miotstorylink;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.alvirex.miotstorylink.SAP_S1.MqttPlugUI;
import com.alvirex.miotstorylink.SAP_S1.PlugFWUpdate;
import com.alvirex.miotstorylink.SAP_S1.PlugUI;
import com.alvirex.miotstorylink.SAP_S1.TimeR;
import com.alvirex.miotstorylink.SAP_S1.TimeS;
import com.alvirex.miotstorylink.SAP_S1.TimeT;
import com.alvirex.miotstorylink.SAP_S1.TimeZ;
import com.alvirex.miotstorylink.SAP_S3.BLES3Export;
import com.alvirex.miotstorylink.SAP_S3.BLES3ScanActivity;
import com.alvirex.miotstorylink.SAP_S3.S3ImportActivity;
import com.alvirex.miotstorylink.SAP_S3.S3MainActivity;
import com.alvirex.miotstorylink.SAP_S3.S3PlugFWUpdate;
import com.alvirex.miotstorylink.SAP_S3.S3RepeatActivity;
import com.alvirex.miotstorylink.SAP_S3.S3ScheduleActivity;
import com.alvirex.miotstorylink.SAP_S3.S3TimeZoneActivity;
import com.alvirex.miotstorylink.SAP_S3.S3TimerActivity;
import com.alvirex.miotstorylink.SAP_SW3.BLEExport;
import com.alvirex.miotstorylink.SAP_SW3.SW3ImportActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3MainActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3RepeatActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3ScanActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3ScheduleActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3TimeZoneActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3TimerActivity;
import com.alvirex.miotstorylink.dfu.SW3DfuActivity;
import com.alvirex.miotstorylink.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SMainActivity extends AppCompatActivity  {
    private static final String TAG = "SMainActivity";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
    static final int DLG_ACT_COMPLETE = 3;
    static final int DLG_ACT_INIT = 5;
    // toast positions
    static final int TPOS_BOTTOM = 2;
    static final int TPOS_CENTER = 1;
    static final int TPOS_TOP = 0;
    // UDP STATIC
    /**
     * Starts false, so the "##7150" progress messages are published only after something sets it
     * to true.
     */
    public static boolean HJ_DEBUGMSG = false;
    public static boolean HJ_DEBUGMSG2 = false;
    /**
     * Bounds both retry loops in doInBackground. The counter is compared before it is incremented,
     * so with 4 a loop gives up after the fifth failed attempt.
     */
    public static int MAX_CHKSTAT_APPLY = 4 ;
    /**
     * Bounds the retry loop in LocalModeSocketTask.doInBackground: the loop breaks once nCount3
     * exceeds 3, so setSPlugLocalConfiguration runs at most four times.
     */
    public static int MAX_CHKSTAT_APPLY2 = 3 ;
    public static int MAX_CHKSTAT_SETUP = 3 ;
    public static final int SERVERPORT = 7150;
    /**
     * Static, so every instance shares one reference, and each run of onCreate replaces it with
     * the WIFI_SERVICE manager.
     */
    static WifiManager classWifi;
    /**
     * Created in onCreate with no looper argument, so it binds to the main thread and anything
     * posted to it runs on the UI thread.
     */
    Handler mLoadHandler;
    /**
     * Used as the Context for every Intent built in the handlers. It is not assigned in this
     * method, so it must already hold a live Context before any option is clicked.
     */
    Context mContext;
    private CoordinatorLayout coordinatorMain;
    ListView list;
    ListView S3list;
    SwitchCompat S3toggleStart;
    TextView TextViewS3toggleTitle;
    TextView TextViewS3ListDescription;
    ArrayList<deviceListItem> deviceList;
    ArrayList<deviceListItem> S3deviceList;
    /**
     * g_dListItems and g_exportPW hold the device and password of the most recent export sheet;
     * every call to showBottomSheetExportDevice overwrites both.
     */
    deviceListItem g_dListItems;

    AlertDialog dlgOption;
    AlertDialog dlgSelectAddDevice;
    AlertDialog dlgSelectMQTTLocal;
    AlertDialog	dlgBLEBridgeConfig;

    AlertDialog dlgeditName;
    AlertDialog dlgeditPassword;
    AlertDialog dlgeditSWcount;
    AlertDialog dlgExport;
    String g_SelectSSID;
    String g_SelectPW;
    /**
     * Set by executeImport from the import sheet and read by sendUDPPWDevice, so the import path
     * must pass through executeImport first.
     */
    String g_exportPW;
    private AlertDialog loadingDialog;

    private TextView DeviceBackground_comment;
    /**
     * Boxed flags loaded in onCreate from "immecontrol" (default true), "whitecontrolback"
     * (default false) and "confirmnewfirm" (default false). They stay null until then, and the
     * dialogs unbox them in setChecked.
     */
    private Boolean IsImmeControl;
    private Boolean IsNewfirmwareConfirm;
    /**
     * Passed unchanged to every deviceS3ListAdapter that GetS3List creates.
     */
    private Boolean IsWhiteControlBack;
    private TextView ProgressLoadingComment;
    private TextView ProgressLoadingFinish;
    private TextView ProgressLoadingLogMsg;
    private TextView ProgressLoadingProgMsg;
    private ProgressBar loadingProgress;
    private View bottom_sheet;
    private Configuration config;
    private TextView devices_info;
    /**
     * Each sheet method collapses this behavior when it is expanded, before it opens its own
     * dialog.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * The sheet shown now. Each handler calls dismiss on it first, and the dismiss listener
     * registered at the end of showBottomSheetOptionList sets it to null.
     */
    private BottomSheetDialog mBtSheetDeviceOptions;
    private BottomSheetDialog mBtSheetFloatBridge;
    /**
     * Each dialog field holds only the sheet on screen; its onDismiss listener sets the field back
     * to null, so a click handler must not run after its sheet has closed.
     */
    private BottomSheetDialog mBtSheetFloatComplete;
    private BottomSheetDialog mBtSheetFloatConnectionMode;
    /**
     * These three dialog fields are assigned when their sheet opens and set back to null by that
     * dialog's dismiss listener, so a non-null value means the dialog exists.
     */
    private BottomSheetDialog mBtSheetFloatDelete;
    private BottomSheetDialog mBtSheetFloatEdit;
    private BottomSheetDialog mBtSheetFloatExport;
    private BottomSheetDialog mBtSheetFloatFail;
    private BottomSheetDialog mBtSheetFloatSW3OpMode;
    private BottomSheetDialog mBtSheetFloatSelectDevice;
    private Dialog mSheetFloatAddDeviceName;
    private Dialog mSheetFloatEdit;
    private Dialog mSheetFloatImport;
    private Dialog mSheetFloatWifiPassword;
    /**
     * Built once in onCreate and kept non-cancelable, so only code can close it;
     * progressDot_comment is its text view.
     */
    private Dialog progressDot;
    private TextView progressDot_comment;
    List<String> mSPlugWifiList;
    /**
     * Both lists are replaced with new empty lists every time showSelectSSIDDLG starts.
     */
    List<String> mWifiList;

    // Database Helpher
    DatabaseHelper mdbh;

    // UDP STAT

    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_WIFI = 1;
    // BLECODE REQUEST
    public static final int REQUEST_CODE = 999;
    public static final int REQUEST_CODE_SW3BLESCAN = 800;
    public static final int REQUEST_CODE_FD10BLESCAN = 870;
    public static final int REQUEST_IMPORT_BLECODE = 810;
    public static final int REQUEST_CODE_S3BLESCAN = 888;
    public static final int REQUEST_OPTIONCODE = 900;// OPTIONCODE
    public static final int REQUEST_CODE_S3BLEFWUPDATE = 884;
    public static final int REQUEST_IMPORT_S3BLECODE = 890;
    public static final int REQUEST_OPTION_BLECODE = 820;
    public static final String EXTRA_OPEN_DFU = "no.nordicsemi.android.nrfbeacon.extra.open_dfu";
    /**
     * Must be true while a local registration runs; every step of LocalModeSocketTask checks it,
     * and once it is false the task ends with -10 and the generic failure text.
     */
    private boolean g_loadingDialog;
    /**
     * Set to the device SSID when a type 0 or type 2 time option is chosen. Nothing in this method
     * reads it back.
     */
    private String g_LSSID;

    String MACaddress;
    String selectedAP;
    String[] wifis;
    /**
     * sFWiFiSSID is what InsertMQTTPlugDevice stores as device_ssid, while sCWiFiSSID is the
     * network the phone was on when showSelectSSIDDLG ran.
     */
    String sFWiFiSSID;
    /**
     * Copied into type 0 and type 2 intents as the sCWiFiSSID extra. For local type 0 devices,
     * RenewCurrentSSID runs just before the copy.
     */
    String sCWiFiSSID;
    String sSPLUG_WiFiSSID;
    /**
     * onDestroy unregisters this receiver inside a try block, so an unregistered or null value
     * does not stop teardown.
     */
    WifiScanReceiver wifiReceiver;

    private View parent_view;
    public static int DO_DISCONNECT = 0;
    /**
     * DO_CONNECT is 1 and DO_DISCONNECT defaults to 0; one of them is passed as the last argument
     * of Utils.uSplugConnectWiFi to pick between joining and leaving a network.
     */
    public static int DO_CONNECT	= 1;
    /**
     * Stored as device_name in the row saved after a successful local registration.
     */
    String g_DeviceName ;
    String g_S3DeviceName;
    String g_S3DeviceQ;
    /**
     * Row id of the selected bridge, kept as a string and concatenated into SQL; S3Check_Toggle
     * resets it to "" when the selection is cleared.
     */
    String g_S3SNO;
    String g_SW1SNO;
    /**
     * Comma-separated status string parsed by ImportPWSocketTask, with the status in field 0 and
     * device details in fields 1, 2, 3 and 5.
     */
    String g_retMSG;
    /**
     * Raw reply to the TIME request, decoded from the whole 150-byte buffer. checkSPlugStatus
     * later matches and stores it.
     */
    String g_strRData;
    private int g_check_local;
    /**
     * Sheet-outcome counters shared between click handlers and dismiss listeners: 5 means the
     * sheet closed without a choice, and 3 means a choice moved the flow on.
     */
    private int isCompleteDlgAct1;
    private int isCompleteDlgAct2;
    /**
     * Outcome counter for the switch-model sheet, with the same 5/3 meaning as the counters above.
     */
    private int isCompleteDlgAct3;
    /**
     * Completion flags for the import (4), device-name (5) and Wi-Fi password (6) sheets: 5 while
     * the sheet is open, 3 once a non-empty value is submitted.
     */
    private int isCompleteDlgAct4;
    private int isCompleteDlgAct5;
    private int isCompleteDlgAct6;

    /**
     * The intent being assembled. It is a field rather than a local and every handler overwrites
     * it, so only the intent of the most recently clicked option remains. Type 0 handlers leave it
     * built and call CallStartActivity instead of starting it themselves.
     */
    private Intent g_i;
    int onStartcnt = 0;
    private String lang = "";
    /**
     * Result of uSplugConnectWiFi. Greater than 0 means joined, -1 gives the Wi-Fi failure
     * message, and any other value gives the socket-error message.
     */
    int g_chk_splug = 0;
    /**
     * g_MQTTLocal chooses what follows a successful plug join: 0 shows the home Wi-Fi list,
     * anything else registers in local mode. g_startscan becomes 1 after every plug pick, whatever
     * the outcome.
     */
    int g_startscan = 0;
    /**
     * 0 after choosing online mode or a switch model, 1 after choosing offline mode or import from
     * the connection-mode sheet; each selection sheet resets it to 0 when it opens.
     */
    int g_MQTTLocal = 0;
    /**
     * Set by the device-selection sheet and read later to choose the connection-mode layout, the
     * import path and the result display.
     */
    int g_DeviceType = 0; //0 : smarts1, 1:smartswitch 2:smartgateway
    /**
     * Sent to SW3ScanActivity as sw_count. In the name sheet, 1 and 2 each pick their own blink
     * image and any other value shows the sw3 image.
     */
    private int g_SWCount = 3;
    /**
     * Count of SPLUG networks in the latest scan. A value above 1 opens the picker dialog, exactly
     * 1 goes straight to setup, and 0 reports failure.
     */
    public int splug_cnt = 0;
    /**
     * Set to 1 by CallUITask and CallMQTTUITask as they start.
     */
    int g_check_loop = 0;
    int iWaitCheck = 0;
    final int MAX_UDP_DATAGRAM_LEN = 100;
    final int UDP_SERVER_PORT = 6605;
    private boolean g_bKeepRunning = true; //UDP IP송수신 동작 중 여부 설정위한 변수

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is requested before setContentView, so the layout is inflated in portrait from
        // the start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main_collapse);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Kept so the anonymous listeners below can reach the activity context, where "this" would
        // mean the listener.
        mContext = this;
        mLoadHandler = new Handler();

        parent_view = findViewById(android.R.id.content);

        Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The app icon sits in the navigation slot with home-as-up on, but onOptionsItemSelected
        // has no case for the home id.
        toolbar.setNavigationIcon(R.drawable.appiconw_t80_36dps);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coordinatorMain = findViewById(R.id.coordinatorLayoutActivityMain);

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetSelectDeviceModel();
            }
        });

        final CollapsingToolbarLayout collapsing_toolbar = findViewById(R.id.collapsing_toolbar);

        AppBarLayout app_bar_layout = findViewById(R.id.app_bar_layout);
        app_bar_layout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // offset runs from 0 when fully expanded to more negative values as the bar
                // collapses. For example, with height 600 and minimum height 112, the threshold is
                // 224: offset -400 leaves 200 visible, so the button hides, while offset -300
                // leaves 300, so it shows.
                if (collapsing_toolbar.getHeight() + offset < 2 * ViewCompat.getMinimumHeight(collapsing_toolbar)) {
                    fab.hide();
                } else {
                    fab.show();
                }
            }
        });

        DeviceBackground_comment =  findViewById(R.id.deviceBackground_comment);

        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot);
        progressDot.setCancelable(false);

        // The dialog's current attributes are copied and only width and height are overridden to
        // WRAP_CONTENT; with the transparent background below, only the dot layout itself is
        // visible.
        WindowManager.LayoutParams mLPLayoutDot = new WindowManager.LayoutParams();
        mLPLayoutDot.copyFrom(progressDot.getWindow().getAttributes());
        mLPLayoutDot.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLPLayoutDot.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(mLPLayoutDot);
        progressDot_comment = progressDot.findViewById(R.id.dot_progress_text);

        bottom_sheet  = findViewById(R.id.bottom_sheet);
        // BottomSheetBehavior.from needs the view to be a CoordinatorLayout child that carries a
        // BottomSheetBehavior, otherwise it throws IllegalArgumentException.
        mBehavior = BottomSheetBehavior.from(bottom_sheet);
        //  check if location permissions are given by the user
        Check_LocationPermissionDevice();
        // Load language;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // lang holds the saved "language" value, or an empty string when none was ever stored.
        lang= pref.getString( "language", "" );
        Utils.changeLanguage(SMainActivity.this);

        // Get MAC address
        Utils.get_macaddress(this);
        Log.d(TAG, "**get_macaddress:"+Utils.strMAC );
        this.devices_info =  findViewById(R.id.deviceInfomations);

        IsWhiteControlBack = pref.getBoolean( "whitecontrolback", false );
        IsImmeControl = pref.getBoolean("immecontrol", true );
        IsNewfirmwareConfirm = pref.getBoolean("confirmnewfirm", false );

        this.list  		= (ListView) findViewById(R.id.device_list);
        g_DeviceName	= "";
        g_loadingDialog = false;
        classWifi = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
        MACaddress	= Utils.strMAC;
        mdbh			= new DatabaseHelper(mContext);

        // The SSID is renewed before the list is drawn, and onResume repeats the same two calls in
        // the same order.
        RenewCurrentSSID();
        showList();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings2:
                dlgAbout();
                return true;
            case R.id.action_settings4:
                dlgSettings();
                return true;
            default:
                break;
        }
        // Unmatched items, including the home/up icon, return false without calling super, so they
        // get no handling here.
        return false;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate refresh, so the SSID and list are current again after the activity
        // returns to the foreground.
        RenewCurrentSSID();
        showList();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so every path that finishes this activity uses the custom exit
        // animation.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; for example, a 2500-byte stream
     * becomes writes of 1024, 1024 and 452. Neither stream is flushed or closed here, so the
     * caller still owns both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * context is cast to Activity, so anything else throws ClassCastException. A PORTRAIT request
     * pins the orientation that config currently reports, and any other value hands control to the
     * sensor.
     */
    public void setScreenOrientation(Context context, int orientation) {

        Activity actv = (Activity) context;
        config = actv.getResources().getConfiguration();

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            //确认手机方向
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)  // 判断手机横竖
            {
                //设置方向
                actv
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            //确认手机方向
            else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)  // 判断手机横竖
            {
                actv
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else
            actv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    void dlgHelp() {
        startActivity(new Intent(mContext, HelpActivity2.class));
    }

    void dlgFAQ() {
        startActivity(new Intent(mContext, FAQActivity2.class));
    }

    /**
     * Returns the installed versionName, or null if the package lookup throws
     * NameNotFoundException, in which case dlgAbout shows "null" after the colon.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    void dlgAbout() {
        LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because the view is handed to AlertDialog.Builder.setView
        // rather than attached to a parent.
        ScrollView view = (ScrollView)inflater.inflate(R.layout.dlg_about, null);
        TextView textViewTitle = (TextView)view.findViewById(R.id.textViewAboutdlg);
        TextView textViewAboutFeature = (TextView)view.findViewById(R.id.textViewFeatureVersionAboutdlg);
        TextView textViewVersion	= (TextView)view.findViewById(R.id.textViewVersionAboutdlg);
        AppCompatButton btnPrivateReg= view.findViewById(R.id.btnPrivateReg);

        textViewTitle.setText( getString(R.string.about) );

        textViewAboutFeature.setText( getString(R.string.feature) );
        textViewVersion.setText( getString(R.string.appVersionName)+":"+ getVersionName(this) );

        btnPrivateReg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a fixed web page with ACTION_VIEW; startActivity throws
                // ActivityNotFoundException if no app on the device can handle it.
                Uri uri = Uri.parse("http://www.vendor.example");
                Intent it  = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(it);
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.AppThemeAlertDialog );
        builder.setTitle(getString(R.string.app_name));
        builder.setIcon(R.drawable.appicon);

        builder.setView(view);
        // The only button just dismisses; this dialog saves nothing.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    void dlgAnnounce() {
        LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView)inflater.inflate(R.layout.dlg_announce, null);
        final AppCompatCheckBox chkNomoreAnn = (AppCompatCheckBox) view.findViewById(R.id.chkNomoreAnn);

        // The listener is attached before setChecked, so the initial setChecked also fires it and
        // writes the same value back into IsNewfirmwareConfirm.
        chkNomoreAnn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field changes as soon as the box is toggled, but it reaches preferences only
                // through the confirm button below.
                IsNewfirmwareConfirm = chkNomoreAnn.isChecked();
            }
        });
        chkNomoreAnn.setChecked(IsNewfirmwareConfirm);

        AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.AppThemeAlertDialog );
        builder.setTitle( getString(R.string.cmtNewFirmwareAnnTitle) );
        builder.setIcon(R.drawable.ic_error_outline_red_24dp);
        builder.setView(view);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = pref.edit();

                editor.putBoolean("confirmnewfirm", IsNewfirmwareConfirm );
                // commit writes synchronously on the UI thread; its boolean result is not checked,
                // and showList then redraws with the new flag.
                editor.commit();
                showList();
            }
        });
        builder.show();
    }

    void dlgSettings() {
        LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView)inflater.inflate(R.layout.dlg_settings, null);
        final AppCompatCheckBox chkWhiteControlBack = (AppCompatCheckBox)view.findViewById(R.id.chkWhiteControlBack);
        final AppCompatCheckBox chkImmeControl = (AppCompatCheckBox)view.findViewById(R.id.chkImmeControl);

        // As in dlgAnnounce, both listeners are attached before setChecked, so the fields follow
        // every toggle immediately while preferences change only on confirm.
        chkWhiteControlBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IsWhiteControlBack = chkWhiteControlBack.isChecked();
            }
        });
        chkImmeControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IsImmeControl = chkImmeControl.isChecked();
            }
        });


        chkWhiteControlBack.setChecked( IsWhiteControlBack );
        chkImmeControl.setChecked(IsImmeControl);

        AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.AppThemeAlertDialog );
        builder.setTitle( getString(R.string.action_settings) );
        builder.setIcon(R.drawable.ic_settings_gray_24dp);
        builder.setView(view);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = pref.edit();
                // Both keys go in a single editor, so one commit stores them together before the
                // list is redrawn.
                editor.putBoolean("whitecontrolback", IsWhiteControlBack );
                editor.putBoolean("immecontrol", IsImmeControl );
                editor.commit();
                showList();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered; the empty catch lets onDestroy finish anyway.
            unregisterReceiver(wifiReceiver);
        } catch (Exception err) {
        }
    }

    private void showSnackBarMSG( View view, String msg,int type, boolean sleeped ) {
        // Passes straight to Utils.uShowSnackBarMSG with the arguments unchanged.
        Utils.uShowSnackBarMSG( view,msg, type, sleeped);
    }

    void showRetMSG(String strRet) {
        // Uses the activity context stored in onCreate.
        Utils.uShowRetMSG(mContext, strRet);
    }

    private void showToastMSG( String msg,int duration, int position ) {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflates toast_custom and shows msg in white on a grey card.
        View customToastroot = layoutInflater.inflate(R.layout.toast_custom,(ViewGroup) findViewById(R.id.custom_toast_layout_id));
        TextView text = (TextView) customToastroot.findViewById(R.id.text);
        text.setTextColor(Color.WHITE);
        text.setText(msg);
        CardView lyt_parent = (CardView) customToastroot.findViewById(R.id.lyt_card);
        lyt_parent.setCardBackgroundColor(getResources().getColor(R.color.grey_60_ov70));

        Toast toast = new Toast(getApplicationContext());
        // duration goes straight to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        toast.setDuration(duration);

        // TPOS_TOP (0) gives Gravity.TOP with y offset 60, TPOS_CENTER (1) centers with no offset,
        // and TPOS_BOTTOM (2) gives Gravity.BOTTOM with y offset -60. Any other value keeps the
        // Toast's default gravity.
        if (position==TPOS_TOP)
            toast.setGravity(Gravity.TOP, 0, 60);
        else if (position==TPOS_CENTER)
            toast.setGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL, 0, 0);
        else if (position==TPOS_BOTTOM)
            toast.setGravity(Gravity.BOTTOM, 0, -60);

        toast.setView(customToastroot);

        toast.show();

    }

    /**
     * Appends vLength spaces rather than padding up to a length, so Pad("AB", 3) gives "AB   " of
     * length 5. Zero or a negative count returns the input unchanged, a null vLength throws when
     * unboxed, and a null vSource becomes "null" followed by the spaces.
     */
    public static String Pad(String vSource, Integer vLength) {
        for (int i = 0; i < vLength; i++) {
            vSource = vSource + " ";
        }
        return vSource;
    }

    private void RenewCurrentSSID() {
        String strSSID = getWiFiSSID( mContext );

        // A null SSID is stored as an empty string, so sCWiFiSSID is never null after this runs.
        if (strSSID==null ) {
            sCWiFiSSID = "";
        } else
            sCWiFiSSID = strSSID;
    }

    private boolean Check_LocationPermissionDevice() {
        // All three checks share Check_LocationPermissionB and differ only in the title and
        // message resources passed to it.
        return Check_LocationPermissionB( getString(R.string.LocationgrantedMsgTitle),getString(R.string.LocationgrantedMsg));
    }

    private boolean Check_LocationPermissionBLE() {
        return Check_LocationPermissionB( getString(R.string.BLEgrantedMsgTitle),getString(R.string.BLEgrantedMsg));

    }
    private boolean Check_LocationPermissionWifi() {
        // Uses the BLE title string with the Wi-Fi message.
        return Check_LocationPermissionB( getString(R.string.BLEgrantedMsgTitle),getString(R.string.WifigrantedMsg));
    }

    /*
     * Drives a device-registration flow built from Material bottom-sheet dialogs. The flow runs from
     * device-type selection, through a location-permission check, to either a connection-mode sheet or
     * a switch-model sheet, and then to naming or importing the device; it also shows result sheets
     * for success and failure. The chosen options are kept in fields that later steps read:
     * g_DeviceType, g_MQTTLocal, g_SWCount and g_DeviceName. Each sheet records whether a choice was
     * made in an isCompleteDlgAct counter, so its dismiss listener can tell a cancel from a completed
     * step. Each sheet first collapses mBehavior if it is expanded, builds a fresh BottomSheetDialog,
     * keeps it in a field so its buttons can dismiss it, and sets that field to null once it is
     * dismissed.
     */


    /** Shows the location notice and requests ACCESS_COARSE_LOCATION if it is not granted; returns true when it was requested. */
    private boolean Check_LocationPermissionB(String sTitle, String sDesc)
    {
        // The same collapse step opens every sheet-showing method, so the sheet being opened is
        // not covered by an expanded mBehavior sheet.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        boolean reval = false;

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_location, null);


        ((TextView) view.findViewById(R.id.sheetTitle)).setText(sTitle);
        ((TextView) view.findViewById(R.id.description)).setText(sDesc);

        // The handler reads mBtSheetFloatFail when it is clicked, not now, so it may be wired
        // before the field is assigned below.
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBtSheetFloatFail.dismiss();
            }
        });

        // The dialog is always created, but it is only filled and shown on API 23 and above when
        // the permission is missing; otherwise the method returns false and nothing appears.
        mBtSheetFloatFail = new BottomSheetDialog(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                reval = true;

                mBtSheetFloatFail.setContentView(view);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mBtSheetFloatFail.show();
                // The permission is requested from the dismiss listener, so the system prompt only
                // comes up after the user closes the notice; request code 2 is the case handled in
                // onRequestPermissionsResult.
                mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mBtSheetFloatFail = null;
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);

                    }
                });
            }
        }
        return reval;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // The code Check_LocationPermissionB passes to requestPermissions.
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                } else {
                    // On denial, an empty msg2 hides the second description line, and showMenu
                    // true hides the failure animation, so only the title and text remain.
                    showBottomFailMSG(getString(R.string.LocationNotgrantedMsgTitle),
                                      getString(R.string.LocationNotgrantedMsg),
                                      "",
                                      true);

                }
            }
        }
    }

    /**
     * Shows the success sheet. deviceType uses the same 0/1/2 numbering as g_DeviceType, and
     * opMode means online/offline for types 0 and 2 but the number of switch buttons for type 1.
     */
    private void showBottomCompleteMSG(String title, String msg1, String msg2, String smname, int deviceType, int opMode)
    {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_complete_message2, null);


        ((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
        ((TextView) view.findViewById(R.id.description)).setText(msg1);
        ((TextView) view.findViewById(R.id.label1)).setText(smname);


        TextView tvDesc2    = (TextView) view.findViewById(R.id.description2);
        TextView tvModel    = (TextView) view.findViewById(R.id.labelsub1);
        ImageView ivIcon    = (ImageView) view.findViewById(R.id.DeviceIcon);

        // Example: deviceType 1 with opMode 2 gives the sw2 icon and the label "2 " plus the
        // switch model string. For type 1, any opMode other than 1 or 2, including 0, falls to the
        // 3-button icon and label.
        if (deviceType == 2) {
            ivIcon.setImageResource(R.drawable.device_sap_s3_ble_gateway);
            if (opMode == 1) {
                tvModel.setText(getString(R.string.csLabel_offlineMode));
            } else {
                tvModel.setText(getString(R.string.csLabel_onlineMode));
            }
        }
        else if (deviceType == 1) {
            if (opMode == 1) {
                ivIcon.setImageResource(R.drawable.deivce_sap_sw1_ble);
                tvModel.setText("1 " + getString(R.string.SmartSwitchModel_SW));
        } else
            if (opMode == 2) {
                ivIcon.setImageResource(R.drawable.deivce_sap_sw2_ble);
                tvModel.setText("2 " + getString(R.string.SmartSwitchModel_SW));
            } else {
                ivIcon.setImageResource(R.drawable.deivce_sap_sw3_ble);
                tvModel.setText("3 " + getString(R.string.SmartSwitchModel_SW));
        }
        } else {
            // Any deviceType other than 1 or 2 is shown with the S1 icon and, when opMode is 1,
            // the offline label, otherwise the online label.
            ivIcon.setImageResource(R.drawable.device_sap_s1);
            if (opMode == 1) {
                tvModel.setText(getString(R.string.csLabel_offlineMode));
            } else {
                tvModel.setText(getString(R.string.csLabel_onlineMode));
            }
        }

        if (msg2 == "")

            tvDesc2.setVisibility(View.GONE);
        else
            tvDesc2.setText(msg2);

        ImageView img_s1_complete  = (ImageView) view.findViewById(R.id.img_s1_complete);
        // The image in this layout must hold an AnimationDrawable; any other drawable makes this
        // cast throw ClassCastException.
        AnimationDrawable frameAnimation = (AnimationDrawable) img_s1_complete.getDrawable();
        frameAnimation.start();

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBtSheetFloatComplete.dismiss();
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBtSheetFloatComplete.dismiss();
            }
        });



        mBtSheetFloatComplete = new BottomSheetDialog(this);

        // The content view must be set before view.getParent() is used below, since the inflated
        // view has no parent until the dialog attaches it.
        mBtSheetFloatComplete.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatComplete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Forcing STATE_EXPANDED opens the sheet at full height instead of its peek height, so the
        // whole message is visible.
        BottomSheetBehavior sheetBehavior =                BottomSheetBehavior.from((View)view.getParent());
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        mBtSheetFloatComplete.show();
        mBtSheetFloatComplete.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBtSheetFloatComplete = null;
            }
        });
    }


    /**
     * Shows the failure sheet. When showMenu is true the animation image is hidden and never
     * started, and when it is false the frame animation plays.
     */
    private void showBottomFailMSG(String title, String msg, String msg2, boolean showMenu)
    {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_fail_message, null);
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
        ((TextView) view.findViewById(R.id.description)).setText(msg);

        TextView tvDesc2    = (TextView) view.findViewById(R.id.description2);
        if (msg2 == "")
            tvDesc2.setVisibility(View.GONE);
        else
            tvDesc2.setText(msg2);

        ImageView img_s1_fail  = (ImageView) view.findViewById(R.id.img_s1_fail);
        AnimationDrawable frameAnimation = (AnimationDrawable) img_s1_fail.getDrawable();
        // The drawable is cast before the branch, so the layout image must be an AnimationDrawable
        // even when it ends up hidden.
        if (showMenu != true) frameAnimation.start();
        else
            img_s1_fail.setVisibility(View.GONE);

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 mBtSheetFloatFail.dismiss();
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
            }
        });


        // A new dialog replaces any earlier one in the field; the close and submit handlers
        // dismiss whichever dialog the field holds at click time.
        mBtSheetFloatFail = new BottomSheetDialog(this);

        mBtSheetFloatFail.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        BottomSheetBehavior sheetBehavior =                BottomSheetBehavior.from((View)view.getParent());
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        mBtSheetFloatFail.show();
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBtSheetFloatFail = null;
            }
        });
    }
    public void showBottomSheetSelectDeviceModel()
    {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Starts the counter at the cancel value, so closing the sheet with the close button, a
        // swipe or back is treated as a cancelled registration.
        isCompleteDlgAct1 = DLG_ACT_INIT; // cancel
        View view  = getLayoutInflater().inflate(R.layout.sheet_floating_select_device, null);
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBtSheetFloatSelectDevice.dismiss();
            }
        });

        view.findViewById(R.id.selectDevice_SAP_S1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The counter is set to 3 before dismiss() so that the dismiss listener sees a
                // completed choice and skips the cancel toast and showList.
                isCompleteDlgAct1 = DLG_ACT_COMPLETE;
                g_DeviceType = 0;
                mBtSheetFloatSelectDevice.dismiss();
                // When Check_LocationPermissionWifi returns true, no next sheet is opened here,
                // and the flow stops at this point.
                if (Check_LocationPermissionWifi() != true)
                    showBottomSheetSelectConnectionMode();
            }
        });

        view.findViewById(R.id.selectDevice_SAP_SW3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCompleteDlgAct1 = DLG_ACT_COMPLETE;
              // Both BLE devices need FEATURE_BLUETOOTH_LE. Without it a toast is shown, but the
              // counter is already 3, so the dismiss brings no cancel toast and no return to the
              // list.
              if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) != false) {
                  g_DeviceType = 1;
                  mBtSheetFloatSelectDevice.dismiss();
                  // g_DeviceType 1 (switch) goes on to the switch-model sheet, while type 2 below
                  // goes to the connection-mode sheet.
                  if (Check_LocationPermissionBLE() != true)
                    showBottomSheetSelectSW3Mode();
            } else {
                  showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, TPOS_TOP);
                  mBtSheetFloatSelectDevice.dismiss();
              }
            }
        });

        view.findViewById(R.id.selectDevice_SAP_S3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCompleteDlgAct1 = DLG_ACT_COMPLETE;
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) != false) {
                    g_DeviceType = 2;
                    mBtSheetFloatSelectDevice.dismiss();
                    if (Check_LocationPermissionBLE() != true)
                        showBottomSheetSelectConnectionMode();
                } else {
                    showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, TPOS_TOP);
                    mBtSheetFloatSelectDevice.dismiss();
                }
            }
        });

        mBtSheetFloatSelectDevice = new BottomSheetDialog(this);

        mBtSheetFloatSelectDevice.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatSelectDevice.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Unlike the result sheets, this one sets the state before clearing the background; both
        // steps only need the parent that setContentView created.
        BottomSheetBehavior sheetBehavior =                BottomSheetBehavior.from((View)view.getParent());
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatSelectDevice.show();


        mBtSheetFloatSelectDevice.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only a dismiss with no choice made clears g_DeviceName, shows the cancel toast
                // and returns to the list via showList.
                if (isCompleteDlgAct1 == DLG_ACT_INIT)
                {
                    g_DeviceName = "";
                    showToastMSG(getString(R.string.registrationcancel), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    showList();
                }
                mBtSheetFloatSelectDevice = null;
            }
        });

    }
    /**
     * Shows the connection-mode sheet for gateway (type 2) or S1 devices, using a separate layout
     * for each. The mode choice is stored in g_MQTTLocal before naming or importing continues.
     */
    public void showBottomSheetSelectConnectionMode() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        View view = null;
        if (g_DeviceType == 2)
            view = getLayoutInflater().inflate(R.layout.sheet_floating_select_s3_mode, null);
        else
            view  = getLayoutInflater().inflate(R.layout.sheet_floating_select_s1_mode, null);


        // A new receiver is created and registered for scan-result broadcasts each time this sheet
        // opens.
        wifiReceiver = new WifiScanReceiver();
        mContext.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        isCompleteDlgAct2 = DLG_ACT_INIT;//cancel

        g_MQTTLocal = 0;
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatConnectionMode.dismiss();
            }
        });

        view.findViewById(R.id.selectOnlineMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                // Online mode needs Wi-Fi turned on; when it is off, a toast is shown and the
                // sheet stays open with the counter still at 5.
                if(wifiManager.isWifiEnabled())
                {
                        isCompleteDlgAct2 = DLG_ACT_COMPLETE;
                        g_MQTTLocal = 0;
                        mBtSheetFloatConnectionMode.dismiss();
                        showSheetFloatAddDeviceName();
                }
                else {
                    showToastMSG(getString(R.string.RegisterFailMsgWifi), Toast.LENGTH_SHORT, TPOS_CENTER);
                }

            }
        });

        view.findViewById(R.id.selectOfflineMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Offline mode skips the Wi-Fi check and sets g_MQTTLocal to 1 before naming
                    // the device.
                    isCompleteDlgAct2 = DLG_ACT_COMPLETE;
                    g_MQTTLocal = 1;
                    mBtSheetFloatConnectionMode.dismiss();
                    showSheetFloatAddDeviceName();

            }
        });

        view.findViewById(R.id.selectImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCompleteDlgAct2 = DLG_ACT_COMPLETE;
                g_MQTTLocal = 1;
                mBtSheetFloatConnectionMode.dismiss();

                // Gateways import straight away with a fixed argument, and other types open the
                // import sheet first.
                if (g_DeviceType == 2)
                    executeImport("0000");
                else
                    showSheetFloatImport();
            }
        });

        mBtSheetFloatConnectionMode = new BottomSheetDialog(this);

        mBtSheetFloatConnectionMode.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatConnectionMode.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        BottomSheetBehavior sheetBehavior =                BottomSheetBehavior.from((View)view.getParent());
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatConnectionMode.show();


        mBtSheetFloatConnectionMode.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The same cancel handling as the device sheet, driven by isCompleteDlgAct2.
                if (isCompleteDlgAct2 == DLG_ACT_INIT)
                {
                    g_DeviceName = "";
                    showToastMSG(getString(R.string.registrationcancel), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    showList();
                }
                mBtSheetFloatConnectionMode = null;
            }
        });
    }
    /**
     * Shows the switch-model sheet. A model choice records 1, 2 or 3 in g_SWCount, keeps
     * g_MQTTLocal at 0 and opens the naming sheet.
     */
    public void showBottomSheetSelectSW3Mode() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_select_sw3_mode, null);

        g_MQTTLocal = 0;
        isCompleteDlgAct3 = DLG_ACT_INIT; // cancel
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatSW3OpMode.dismiss();
            }
        });

        view.findViewById(R.id.selectModel_SW1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCompleteDlgAct3 = DLG_ACT_COMPLETE;
                g_MQTTLocal = 0;
                // g_SWCount otherwise keeps its last value, which starts at 3.
                g_SWCount = 1;

                mBtSheetFloatSW3OpMode.dismiss();
                showSheetFloatAddDeviceName();

            }
        });

        view.findViewById(R.id.selectModel_SW2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCompleteDlgAct3 = DLG_ACT_COMPLETE;
                g_MQTTLocal = 0;
                g_SWCount = 2;

                mBtSheetFloatSW3OpMode.dismiss();
                showSheetFloatAddDeviceName();

            }
        });

        view.findViewById(R.id.selectModel_SW3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCompleteDlgAct3 = DLG_ACT_COMPLETE;
                g_MQTTLocal = 0;
                g_SWCount = 3;

                mBtSheetFloatSW3OpMode.dismiss();
                showSheetFloatAddDeviceName();

            }
        });

        view.findViewById(R.id.selectImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This import path leaves g_MQTTLocal at the 0 set when the sheet opened, unlike
                // the import on the connection-mode sheet, which sets 1.
                isCompleteDlgAct3 = DLG_ACT_COMPLETE;

                mBtSheetFloatSW3OpMode.dismiss();
                executeImport("0000");
            }
        });

        mBtSheetFloatSW3OpMode = new BottomSheetDialog(this);

        mBtSheetFloatSW3OpMode.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatSW3OpMode.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        BottomSheetBehavior sheetBehavior =                BottomSheetBehavior.from((View)view.getParent());
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatSW3OpMode.show();


        mBtSheetFloatSW3OpMode.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isCompleteDlgAct3 == DLG_ACT_INIT)
                {
                    g_DeviceName = "";
                    showToastMSG(getString(R.string.registrationcancel), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    showList();
                }
                mBtSheetFloatSW3OpMode  = null;
            }
        });

    }

    /**
     * Computes the subnet broadcast address from the current DHCP lease. It returns null when
     * getDhcpInfo gives no lease, and the IOException is only in the signature because of
     * getByAddress.
     */
    private InetAddress getFWBroadcastAddress() throws IOException {
        DhcpInfo dhcp = classWifi.getDhcpInfo();
        if (dhcp == null)
            return null;

        //값을 가져올때,  int로 가져와서 bit 연산을 직접함
        int quads = dhcp.ipAddress & dhcp.netmask;
        quads = quads | (~dhcp.netmask);

        // The lowest byte of the int becomes the first octet. For example, ipAddress 0x1701A8C0
        // with netmask 0x00FFFFFF gives 0x0001A8C0 | 0xFF000000 = 0xFF01A8C0, whose bytes C0, A8,
        // 01, FF become 192.168.1.255.
        byte[] quadrads = new byte[4];
        for (int k = 0; k < 4; k++)
           quadrads[k] = (byte) ((quads >> k * 8) & 0xFF);
        // getByAddress takes the four bytes as an IPv4 address without a lookup, and the address
        // it returns has no host name.
        return InetAddress.getByAddress(quadrads);
    }

    /*
     * Adds or imports a device from one screen, using bottom-sheet dialogs for a device name, a Wi-Fi
     * password or an import password, and g_DeviceType decides where each step leads. Types 1 and 2 go
     * to separate Bluetooth scan or import activities through startActivityForResult. Any other type
     * stays here: it picks an access point, then runs background tasks over the local network and
     * stores the device through DatabaseHelper. The fields carry state between steps, so g_DeviceName
     * and g_exportPW must be set before the steps that read them.
     */

            /**
             * Returns the SSID as WifiInfo reports it, which Android commonly wraps in double
             * quotes.
             */
            public static final String getWiFiSSID(Context context) {
                WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info=wifiManager.getConnectionInfo();
                return info.getSSID();
            }

    /**
     * Broadcasts the import password over UDP and waits for one reply. It returns 1 once any
     * datagram arrives and 0 on any exception, including the 3-second receive timeout. Layout: two
     * command bytes, two zero protocol-id bytes, then the trimmed g_exportPW from offset 4. The
     * rest of the 150-byte buffer stays zero, and the first 130 bytes are sent to port 6605.
     */
    private int sendUDPPWDevice() {
        try {
            InetAddress BroadcastAddr = getFWBroadcastAddress();
            DatagramSocket socket = new DatagramSocket();

            // msg_length is the write cursor into message, and after the four header bytes it is
            // 4, where the password begins.
            int msg_length=0;
            byte[] message = new byte[150];
            g_retMSG="";
            // command
            message[msg_length++]=0x1b;
            message[msg_length++]=(byte)0xef;

            // protocolid
            message[msg_length++]=0;
            message[msg_length++]=0;

            // Trimming drops spaces typed around the password: " abc " is sent as "abc" in bytes 4
            // to 6.
            String g_ExportPW_trim=g_exportPW.trim();
            System.arraycopy(g_ExportPW_trim.getBytes(), 0, message, msg_length, g_ExportPW_trim.length());

            // fixed-size packet of 130 bytes
            DatagramPacket packet = new DatagramPacket(message, 130, BroadcastAddr, UDP_SERVER_PORT);

            // A fresh unbound DatagramSocket gets a system-chosen local port, and the reply is
            // read from this same socket.
            socket.send(packet) ;
            // Must be set before receive. Without it receive blocks until a reply comes; with it a
            // silent device raises SocketTimeoutException, which the general catch turns into 0.
            socket.setSoTimeout(3000);//millsecond

            msg_length=132;
            for(int i=0;i<msg_length;i++)
            {
                message[i]=0;
            }
            // Up to 1024 bytes of the reply are kept, and a longer datagram is cut to the buffer
            // size.
            byte[] readBuf = new byte[1024];
            packet = new DatagramPacket(readBuf, readBuf.length);
            socket.receive(packet);

            byte[] recbuf = packet.getData();
            g_retMSG=new String(recbuf,0,packet.getLength());

            socket.close();
            // Success means only that some datagram arrived in time. Its content is left in
            // g_retMSG for the caller to check.
            return 1;

        } catch (SocketException e) {
            e.printStackTrace();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Shows the import-password sheet. Both the Next and Submit buttons reject an empty field and
     * hand the text to executeImport. Closing the sheet any other way resets g_DeviceName, shows a
     * cancel toast and calls showList.
     */
    public void showSheetFloatImport() {
        setTheme(R.style.AppThemeAlertDialog);
        mSheetFloatImport = new Dialog(this);
        mSheetFloatImport.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSheetFloatImport.setContentView(R.layout.sheet_floating_import_device);
        mSheetFloatImport.setCancelable(true);
        // Marks the sheet open and not yet submitted, and the dismiss listener relies on this
        // value.
        isCompleteDlgAct4=DLG_ACT_INIT;

        // lp copies the window's current attributes and changes only width and height, so applying
        // it later keeps every other window setting.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mSheetFloatImport.getWindow().getAttributes());
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        lp.height =  WindowManager.LayoutParams.WRAP_CONTENT;

        final EditText userInput = (EditText) mSheetFloatImport.findViewById(R.id.editTextDialogUserInput);
        userInput.setText("");
        userInput.selectAll();

        ImageButton BTClose=(ImageButton)mSheetFloatImport.findViewById(R.id.bt_close);
        BTClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSheetFloatImport.dismiss();
            }
        });
        Button BTStart=(Button)mSheetFloatImport.findViewById(R.id.btnNextStep);
        BTStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserInput = userInput.getText().toString();
                // An empty field keeps the sheet open and leaves the flag at 5.
                if(strUserInput.isEmpty()) {
                    showToastMSG(getString(R.string.dlgmustInputPassword),Toast.LENGTH_SHORT,TPOS_TOP);
                    return;
                }
                // The flag becomes 3 before dismiss() so the dismiss listener does not treat a
                // successful submit as a cancel. executeImport starts before the sheet closes.
                isCompleteDlgAct4=DLG_ACT_COMPLETE;
                executeImport(strUserInput);
                mSheetFloatImport.dismiss();
            }
        });

        final Button BTOK=(AppCompatButton)mSheetFloatImport.findViewById(R.id.submit);
        BTOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserInput = userInput.getText().toString();
                if(strUserInput.isEmpty()) {
                    showToastMSG(getString(R.string.dlgmustInputPassword),Toast.LENGTH_SHORT,TPOS_TOP);
                    return;
                }
                isCompleteDlgAct4=DLG_ACT_COMPLETE;
                executeImport(strUserInput);
                mSheetFloatImport.dismiss();
            }
        });

        mSheetFloatImport.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mSheetFloatImport.getWindow().setAttributes(lp);
        // Full width, content height, bottom gravity and a transparent window background give the
        // floating bottom-sheet look.
        mSheetFloatImport.getWindow().setGravity(Gravity.BOTTOM);
        mSheetFloatImport.show();

        mSheetFloatImport.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // A flag still at 5 means the sheet was closed by the close button or the back key
                // without a submit, which counts as a cancel.
                if(isCompleteDlgAct4==DLG_ACT_INIT) {
                    g_DeviceName="";

                    showToastMSG(getString(R.string.registrationcancel),Toast.LENGTH_SHORT,TPOS_BOTTOM);
                    showList();
                }
                // Cleared on every dismissal, so the field is non-null only while this sheet is
                // showing.
                mSheetFloatImport = null;
            }
        });
    }
    /**
     * Routes the import password by g_DeviceType. Type 1 opens SW3ImportActivity with request code
     * 810. Type 2 opens S3ImportActivity with device_type 2 and code 890. Any other type shows the
     * wait dialog and runs ImportPWSocketTask. g_exportPW is stored first so the intent extras and
     * the local path read the same value.
     */
    private void executeImport(String strUserInput) {
        g_exportPW=strUserInput;
        if(g_DeviceType==1) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            Intent intent = new Intent(mContext, SW3ImportActivity.class);
            intent.putExtra(
                    "device_exportpw",
                    g_exportPW
            );
            // The request code tells this import's result apart from the scan requests 800 and 888
            // when it comes back.
            startActivityForResult(intent, REQUEST_IMPORT_BLECODE);
        }
        else if(g_DeviceType==2) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            Intent intent = new Intent(mContext, S3ImportActivity.class);
            intent.putExtra(
                    "device_exportpw",
                    g_exportPW
            );
            intent.putExtra(
                    "device_type",
                    2
            );
            startActivityForResult(intent, REQUEST_IMPORT_S3BLECODE);
        }
        else {
            // The wait dialog is shown before the task starts, so it is visible for the whole
            // background exchange.
            LocalAddDeviceWaitDialog();
            // From API 11, executeOnExecutor runs the task on the shared thread pool instead of
            // queueing it behind other AsyncTasks on the serial executor. Older versions only
            // offer execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ImportPWSocketTask task = new ImportPWSocketTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ImportPWSocketTask().execute();
            }
        }
    }

    /**
     * Used by the name sheet for every type other than 0 and 2. It passes the chosen name and
     * g_SWCount under request code 800.
     */
    private void CallBLEScan() {
        Intent intent = new Intent(mContext, SW3ScanActivity.class);

        intent.putExtra(
                "device_name",
                g_DeviceName
        );
        intent.putExtra(
                "sw_count",
                g_SWCount
        );

        startActivityForResult(intent, REQUEST_CODE_SW3BLESCAN);
    }
    /**
     * Used for type 2. It passes the name and g_MQTTLocal under request code 888.
     */
    private void CallS3BLEScan() {
        Intent intent = new Intent(mContext, BLES3ScanActivity.class);

        intent.putExtra(
                "device_name",
                g_DeviceName
        );
        intent.putExtra(
                "device_local",
                g_MQTTLocal
        );
        startActivityForResult(intent, REQUEST_CODE_S3BLESCAN);
    }

    /**
     * Shows the device-name sheet with a type-specific default name pre-selected, so typing
     * replaces it. A non-empty name goes into g_DeviceName. After the sheet closes, type 0 moves
     * to access-point selection, type 2 to CallS3BLEScan and every other type to CallBLEScan.
     */
    public void showSheetFloatAddDeviceName() {
        setTheme(R.style.AppThemeAlertDialog);
        mSheetFloatAddDeviceName = new Dialog(this);
        mSheetFloatAddDeviceName.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSheetFloatAddDeviceName.setContentView(R.layout.sheet_floating_add_name);
        mSheetFloatAddDeviceName.setCancelable(true);
        isCompleteDlgAct5=DLG_ACT_INIT;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mSheetFloatAddDeviceName.getWindow().getAttributes());
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        lp.height =  WindowManager.LayoutParams.WRAP_CONTENT;

        final EditText userInput = (EditText) mSheetFloatAddDeviceName.findViewById(R.id.editTextDialogUserInput);
        userInput.setText("");
        if(g_DeviceType==1) {
            userInput.setText(R.string.dlgInputdevicenameSmartSwitchDefault);
        }
        else if(g_DeviceType==2) {
            userInput.setText(R.string.dlgInputdevicenameS3Default);
        }
        else {
            userInput.setText(R.string.dlgInputdevicenameDefault);
        }
        userInput.selectAll();

        ImageView imgWiFi=(ImageView)mSheetFloatAddDeviceName.findViewById(R.id.img_s1_status_blink);
        TextView S1_comment=(TextView)mSheetFloatAddDeviceName.findViewById(R.id.textViewInputdevicename);
        TextView txtBTUseGuide=(TextView)mSheetFloatAddDeviceName.findViewById(R.id.description);

        // Types 0 and 2 share one blink image and one guide text and differ only in the title.
        // Other types choose the image by g_SWCount, so 3 and also 5 both show sw3_status_blink.
        if(g_DeviceType==0) {
            imgWiFi.setImageResource(R.drawable.s1_status2_blink);
            S1_comment.setText(getString(R.string.dlgRegisterNewDeviceMsg));
            txtBTUseGuide.setText(getString(R.string.addDeviceName) + " " + getString(R.string.addDeviceNameEx1));
        }
        else if(g_DeviceType==2) {
            imgWiFi.setImageResource(R.drawable.s1_status2_blink);
            S1_comment.setText(getString(R.string.dlgRegisterNewS3Msg));
            txtBTUseGuide.setText(getString(R.string.addDeviceName) + " " + getString(R.string.addDeviceNameEx1));
        }
        else {
            if(g_SWCount==1) {
                imgWiFi.setImageResource(R.drawable.sw1_status_blink);
            }
            else if(g_SWCount==2) {
                imgWiFi.setImageResource(R.drawable.sw2_status_blink);
            }
            else {
                imgWiFi.setImageResource(R.drawable.sw3_status_blink);
            }
            txtBTUseGuide.setText(getString(R.string.addDeviceName) + " " + getString(R.string.addDeviceNameEx2));
            S1_comment.setText(getString(R.string.dlgRegisterNewSmartSwitchDeviceMsg));
        }
        // Each selected drawable must be an AnimationDrawable, or the cast throws before the sheet
        // is shown. The animation starts only after show().
        AnimationDrawable wifiAnima= (AnimationDrawable)imgWiFi.getDrawable();

        ImageButton BTClose=(ImageButton)mSheetFloatAddDeviceName.findViewById(R.id.bt_close);
        BTClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSheetFloatAddDeviceName.dismiss();
            }
        });
        Button BTStart=(Button)mSheetFloatAddDeviceName.findViewById(R.id.btnNextStep);
        BTStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserInput = userInput.getText().toString();
                if(strUserInput.isEmpty()) {
                    showToastMSG(getString(R.string.dlgmustInput),Toast.LENGTH_SHORT,TPOS_TOP);
                    return;
                }
                // Setting 3 before dismiss() keeps the listener from clearing g_DeviceName, which
                // the SSID or scan step started right after reads.
                isCompleteDlgAct5=DLG_ACT_COMPLETE;

                g_DeviceName=strUserInput;

                mSheetFloatAddDeviceName.dismiss();
                if(g_DeviceType==0) {
                    showSelectSSIDDLG();
                }
                else if(g_DeviceType==2) {
                    CallS3BLEScan();
                }
                else {
                    CallBLEScan();
                }
            }
        });

        final Button BTOK=(AppCompatButton)mSheetFloatAddDeviceName.findViewById(R.id.submit);
        BTOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserInput = userInput.getText().toString();
                if(strUserInput.isEmpty()) {
                    showToastMSG(getString(R.string.dlgmustInput),Toast.LENGTH_SHORT,TPOS_TOP);
                    return;
                }
                // Mirrors the Next button step for step, so both controls leave the same state.
                isCompleteDlgAct5=DLG_ACT_COMPLETE;

                g_DeviceName=strUserInput;

                mSheetFloatAddDeviceName.dismiss();
                if(g_DeviceType==0) {
                    showSelectSSIDDLG();
                }
                else if(g_DeviceType==2) {
                    CallS3BLEScan();
                }
                else {
                    CallBLEScan();
                }
            }
        });

        mSheetFloatAddDeviceName.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mSheetFloatAddDeviceName.getWindow().setAttributes(lp);
        mSheetFloatAddDeviceName.getWindow().setGravity(Gravity.BOTTOM);
        mSheetFloatAddDeviceName.show();

        wifiAnima.start();

        mSheetFloatAddDeviceName.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // A cancel also clears any name left from an earlier attempt.
                if(isCompleteDlgAct5==DLG_ACT_INIT) {
                    g_DeviceName="";

                    showToastMSG(getString(R.string.registrationcancel),Toast.LENGTH_SHORT,TPOS_BOTTOM);
                    showList();
                }
                mSheetFloatAddDeviceName = null;
            }
        });
    }

    /**
     * Builds the IPv4 broadcast address of the current Wi-Fi network from DHCP data. It returns
     * null when no DHCP data is available.
     */
    private static InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = classWifi.getDhcpInfo();
        if (dhcp == null) {
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The lowest byte goes first, matching DhcpInfo's layout where the first octet sits in the
        // low byte of the int.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Inserts one row through a new DatabaseHelper, with device_type fixed at 0. g_DeviceName and
     * sFWiFiSSID are read here as they stand, so they must already be set.
     */
    void InsertMQTTPlugDevice(String indevice_q) {
        ContentValues values = new ContentValues();
        DatabaseHelper db = new DatabaseHelper(mContext);

        values.put(
                "device_name",
                g_DeviceName
        );
        values.put(
                "device_ssid",
                sFWiFiSSID
        );
        values.put(
                "device_q",
                indevice_q
        );
        values.put(
                "device_type",
                0
        );
        db.insertNewConnection(values);

        return;
    }
    /**
     * Runs after the password sheet for type 0. The wait dialog is shown before MQTTBackSocketTask
     * starts, using the same executor choice as executeImport.
     */
    void addMQTTPlugDevice() {

        LocalAddDeviceWaitDialog();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MQTTBackSocketTask task = new MQTTBackSocketTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new MQTTBackSocketTask().execute();
        }
    }

    /**
     * Shows the Wi-Fi password sheet for selectedAP. Submitting stores the password and calls
     * addMQTTPlugDevice after closing; cancelling clears name and password and reconnects to
     * sCWiFiSSID.
     */
    public void showSheetFloatWifiPassword() {
        setTheme(R.style.AppThemeAlertDialog);
        mSheetFloatWifiPassword = new Dialog(this);
        mSheetFloatWifiPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSheetFloatWifiPassword.setContentView(R.layout.sheet_floating_wifi_password);
        mSheetFloatWifiPassword.setCancelable(true);
        isCompleteDlgAct6=DLG_ACT_INIT;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mSheetFloatWifiPassword.getWindow().getAttributes());
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        lp.height =  WindowManager.LayoutParams.WRAP_CONTENT;

        final InputMethodManager inputmm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Cleared before the sheet opens so a password from a previous attempt is not carried into
        // this one.
        g_SelectPW="";

        final EditText userInput = (EditText) mSheetFloatWifiPassword.findViewById(R.id.editTextDialogUserInput);
        userInput.setText("");
        userInput.selectAll();
        // Forces the keyboard open when the field gains focus and toggles it again when focus
        // leaves.
        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    inputmm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                else
                    inputmm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        TextView txtSSID=(TextView)mSheetFloatWifiPassword.findViewById(R.id.textSSID);
        // A null selectedAP shows an empty label.
        txtSSID.setText(selectedAP);

        final ImageView imgCWiFi=(ImageView)mSheetFloatWifiPassword.findViewById(R.id.img_connectwifi);
        AnimationDrawable noAuthAnima= (AnimationDrawable)imgCWiFi.getDrawable();

        ImageButton BTClose=(ImageButton)mSheetFloatWifiPassword.findViewById(R.id.bt_close);
        BTClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSheetFloatWifiPassword.dismiss();
            }
        });

        Button BTStart=(Button)mSheetFloatWifiPassword.findViewById(R.id.btnNextStep);
        BTStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserInput = userInput.getText().toString();
                if(strUserInput.isEmpty()) {
                    showToastMSG(getString(R.string.dlgmustInputPassword),Toast.LENGTH_SHORT,TPOS_TOP);
                    return;
                }
                // Flag and password are set before dismiss(), so the listener neither reconnects
                // nor clears g_SelectPW before addMQTTPlugDevice runs.
                isCompleteDlgAct6=DLG_ACT_COMPLETE;
                g_SelectPW=strUserInput;

                mSheetFloatWifiPassword.dismiss();
                addMQTTPlugDevice();
            }
        });

        final Button BTOK=(AppCompatButton)mSheetFloatWifiPassword.findViewById(R.id.submit);
        BTOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUserInput = userInput.getText().toString();
                if(strUserInput.isEmpty()) {
                    showToastMSG(getString(R.string.dlgmustInputPassword),Toast.LENGTH_SHORT,TPOS_TOP);
                    return;
                }
                isCompleteDlgAct6=DLG_ACT_COMPLETE;

                g_SelectPW=strUserInput;

                mSheetFloatWifiPassword.dismiss();
                addMQTTPlugDevice();
            }
        });

        mSheetFloatWifiPassword.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mSheetFloatWifiPassword.getWindow().setAttributes(lp);
        mSheetFloatWifiPassword.getWindow().setGravity(Gravity.BOTTOM);
        mSheetFloatWifiPassword.show();

        noAuthAnima.start();

        mSheetFloatWifiPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // On cancel, reConnectWiFi sends the phone back to the SSID saved when scanning
                // began, then the device list is shown again.
                if(isCompleteDlgAct6==DLG_ACT_INIT) {
                    g_DeviceName="";
                    g_SelectPW="";
                    reConnectWiFi();
                    showToastMSG(getString(R.string.registrationcancel),Toast.LENGTH_SHORT,TPOS_BOTTOM);
                    showList();
                }
                mSheetFloatWifiPassword = null;
            }
        });
    }

    void reConnectWiFi(){
        Utils.uSplugConnectWiFi(mContext, "", sCWiFiSSID, true, DO_CONNECT);
    }
    /**
     * Starts the access-point step for type 0. The current SSID is captured before the scan so a
     * cancelled password sheet can reconnect to it.
     */
    private void showSelectSSIDDLG() {
        mWifiList=new ArrayList<String>();
        mSPlugWifiList=new ArrayList<String>();

        String s = getWiFiSSID(mContext);
        sCWiFiSSID="";
        // The null check keeps sCWiFiSSID a non-null string for reConnectWiFi.
        if(s!=null)
            sCWiFiSSID = s;

        g_startscan=0;
        // startScan only asks the system for a scan and returns at once, so this method ends with
        // the progress dialog still open.
        classWifi.startScan();
        // progressDot and progressDot_comment are used without checks and must already be built
        // when this runs.
        mLoadHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDot_comment.setText(getString(R.string.deviceScanning));//progressing comment text
                progressDot.show();
            }
        });
    }

    /*
     * Lists the devices stored in the local iot table and opens the right control screen for a tapped
     * device. It also runs the add-device flow through a chain of dialogs. The user first picks a plug
     * access point in showSplugSSIDDialog, which joins it through Utils.uSplugConnectWiFi. Depending
     * on g_MQTTLocal, the flow then either offers the home Wi-Fi list (showSSIDDialog, then the
     * password sheet) or calls registerLocalMode, which shows a blocking progress dialog and starts
     * LocalModeSocketTask. showList turns every table row into a deviceListItem for the list adapter,
     * and ConnectListDevice routes a chosen item by device type and local flag.
     */

	
	/**
	 * Must run on the UI thread with mContext as a window context, because it inflates views and
	 * shows a dialog. The dialog is not cancelable, so the only way out is StopLoadingMsg. Its
	 * force-finish text only updates the log line and clears g_loadingDialog, leaving any running
	 * work to notice the flag.
	 */
	void LocalAddDeviceWaitDialog() {
		
		g_loadingDialog = true;
			
		 LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		 
		 ScrollView layout = (ScrollView) inflater.inflate(R.layout.dlg_progressdialog2,null);  

		loadingProgress = (ProgressBar) layout.findViewById(R.id.progressBar2); 

		ProgressLoadingProgMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Pro);
		ProgressLoadingProgMsg.setText(""); 

		ProgressLoadingLogMsg = (TextView) layout.findViewById(R.id.textViewProgressDialog2Log);
		ProgressLoadingLogMsg.setText(""); 

		ProgressLoadingComment = (TextView) layout.findViewById(R.id.textViewProgressDialog2);
		ProgressLoadingComment.setText(R.string.addingDevice); 

		ProgressLoadingFinish = (TextView) layout.findViewById(R.id.textViewProgressDialog2Finish);
		ProgressLoadingFinish.setText(R.string.ForceFinish); 

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
		
		builder.setTitle(R.string.addingDeviceTitle);
		
		builder.setView(layout);
		builder.setIcon(R.drawable.ic_memory_gray_24dp);
		builder.setCancelable(false);
				
		loadingDialog = builder.create();
		loadingDialog.show();

		ProgressLoadingFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
        			ProgressLoadingLogMsg.setText(getString(R.string.ForceFinishing));
        			g_loadingDialog = false;
                }});

	}
	
	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	void StopLoadingMsg() {
	 
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
	}
	
	void registerLocalMode() {
		
		// The dialog is shown first, so g_loadingDialog is already true when LocalModeSocketTask
		// begins.
		LocalAddDeviceWaitDialog();
		
		//Send Local Data
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LocalModeSocketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LocalModeSocketTask().execute();
		
	}
	
	/**
	 * Animates the bar from its current value to progressTo over 500 ms, slowing near the end; for
	 * example 20 to 60 moves quickly at first and eases into 60.
	 */
	private void setProgressAnimate(ProgressBar progressBar, int progressTo) {
	    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressTo);
	    animation.setDuration(500);
	    animation.setInterpolator(new DecelerateInterpolator());
	    animation.start();
	}
	
	void showSplugSSIDDialog() {
		
		// Copied into an array when the dialog opens, so later changes to mSPlugWifiList do not
		// reach this dialog.
		CharSequence[] WifiSSID = mSPlugWifiList.toArray(new String[mSPlugWifiList.size()]);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
	
		builder.setTitle(R.string.Select_SPlug);
		builder.setIcon(R.drawable.ic_signal_wifi_3_bar_gray_24dp);
	
		builder.setNegativeButton(R.string.dlgCancel,new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
		                              dialog.dismiss();
		                      }
		      });
		
		builder.setItems(WifiSSID, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	
			        // which is the tapped row's index into the same WifiSSID array shown by
			        // setItems.
			        selectedAP = WifiSSID[which].toString();
			        sFWiFiSSID = selectedAP;
			        
			        g_chk_splug = Utils.uSplugConnectWiFi(mContext, "", selectedAP, false, DO_CONNECT);
			        
					// A positive result continues the flow. The failure branches call
					// reConnectWiFi before showing the bottom failure message; only the
					// socket-error case passes extra detail and false as the last flag.
					if(g_chk_splug > 0) {
						
						if(g_MQTTLocal == 0) {

							showSSIDDialog();

						} else {
							
							registerLocalMode();
							
						}
						
					} else if(g_chk_splug == -1) {
	
						reConnectWiFi();
						
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), 
								getResources().getString(R.string.RegisterFailMsgWifi),
								"", true);
						
					} else {
					
						reConnectWiFi();
						
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), 
								getResources().getString(R.string.SocketError_register_connect2) + "\n\n" + 
								getResources().getString(R.string.RegisterFailMsgConnect2),
								getResources().getString(R.string.RegisterFailMsg2), false);

					}
					
					g_startscan = 1;
					
			    }
			
		});
	
		AlertDialog dialog = builder.create();
	
		dialog.show();
			
	}
		
	void showSSIDDialog() {
		
		// Follows the same pattern as the plug list. Cancel also calls reConnectWiFi, and the
		// positive button closes this dialog and calls showSelectSSIDDLG.
		CharSequence[] WifiSSID = mWifiList.toArray(new String[mWifiList.size()]);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
	
		builder.setTitle(R.string.dlgselectWiFi2);
		builder.setIcon(R.drawable.ic_signal_wifi_3_bar_gray_24dp);
	
		builder.setNegativeButton(R.string.dlgCancel,new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
			                  dialog.dismiss();
		                      reConnectWiFi();
		                      }
		      });
		
		builder.setPositiveButton(R.string.btnRescanWifi,new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
			                  dialog.dismiss();		
				    		  showSelectSSIDDLG();

		                      }
		      });
		
		
		builder.setItems(WifiSSID, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	
			        selectedAP = WifiSSID[which].toString();
			        // Stored in g_SelectSSID before showSheetFloatWifiPassword is called.
			        g_SelectSSID = selectedAP;
			        
			        showSheetFloatWifiPassword();
			    	
			    }
			
		});
	
		AlertDialog dialog = builder.create();
	
		dialog.show();
			
	}
	
	/**
	 * Removes every row from the iot table, so showList will then show the empty-list text.
	 */
	void DeleteTest() {
		mdbh.executeQuery("DELETE FROM iot ;");
	}
	
	/**
	 * Inserts one fixed row through a new DatabaseHelper instead of mdbh; device_type "0" makes
	 * ConnectListDevice treat it as a plug.
	 */
	void InsertTest() {
		ContentValues cvalues = new ContentValues();
		DatabaseHelper dB = new DatabaseHelper(mContext);
		
		cvalues.put("device_name", "PSW");
		cvalues.put("device_q", "1234");
		cvalues.put("device_type", "0");
		dB.insertNewConnection(cvalues);
		
	}
	
	private void showList() {
				
		deviceList = new ArrayList<deviceListItem>();		
		deviceList.clear();
		
		Cursor device_list = mdbh.selectQuery("SELECT * FROM iot");
	
		// Defaults to the empty-list text. Inside the loop it is cleared and the count line is
		// rewritten for each row; the count comes from the cursor, so every pass writes the same
		// text.
		DeviceBackground_comment.setText(getString(R.string.DeviceNoList));
	
		devices_info.setText("");
	
		if (device_list != null && device_list.getCount() != 0) {
			
			if (device_list.moveToFirst()) {
			    do {
			    	DeviceBackground_comment.setText("");
			    	devices_info.setText(String.valueOf(device_list.getCount()) + " " + getString(R.string.nDevicesRegistered));
		    	
			    	deviceListItem item = new deviceListItem();

		            // Every column named here must exist in the iot table. getColumnIndex returns
		            // -1 for an unknown name, and reading index -1 throws.
		            item.setSno(device_list.getString(device_list.getColumnIndex("id")));
		            item.setDeviceName(device_list.getString(device_list.getColumnIndex("device_name")));
		    		item.setDeviceQ(device_list.getString(device_list.getColumnIndex("device_q")));
		    		item.setsVersion(device_list.getString(device_list.getColumnIndex("sversion")));
		    		item.setDeviceType(device_list.getInt(device_list.getColumnIndex("device_type")));		            
		    		item.setDeviceLocal(device_list.getInt(device_list.getColumnIndex("device_local")));
		    		item.setDeviceSSID(device_list.getString(device_list.getColumnIndex("device_ssid")));
		            item.setDeviceME(device_list.getInt(device_list.getColumnIndex("device_me")));
		            
		            item.setble_hashkey(device_list.getString(device_list.getColumnIndex("ble_hashkey")));
		            item.setble_mac(device_list.getString(device_list.getColumnIndex("ble_mac")));
		            item.setbridge_name(device_list.getString(device_list.getColumnIndex("bridge_name")));
		            item.setbridge_mac(device_list.getString(device_list.getColumnIndex("bridge_mac")));
		            item.setbridge_hashkey(device_list.getString(device_list.getColumnIndex("bridge_hashkey")));

		    		item.setsw_count(device_list.getInt(device_list.getColumnIndex("sw_count")));		            
		    		item.setsw1_use(device_list.getInt(device_list.getColumnIndex("sw1_use")));
		    		item.setsw2_use(device_list.getInt(device_list.getColumnIndex("sw2_use")));
		    		item.setsw3_use(device_list.getInt(device_list.getColumnIndex("sw3_use")));

		    		item.setDeviceName1(device_list.getString(device_list.getColumnIndex("switch_name1")));
		    		item.setDeviceName2(device_list.getString(device_list.getColumnIndex("switch_name2")));
		    		item.setDeviceName3(device_list.getString(device_list.getColumnIndex("switch_name3")));
		    		
		    		item.setdisp_order(device_list.getInt(device_list.getColumnIndex("disp_order")));

		    		item.setbridge_s3_sno(device_list.getInt(device_list.getColumnIndex("bridge_s3_sno")));
		
		            deviceList.add(item);
			        
			    } while (device_list.moveToNext());
			}
			
		}
		
		device_list.close();

		deviceListAdapter arrayAdapter = new deviceListAdapter(mContext, deviceList, true);
		list.setAdapter(arrayAdapter);

	}
	
	/**
	 * Type 1 opens SW3MainActivity and type 2 opens S3MainActivity, both with request code 999
	 * after progressDot is shown. Any other type is a plug: a local flag of 1 selects PlugUI,
	 * anything else selects MqttPlugUI, and that activity is not started here. Instead, a
	 * CallMQTTUITask or CallUITask is launched, chosen by the local flag.
	 */
	public void ConnectListDevice(deviceListItem item) {

		int iLocal = item.getDeviceLocal();

		if(item.getDeviceType() == 1) {
			g_i = new Intent(mContext, SW3MainActivity.class);
	
			g_i.putExtra("sno", item.getSno());
			g_i.putExtra("device_name", item.getDeviceName());
			g_i.putExtra("switch_name1", item.getDeviceName1());
			g_i.putExtra("switch_name2", item.getDeviceName2());
			g_i.putExtra("switch_name3", item.getDeviceName3());
			g_i.putExtra("device_blemac", item.getble_mac());
			g_i.putExtra("device_ble_hashkey", item.getble_hashkey());
			
			g_i.putExtra("S3device_q", item.getDeviceQ());
			// Put as an int here, but the plug branch puts iMe as a String, so each receiving
			// screen must read the matching type.
			g_i.putExtra("iMe", item.getDeviceME());
			g_i.putExtra("iLocal", item.getDeviceLocal());
			g_i.putExtra("sw_count", item.getsw_count());
			
	    	progressDot_comment.setText(getString(R.string.deviceconnecting));
	    	progressDot.show();
	    	
	    	startActivityForResult(g_i, REQUEST_CODE);
	    	
		} else if(item.getDeviceType() == 2) {

			g_i = new Intent(mContext, S3MainActivity.class);
			
			g_i.putExtra("sno", item.getSno());
			g_i.putExtra("device_blemac", item.getble_mac());
			g_i.putExtra("device_ble_hashkey", item.getble_hashkey());			
			g_i.putExtra("device_name", item.getDeviceName());
			g_i.putExtra("device_ssid", item.getDeviceSSID());
			g_i.putExtra("device_q", item.getDeviceQ());
			g_i.putExtra("iMe", item.getDeviceME());
			g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
			g_i.putExtra("iLocal", item.getDeviceLocal());			

	    	progressDot_comment.setText(getString(R.string.deviceconnecting));
	    	progressDot.show();
	    	
	    	startActivityForResult(g_i, REQUEST_CODE);
	    	
	    	// Set after the S3 screen is launched; the SW3 branch leaves g_LSSID unchanged.
	    	g_LSSID = item.getDeviceSSID();
	    	
		} else {
			
			if(iLocal == 1) {		
				g_i = new Intent(mContext, PlugUI.class);
				// Called before sCWiFiSSID is copied into the intent below.
				RenewCurrentSSID();
				
			} else {
				g_i = new Intent(mContext, MqttPlugUI.class);
			}
			
			int iMe = item.getDeviceME();
	
			g_i.putExtra("sno", item.getSno());
			g_i.putExtra("device_name", item.getDeviceName());
			g_i.putExtra("device_ssid", item.getDeviceSSID());
			g_i.putExtra("device_q", item.getDeviceQ());
			g_i.putExtra("iMe", String.valueOf(iMe));
			g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
			
			g_LSSID = item.getDeviceSSID();
	
			iLocal = item.getDeviceLocal();
	
			// A local flag other than 0 or 1 starts no task, so the plug intent is built and then
			// left unused.
			if(iLocal == 0) {
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new CallMQTTUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new CallMQTTUITask().execute();
				
			} else if(iLocal == 1) {
			
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new CallUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new CallUITask().execute();
				
			}

		}
		
	}
	
	/**
	 * Builds no intent. It only picks CallMQTTUITask or CallUITask from the item's local flag, the
	 * same choice made in ConnectListDevice's plug branch.
	 */
	public void CallStartActivity(deviceListItem item) {
        
		int iLocal = item.getDeviceLocal();

		if(iLocal == 0) {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new CallMQTTUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new CallMQTTUITask().execute();
			
		} else if(iLocal == 1) {
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new CallUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new CallUITask().execute();
			
		}
		
	}
		
	/**
	 * Always returns 1 whatever the item; it reads sVersion, and its only effect is resetting
	 * iWaitCheck to 0.
	 */
	public int CheckVersion(deviceListItem item) {

		int	iRetVersion = 1;
		
		String sVersion = item.getsVersion();
			
		iWaitCheck = 0;
		
		return iRetVersion;
		
	}

    /*
     * Shows an options sheet for one device from the list and sends each option to a screen that
     * matches the device's type. showBottomSheetOptionList reads the name, sequence number, type, iMe
     * and local flag from the list item. It hides the rows that the type, Android level or iMe value
     * rules out, then wires click handlers that dismiss the sheet and either open another sheet or
     * build an intent in the shared field g_i. Type 1 and type 2 screens are started here with request
     * code 900, while type 0 screens go through CallStartActivity. The sheet field is cleared when the
     * dialog is dismissed.
     */
    /**
     * Its fields hold the state that the options sheet and its click handlers share: the intent being
     * built, the last selected SSID and the sheet that is open now.
     */


    /**
     * Builds and shows the options sheet for one list item. Its steps run in this order: inflate,
     * set the title, hide unsupported rows, attach handlers, create the dialog, expand it, show
     * it, then register the dismiss listener. The handlers use the values read once into final
     * locals for branching, but they call the item's getters again when clicked to fill the
     * extras.
     */
    public void showBottomSheetOptionList(deviceListItem deviceItem) {
        // If a sheet behavior is already expanded, it is collapsed before the new sheet is built.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Inflated with no parent, so the view is not attached to anything until setContentView
        // hands it to the dialog further down.
        View view = this.getLayoutInflater().inflate(R.layout.sheet_list_device_option, null);
        // Kept in final locals because the anonymous click listeners below are inner classes and
        // can only capture final or effectively final locals.
        final String CurrentDeviceName = deviceItem.getDeviceName();
        final String SequenceNumber = deviceItem.getSno();
        // DeviceType picks the family: 0 uses the SAP_S1 screens, 1 the SAP_SW3 screens and 2 the
        // SAP_S3 screens. Any other value gets only the error toast from each option handler.
        final int DeviceType = deviceItem.getDeviceType();
        // iMe is only ever compared with 1. Any other value, including 0 or a negative number,
        // hides rows below and blocks the type 0 actions.
        final int iMe = deviceItem.getDeviceME();

        // These rows are looked up once so their visibility can be set. The click handlers look up
        // the same ids again when they attach listeners.
        LinearLayout lytOptionTimeS = (LinearLayout) view.findViewById(R.id.lyt_OptionTimeS);
        LinearLayout lytOptionTimeR = (LinearLayout) view.findViewById(R.id.lyt_OptionTimeR);
        LinearLayout lytOptionTimeT = (LinearLayout) view.findViewById(R.id.lyt_OptionTimeT);
        LinearLayout lytOptionTimeZ = (LinearLayout) view.findViewById(R.id.lyt_OptionTimeZ);
        LinearLayout lytOptionExport = (LinearLayout) view.findViewById(R.id.lyt_OptionExport);
        LinearLayout lytOptionUpgrade = (LinearLayout) view.findViewById(R.id.lyt_OptionUpgrade);
        LinearLayout lytOnlineConfig = (LinearLayout) view.findViewById(R.id.lyt_OnlineConfig);
        TextView mTitle = (TextView) view.findViewById(R.id.textOptionDlgDeviceName);
        mTitle.setText(CurrentDeviceName);


        // Hide the options that the device type, Android version or ownership does not support
        if (DeviceType == 1)
        {
            // Only type 1 can show the online-config row. The other two branches hide it
            // explicitly, so the layout default never decides its visibility.
            lytOnlineConfig.setVisibility(View.VISIBLE);

            // Below API 21 the export row is hidden. The export handler checks the level again and
            // shows a toast if that path is ever reached.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                lytOptionExport.setVisibility(View.GONE);
            // For type 1 with iMe not 1, export and online config are hidden. The four time rows
            // and upgrade stay visible and open the SW3 screens, because those handlers do not
            // test iMe.
            if (iMe != 1) {
                lytOptionExport.setVisibility(View.GONE);
                lytOnlineConfig.setVisibility(View.GONE);
                showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
            }

        } else if (DeviceType == 2) {
            // Type 2 example: iMe 0 and local 1 hides online config, export and upgrade and shows
            // the toast. That leaves name edit, delete and the four time rows, which still start
            // the S3 screens because their handlers do not test iMe.
            lytOnlineConfig.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                lytOptionExport.setVisibility(View.GONE);

            if (iMe != 1) {
                lytOptionExport.setVisibility(View.GONE);
                showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
            }
            // A local type 2 device loses only the upgrade row. Export still depends only on the
            // API level and iMe.
            if (deviceItem.getDeviceLocal()==1) {
                lytOptionUpgrade.setVisibility(View.GONE);
            }
        } else
        {
            // Type 0 and any unknown type land here. With iMe not 1, every device-specific row is
            // hidden, leaving only name edit and delete. There is no API-level check in this
            // branch, and the type 0 export handler has none either.
            lytOnlineConfig.setVisibility(View.GONE);
            if (iMe != 1) {
                lytOptionTimeS.setVisibility(View.GONE);
                lytOptionTimeR.setVisibility(View.GONE);
                lytOptionTimeT.setVisibility(View.GONE);
                lytOptionTimeZ.setVisibility(View.GONE);
                lytOptionExport.setVisibility(View.GONE);
                lytOptionUpgrade.setVisibility(View.GONE);
                showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
            }
        }

        (view.findViewById(R.id.deleteDeviceBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete closes this sheet first, then passes the name, sequence number and item
                // to the confirmation sheet.
                mBtSheetDeviceOptions.dismiss();
                showBottomSheetDeleteDevice(CurrentDeviceName, SequenceNumber, deviceItem);
            }
        });

        (view.findViewById(R.id.lyt_OptionEditName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetDeviceOptions.dismiss();
                // Edit name receives the whole item; none of the values read above are passed
                // separately.
                showSheetFloatEdit(deviceItem);
            }
        });


        (view.findViewById(R.id.lyt_OptionTimeS)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetDeviceOptions.dismiss();
                // Time S handler. Type 0 needs iMe 1; otherwise a fail sheet is shown and nothing
                // is started, although g_i has already been replaced by a new TimeS intent.
                if (DeviceType == 0) {
                    g_i = new Intent(mContext, TimeS.class);

                    if (iMe == 1) {
                        g_i.putExtra("sno", deviceItem.getSno());
                        // Type 0 screens get iMe as a String and device_local as "1" or "0", while
                        // the type 1 and 2 screens below get ints. The receiving screen must read
                        // each key with the matching getter type, or it gets null or the default
                        // value.
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", deviceItem.getDeviceName());
                        g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                        if (deviceItem.getDeviceLocal()==1) {
                            g_i.putExtra("device_local", "1");
                            // RenewCurrentSSID runs before sCWiFiSSID is copied below, so whatever
                            // it leaves in that field is what the screen receives. Non-local
                            // devices get the field as it already stood.
                            RenewCurrentSSID();
                        } else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", deviceItem.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = deviceItem.getDeviceSSID();
                        // The intent is not started here. CallStartActivity is called with the
                        // item only after g_i and g_LSSID are set, so any extra added later must
                        // go before this call.
                        CallStartActivity(deviceItem);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    // Type 1 opens its schedule screen with no iMe check. Its extras use the keys
                    // iLocal and S3device_q, unlike type 2's device_q, and add the three switch
                    // names and sw_count.
                    g_i = new Intent(mContext, SW3ScheduleActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("switch_name1", deviceItem.getDeviceName1());
                    g_i.putExtra("switch_name2", deviceItem.getDeviceName2());
                    g_i.putExtra("switch_name3", deviceItem.getDeviceName3());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_i.putExtra("S3device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("sw_count",deviceItem.getsw_count());
                    // returnMain is 1 for every type 1 and type 2 screen except the two BLE export
                    // screens, which get no such extra.
                    g_i.putExtra("returnMain",1);
                    // Every type 1 and type 2 screen uses request code 900, so a result handler
                    // cannot tell from the code alone which option returned.
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else if (DeviceType == 2) {
                    // Type 2 sends device_q, device_ssid, sCWiFiSSID and iLocal, and records the
                    // SSID in g_LSSID as the type 0 path does.
                    g_i = new Intent(mContext, S3ScheduleActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_LSSID = deviceItem.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else {
                    // Reached only when DeviceType is outside 0 to 2. For such an item, the
                    // visibility rules above applied the type 0 branch.
                    showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
                }


            }
        });
        (view.findViewById(R.id.lyt_OptionTimeR)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time R handler. It uses the same three-way split and extras as Time S, with
                // TimeR, SW3RepeatActivity and S3RepeatActivity as the targets.
                mBtSheetDeviceOptions.dismiss();
                if (DeviceType == 0) {
                    g_i = new Intent(mContext, TimeR.class);
                    if (iMe == 1) {
                        g_i.putExtra("sno", deviceItem.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", deviceItem.getDeviceName());
                        g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                        if (deviceItem.getDeviceLocal()==1) {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        } else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", deviceItem.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = deviceItem.getDeviceSSID();
                        CallStartActivity(deviceItem);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    g_i = new Intent(mContext, SW3RepeatActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("switch_name1", deviceItem.getDeviceName1());
                    g_i.putExtra("switch_name2", deviceItem.getDeviceName2());
                    g_i.putExtra("switch_name3", deviceItem.getDeviceName3());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_i.putExtra("S3device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("sw_count",deviceItem.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else if (DeviceType == 2) {
                    g_i = new Intent(mContext, S3RepeatActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_LSSID = deviceItem.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
                }


            }
        });
        (view.findViewById(R.id.lyt_OptionTimeT)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time T handler. It follows the same pattern, with TimeT, SW3TimerActivity and
                // S3TimerActivity as the targets.
                mBtSheetDeviceOptions.dismiss();
                if (DeviceType == 0) {
                    g_i = new Intent(mContext, TimeT.class);
                    if (iMe == 1) {
                        g_i.putExtra("sno", deviceItem.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", deviceItem.getDeviceName());
                        g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                        if (deviceItem.getDeviceLocal()==1) {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        } else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", deviceItem.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = deviceItem.getDeviceSSID();
                        CallStartActivity(deviceItem);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    g_i = new Intent(mContext, SW3TimerActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("switch_name1", deviceItem.getDeviceName1());
                    g_i.putExtra("switch_name2", deviceItem.getDeviceName2());
                    g_i.putExtra("switch_name3", deviceItem.getDeviceName3());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_i.putExtra("S3device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("sw_count",deviceItem.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else if (DeviceType == 2) {
                    g_i = new Intent(mContext, S3TimerActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_LSSID = deviceItem.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
                }


            }
        });
        (view.findViewById(R.id.lyt_OptionTimeZ)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time Z handler. It follows the same pattern, with TimeZ, SW3TimeZoneActivity and
                // S3TimeZoneActivity as the targets. Only the order of the extras differs here,
                // and an Intent does not depend on that order.
                mBtSheetDeviceOptions.dismiss();
                if (DeviceType == 0) {
                    g_i = new Intent(mContext, TimeZ.class);
                    if (iMe == 1) {
                        g_i.putExtra("sno", deviceItem.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", deviceItem.getDeviceName());
                        g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                        if (deviceItem.getDeviceLocal()==1)
                        {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        }
                        else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", deviceItem.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = deviceItem.getDeviceSSID();
                        CallStartActivity(deviceItem);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    g_i = new Intent(mContext, SW3TimeZoneActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("switch_name1", deviceItem.getDeviceName1());
                    g_i.putExtra("switch_name2", deviceItem.getDeviceName2());
                    g_i.putExtra("switch_name3", deviceItem.getDeviceName3());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_i.putExtra("S3device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("sw_count",deviceItem.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else if (DeviceType == 2) {
                    g_i = new Intent(mContext, S3TimeZoneActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_LSSID = deviceItem.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
                }

            }
        });
        (view.findViewById(R.id.lyt_OptionExport)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetDeviceOptions.dismiss();

                // Export handler. Type 0 opens another sheet instead of an activity, and with iMe
                // 1 it does no API-level check.
                if (DeviceType == 0) {
                    if (iMe == 1) {
                        mBtSheetDeviceOptions.dismiss();
                        showBottomSheetExportDevice(deviceItem);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                }
                else if (DeviceType == 2) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // BLES3Export gets device_local as an int, unlike the "1"/"0" string used
                        // for type 0, and gets no returnMain extra.
                        g_i = new Intent(mContext, BLES3Export.class);
                        g_i.putExtra("sno", deviceItem.getSno());
                        g_i.putExtra("device_name", deviceItem.getDeviceName());

                        g_i.putExtra("device_blemac", deviceItem.getble_mac());
                        g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                        g_i.putExtra("device_q",deviceItem.getDeviceQ());
                        g_i.putExtra("iMe",deviceItem.getDeviceME());
                        g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_i.putExtra("device_local", deviceItem.getDeviceLocal());



                        mBtSheetDeviceOptions.dismiss();
                        startActivityForResult(g_i, REQUEST_OPTIONCODE);

                    } else {
                        showToastMSG(getString(R.string.deviceExportnotAvailable), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    }

                }
                else if (DeviceType == 1) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // Type 1 export sends the switch names and sw_count but no SSID extras. It
                        // keys the value as device_q, while the SW3 time screens get the same
                        // value under S3device_q.
                        g_i = new Intent(mContext, BLEExport.class);
                        g_i.putExtra("sno", deviceItem.getSno());
                        g_i.putExtra("device_name", deviceItem.getDeviceName());
                        g_i.putExtra("switch_name1", deviceItem.getDeviceName1());
                        g_i.putExtra("switch_name2", deviceItem.getDeviceName2());
                        g_i.putExtra("switch_name3", deviceItem.getDeviceName3());
                        g_i.putExtra("device_blemac", deviceItem.getble_mac());
                        g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                        g_i.putExtra("sw_count", deviceItem.getsw_count());
                        g_i.putExtra("iMe",deviceItem.getDeviceME());
                        g_i.putExtra("device_q",deviceItem.getDeviceQ());
                        g_i.putExtra("iLocal",deviceItem.getDeviceLocal());

                        mBtSheetDeviceOptions.dismiss();
                        startActivityForResult(g_i, REQUEST_OPTIONCODE);

                    } else {
                        showToastMSG(getString(R.string.deviceExportnotAvailable), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    }

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
                }
            }
        });
        (view.findViewById(R.id.lyt_OptionUpgrade)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetDeviceOptions.dismiss();
                // Upgrade handler. Type 0 uses the same iMe check and CallStartActivity route as
                // the time options, with PlugFWUpdate as the target.
                if (DeviceType == 0) {
                    g_i = new Intent(mContext, PlugFWUpdate.class);
                    if (iMe == 1) {
                        g_i.putExtra("sno", deviceItem.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", deviceItem.getDeviceName());
                        g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                        if (deviceItem.getDeviceLocal()==1)
                        {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        }
                        else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", deviceItem.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = deviceItem.getDeviceSSID();
                        CallStartActivity(deviceItem);

                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    // Type 1 firmware update goes to SW3DfuActivity with the same extras as the
                    // SW3 time screens.
                    g_i = new Intent(mContext, SW3DfuActivity.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("switch_name1", deviceItem.getDeviceName1());
                    g_i.putExtra("switch_name2", deviceItem.getDeviceName2());
                    g_i.putExtra("switch_name3", deviceItem.getDeviceName3());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("iLocal",deviceItem.getDeviceLocal());
                    g_i.putExtra("S3device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("sw_count",deviceItem.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);

                } else if (DeviceType == 2) {
                    // Type 2 firmware update keys the local flag as device_local (an int) and
                    // includes returnMain, while the type 2 time screens key it as iLocal.
                    g_i = new Intent(mContext, S3PlugFWUpdate.class);
                    g_i.putExtra("sno", deviceItem.getSno());
                    g_i.putExtra("device_name", deviceItem.getDeviceName());
                    g_i.putExtra("device_blemac", deviceItem.getble_mac());
                    g_i.putExtra("device_ble_hashkey", deviceItem.getble_hashkey());
                    g_i.putExtra("device_q",deviceItem.getDeviceQ());
                    g_i.putExtra("iMe",deviceItem.getDeviceME());
                    g_i.putExtra("device_ssid", deviceItem.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("device_local", deviceItem.getDeviceLocal());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, REQUEST_OPTIONCODE);
                } else {
                    showToastMSG(getString(R.string.deviceMEError2), Toast.LENGTH_SHORT, TPOS_TOP);
                }
            }
        });
        (view.findViewById(R.id.lyt_OnlineConfig)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetDeviceOptions.dismiss();
                // The online-config row is visible only for type 1 with iMe 1, and this handler
                // passes the whole item to showBottomBLEBridge without checking again.
                showBottomBLEBridge(deviceItem);
            }
        });


        // A new dialog is created on every call. The handlers above refer to the field, so when
        // clicked they act on whichever instance the field holds then.
        mBtSheetDeviceOptions = new BottomSheetDialog(this);
        mBtSheetDeviceOptions.setContentView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, the sheet's window is marked with a translucent status bar flag,
            // matching the guard.
            mBtSheetDeviceOptions.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The inflated view only gets a parent after setContentView, so this lookup must follow
        // it. BottomSheetBehavior.from throws if that parent has no bottom-sheet behavior.
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from((View) view.getParent());
        // Expanding before show makes the sheet open at full height instead of at its peek height.
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBtSheetDeviceOptions.show();

        // Registered after show. Once the sheet is dismissed, the field reads null, so code
        // elsewhere can treat null as meaning that no options sheet is open.
        mBtSheetDeviceOptions.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetDeviceOptions = null;
            }
        });
    }

    /*
     * Manages a list of devices stored in the SQLite table "iot" for an AppCompatActivity screen,
     * using bottom-sheet dialogs to rename, delete or export one device and a ListView of bridge-type
     * rows (device_type 2). Each sheet method first collapses the activity's own sheet (mBehavior),
     * inflates its layout and wires its buttons. It stores the dialog in a field that the dialog's
     * dismiss listener clears, and after a change it calls showList to reload. The selected bridge is
     * shared through g_S3SNO, g_S3DeviceQ and g_S3DeviceName: ConnectS3ListDevice sets the id,
     * GetS3DeviceName looks up the name for that id, and S3Check_Toggle shows or clears it. mBehavior,
     * mContext, mdbh and the S3 views are dereferenced without checks, so they must be assigned before
     * any of these methods run.
     */

    /**
     * Opens the rename sheet prefilled from the item; saving writes to the "iot" row whose id
     * equals the item's sno.
     */
    private void showSheetFloatEdit(deviceListItem deviceItem) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        String DeviceName = deviceItem.getDeviceName();
        final String dSequenceNumber = deviceItem.getSno();
        String SwitchName1 = deviceItem.getDeviceName1();
        String SwitchName2 = deviceItem.getDeviceName2();
        String SwitchName3 = deviceItem.getDeviceName3();
        Integer sw_count = deviceItem.getsw_count();
        final Integer DeviceType = deviceItem.getDeviceType();
        final View view = getLayoutInflater().inflate(R.layout.sheet_floating_edit_name, null);
        LinearLayout EditSwitchName = view.findViewById(R.id.LayoutSwitchName);
        EditSwitchName.setVisibility(View.VISIBLE);
        LinearLayout layoutSwitchName1 = view.findViewById(R.id.LayoutSwitchName1);
        LinearLayout layoutSwitchName2 = view.findViewById(R.id.LayoutSwitchName2);
        LinearLayout layoutSwitchName3 = view.findViewById(R.id.LayoutSwitchName3);
        final TextInputEditText editTextSwitchName1 = view.findViewById(R.id.editTextSwitchName1);
        final TextInputEditText editTextSwitchName2 = view.findViewById(R.id.editTextSwitchName2);
        final TextInputEditText editTextSwitchName3 = view.findViewById(R.id.editTextSwitchName3);
        TextView labelSwitchName1 = view.findViewById(R.id.labelSwitchName1);
        TextView labelSwitchName2 = view.findViewById(R.id.labelSwitchName2);
        TextView labelSwitchName3 = view.findViewById(R.id.labelSwitchName3);

        editTextSwitchName1.setText(SwitchName1);
        editTextSwitchName2.setText(SwitchName2);
        editTextSwitchName3.setText(SwitchName3);

        // For type 1 the visible rows depend on sw_count. With 1, only row 2 shows, labelled
        // Relay1. With 2, rows 1 and 3 show, labelled Relay1 and Relay2. Any other count shows all
        // three rows. Hidden rows keep their prefilled text, which is still read, checked and
        // saved.
        if (DeviceType == 1) {
            switch (sw_count) {
                case 1:
                    layoutSwitchName1.setVisibility(View.GONE);
                    layoutSwitchName2.setVisibility(View.VISIBLE);
                    layoutSwitchName3.setVisibility(View.GONE);
                    labelSwitchName1.setText(getString(R.string.SmartSwitchBtnName));
                    labelSwitchName2.setText(getString(R.string.Relay1));
                    labelSwitchName3.setText(getString(R.string.SmartSwitchBtnName));
                    break;

                case 2:
                    layoutSwitchName1.setVisibility(View.VISIBLE);
                    layoutSwitchName2.setVisibility(View.GONE);
                    layoutSwitchName3.setVisibility(View.VISIBLE);
                    labelSwitchName1.setText(getString(R.string.Relay1));
                    labelSwitchName2.setText(getString(R.string.SmartSwitchBtnName));
                    labelSwitchName3.setText(getString(R.string.Relay2));
                    break;

                default:
                    layoutSwitchName1.setVisibility(View.VISIBLE);
                    layoutSwitchName2.setVisibility(View.VISIBLE);
                    layoutSwitchName3.setVisibility(View.VISIBLE);
                    labelSwitchName1.setText(getString(R.string.Relay1));
                    labelSwitchName2.setText(getString(R.string.Relay2));
                    labelSwitchName3.setText(getString(R.string.Relay3));
            }
        } else {
            // All other device types edit only the device name.
            layoutSwitchName1.setVisibility(View.GONE);
            layoutSwitchName2.setVisibility(View.GONE);
            layoutSwitchName3.setVisibility(View.GONE);
        }

        final EditText userInput = view.findViewById(R.id.editTextDialogUserInput);
        userInput.setText(DeviceName);
        // The old name starts selected, so typing replaces it.
        userInput.selectAll();


        ImageButton bt_close_float = view.findViewById(R.id.bt_close);
        bt_close_float.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatEdit.dismiss();
            }
        });

        final View.OnClickListener nextStepListener;
        Button btnDialogNextStep = view.findViewById(R.id.btnNextStep);
        // This listener and the submit_editName listener below run the same validate-and-save
        // steps.
        btnDialogNextStep.setOnClickListener(nextStepListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String newDeviceName = userInput.getText().toString();
                String switchName1 = editTextSwitchName1.getText().toString();
                String switchName2 = editTextSwitchName2.getText().toString();
                String switchName3 = editTextSwitchName3.getText().toString();

                // device_name is always written; switch_name1..3 are written only for type 1, so
                // other types leave those columns as they were.
                ContentValues cv = new ContentValues();
                cv.put("device_name", newDeviceName);
                if (DeviceType == 1) {
                    cv.put("switch_name1", switchName1);
                    cv.put("switch_name2", switchName2);
                    cv.put("switch_name3", switchName3);
                }

                if (DeviceType == 1) {
                    // Type 1 needs all three switch fields non-empty, visible or not; any empty
                    // field shows a toast and keeps the sheet open.
                    if (newDeviceName.isEmpty() || switchName1.isEmpty() || switchName2.isEmpty() || switchName3.isEmpty()) {
                        showToastMSG(getString(R.string.dlgmustInput), Toast.LENGTH_SHORT, TPOS_TOP);
                    } else {
                        // A fresh helper is made for each save.
                        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
                        // The where clause is built by concatenation, e.g. sno "5" gives "id = 5".
                        String strSql = "id = " + dSequenceNumber;
                        dbHelper.db.update("iot", cv, strSql, null);
                        // Dismissing first and then calling showList makes the renamed entry
                        // appear in the reloaded list.
                        mBtSheetFloatEdit.dismiss();
                        showList();
                    }
                } else {
                    if (newDeviceName.isEmpty()) {
                        showToastMSG(getString(R.string.dlgmustInput), Toast.LENGTH_SHORT, TPOS_TOP);
                    } else {
                        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
                        String strSql = "id = " + dSequenceNumber;
                        dbHelper.db.update("iot", cv, strSql, null);
                        mBtSheetFloatEdit.dismiss();
                        showList();
                    }
                }
            }
        });

        AppCompatButton Note_Button = (AppCompatButton) view.findViewById(R.id.submit_editName);
        Note_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newDeviceName = userInput.getText().toString();
                String switchName1 = editTextSwitchName1.getText().toString();
                String switchName2 = editTextSwitchName2.getText().toString();
                String switchName3 = editTextSwitchName3.getText().toString();

                ContentValues cv = new ContentValues();
                cv.put("device_name", newDeviceName);
                if (DeviceType == 1) {
                    cv.put("switch_name1", switchName1);
                    cv.put("switch_name2", switchName2);
                    cv.put("switch_name3", switchName3);
                }

                if (DeviceType == 1) {
                    if (newDeviceName.isEmpty() || switchName1.isEmpty() || switchName2.isEmpty() || switchName3.isEmpty()) {
                        showToastMSG(getString(R.string.dlgmustInput), Toast.LENGTH_SHORT, TPOS_TOP);
                    } else {
                        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
                        String strSql = "id = " + dSequenceNumber;
                        dbHelper.db.update("iot", cv, strSql, null);
                        mBtSheetFloatEdit.dismiss();
                        showList();
                    }
                } else {
                    if (newDeviceName.isEmpty()) {
                        showToastMSG(getString(R.string.dlgmustInput), Toast.LENGTH_SHORT, TPOS_TOP);
                    } else {
                        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
                        String strSql = "id = " + dSequenceNumber;
                        dbHelper.db.update("iot", cv, strSql, null);
                        mBtSheetFloatEdit.dismiss();
                        showList();
                    }
                }

            }
        });

        // The listeners above read mBtSheetFloatEdit only when clicked, and by then this
        // assignment has run.
        mBtSheetFloatEdit = new BottomSheetDialog(SMainActivity.this);

        mBtSheetFloatEdit.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBtSheetFloatEdit.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // view.getParent() is the sheet container, which exists only after setContentView; it is
        // made transparent and forced to expanded.
        View parent = (View) view.getParent();
        parent.setBackgroundColor((SMainActivity.this.getResources().getColor(android.R.color.transparent)));
        BottomSheetBehavior.from(parent).setState(BottomSheetBehavior.STATE_EXPANDED);
        mBtSheetFloatEdit.show();
        // Clearing the field on dismiss drops the reference to the closed dialog.
        mBtSheetFloatEdit.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatEdit = null;
            }
        });

    }

    /**
     * Shows a confirmation sheet for currentDevice. Confirming removes the device by type, then
     * dismisses and reloads the list.
     */
    public void showBottomSheetDeleteDevice(final String currentDevice, final String dSequenceNumber, final deviceListItem deviceItem) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_delete_device, null);
        final Integer DeviceType = deviceItem.getDeviceType();

        ((TextView) view.findViewById(R.id.currentDevice)).setText(currentDevice);

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatDelete.dismiss();
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 2 (bridge) deletion receives the whole item; all other types are deleted by
                // sno alone.
                if (DeviceType == 2) {
                    DeleteS3Device(dSequenceNumber, deviceItem);
                } else {
                    DeletePlugDevice(dSequenceNumber);
                }
                mBtSheetFloatDelete.dismiss();
                showList();
            }
        });

        mBtSheetFloatDelete = new BottomSheetDialog(SMainActivity.this);
        mBtSheetFloatDelete.setContentView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBtSheetFloatDelete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) view.getParent()).setBackgroundColor((SMainActivity.this.getResources().getColor(android.R.color.transparent)));
        mBtSheetFloatDelete.show();
        mBtSheetFloatDelete.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatDelete = null;
            }
        });
    }

    /**
     * Returns nextInt(endnum) + startnum, so values run from startnum to startnum + endnum - 1;
     * endnum must be positive or nextInt throws IllegalArgumentException. A new SecureRandom is
     * made on each call.
     */
    public int getRandom(int endnum, int startnum) {
        return new SecureRandom().nextInt(endnum) + startnum;
    }


    /**
     * Shows an export sheet with the device name and a new password while a ServerUDPSocketTask
     * runs in the background; both buttons stop the task.
     */
    public void showBottomSheetExportDevice(deviceListItem dlistitem) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getLayoutInflater().inflate(R.layout.sheet_floating_export, null);

        // One task per sheet, declared final so both button listeners can stop it.
        final ServerUDPSocketTask taskExportServer = new ServerUDPSocketTask();

        g_dListItems = dlistitem;
        // four-digit export password
        g_exportPW = String.valueOf(getRandom(9, 0)).trim() + String.valueOf(getRandom(9, 0)).trim() + String.valueOf(getRandom(9, 0)).trim() + String.valueOf(getRandom(9, 0)).trim();

        ((TextView) view.findViewById(R.id.currentDeviceExport)).setText(g_dListItems.getDeviceName());
        ((TextView) view.findViewById(R.id.PasswordExport)).setText(g_exportPW);

        // Close calls kill() and cancel(true), then hide(); hide() does not trigger the dismiss
        // listener, so mBtSheetFloatExport keeps its reference.
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskExportServer.kill();
                taskExportServer.cancel(true);
                mBtSheetFloatExport.hide();
            }
        });

        // Confirm stops the task the same way, then dismisses the sheet and reloads the list.
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskExportServer.kill();
                taskExportServer.cancel(true);
                mBtSheetFloatExport.dismiss();

                showList();
            }
        });

        mBtSheetFloatExport = new BottomSheetDialog(SMainActivity.this);
        mBtSheetFloatExport.setContentView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBtSheetFloatExport.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) view.getParent()).setBackgroundColor((SMainActivity.this.getResources().getColor(android.R.color.transparent)));
        mBtSheetFloatExport.show();
        mBtSheetFloatExport.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatExport = null;
            }
        });


        // The task starts only after the sheet is shown. On API 11 and above it runs on
        // THREAD_POOL_EXECUTOR, so it runs in parallel with other AsyncTasks instead of on the
        // serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            taskExportServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            taskExportServer.execute();

    }

    /**
     * A check of 0 turns the toggle on and shows g_S3DeviceName, so that name should be loaded by
     * GetS3DeviceName beforehand. Any other value turns the toggle off, blanks the title and
     * clears g_S3SNO.
     */
    private void S3Check_Toggle(int check) {
        if (check == 0) {
            S3toggleStart.setChecked(true);
            TextViewS3toggleTitle.setText(g_S3DeviceName);
        } else {
            S3toggleStart.setChecked(false);
            TextViewS3toggleTitle.setText("");
            g_S3SNO = "";
        }
    }

    /**
     * Marks the given item as the selected bridge: it turns the toggle on, shows the item's name
     * in the primary color and stores its sno and device_q.
     */
    public void ConnectS3ListDevice(deviceListItem dlistitem) {
        Integer isLocal = dlistitem.getDeviceLocal();
        Integer DeviceType = dlistitem.getDeviceType();


        //타이틀 바꿔주기
        S3toggleStart.setChecked(true);
        TextViewS3toggleTitle.setTextColor( getResources().getColor(R.color.colorPrimary));
        TextViewS3toggleTitle.setText(dlistitem.getDeviceName());

        g_S3SNO = dlistitem.getSno();
        g_S3DeviceQ = dlistitem.getDeviceQ();
    }

    /**
     * Reads device_name for the row with id g_S3SNO. When the cursor is empty or cannot move to
     * the first row, the name is set to "".
     */
    void GetS3DeviceName()
    {
        String strselect = "SELECT * FROM iot where id = " + g_S3SNO;

        Cursor myCursor = new DatabaseHelper(mContext).selectQuery(strselect);
        if(myCursor != null && myCursor.getCount() != 0) {
            if(myCursor.moveToFirst()) {
                g_S3DeviceName = myCursor.getString(myCursor.getColumnIndex("device_name"));
            }else{
                g_S3DeviceName = "";
            }
        } else {
            g_S3DeviceName = "";
        }
        myCursor.close();

    }

    /**
     * Rebuilds S3deviceList from rows with device_type 2 and device_local 0 and attaches a new
     * adapter; with no rows the adapter gets an empty list and the description says no bridge is
     * registered.
     */
    void GetS3List()
    {
        S3deviceList = new ArrayList<deviceListItem>();
        S3deviceList.clear();

        //리스트 목록 조회
        String strselect = "SELECT * FROM iot  where device_type = 2 AND device_local = 0";

        Cursor myCursor = mdbh.selectQuery(strselect);
        if(myCursor != null && myCursor.getCount() != 0) {
            // The description text depends only on whether the query returned any row.
            TextViewS3ListDescription.setText(getString(R.string.SmartBridge_config_Description2));

            if(myCursor.moveToFirst()) {
                do{
                    DeviceBackground_comment.setText("");
                    deviceListItem mylist = new deviceListItem();
                    mylist.setSno(myCursor.getString(myCursor.getColumnIndex("id")));
                    mylist.setDeviceName(myCursor.getString(myCursor.getColumnIndex("device_name")));
                    mylist.setDeviceQ(myCursor.getString(myCursor.getColumnIndex("device_q")));
                    mylist.setsVersion(myCursor.getString(myCursor.getColumnIndex("sversion")));
                    mylist.setDeviceType(myCursor.getInt(myCursor.getColumnIndex("device_type")));
                    mylist.setDeviceLocal(myCursor.getInt(myCursor.getColumnIndex("device_local")));
                    mylist.setDeviceSSID(myCursor.getString(myCursor.getColumnIndex("device_ssid")));
                    mylist.setDeviceME(myCursor.getInt(myCursor.getColumnIndex("device_me")));
                    mylist.setble_hashkey(myCursor.getString(myCursor.getColumnIndex("ble_hashkey")));
                    mylist.setble_mac(myCursor.getString(myCursor.getColumnIndex("ble_mac")));
                    mylist.setbridge_name(myCursor.getString(myCursor.getColumnIndex("bridge_name")));
                    mylist.setbridge_mac(myCursor.getString(myCursor.getColumnIndex("bridge_mac")));
                    mylist.setbridge_hashkey(myCursor.getString(myCursor.getColumnIndex("bridge_hashkey")));
                    mylist.setsw_count(myCursor.getInt(myCursor.getColumnIndex("sw_count")));
                    mylist.setsw1_use(myCursor.getInt(myCursor.getColumnIndex("sw1_use")));
                    mylist.setsw2_use(myCursor.getInt(myCursor.getColumnIndex("sw2_use")));
                    mylist.setsw3_use(myCursor.getInt(myCursor.getColumnIndex("sw3_use")));
                    mylist.setdisp_order(myCursor.getInt(myCursor.getColumnIndex("disp_order")));
                    // The query already requires device_local = 0, so every row read here passes
                    // this check.
                    if (myCursor.getInt(myCursor.getColumnIndex("device_local")) != 1) {
                        S3deviceList.add(mylist);
                    }

                }while(myCursor.moveToNext());
            }
        } else {
            TextViewS3ListDescription.setText(getString(R.string.DeviceNoRegisteredBridge));
        }
        myCursor.close();

        // A new adapter is created on each call, so the ListView always shows the list built by
        // this call.
        deviceS3ListAdapter iAdapter = new deviceS3ListAdapter(mContext, S3deviceList, IsWhiteControlBack);
        S3list.setAdapter(iAdapter);

    }

    private void showBottomBLEBridge(deviceListItem item) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        final View view = getLayoutInflater().inflate(R.layout.sheet_floating_bridge_config, null);

        S3list = view.findViewById(R.id.device_list);

        final TextView textViewS3toggle = (TextView) view.findViewById(R.id.textViewS3toggle);
        textViewS3toggle.setText(getString(R.string.NotUse));
        TextViewS3toggleTitle = view.findViewById(R.id.TextViewS3toggleTitle);
        TextViewS3ListDescription =  view.findViewById(R.id.description2);
        S3toggleStart = view.findViewById(R.id.S3toggleStart);

        S3toggleStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()) {
                    if (g_S3SNO.isEmpty()) {
                        TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
                        TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                    }
                    else {
                        TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    textViewS3toggle.setText(getString(R.string.Use));
                    textViewS3toggle.setTextColor(getResources().getColor(R.color.colorControlActivated));
                }
                else {
                    g_S3SNO = "";
                    g_S3DeviceQ = "";
                    TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
                    TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                    textViewS3toggle.setText(getString(R.string.NotUse));
                    textViewS3toggle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
                }
            }
        });

        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatBridge.dismiss();
            }
        });

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (S3toggleStart.isChecked() && g_S3SNO.isEmpty()) {
                    showToastMSG("선택된 장치 없음",Toast.LENGTH_SHORT,TPOS_CENTER);
                }
                else {
                    ContentValues contentValues = new ContentValues();
                    if (S3toggleStart.isChecked()) {
                        contentValues.put("device_local", 0);
                    } else {
                        contentValues.put("device_local", 1);
                    }

                    if (!g_S3SNO.isEmpty()) contentValues.put("bridge_s3_sno",Integer.parseInt(g_S3SNO));
                    contentValues.put("device_q",g_S3DeviceQ);
                    DatabaseHelper dbHelper = new DatabaseHelper(mContext);
                    String whereArgs = "id = " + g_SW1SNO;
                    dbHelper.db.update("iot", contentValues, whereArgs, null);
                    dbHelper.close();
                    mBtSheetFloatBridge.dismiss();
                    showList();
                }
            }
        });

        g_SW1SNO = item.getSno();
        g_S3SNO = Integer.toString(item.getbridge_s3_sno());
        g_S3DeviceQ = item.getDeviceQ();
        GetS3DeviceName();
        if (item.getDeviceLocal() == 0) {
            S3toggleStart.setChecked(true);
            if (g_S3DeviceName.isEmpty()) TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
            else TextViewS3toggleTitle.setText(g_S3DeviceName);
            TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else {
            S3toggleStart.setChecked(false);
            TextViewS3toggleTitle.setText(getString(R.string.DeviceNoBridge));
            TextViewS3toggleTitle.setTextColor(getResources().getColor(R.color.colorTextBlackDim2));
            g_S3SNO = "";
            g_S3DeviceQ = "";
        }
        GetS3List();

        mBtSheetFloatBridge = new BottomSheetDialog(this);
        mBtSheetFloatBridge.setContentView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatBridge.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        mBtSheetFloatBridge.show();
        mBtSheetFloatBridge.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBtSheetFloatBridge = null;
            }
        });
    }

    void ShowBLEBridgeConfig(deviceListItem item) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.dlg_s3option, null);

        g_S3DeviceName = "";

        S3list = scrollView.findViewById(R.id.device_list);
        S3toggleStart = scrollView.findViewById(R.id.S3toggleStart);

        // 토글 버튼의 이벤트 리스너 등록
        S3toggleStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!buttonView.isChecked()){
                    // 스위치가 꺼짐
                    S3toggleStart.setText("");
                }
            }
        });

        g_SW1SNO = item.getSno();
        g_S3SNO = Integer.toString(item.getbridge_s3_sno());
        g_S3DeviceQ = item.getDeviceQ();
        GetS3DeviceName();
        S3Check_Toggle(item.getDeviceLocal());
        GetS3List();

        dlgBLEBridgeConfig = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog)
                .setTitle(getString(R.string.BLEGatewayConfig))
                .setIcon(R.drawable.ic_alarm_gray_24dp)
                .setView(scrollView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContentValues contentValues = new ContentValues();
                        if (S3toggleStart.isChecked()) {
                            contentValues.put("device_local", 0);
                        } else {
                            contentValues.put("device_local", 1);
                        }
                        DatabaseHelper dbHelper = new DatabaseHelper(mContext);

                        if (!g_S3SNO.isEmpty()) contentValues.put("bridge_s3_sno",Integer.parseInt(g_S3SNO));
                        contentValues.put("device_q",g_S3DeviceQ);
                        String whereArgs = "id = " + g_SW1SNO;
                        dbHelper.db.update("iot", contentValues, whereArgs, null);
                        dbHelper.close();
                        dialog.dismiss();
                        showList();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        dlgBLEBridgeConfig.show();
    }


    void DeletePlugDevice(String sno) {
        String query = "DELETE FROM iot WHERE id = " + sno + " ;";
        DatabaseHelper sqliteHelper = new DatabaseHelper(mContext);
        sqliteHelper.executeQuery(query);
    }



    void DeleteS3Device(String sno, deviceListItem item) {
        String deviceQ = item.getDeviceQ();

        ContentValues contentValues = new ContentValues();
        contentValues.put("device_q", "");
        contentValues.put("device_local", 1);

        DatabaseHelper dbHelper = new DatabaseHelper(mContext);
        String whereArgs = "device_q = ?";
        dbHelper.db.update("iot", contentValues, whereArgs, new String[]{deviceQ});

        String query = "DELETE FROM iot WHERE id = " + sno + " ;";
        DatabaseHelper sqliteHelper = new DatabaseHelper(mContext);
        sqliteHelper.executeQuery(query);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_S3BLESCAN:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),2,data.getIntExtra("device_local", 0));
                    }
                    else if(data.getStringExtra("result").equals("Registration Fail Select Wifi"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),getString(R.string.AddingDeviceSelect_deviceName3) + " " + getString(R.string.RegisterFailMsgWifi),getString(R.string.RegisterFailMsg2),false);
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),getString(R.string.AddingDeviceSelect_deviceName3) + " " + getString(R.string.comRegisterFail),getString(R.string.RegisterFailMsg2),false);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    }
                }
                break;
            case REQUEST_IMPORT_S3BLECODE:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),2,data.getIntExtra("device_local", 0));
                    }
                    else if(data.getStringExtra("result").equals("PasswordError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail3),"",true);
                    }
                    else if(data.getStringExtra("result").equals("RegCommunicationError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else if(data.getStringExtra("result").equals("DuplicationAddress"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail4),"",true);
                    }
                    else if(data.getStringExtra("result").equals("Insert Fail"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    }
                }
                break;
            case REQUEST_CODE_S3BLEFWUPDATE:
                if (resultCode != Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    }
                }
                break;
            case REQUEST_IMPORT_BLECODE:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),1,data.getIntExtra("sw_count", 3));
                    }
                    else if(data.getStringExtra("result").equals("PasswordError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail3),"",true);
                    }
                    else if(data.getStringExtra("result").equals("RegCommunicationError"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else if(data.getStringExtra("result").equals("DuplicationAddress"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail4),"",true);
                    }
                    else if(data.getStringExtra("result").equals("Insert Fail"))
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail2),"",true);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    }
                }
                break;
            case REQUEST_CODE_SW3BLESCAN:
                if (resultCode == Activity.RESULT_OK) {
                    if(data.getStringExtra("result").equals("Completed"))
                    {
                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle),getString(R.string.dlgAddOKDevice),getString(R.string.msgRegCompleted),data.getStringExtra("device_name"),1,data.getIntExtra("sw_count", 3));
                    }
                    else
                    {
                        showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.AddingDeviceSelect_deviceName2) + " " + getString(R.string.comRegisterFail),"",true);
                    }
                }
                else {
                    if(data.getStringExtra("result").equals("Location permisssion")) {
                        Check_LocationPermissionBLE();
                    }
                    else {
                        showToastMSG(getString(R.string.registrationcancel), Toast.LENGTH_SHORT, TPOS_BOTTOM);
                    }
                }
                break;
            default:
                break;
        }
        progressDot.hide();
        showList();
    }


    private class ServerUDPSocketTask extends AsyncTask<String, Integer, Integer> {
        DatagramSocket serverSocket;
        String LMsg;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            showRetMSG(LMsg);
        }

        @Override
        protected Integer doInBackground(String... params) {
            boolean RetData;
            try {
                g_bKeepRunning = true;
                serverSocket = new DatagramSocket(UDP_SERVER_PORT, InetAddress.getByName("0.0.0.0"));
                serverSocket.setBroadcast(true);
                byte[] message = new byte[1024];
                serverSocket.setSoTimeout(2000);
                DatagramPacket packet = new DatagramPacket(message, message.length);
                LMsg = "Start";
                while(g_bKeepRunning) {
                    RetData = false;
                    try
                    {
                        serverSocket.receive(packet);
                        RetData = true;
                    }
                    catch (java.net.SocketTimeoutException e)
                    {
                        System.out.println("Timeout reached!!! " + e);
                    }
                    if(isCancelled() ){
                        LMsg = "Stop";
                        break;
                    }

                    if(RetData) {
                        byte[] recBuf = packet.getData();
                        String msg = new String(packet.getData());
                        System.out.println("RECEIVED: " + packet.getLength() + " bytes");
                        InetAddress address = packet.getAddress();
                        int port = packet.getPort();

                        //디바이스명 회신
                        if(recBuf[0] == (byte)(27) && recBuf[1] == (byte)(238) && recBuf[2] == (byte)(0) && recBuf[3] == (byte)(0))  { // 명칭 회신
                            String returnMsg  = g_dListItems.getDeviceName();
                            byte[] sendBuf = returnMsg.getBytes();
                            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, address, port);
                            serverSocket.send(sendPacket);
                            LMsg = msg;
                        }
                        else if(recBuf[0] == (byte)(27) && recBuf[1] == (byte)(239) && recBuf[2] == (byte)(0) && recBuf[3] == (byte)(0))  { // 비밀번호 비교
                            String PW1,PW2,PW3,PW4,rPW;
                            PW1 = String.valueOf(Character.toChars(recBuf[4]));
                            PW2 = String.valueOf(Character.toChars(recBuf[5]));
                            PW3 = String.valueOf(Character.toChars(recBuf[6]));
                            PW4 = String.valueOf(Character.toChars(recBuf[7]));
                            rPW = PW1.trim() + PW2.trim() + PW3.trim() + PW4.trim();

                            String returnMsg;
                            if(g_exportPW.equals(rPW) ) {
                                returnMsg  = "OK,";
                                returnMsg += g_dListItems.getDeviceName().trim() + "," + g_dListItems.getDeviceSSID().trim()+ "," + g_dListItems.getDeviceQ().trim()+ "," + String.valueOf(g_dListItems.getDeviceType()).trim()+ ","  + String.valueOf(g_dListItems.getDeviceLocal()).trim()  ;
                            }
                            else {
                                returnMsg = "ERRPW,";
                            }
                            byte[] sendBuf = returnMsg.getBytes();
                            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, address, port);
                            serverSocket.send(sendPacket);
                        }
                        else {
                            int temp1, temp2, temp3, temp4;
                            temp1 = recBuf[0] & 0x000000ff;
                            temp2 = recBuf[1] & 0x000000ff;
                            temp3 = recBuf[2] & 0x000000ff;
                            temp4 = recBuf[3] & 0x000000ff;
                            LMsg = "FAIL," + String.valueOf(temp1) + "," + String.valueOf(temp2) + String.valueOf(temp3) + ","  + String.valueOf(temp4) ;
                            byte[] sendBuf = LMsg.getBytes();
                            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, address, port);
                            serverSocket.send(sendPacket);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if(serverSocket != null){
                serverSocket.close();
            }
            return 0;
        }
        public void kill(){
            g_bKeepRunning = false;
            LMsg = "Start Kill";
        }
    }

    /*
     * Runs the three background steps of adding a device. CallUITask keeps trying to join the Wi-Fi
     * network named "L" plus g_LSSID and launches g_i for a result once that SSID is current.
     * CallMQTTUITask waits for any network and then starts g_i as a non-local device.
     * LocalModeSocketTask joins sFWiFiSSID, trades one UDP datagram with the device, keeps the reply
     * in g_strRData and saves it as a device row. Each task reports to the UI thread through
     * publishProgress codes, and g_loadingDialog is the shared flag that makes the local task stop
     * with -10 once it is cleared.
     */

    /**
     * Progress codes: 1 hides the spinner and shows the failure sheet with the three strings set
     * in doInBackground, 2 shows the spinner, and any other code (99 on success) just hides it.
     */
    private class CallUITask extends AsyncTask<String, Integer, Integer> {
        private String LogTitle;
        private String LogMsg;
        private String LogMsg2;

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            if (values[0].intValue() == 1) {
                progressDot.hide();
                showBottomFailMSG(LogTitle, LogMsg, LogMsg2, true);


            } else if (values[0].intValue() == 2) {
                progressDot_comment.setText(getString(R.string.deviceconnecting));
                progressDot.show();
            } else {
                progressDot.hide();
            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {


            LogTitle = ""; LogMsg = ""; LogMsg2 = "";

            g_check_loop=1;

            publishProgress(2);

            // i runs from 0 to 5, so there are six attempts, each waiting 300 ms before the
            // connect request and 1 s after it.
            for(int i=0;i<=5;i++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A positive result still has to be confirmed by the SSID check below, -1 ends the
                // task at once with the not-found message, and any other value just retries.
                int rv = Utils.uSplugConnectWiFi(mContext, "L", g_LSSID, false, DO_CONNECT);
                if (rv > 0) {
                    // The current SSID is compared in double quotes, so for g_LSSID "ABC" it must
                    // equal "\"LABC\"".
                    if (Utils.getCSSID(mContext).equals("\"L" + g_LSSID + "\"")) {

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Request code 999 identifies this launch when the result comes back; code
                        // 99 then hides the spinner.
                        startActivityForResult(g_i, REQUEST_CODE);
                        publishProgress(99);
                        return 0;
                    }
                } else if(rv == -1){

                    LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
                    LogMsg = getString(R.string.dlgeditDeviceNotFound);
                    LogMsg2 = getString(R.string.RegisterFailMsgWifi);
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

            // Reached only after all six attempts failed to join the network.
            LogTitle = getString(R.string.dlgeditDeviceNotFoundTitle);
            LogMsg = getString(R.string.dlgeditDeviceNotFound);
            LogMsg2 = getString(R.string.dlgeditDeviceNotFound_2);
            publishProgress(1);
            return 0;
        }
    }

    /**
     * Uses the same progress codes as CallUITask: 1 shows the failure sheet, 2 the spinner, and
     * anything else hides it.
     */
    private class CallMQTTUITask extends AsyncTask<String, Integer, Integer> {
        private String LogTitle;
        private String LogMsg;
        private String LogMsg2;

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            if (values[0].intValue() == 1) {
                progressDot.hide();
                showBottomFailMSG(LogTitle, LogMsg, LogMsg2, true);


            } else if (values[0].intValue() == 2) {
                progressDot_comment.setText(getString(R.string.deviceconnecting));
                progressDot.show();
            } else {
                progressDot.hide();
            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {


            LogTitle = ""; LogMsg = ""; LogMsg2 = "";

            // Marks the launched device as not local, the opposite of the "1" that
            // LocalModeSocketTask stores.
            g_i.putExtra("device_local", "0");

            g_check_loop=1;

            publishProgress(2);

            // i starts at 1 and the task fails once a check misses with i above 5, so connectivity
            // is checked six times, about one second apart.
            for(int i=1;;i++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Any connection type counts here; only the not-connected state keeps the loop
                // waiting.
                if(Utils.getConnectivityStatus(mContext)!= Utils.TYPE_NOT_CONNECTED){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startActivity(g_i);
                    publishProgress(99);
                    return 0;
                }

                publishProgress(2);

                if(i>5){
                    LogTitle = getString(R.string.SocketErrorTitle);
                    LogMsg = getString(R.string.SocketError3);
                    LogMsg2 = getString(R.string.SocketError3_2);
                    publishProgress(1);
                    return 0;
                }

                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Progress code 1 redraws the loading bar from iStep, LogMsg and LogMsg2; any other code ends
     * the task, succeeding only if LMsg is "LANCONF_OK" and the flag is still set.
     */
    private class LocalModeSocketTask extends AsyncTask<String, Integer, Integer> {

        private String LMsg;
        private String LMsg2;
        private String LogMsg;
        private String LogMsg2;
        /**
         * Percentage shown on the bar: 10 per attempt, 20 to 41 while joining Wi-Fi, 50 to 80
         * during the exchange, then 90 to 100 while finishing.
         */
        private int iStep;

        String tmpString;

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            if(values[0].intValue()==1) {
                int nV = iStep;
                setProgressAnimate(loadingProgress, nV);

                ProgressLoadingProgMsg.setText(String.format("%d%%", nV));
                ProgressLoadingLogMsg.setText(LogMsg);
                ProgressLoadingComment.setText(getString(R.string.addingDevice) + "\n" + LogMsg2);
            } else if ((LMsg.indexOf("LANCONF_OK")>=0) && (g_loadingDialog == true)){

                StopLoadingMsg();

                DatabaseHelper database  = new DatabaseHelper(mContext); // database handler
                ContentValues rowValues = new ContentValues();

                // Reconnects Wi-Fi before the database work.
                reConnectWiFi();

                // The key is the first 10 characters of the device reply; substring throws if the
                // reply is shorter.
                tmpString = g_strRData.substring(0, 10);

                // Single quotes are doubled so the key cannot end the SQL string, and the % on
                // both sides match any device_q that contains the key.
                Cursor res = database.selectQuery("SELECT * FROM iot where device_q like '%" + tmpString.replace("'", "''") +"%'");

                // No earlier row: insert a new one marked local ("1") and show the normal
                // completion message.
                if((res==null) || (res.getCount() == 0)) {

                    rowValues.put("device_name", g_DeviceName);
                    rowValues.put("device_q", g_strRData);
                    rowValues.put("device_ssid", sFWiFiSSID);
                    rowValues.put("device_local", "1");

                    database.insertNewConnection(rowValues);

                    showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle), getString(R.string.dlgAddOKDevice), getString(R.string.msgRegCompleted), g_DeviceName, 0, 1);

                } else {
                    // Only the first matching row is deleted by id and replaced, and the message
                    // adds that the old device was removed.
                    if (res.moveToFirst()) {
                        String id = res.getString(res.getColumnIndex("id"));
                        res.getString(res.getColumnIndex("device_name"));

                        database.executeQuery("DELETE FROM iot WHERE id = " + id + " ;");

                        rowValues.put("device_name", g_DeviceName);
                        rowValues.put("device_q", g_strRData);
                        rowValues.put("device_ssid", sFWiFiSSID);
                        rowValues.put("device_local", "1");
                        database.insertNewConnection(rowValues);

                        showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle), getString(R.string.dlgAddOKDevice) + "\n"+  getString(R.string.msgRegCompleted), getString(R.string.DeleteOldDevice), g_DeviceName, 0, 1);

                    }
                }

                // Cleared so that the registration counts as finished and no later check sees it
                // as still running.
                g_loadingDialog = false;

                showList(); //전체 디바이스를 보여줌

            } else {
                // Three failure cases: flag set and no second line (the last argument is true),
                // flag set with a second line, or flag cleared, which shows the generic
                // could-not-complete text.
                StopLoadingMsg();
                reConnectWiFi();
                if(g_loadingDialog && (LMsg2 == "")) {
                    showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),LMsg,"",true);
                } else if(g_loadingDialog){
                    //failure message display
                    showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), LMsg, LMsg2, false);
                } else {
                    showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getString(R.string.SocketError_register_complte2), getString(R.string.RegisterFailMsg2), false);
                }
                g_loadingDialog = false;

            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            int nChk = 0;
            int nCount3 = 0;

            LogMsg = "";
            LogMsg2 = "";

            // Each attempt resets the bar to 10% and shows its count, e.g. "(2)" on the second
            // try.
            do {
                nCount3++;
                iStep = 10;
                String sTMP = String.format("%d", nCount3);
                LogMsg = getString(R.string.connecting) + " (" +  sTMP +")";
                publishProgress(1);
                SystemClock.sleep(500);
                nChk = setSPlugLocalConfiguration();

                // 에러 검사

                if ((nChk >= 0) || (MAX_CHKSTAT_APPLY2 < nCount3)) {
                    // Stops on success (nChk 0) or after the fourth attempt, when
                    // MAX_CHKSTAT_APPLY2 (3) is less than nCount3 (4).
                    break;
                }

                if (g_loadingDialog == false) {
                    // Cancelled between attempts: -10 falls to the last else below and gives the
                    // generic failure text.
                    nChk = -10;
                    break;
                }

                SystemClock.sleep(1000);
            } while (true);

            // On success the bar climbs from 90 to 99 over about 5 s and holds 100% for 5 s more,
            // and LMsg "LANCONF_OK" picks the success branch in onProgressUpdate.
            if (nChk >= 0) {

                LMsg = "LANCONF_OK";
                iStep = 90;
                LogMsg = getString(R.string.regCompleting);
                LogMsg2 = "";
                publishProgress(1);
                for (int i = 0; i < 10; i++) {
                    iStep = i + 90;
                    SystemClock.sleep(500);
                    publishProgress(1);
                }


                // If the flag was cleared during those 5 s, LMsg is overwritten, so
                // onProgressUpdate shows a failure even though the device answered.
                if (g_loadingDialog == false) { //disconnect

                    LMsg = getString(R.string.SocketError_register_complte2);
                    LMsg2 = getString(R.string.RegisterFailMsg2);
                } else {
                    iStep = 100;
                    LogMsg = getString(R.string.regCompleted);
                    LogMsg2 = "";
                    publishProgress(1);
                    SystemClock.sleep(5000);
                }
            } else if (nChk == -1) {
                LMsg = getString(R.string.SocketError_register_connect2) + "\n" + getString(R.string.SocketError3_2);
                LMsg2 = "";

            } else if (nChk == -2) {
                LMsg = getString(R.string.SocketError_register_connect2) + " " + getString(R.string.SetInfoSPlugPingFail);
                LMsg2 = "";
            } else if (nChk == -3) {
                LMsg = getString(R.string.SocketError_register_connect2) +"\n"+ getString(R.string.SocketError3_2);
                LMsg2 = "";
            } else if (nChk == -5) {
                LMsg = getString(R.string.SocketError_register_commuication2);
                LMsg2 = getString(R.string.RegisterFailMsg2);
            } else if (nChk == -6) {
                LMsg = getString(R.string.SocketError_register_commuication2) + " " + getString(R.string.regIOError);
                LMsg2 = getString(R.string.RegisterFailMsg2);
            } else if (nChk == -8) {
                LMsg = getString(R.string.SocketError_register_connect2) +"\n"+ getString(R.string.MobileOff);
                LMsg2 = "";
            } else {
                LMsg = getString(R.string.SocketError_register_complte2);
                LMsg2 = getString(R.string.RegisterFailMsg2);
            }
            // Any code other than 1 makes onProgressUpdate show the final result.
            publishProgress(99);
            return 0;
        }


        /**
         * Returns 0 on success, -3 if the join request fails, -1 or -8 if Wi-Fi is not ready after
         * 11 checks, -2 if the ping fails, -5 or -6 on socket or I/O errors, and -10 whenever the
         * flag is cleared.
         */
        int setSPlugLocalConfiguration() {
            // socket for UDP (for SPlug Connection)
            DatagramSocket s = null;

            int iRet = 0;

            //패킷
            DatagramPacket Receive;

            String sApSsid;

            try {

                // Placeholder text, replaced by "OK" only once a reply has been received.
                LMsg = "ERROR";
                iStep = 20;
                if (g_loadingDialog == false) { //disconnect
                    return (-10);
                }
                LogMsg = getString(R.string.connecting) + ": " + sFWiFiSSID;
                publishProgress(1);
                // A negative result from the join request ends this try with -3, and LogMsg2 keeps
                // the Wi-Fi failure line.
                if (Utils.uSplugConnectWiFi(mContext, "", sFWiFiSSID, false, DO_CONNECT) < 0) {
                    LogMsg2 = "\n"+getString(R.string.SetInfoSPlugWifiFail);
                    return (-3);
                }

                SystemClock.sleep(1000);

                iStep = 30;
                if (g_loadingDialog == false) { //disconnect
                    return (-10);
                }
                LogMsg = getString(R.string.regCheckWifi);
                publishProgress(1);
                int nCount = 1;
                // Polls once a second: nCount goes 1 to 11, and a miss at 11 (above 10) fails, so
                // there are 11 checks and iStep rises from 31 to at most 41.
                do {
                    iStep++;
                    if (g_loadingDialog == false) { //disconnect
                        return (-10);
                    }
                    publishProgress(1);

                    sApSsid = Utils.getCSSID(mContext); //Connected Wi-Fi SSID Name.

                    int currentConnection = Utils.getConnectivityStatus(mContext);

                    // Ready only when the SSID no longer contains "CHECKING" and the connection
                    // type is Wi-Fi.
                    if ((sApSsid.indexOf("CHECKING") < 0) && (currentConnection == Utils.TYPE_WIFI)) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (nCount > 10) {
                        LogMsg = getString(R.string.ConnectingError);

                        // connected over mobile data: ask to turn it off
                        if(currentConnection == Utils.TYPE_MOBILE){
                            LogMsg2 = "\n"+ getString(R.string.MobileOff3);
                            return -8;
                        }

                        return -1;
                    }
                    nCount++;

                } while (true);


                // iRet is still 0 here, so this block always runs once the polling loop breaks.
                if (iRet == 0) {
                    iStep = 50;
                    if (g_loadingDialog == false) { //disconnect
                        return (-10);
                    }
                    LogMsg = getString(R.string.SetInfoSPlug);
                    LogMsg2 = "";
                    publishProgress(1);

                    SystemClock.sleep(1000);

                    // A literal numeric address is parsed without a name lookup; the same host
                    // must also answer the ping check below.
                    InetAddress serverAddr = InetAddress.getByName(Utils.g_setupip);

                    // Any non-zero ping result ends this try with -2 before a socket is opened.
                    if (Utils.PingCheck(Utils.g_setupip) != 0) {
                        LogMsg = getString(R.string.SetInfoSPlugPingFail);
                        publishProgress(1);
                        return (-2);
                    }

                    if (g_loadingDialog == false) { //disconnect
                        return (-10);
                    }
                    iStep = 60;
                    LogMsg = getString(R.string.SetInfoSPlugPingOK);
                    publishProgress(1);
                    SystemClock.sleep(1000);

                    iStep = 70;
                    if (g_loadingDialog == false) { //disconnect
                        return (-10);
                    }
                    LogMsg = getString(R.string.SetInfoSPlug);
                    publishProgress(1);


                    // Builds a 132-byte request: the eight fixed header bytes, then from offset 8
                    // the timestamp and the two padded fields.
                    s = new DatagramSocket();
                    int port1 = SERVERPORT;

                    byte[] message = new byte[150];

                    long yourmilliseconds = System.currentTimeMillis();
                    java.util.Date resultdate = new Date(yourmilliseconds);

                    // The timestamp is formatted in a fixed time zone, so it does not depend on
                    // the phone's own zone setting.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

                    //현재시간 (Asia/Seoul 기준)
                    String sResult = sdf.format(resultdate);

                    message[0] = 27;
                    message[1] = (byte) 241;
                    message[2] = 0;
                    message[3] = 0;
                    message[4] = 84;
                    message[5] = 73;
                    message[6] = 77;
                    message[7] = 69;

                    sResult = sResult + Pad("SEMA",28) + Pad("SEMA",59);

                    // The request text must fit in the 142 bytes after the header, or arraycopy
                    // throws.
                    System.arraycopy(sResult.getBytes(), 0, message, 8, sResult.length());

                    DatagramPacket Send = new DatagramPacket(message, 132, serverAddr, port1);

                    //데이터 송신(데이터 입력공간, 입력공간 전체길이, 서버의 IP, 포트번호
                    s.send(Send);

                    //수신대기시간 설정(10초)
                    s.setSoTimeout(10000);

                    // The same buffer is reused for the reply, so its first 132 bytes are cleared
                    // first; bytes 132 to 149 are still zero from allocation.
                    for (int i = 0; i < 132; i++)
                        message[i] = 0;
                    //패킷생성
                    Receive = new DatagramPacket(message, 132, serverAddr, port1);
                    //데이터 수신(인터넷으로부터 패킷을 받을 때까지 블로킹됨)
                    s.receive(Receive);

                    // getData returns the whole 150-byte array, not only the received length, so
                    // the string stored in g_strRData also holds the trailing zeros.
                    byte[] replyData = Receive.getData();
                    if (replyData != null) {
                        g_strRData = new String(replyData, 0, replyData.length);
                    }

                    LMsg = "OK";
                    s.close();
                    iStep = 80;
                    if (g_loadingDialog == false) { //disconnect
                        return (-10);
                    }
                    LogMsg = getString(R.string.SetInfoSPlug) + getString(R.string.regCompleted);

                    publishProgress(1);
                    iRet = 0;
                }
            } catch (SocketException e) {
                // This catch comes before IOException because SocketException is a subclass of it,
                // so socket failures map to -5 and other I/O failures to -6.
                LogMsg = getString(R.string.SetInfoSPlug) + getString(R.string.regError);
                publishProgress(1);

                e.printStackTrace();

                iRet = 1; //error!
            } catch (IOException e) {
                LogMsg = getString(R.string.SetInfoSPlug) + getString(R.string.regIOError);
                publishProgress(1);

                e.printStackTrace();
                iRet = 2; //error
            }

            // The Wi-Fi leave request is made only after the try finishes or throws; the early
            // returns inside it skip this call.
            Utils.uSplugConnectWiFi(mContext, "", sFWiFiSSID, false, DO_DISCONNECT);

            // Cancelling overrides any result, even a reply that has already been received.
            if (g_loadingDialog == false) { //disconnect

                return (-10);
            }
            if (iRet == 0) {
                return (iRet);
            }

            if (iRet == 1) {
                return (-5);
            }

            if (iRet == 2) {
                return (-6);
            }

            return (-9);
        }
    }

    /*
     * Scans Wi-Fi networks, splits the results into networks whose SSID starts with "SPLUG-" and
     * WPA-secured networks, then calls Utils.uSplugConnectWiFi and picks a dialog or failure message
     * from its result and the number of SPLUG networks found. A background task sends configuration
     * with retries, then polls status with retries. It drives a progress bar through
     * publishProgress(1) and reports the outcome through publishProgress(99). The task and the
     * activity share outer fields: iStep holds the percentage, LMsg/LMsg2 hold the result text, and
     * g_loadingDialog serves as a cancel flag. When the task ends, both SPLUG SSIDs are disconnected
     * and reConnectWiFi is called.
     */
	
	
	private class WifiScanReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			try {
				if(g_startscan == 1) return;
				
				g_chk_splug = 0;
				splug_cnt = 0;
				
				List<ScanResult> wifiScanList = classWifi.getScanResults();
				// Sized to the whole scan list, so SSIDs of networks skipped by the frequency
				// check are still stored here.
				wifis = new String[wifiScanList.size()];
				
				splug_cnt = 0;
				for(int i = 0; i < wifiScanList.size(); i++)
				{
					wifis[i] = wifiScanList.get(i).SSID.toString();	
					String sCapa = wifiScanList.get(i).capabilities;
					// only 2.4 GHz networks are taken
					if(wifiScanList.get(i).frequency > 5170)  continue;
					
					// indexOf equal to 0 means the SSID begins with "SPLUG-". When several match,
					// sFWiFiSSID and sSPLUG_WiFiSSID keep the last one in scan order.
					if(wifis[i].indexOf("SPLUG-") == 0) {
						sFWiFiSSID = wifis[i];
						// The lists are only appended to here; this method never clears them.
						mSPlugWifiList.add(wifis[i]);
						sSPLUG_WiFiSSID = sFWiFiSSID;
						splug_cnt = splug_cnt + 1;
					}else{
					    if( sCapa.contains("WPA") ||  sCapa.contains("WPA2")) {
							if(wifis[i].isEmpty() == false) {
                                mWifiList.add(wifis[i]);
                            }
                        }
                    }
				}
				progressDot.hide();

				// The connect attempt runs before splug_cnt is examined. A positive result leads
				// to the count branches, -1 shows the Wi-Fi failure message with flag true, and
				// any other value shows the connect failure.
				g_chk_splug = Utils.uSplugConnectWiFi(mContext, 
						"",
						sFWiFiSSID, false, DO_CONNECT);
				
				if(g_chk_splug > 0) { 
					if(splug_cnt > 1) {
						showSplugSSIDDialog();
					}else if(splug_cnt > 0) { 
						if(g_MQTTLocal == 0) {
							showSSIDDialog();
						}
						else {
							registerLocalMode();
						}
					}else {
						reConnectWiFi();
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
								getResources().getString(R.string.RegisterFailMsg),
								getResources().getString(R.string.RegisterFailMsg2),
								false);
					}
				}
				else {
					if(g_chk_splug == -1) {
						reConnectWiFi();
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
								getResources().getString(R.string.RegisterFailMsgWifi),
								"",
								true);
					}else {
						reConnectWiFi();
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
								getResources().getString(R.string.SocketError_register_connect2) + "\n\n" + 
								getResources().getString(R.string.RegisterFailMsgConnect2),
								getResources().getString(R.string.RegisterFailMsg2),
								false);
					}
				}
				// Reached only after one of the branches above has run, which stops further
				// processing of scan broadcasts.
				g_startscan = 1;
			} catch (Exception e) {
				e.printStackTrace();
				progressDot.hide();
				reConnectWiFi();
				showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
						getResources().getString(R.string.RegisterFailMsg),
						getResources().getString(R.string.RegisterFailMsg2),
						false);
				g_startscan = 1;
			}
		}
	}
	

    /**
     * Progress code 1 refreshes the loading views. Any other code (99 is the one used) ends the
     * operation and shows success or failure.
     * Two-phase worker. iStep records a numeric step marker, and LMsg, LogMsg, LogMsg2 and OKmsg
     * are filled on the worker thread and passed on through publishProgress.
     */
    private class MQTTBackSocketTask extends AsyncTask<String, Integer, Integer> {
    	private int iStep; 
    	private String LMsg;
    	private String LMsg2;
    	private String LogMsg;
    	private String LogMsg2;
    	private String OKmsg;
    	
        @Override
        protected void onProgressUpdate(Integer... params) {
            super.onProgressUpdate(params);
            if(params[0] == 1)
            {
				// iStep is written by the worker thread and only read here on the UI thread.
				final int dStep = iStep;

				setProgressAnimate(loadingProgress, dStep);
				ProgressLoadingProgMsg.setText(
						String.format("%d%%", dStep));

				ProgressLoadingLogMsg.setText(LogMsg);   
				ProgressLoadingComment.setText(getString(R.string.addingDevice) + 
							"\n" +
							LogMsg2);
            }
            else
            {
                // Success is signalled only by LMsg containing "WANCONF_OK"; any other text is
                // treated as a failure message.
                if(LMsg.indexOf("WANCONF_OK") >= 0) {
					StopLoadingMsg();

					showBottomCompleteMSG(
							getString(R.string.RegisterCompleteTitle), 
							getString(R.string.dlgAddOKDevice), 
							getString(R.string.msgRegCompleted), 
							g_DeviceName, 0, 0);
					
					g_loadingDialog = false;
					
					showList();
                }
				else {
					StopLoadingMsg();					
					// While the dialog is still open, the task's own LMsg/LMsg2 are shown, with
					// flag true when LMsg2 is empty. After a cancel, generic text replaces them.
					if(g_loadingDialog) {
						if(LMsg2 == "")
							showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
									LMsg, "", true);
						else
							showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
									LMsg, LMsg2, false);
					}
					else {
						showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle),
							getString(R.string.SocketError_register_complte2),
							getString(R.string.RegisterFailMsg2),
							false);
					}
					
					g_loadingDialog = false;
				}
				// Both SSIDs are disconnected, though the scan receiver sets both fields to the
				// same value.
				Utils.uSplugConnectWiFi(mContext, 
					"", 
					sFWiFiSSID,
					 false,
					 DO_DISCONNECT);

				Utils.uSplugConnectWiFi(mContext, 
					"", 
					sSPLUG_WiFiSSID,
					false,
					DO_DISCONNECT);

				reConnectWiFi();	// wifi reconnect
            }

        }

		@Override
        protected Integer doInBackground(String... Args) {
			int icnt;
			int rval = 0;
			int step2_fail = 0;

			LogMsg = "";	
			LogMsg2 = "";	
			iStep = 1;
			OKmsg = "";
			
			// Phase one: each attempt shows 12% and waits 500 ms before setSPlugConfiguration, and
			// waits 1000 ms after a failure. Any non-negative result ends the loop.
			for(icnt=0;;icnt++) {
				
				iStep = 12;
				String Nbr = String.format("%d", icnt+1);
				LogMsg = getString(R.string.connecting) + "("+Nbr+")";	
				publishProgress(1);				
				SystemClock.sleep(500);
				rval = setSPlugConfiguration();	// start setting
				
				if(rval >= 0) {
					break;										
				}
				
				// The retry limit is checked before the cancel flag, so the last failed attempt
				// keeps its own error code rather than -11.
				if(MAX_CHKSTAT_APPLY <= step2_fail) {
					break;
				}else{
					step2_fail = step2_fail + 1;
				}

				if(g_loadingDialog == false) {
					rval = -11;
					break;
				}
				SystemClock.sleep(1000);
			}		
			
			// Phase two shows 50% and then counts 50 to 59, one step per second for ten seconds,
			// unless cancelled.
			if(rval >= 0)
			{
					iStep = 50;
					LogMsg = getString(R.string.SetInfoSPlug) + 
							getString(R.string.regCompleted);
					LogMsg2 = "";
					publishProgress(1);
					for(icnt=0;icnt<10;icnt++){
						iStep = icnt + 50;
						SystemClock.sleep(1000);
	                    publishProgress(1);
						
						if(g_loadingDialog == false) { // cancel
                           	rval = -11;
                          	break;
                        }
					}
					LogMsg2 = "";
					// Only exactly 0 goes on to status polling. A positive phase-one result, or a
					// cancel (-11), falls to the generic failure in the else branch.
					if(rval == 0) {
						if(HJ_DEBUGMSG) {
							LMsg = "##7150 Pass";
                           	publishProgress(99);
						}
						int fCnt = 0;
						int cnt = 0;
						for(;;) {
							cnt++;
							String Nbr = String.format("%d", cnt);

							if(HJ_DEBUGMSG) {
								LMsg = "##7151 Pass cnt " + fCnt;
                                publishProgress(99);
							}
							
							iStep = 58;
							LogMsg = getString(R.string.GetInfoSPlug) + " ("+Nbr+")";
                            publishProgress(1);
							
							SystemClock.sleep(500);
        							
							// The status is polled up to five times, 1500 ms apart.
							rval = checkSPlugStatus();  // Check apply status
							if(rval >= 0) {
								break; 
							}else{
								if(MAX_CHKSTAT_APPLY <= fCnt) {
									break; 
								}else{
									fCnt = fCnt + 1;
								}
								// These codes end polling at once, even though the failure counter
								// has already been incremented.
								if( (rval == -7) || 			// Invalid password
									(rval == -8) ) {
									break;
								}
							}
									
							if(g_loadingDialog == false) { // cancel
	                            rval = -11;
	                            break;
	                        }

							SystemClock.sleep(1000);
						}                              

						// On success LMsg becomes "WANCONF_OK" and the bar runs from 94 to 98 over
						// five seconds before the final update.
						if(rval >= 0) {
							iStep = 94;
						    LogMsg = getString(R.string.regCompleting);
                            publishProgress(1);
							
							LMsg = "WANCONF_OK";

							for(int j=0;j<5;j++){
							    iStep = j + 94;
							    SystemClock.sleep(1000);
                                publishProgress(1);
							}
						}
						else if(rval == -1){
                         	LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
                          	LMsg2 = "";
                        }else if(rval == -2){			// Ping fail 
                       	    LMsg = getString(R.string.SocketError_register_connect2)  + " " + getString(R.string.SetInfoSPlugPingFail);
                          	LMsg2 = "";
                       	}else if(rval == -3){
                       	    LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
                          	LMsg2 = "";
                       	}else if(rval == -5) {
							LMsg = getString(R.string.SocketError_register_commuication2);
                          	LMsg2 = getString(R.string.RegisterFailMsg2);
                        }else if(rval == -6){
							LMsg = getString(R.string.SocketError_register_commuication2) + " " +
                                   getString(R.string.regIOError);
                          	LMsg2 = getString(R.string.RegisterFailMsg2);
                        }
						else if(rval == -7) {
						    LMsg = getString(R.string.SocketError_password);
                          	LMsg2 = "";
                        }else if(rval == -8) {
                         	LMsg = getString(R.string.SocketError_wifiConenct);
                         	LMsg2 = "";
                        }else if(rval == -18) {					
                         	LMsg = getString(R.string.MobileOff);
                         	LMsg2 = "";
                        }else {
                         	LMsg = getString(R.string.SocketError_register_complte2);
                         	LMsg2 = getString(R.string.RegisterFailMsg2);
                        }
						publishProgress(99);
						return 0;
					}
					else {
                         LMsg = getString(R.string.SocketError_register_complte2);
                         LMsg2 = getString(R.string.RegisterFailMsg2);
                         publishProgress(99);
                         return 0;
                    }
				
			}
			else if(rval == -1){
				LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
			  	LMsg2 = "";
			}else if(rval == -2){			// Ping fail 
  		    	LMsg = getString(R.string.SocketError_register_connect2)  + " " + getString(R.string.SetInfoSPlugPingFail);
          		LMsg2 = "";
			}else if(rval == -3){
		   	    LMsg = getString(R.string.SocketError_register_connect2)  + "\n" + getString(R.string.SocketError3_2);
		      	LMsg2 = "";
		    }else if(rval == -5) {
				LMsg = getString(R.string.SocketError_register_commuication2);
              	LMsg2 = getString(R.string.RegisterFailMsg2);
            }else if(rval == -6){
				LMsg = getString(R.string.SocketError_register_commuication2) + " " +
                       getString(R.string.regIOError);
              	LMsg2 = getString(R.string.RegisterFailMsg2);
            }else if(rval == -8) {
             	LMsg = getString(R.string.SocketError_register_connect2) + "\n" +
 					   getString(R.string.MobileOff);
              	LMsg2 = "";
            }
            else {
				 LMsg = getString(R.string.SocketError_register_complte2);
			  	LMsg2 = getString(R.string.RegisterFailMsg2);
			}
			// Hands LMsg/LMsg2 to the final branch of onProgressUpdate, which shows the result and
			// restores Wi-Fi.
			publishProgress(99);
			
            return 0;
        }

        /**
         * Returns 0 on success, -11 when cancelled, -3 when the Wi-Fi join fails, -8 or -1 when
         * the connection wait times out, -2 when the ping fails, -5 on a SocketException, and -6
         * on another IOException.
         */
        int setSPlugConfiguration() {
            int iretValue = 0;

            try {
                iStep = 12;
                LMsg = "STEP1";
                LogMsg = getString(R.string.connecting) + ": " + sFWiFiSSID;
                publishProgress(1);

                // WiFi 연결처리
                iretValue = Utils.uSplugConnectWiFi(mContext, "", sFWiFiSSID, false, DO_CONNECT);
                // Any negative result from the join call ends this phase with -3 before any
                // waiting or network traffic.
                if (iretValue < 0) {
                    LogMsg2 = "\n" + getString(R.string.SetInfoSPlugWifiFail);
                    publishProgress(1);
                    iretValue = -3;
                    return iretValue;
                }

                if (HJ_DEBUGMSG == true) {
                    LMsg = "##7150 wifi connect pass";
                    publishProgress(99);
                }
                // Gives the join a second to start before the connection state is checked.
                SystemClock.sleep(1000);
                // 연결 대기
                iStep = 17;
                int m = 1;
                String sCSSID = "";
                int nStatus = 0;

                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.regCheckWifi);
                publishProgress(1);

                // Polls once per second until the current SSID no longer contains "CHECKING" and
                // the connection type equals Utils.TYPE_WIFI.
                while (true) {
                    iStep++;
                    if( g_loadingDialog == false ) {
                        iretValue=-11;
                        return iretValue;
                    } else {
                        publishProgress(1);
                    }
                    sCSSID = Utils.getCSSID(mContext);
                    nStatus = Utils.getConnectivityStatus(mContext);
                    if (sCSSID.indexOf("CHECKING") >= 0 || nStatus != Utils.TYPE_WIFI) {
                        try {
                            Thread.sleep(1000);//1 sec
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // m starts at 1 and is tested after each failed poll's sleep. The 11th
                        // failed poll sees m equal to 11 and gives up, roughly 11 seconds in
                        // total.
                        if(m > 10) {
                            LogMsg = getString(R.string.ConnectingError);
                            // When the device is on mobile data instead, the extra MobileOff3 hint
                            // is added and -8 is returned in place of -1.
                            if(nStatus == Utils.TYPE_MOBILE) {
                                LogMsg2 = "\n" + getString(R.string.MobileOff3);
                                iretValue = -8;
                            } else {
                                iretValue = -1;
                            }
                            return iretValue;
                        }
                        m=m+1;
                    } else {
                        break;
                    }
                }

                iStep = 30;
                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.SetInfoSPlug);
                LogMsg2 = "";
                publishProgress(1);
                SystemClock.sleep(1000);

                // The address is resolved before the ping and reused as the UDP destination below.
                InetAddress serverAddr = InetAddress.getByName(Utils.g_setupip);

                // Only a ping result of 0 lets the phase continue; any other value ends it with
                // -2.
                iretValue = Utils.PingCheck(Utils.g_setupip);
                if (iretValue != 0) {
                    LogMsg = getString(R.string.SetInfoSPlugPingFail);
                    publishProgress(1);
                    iretValue = -2;
                    return iretValue;
                }
                iStep = 35;
                LogMsg = getString(R.string.SetInfoSPlugPingOK);
                publishProgress(1);
                SystemClock.sleep(1000);
                iStep = 40;
                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.SetInfoSPlug);
                publishProgress(1);

                DatagramSocket sock = new DatagramSocket();

                // The buffer is 150 bytes, but only the first 132 are sent and later reused to
                // receive the reply.
                byte[] buf = new byte[150];
                long systemTime = System.currentTimeMillis();
                String sSSID = g_SelectSSID;
                String sPW   = g_SelectPW;

                Date date = new Date(systemTime);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone time = TimeZone.getTimeZone("Asia/Seoul");
                sdfNow.setTimeZone(time);
                String sysTime = sdfNow.format(date);

                // The request keeps a fixed layout: two header bytes, two length bytes left at
                // zero, a four-character command at offsets 4 to 7, and text from offset 8.
                buf[0] = 0x1B; buf[1] = (byte)0xEE; //Head
                buf[2] = 0x00; buf[3] = 0x00; //Leng
                buf[4] = 'T'; buf[5] = 'I'; buf[6] = 'M'; buf[7] = 'E'; //CMD
                // The count passed to Pad is 32 minus the SSID length, so an 8-character SSID
                // passes 24. The password uses 63 in the same way.
                sysTime = sysTime + SMainActivity.Pad(sSSID, 32 - sSSID.length());
                sysTime = sysTime + SMainActivity.Pad(sPW, 63 - sPW.length());
                // Copies sysTime.length() bytes starting at offset 8, beginning with the
                // 19-character "yyyy-MM-dd HH:mm:ss" timestamp.
                System.arraycopy(sysTime.getBytes(), 0, buf, 8, sysTime.length());
                DatagramPacket pack = new DatagramPacket(buf, 132, serverAddr, SERVERPORT );
                if(HJ_DEBUGMSG == true) {
                    LMsg="##7150 send ??";
                    publishProgress(99);
                }
                sock.send(pack);
                if(HJ_DEBUGMSG == true) {
                    LMsg="##7150 sent packet";
                    publishProgress(99);
                }
                // If no reply arrives within 7 seconds, receive throws SocketTimeoutException.
                // That is caught as an IOException, so the phase returns -6.
                sock.setSoTimeout(7 * 1000);
                // Clears the bytes that were just sent so they cannot show through after a shorter
                // reply.
                for(int i=0; i<132; i++){
                    buf[i] = 0;
                }
                sock.receive(pack);
                if(HJ_DEBUGMSG == true) {
                    LMsg="##7150 recive packet";
                    publishProgress(99);
                }
                // getData returns the whole backing array, so the decoded string always has 150
                // characters, with zero characters after the reply.
                byte []bData = pack.getData();
                g_strRData = new String(bData, 0, bData.length);
                sock.close();

                iStep = 47;
                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue;
                }

                LogMsg = getString(R.string.SetInfoSPlug)+getString(R.string.regCompleted);
                publishProgress(1);

            } catch (SocketException e) {// 접속 에러가 발생하면
                // The code 1 is only an internal marker; the mapping after the try turns it into
                // -5. IOException likewise maps 2 to -6.
                iretValue = 1;
                LogMsg = getString(R.string.SetInfoSPlug)+getString(R.string.regError);
                publishProgress(1);
                e.printStackTrace();
            } catch (IOException e) {
                iretValue = 2;
                LogMsg = getString(R.string.SetInfoSPlug)+getString(R.string.regIOError);
                publishProgress(1);
                e.printStackTrace();
            }

            // Turns the internal codes into the task's negative results. A cancel is checked
            // first, so it overrides even a successful run.
            if( g_loadingDialog == false ) {
                iretValue=-11;
                return iretValue;
            } else if(iretValue == 0) {
                return iretValue;
            } else if( iretValue == 1 ) {
                iretValue = -5;
                return iretValue;
            } else if( iretValue == 2 ) {
                iretValue = -6;
                return iretValue;
            } else {
                iretValue = -9;
                return iretValue;
            }
        }


        /**
         * Reconnects with the "M" mode argument, waits for Wi-Fi and pings as in the first phase,
         * then sends "RETV" and reads its status reply. It relies on g_strRData from the first
         * phase when the status is OK.
         */
        int checkSPlugStatus() {
            int iretValue = 0;
            String statusReply = null;

            try {
                // WiFi 연결 처리

                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                iStep = 65;
                LogMsg = getString(R.string.SetInfoSPlugWifiConnect)+getString(R.string.GetInfoSPlug);
                publishProgress(1);
                LMsg = "STEP2";

                // Returns -3 if joining fails. The returns before the disconnect call below skip
                // that call.
                iretValue = Utils.uSplugConnectWiFi(mContext, "M", sFWiFiSSID, false, DO_CONNECT);
                if(iretValue < 0) {
                    LogMsg2 = "\n" + getString(R.string.SetInfoSPlugWifiFail);
                    publishProgress(1);
                    iretValue = -3;
                    return iretValue;
                }

                // 연결 대기
                iStep = 70;

                int m = 1;
                String sCSSID = "";
                int nStatus = 0;

                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                LogMsg = getString(R.string.SetInfoSPlugWifiStatus)+" "+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                while (true) {
                    iStep++;
                    if( g_loadingDialog == false ) {
                        iretValue=-11;
                        return iretValue; // 종료
                    } else {
                        publishProgress(1);
                    }

                    sCSSID = Utils.getCSSID(mContext);
                    nStatus = Utils.getConnectivityStatus(mContext);
                    if (sCSSID.indexOf("CHECKING") >= 0 || nStatus != Utils.TYPE_WIFI) {
                        try {
                            Thread.sleep(1000);//1sec
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // This wait allows 21 failed polls, and it reports mobile data as -18
                        // instead of -8.
                        if(m > 20) {
                            LogMsg = getString(R.string.ConnectingError);
                            if(nStatus == Utils.TYPE_MOBILE) {
                                LogMsg2 = "\n" + getString(R.string.MobileOff3);
                                iretValue = -18;
                            } else {
                                iretValue = -1;
                            }
                            return iretValue;
                        }
                        m=m+1;
                    } else {
                        break;
                    }
                }
                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                iStep = 76;
                LogMsg = getString(R.string.SetInfoSPlugWifiStatus)+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                SystemClock.sleep(1000);

                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }
                iStep = 82;
                LogMsg = getString(R.string.SetInfoSPlugWifiStatus)+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                InetAddress serverAddr = InetAddress.getByName(Utils.g_setupip);

                // Unlike the first phase, a failed ping sets no message before returning -2.
                iretValue = Utils.PingCheck(Utils.g_setupip);
                if (iretValue != 0) {
                    iretValue = -2;
                    return iretValue;
                }

                SystemClock.sleep(1000);
                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }
                iStep = 88;
                LogMsg = getString(R.string.SetInfoSPlugPingOK)+getString(R.string.GetInfoSPlug);
                publishProgress(1);

                DatagramSocket sock = new DatagramSocket();
                byte[] buf = new byte[150];
                long systemTime = System.currentTimeMillis();

                String sSSID = g_SelectSSID;
                String sPW = g_SelectPW;

                Date date = new Date(systemTime);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone time = TimeZone.getTimeZone("Asia/Seoul");
                sdfNow.setTimeZone(time);
                String sysTime = sdfNow.format(date);

                // Same layout, address and port as the TIME request, but with a different second
                // header byte and the command "RETV".
                buf[0] = 0x1B; buf[1] = (byte)0xEF; //Head
                buf[2] = 0x00; buf[3] = 0x00; //Leng
                buf[4] = 'R'; buf[5] = 'E'; buf[6] = 'T'; buf[7] = 'V'; //CMD
                sysTime = sysTime + SMainActivity.Pad(sSSID, 32 - sSSID.length());
                sysTime = sysTime + SMainActivity.Pad(sPW,  63 - sPW.length());

                System.arraycopy(sysTime.getBytes(), 0, buf, 8, sysTime.length());
                DatagramPacket pack = new DatagramPacket(buf, 132, serverAddr, SERVERPORT );

                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }
                LogMsg = getString(R.string.GetInfoPassword);
                publishProgress(1);
                sock.send(pack);
                // Allows 10 seconds for the status reply, compared with 7 in the first phase.
                sock.setSoTimeout(10 * 1000);
                for(int i=0; i<132; i++){
                    buf[i] = 0;
                }
                sock.receive(pack);
                // As before, all 150 bytes are decoded, so statusReply carries trailing zero
                // characters.
                byte []bData = pack.getData();
                statusReply = new String(bData, 0, bData.length);
                sock.close();

                if( g_loadingDialog == false ) {
                    iretValue=-11;
                    return iretValue; // 종료
                }

                iStep = 94;
                LogMsg = "SSID "+getString(R.string.GetInfoSPlug);
                publishProgress(1);
            } catch (SocketException e) {// 접속 에러가 발생하면
                iretValue = 1;
                e.printStackTrace();
            } catch (IOException e) {
                iretValue = 2;
                e.printStackTrace();
            }

            // Runs after the try completes or an exception is caught, whatever the result. The
            // early returns above do not reach it.
            Utils.uSplugConnectWiFi(mContext, "M", sFWiFiSSID, false, DO_DISCONNECT);

            if( g_loadingDialog == false ) {
                iretValue=-11;
                return iretValue; // 종료
            } else if(iretValue == 0) {
                LMsg = statusReply;
                // A reply containing "OK" counts as success. The row is keyed on the TIME reply in
                // g_strRData, not on this reply.
                if(LMsg.indexOf("OK") >= 0) {
                    LMsg="PASS";

                    DatabaseHelper db = new DatabaseHelper(mContext);
                    // Matches device_q rows that contain the first 10 characters of the first
                    // reply, with single quotes doubled for the SQL literal.
                    String query = "SELECT * FROM iot where device_q like '%"+g_strRData.substring(0, 10).replace("'", "''")+"%'";

                    Cursor cursor = db.selectQuery(query);

                    // With no match, the device is inserted and OKmsg stays empty. With a match,
                    // the first matching row is deleted by id, a new row is inserted, and OKmsg
                    // reports the replacement.
                    if(cursor == null || cursor.getCount() == 0) {
                        InsertMQTTPlugDevice(g_strRData);

                        OKmsg = "";
                    } else {
                        if (cursor.moveToFirst()) {
                            String uniqueId = cursor.getString(cursor.getColumnIndex("id"));
                            cursor.getString(cursor.getColumnIndex("device_name"));
                            String SQL;
                            SQL = "DELETE FROM iot WHERE id = " + uniqueId +" ;";
                            db.executeQuery(SQL);

                            InsertMQTTPlugDevice(g_strRData);

                            OKmsg = getString(R.string.DeleteOldDevice);
                        }
                    }
                } else {
                    // FAIL01 and FAIL03 both give -8 and FAIL02 gives -7. Any other non-OK reply
                    // gives -9.
                    if(LMsg.indexOf("FAIL01") >= 0) {
                        iretValue = -8;
                    } else if(LMsg.indexOf("FAIL02") >= 0) {
                        iretValue = -7;
                    } else if(LMsg.indexOf("FAIL03") >= 0) {
                        iretValue = -8;
                    } else {
                        iretValue = -9;
                    }
                }
            } else if( iretValue == 1 ) {
                // Exception markers map to -5 and -6 as in the first phase. Any other nonzero code
                // becomes -10 here, not -9.
                iretValue = -5;
            } else if( iretValue == 2 ) {
                iretValue = -6;
            } else {
                iretValue = -10;
            }
            return iretValue;// OK
        }
    }

    /**
     * Holds the shared state read by both inner tasks: the selected SSID and password, the network to
     * join, the cancel flag, and the raw reply strings.
     */

    /**
     * Sends the password to a device, retrying on failure, and then registers the device on the UI
     * thread.
     */
    private class ImportPWSocketTask extends AsyncTask<String, Integer, Integer> {

        private String LMsg;

        @Override
        protected Integer doInBackground(String... params) {
            int iretValue = 0;
            // Cleared so that a value left over from an earlier run is not parsed as this run's
            // result.
            g_retMSG = "";
            // Makes at most three attempts. A retry happens only while the result is 0, so any
            // nonzero result, success or otherwise, ends the retries at once.
            iretValue = sendUDPPWDevice();
            if(iretValue == 0) {
                iretValue = sendUDPPWDevice();
                if(iretValue == 0) {
                    iretValue = sendUDPPWDevice();
                }
            }
            // Only a result of exactly 1 counts as OK; 0 and every other value map to FAIL.
            if(iretValue == 1) {
                LMsg = "OK";
            } else {
                LMsg = "FAIL";
            }
            // The value 99 only triggers onProgressUpdate, which does all the UI and database
            // work. The task itself always returns 0.
            publishProgress(99);

            return 0;
        }

        /**
         * AsyncTask runs this on the UI thread, so the dialog, Wi-Fi reconnect and database insert
         * happen there rather than on the worker thread.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Closes the loading message and restores Wi-Fi before the outcome dialog is shown.
            StopLoadingMsg();
            reConnectWiFi();

            // The status is taken from field 0. Fields 1 to 3 and 5 are read only on the OK
            // branch, and field 4 is skipped.
            String[] sArray = g_retMSG.split(",");
            // indexOf is a substring test, so a field 0 such as "xOKx" also takes this branch.
            if(sArray[0].indexOf("OK") >= 0) {
                DatabaseHelper db = new DatabaseHelper(mContext);
                ContentValues values = new ContentValues();
                values.put("device_name", sArray[1]);
                values.put("device_ssid", sArray[2]);
                values.put("device_q", sArray[3]);
                values.put("device_me", 0);
                // Stores only the first character of field 5, trimmed. The same character is
                // parsed as an int for the completion dialog below.
                values.put("device_local", sArray[5].substring(0, 1).trim());

                // Inserts the row before the list is refreshed by showList, so the new device
                // appears in it.
                db.insertNewConnection(values);
                showBottomCompleteMSG(getString(R.string.RegisterCompleteTitle), getString(R.string.dlgAddOKImport) + "\n", getString(R.string.msgRegCompleted), sArray[1], 0, Integer.parseInt(sArray[5].substring(0, 1).trim()));
                showList();
            } else if(sArray[0].indexOf("ERRPW") >= 0) {
                showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getResources().getString(R.string.exportPWERR), "", true);
            } else {
                showBottomFailMSG(getResources().getString(R.string.RegisterFailTitle), getResources().getString(R.string.RegisterFailImportMsg), "", true);
            }
        }
    }
}
