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

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.CompoundButton;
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
import com.alvirex.miotstorylink.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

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
    public static boolean HJ_DEBUGMSG = false;
    public static boolean HJ_DEBUGMSG2 = false;
    public static int MAX_CHKSTAT_APPLY = 4 ;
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
    Context mContext;
    private CoordinatorLayout coordinatorMain;
    ListView list;
    ListView S3list;
    SwitchCompat S3toggleStart;
    TextView TextViewS3toggleTitle;
    TextView TextViewS3ListDescription;
    ArrayList<deviceListItem> deviceList;
    ArrayList<deviceListItem> S3deviceList;
    deviceListItem g_dListItems;

    AlertDialog dlgOption;
    AlertDialog dlgSelectAddDevice;
    AlertDialog dlgSelectMQTTLocal;
    AlertDialog	dlgBLEBricgeConfig;

    AlertDialog dlgeditName;
    AlertDialog dlgeditPassword;
    AlertDialog dlgeditSWcount;
    AlertDialog dlgExport;
    String g_SelectSSID;
    String g_SelectPW;
    String g_exportPW;
    private AlertDialog loagindDialog;

    private TextView DeviceBackground_comment;
    /**
     * Boxed flags loaded in onCreate from "immecontrol" (default true), "whitecontrolback"
     * (default false) and "confirmnewfirm" (default false). They stay null until then, and the
     * dialogs unbox them in setChecked.
     */
    private Boolean IsImmeControl;
    private Boolean IsNewfirmwareConfirm;
    private Boolean IsWhiteControlBack;
    private TextView ProgressLoadingComment;
    private TextView ProgressLoadingFinish;
    private TextView ProgressLoadingLogMsg;
    private TextView ProgressLoadingProgMsg;
    private ProgressBar loadingProgress;
    private View bottom_sheet;
    private Configuration config;
    private TextView devices_info;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBtSheetDeviceOptions;
    private BottomSheetDialog mBtSheetFloatBridge;
    private BottomSheetDialog mBtSheetFloatComplete;
    private BottomSheetDialog mBtSheetFloatConnectionMode;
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
    private boolean g_loagindDialog;
    private String g_LSSID;

    String MACaddress;
    String selectedAP;
    String[] wifis;
    String sFWiFiSSID;
    String sCWiFiSSID;
    String sSPLUG_WiFiSSID;
    /**
     * onDestroy unregisters this receiver inside a try block, so an unregistered or null value
     * does not stop teardown.
     */
    WifiScanReceiver wifiReciever;

    private View parent_view;
    public static int DO_DISCONNECT = 0;
    public static int DO_CONNECT	= 1;
    String g_DeviceName ;
    String g_S3DeviceName;
    String g_S3DeviceQ;
    String g_S3SNO;
    String g_SW1SNO;
    String g_retMSG;
    String g_strRData;
    private int g_check_local;
    private int isCompleteDlgAct1;
    private int isCompleteDlgAct2;
    private int isCompleteDlgAct3;
    private int isCompleteDlgAct4;
    private int isCompleteDlgAct5;
    private int isCompleteDlgAct6;

    private Intent g_i;
    int onStartcnt = 0;
    private String lang = "";
    int g_chk_splug = 0;
    int g_startscan = 0;
    int g_MQTTLocal = 0;
    int g_DeviceType = 0;
    private int g_SWCount = 3;
    public int splug_cnt = 0;
    int g_check_loop = 0;
    int iWaitCheck = 0;
    final int MAX_UDP_DATAGRAM_LEN = 100;
    final int UDP_SERVER_PORT = 6605;
    private boolean g_bKeepRunning = true;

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
        g_loagindDialog = false;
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
            unregisterReceiver(wifiReciever);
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
        if (position==0)
            toast.setGravity(Gravity.TOP, 0, 60);
        else if (position==1)
            toast.setGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL, 0, 0);
        else if (position==2)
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


}
