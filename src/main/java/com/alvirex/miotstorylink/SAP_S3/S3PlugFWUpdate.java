/*
 * Connects over Bluetooth LE to one device, chosen by the address passed in the launching intent,
 * and reads its firmware version. It then lets the user start a firmware update on the device and
 * shows progress while the update runs. onCreate checks Bluetooth and permissions and starts a
 * five-second scan. A matching result binds BluetoothLeService and registers mGattUpdateReceiver,
 * and the background BLESmartSwitchTask then sends queued commands as frames on the characteristic
 * whose UUID text holds "2AAA" at characters 4 to 7. Replies come back as broadcasts and are
 * parsed by their first character: 'P' carries the version, and a '_' reply starts a timed
 * progress counter that ends by finishing with a restart result. SendQ (one slot), the
 * g_ble_send_check reply flag and the static runCheckThread stop flag are shared between the UI
 * thread and the task.
 */
package com.alvirex.miotstorylink.SAP_S3;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alvirex.miotstorylink.BluetoothLeService;
import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.OptionSelectDialog;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.scanner.ExtendedBluetoothDevice;
import com.alvirex.miotstorylink.util.Tools;
import com.alvirex.miotstorylink.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;

public class S3PlugFWUpdate extends AppCompatActivity implements View.OnClickListener {

    Context mContext;
    public String mac=null;
    /**
     * Read from the "device_ble_hashkey" extra and written by SendLEData into every outgoing
     * frame, between the command character and the length character.
     */
    public String HASHCODE=null;
    DatabaseHelper mdbh;
    String g_sno,g_device_name,g_device_q,g_s3device_q,g_device_ssid,g_device_local,g_sCWiFiSSID;
    private String mDeviceAddress;
    /**
     * From the "device_local" extra. When it is nonzero, an outdated version shows message 3 with
     * no upgrade button, and a failed scan leaves g_RunBLEMode unchanged.
     */
    int g_local,isLocal=0;
    private int g_returnMain=0;

    private final String TAG = "FWUpgrade";
    /**
     * Target firmware version. BLE_parse_data compares the version the device reports against it.
     */
    private final String S3FWVersion = Utils.SAPS3_VERSION;

    private BluetoothLeService mBluetoothLeService;

    //-- For Bluetooth Connection
    private ProgressDialog progressDialog = null;

    /**
     * Built in onCreate with capacity 1, so at most one command waits here, and a put blocks its
     * caller until the task has taken the previous one. ConnectBLEMode queues 'P', onClick queues
     * '_' and BLE_parse_data queues 'Q'; ProcessMSG_Connect is the only consumer.
     */
    BlockingQueue<QItem> SendQ;

    TextView  ProgressLoadingComment,ProgressLoadingLogMsg,ProgressLoadingProgMsg,ProgressLoadingFinish;
    AlertDialog WaitProgDialog,loadingDialog2;
    ProgressBar loadingProgress;
    Handler mLoadHandler;

    LocationManager locationManager ;

    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 1;

    // 파라미터 부분 MQTT
    MQTT mqtt = null;
    BlockingConnection connection = null;
    private Integer g_SendCheck = 0;


    //-- For Bluetooth Scan
    private static final long SCAN_DURATION = 5000;
    public static final int FWSERVERPORT = 7150;
    private BluetoothAdapter mBluetoothAdapter;
    static WifiManager wifi;

    private static final int MSG_Connect=0;
    private static final int MSG_SendTimeS=500;
    private static final int MSG_SendTimeR=600;
    private static final int MSG_SendTimeT=9001;
    private static final int MSG_GetStatus=888;
    boolean g_versionCheckComplete = false;
    int g_TimeTask_cnt=0;
    private AlertDialog loadingDialog;
    private int g_iME=0;
    /**
     * Set to 1 by update when a scan result matches. stopScan reads it to decide whether the scan
     * window ended without finding the device.
     */
    private int FindBLEDevice=0;
    static final int TPOS_TOP = 0;
    static final int TPOS_CENTER = 1;
    static final int TPOS_BOTTOM = 2;
    /**
     * Static, so every instance of this activity shares it. onCreate sets it to 1 and onDestroy
     * sets it to 0, and the background loop exits as soon as it reads any value other than 1.
     */
    static int runCheckThread=1;
    /**
     * 1 when the default adapter exists and is enabled at start. onDestroy tears down the task and
     * the service only while it is 1.
     */
    private int g_RunBLEMode=0;
    private String g_BLEMsg="MSG";
    private View bottom_sheet;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBtSheetFloatFail;
    private BottomSheetDialog mBtSheetFloatComplete;
    private Dialog progressDot;
    private AppCompatButton progressDot_AppCompat;
    private TextView progressDot_comment;
    private final Handler mHandler = new Handler();

    /**
     * Guards stopScan, so the delayed stop and the match path stop the scanner and report the
     * outcome at most once.
     */
    private boolean mIsScanning = false;

    private ArrayList<byte[]> mSendList = new ArrayList<byte[]>();


    //-- For Bluetooth LE Scan
    private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();

    //-- For Bluetooth LE Connectivity
    private boolean mConnected = false;

    /**
     * Set when services are discovered. Until then the task sends nothing, so commands queued
     * earlier wait in SendQ.
     */
    private boolean mGattDiscovered = false;
    private boolean mGattDataReady = false;
    /**
     * Reply handshake: ProcessMSG_Connect sets it to 1 after sending a frame, and any
     * ACTION_DATA_AVAILABLE broadcast clears it to 0, which ends the wait for a reply.
     */
    private int g_ble_send_check = 0;

    //--------- For Bluetooth LE Data View
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    AppCompatButton btnFWUpgrade;
    TextView textFwInfo2;
    String sAddress=null;
    String sUserName=null;
    String sPassword=null;
    String sDestination=null;
    String sMessage = null;

    ImageView updateIcon;
    TextView textfwversion, textfwversion2;
    AppCompatButton device_fwback;
    String sPlugVersion = null;

    String sCWiFiSSID;
    String g_sTimez;

    int g_status_sent = 0;

    OptionSelectDialog OptionSelectDialog;
    private final String LIST_UUID = "UUID";

    /**
     * 500 equals MSG_SendTimeS, so BLEDeviceWaitDialog picks the BLEUpdate and TitleTimesConfig
     * texts.
     */
    private int BleMsgType = 500;
    private boolean g_Replychk = false;

    /**
     * Update progress counter. It is 0 while idle and set to 1 by a '_' reply whose value is 1.
     * Each pass of ProcessMSG_Connect then adds 1 and publishes count/5 as a percentage, and once
     * the count passes 500 the activity finishes with a restart result.
     */
    int g_check_wifi_update = 0;
    private boolean g_loadingDialog;
    private AsyncTask mMyTask;
    private boolean gLocationPermissionResult = false;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
    /**
     * Reads the device identity from the launching intent, then prepares the dot progress dialog
     * and hides the result views. It loads the stored time zone and then either starts the scan or
     * finishes with RESULT_CANCELED. It finishes when Bluetooth is absent or off, when LE is not
     * supported, or when coarse location is not granted on Android 6.0 and later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LayoutInflater inflater = getLayoutInflater();
        View dialogV = inflater.inflate(R.layout.plug_fw_s3, null);
        dialogV.setKeepScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Start activity animation (set animation to the center of the screen)
        this.overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.plug_fw_s3);
        mContext = this;

        Intent intent = getIntent();
        g_sno=intent.getStringExtra("sno");

        g_device_name = intent.getStringExtra("device_name");
        // update matches scan results with contains, so this extra must be present; a null address
        // throws on the first new scan result.
        mDeviceAddress = intent.getStringExtra("device_blemac");
        HASHCODE = intent.getStringExtra("device_ble_hashkey");
        g_local = intent.getIntExtra("device_local", 0);
        g_device_q = intent.getStringExtra("device_q");
        g_s3device_q = intent.getStringExtra("S3device_q");
        g_iME = intent.getIntExtra("iMe", 0);
        g_device_ssid = intent.getStringExtra("device_ssid");
        g_sCWiFiSSID = intent.getStringExtra("sCWiFiSSID");

        g_returnMain = intent.getIntExtra("returnMain", 0);

        runCheckThread=1;
        // Capacity 1: a second put made before the task takes the first one blocks the calling
        // thread.
        SendQ = new ArrayBlockingQueue<>(1);;

        initToolbar();

        progressDot = new Dialog(this);
        progressDot.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDot.setContentView(R.layout.dlg_progress_dot_stop);
        progressDot.setCancelable(false);

        WindowManager.LayoutParams WMLP = new WindowManager.LayoutParams();
        WMLP.copyFrom(progressDot.getWindow().getAttributes());
        WMLP.width = WindowManager.LayoutParams.WRAP_CONTENT;
        WMLP.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDot.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDot.getWindow().setAttributes(WMLP);
        progressDot.getWindow().setAttributes(WMLP);

        progressDot_comment = (TextView) progressDot.findViewById(R.id.dot_progress_text);
        progressDot_AppCompat = (AppCompatButton) progressDot.findViewById(R.id.dot_progress_stop);
        progressDot_AppCompat.setText(getString(R.string.stoptMsg));

        // Stop leaves with RESULT_OK and "Canceled"; stopping the task and the service is left to
        // onDestroy.
        progressDot_AppCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g_loadingDialog=false;
                ReturnToMain(RESULT_OK,"Canceled");
            }
        });

        bottom_sheet = findViewById(R.id.bottom_sheet);
        mBehavior = BottomSheetBehavior.from(bottom_sheet);

        btnFWUpgrade = (AppCompatButton) findViewById(R.id.acBtnFWUpgrade);
        textFwInfo2 =(TextView) findViewById(R.id.textfwInfo2);

        textFwInfo2.setVisibility(View.GONE);
        btnFWUpgrade.setOnClickListener(this);
        btnFWUpgrade.setText(R.string.dlgeditDeviceFWUp);
        btnFWUpgrade.setVisibility(View.GONE);

        updateIcon = (ImageView) findViewById(R.id.updateIcon);
        updateIcon.setVisibility(View.GONE);
        textfwversion = (TextView) findViewById(R.id.textfwversion);
        textfwversion2 = (TextView) findViewById(R.id.textfwversion2);
        textfwversion2.setText("");
        textfwversion.setText("");

        runCheckThread=1;
        g_SendCheck = 1;
        g_versionCheckComplete = false;

        mdbh = new DatabaseHelper(mContext);
        // Single quotes in the serial are doubled so the value stays inside the SQL string
        // literal. A null serial is concatenated as the text null.
        String selectQuery = "SELECT * FROM timeiot where main_id ='"+(g_sno == null ? null : g_sno.replace("'", "''"))+"'";
        g_sTimez="";
        Cursor crs = mdbh.selectQuery(selectQuery);
        // When no row exists, one is inserted with an empty stime so later launches find it.
        // g_sTimez stays empty here and gets the default below.
        if (crs == null || crs.getCount() == 0 ) {
            ContentValues cv = new ContentValues();
            cv.put("main_id",        g_sno);
            cv.put("stime",            "");
            mdbh.insertNewTimeTable(cv);
        } else {
            if (crs.moveToFirst()) {
                g_sno = crs.getString(crs.getColumnIndex("main_id"));
                g_sTimez = crs.getString(crs.getColumnIndex("timez"));

                if(g_sTimez==null) g_sTimez="";
            }
        }
        crs.close();
        // The default time zone id is used when the row is new or its timez column is null or
        // empty.
        if(g_sTimez.isEmpty())  g_sTimez = "Asia/Seoul";


        // BLE mode depends only on the default adapter. A missing or disabled adapter takes the
        // else branch, which shows a toast and finishes without asking to enable Bluetooth.
        g_RunBLEMode=1;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null) {
            g_RunBLEMode=0;
        } else {
            if (!bluetoothAdapter.isEnabled()){
                g_RunBLEMode=0;
            }
        }

        // ReturnToMain only calls finish(), so a failed feature or permission check returns before
        // FindBleDevice.
        if (g_RunBLEMode==1) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, S3PlugFWUpdate.TPOS_CENTER);
                ReturnToMain(RESULT_CANCELED,"No Bluetooth Features");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ReturnToMain(RESULT_CANCELED,"Location permisssion");
                    return;
                }
            }
            FindBleDevice();

        } else {
            showToastMSG(getString(R.string.BLENotSupport), Toast.LENGTH_SHORT, S3PlugFWUpdate.TPOS_BOTTOM);
            ReturnToMain(RESULT_CANCELED,"No Bluetooth");
        }

    }


    /**
     * Only the network location provider is checked, so a device with just GPS enabled counts as
     * disabled. FindBleDevice uses the result only to show a warning, and the scan starts either
     * way.
     */
    protected boolean isLocationEnabled(){
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Only a canceled REQUEST_ENABLE_BT result finishes the activity; every other result goes on
     * to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            ReturnToMain(RESULT_CANCELED,"No Bluetooth");
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The three wrappers differ only in the title and message strings they pass to
     * Check_LocationPermissionB.
     */
    private boolean Check_LocationPermissionDevice() {
        return Check_LocationPermissionB(getString(R.string.LocationgrantedMsgTitle),getString(R.string.LocationgrantedMsg));
    }

    private boolean Check_LocationPermissionBLE() {
        return Check_LocationPermissionB(getString(R.string.BLEgrantedMsgTitle),getString(R.string.BLEgrantedMsg));
    }

    private boolean Check_LocationPermissionWifi() {
        return Check_LocationPermissionB(getString(R.string.BLEgrantedMsgTitle),getString(R.string.WifigrantedMsg));
    }

    /**
     * Returns true when coarse location is already granted or the platform is older than Android
     * 6.0. Otherwise it shows an explanation sheet and returns false, and the runtime permission
     * request (code 2) is made only when that sheet is dismissed.
     */
    private boolean Check_LocationPermissionB(String sTitle,String sMSG) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View viewB = getLayoutInflater().inflate(R.layout.sheet_floating_location, null);
        TextView title = (TextView) viewB.findViewById(R.id.sheetTitle);
        title.setText(sTitle);
        TextView description = (TextView) viewB.findViewById(R.id.description);
        description.setText(sMSG);
        viewB.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatFail.dismiss();
            }
        });
        // The sheet is created before the permission check and replaces mBtSheetFloatFail; the
        // submit listener above reads that field when clicked, so it closes this sheet.
        mBtSheetFloatFail = new BottomSheetDialog(this);

        boolean RV=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                RV=true;
                mBtSheetFloatFail.setContentView(viewB);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                ((View) viewB.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mBtSheetFloatFail.show();
                mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface builder) {
                        mBtSheetFloatFail = null;
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
            }
        }
        return !RV;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(g_device_name );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    /**
     * Every exit path that reports to the caller goes through here, with extras "result",
     * "device_name" and "serial". The overridden finish also plays the exit animation. Scanning,
     * the task and the service are not stopped here but in onDestroy.
     */
    private void ReturnToMain(int resCode,String msgString) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result",msgString);
        returnIntent.putExtra("device_name", g_device_name);
        returnIntent.putExtra("serial", g_sno);
        setResult(resCode,returnIntent);
        finish();

    }

    /**
     * An empty filter list reports every advertiser. A report delay of 1000 ms delivers results in
     * batches to onBatchScanResults about once a second, and hardware batching is turned off. The
     * wait dialog is shown without a stop button while scanning.
     */
    void FindBleDevice() {
        btnFWUpgrade.setText(R.string.dlgeditDeviceFWUp);
        btnFWUpgrade.setVisibility(View.GONE);
        BLEWaitDialog(getString(R.string.deviceconnecting),false);
        if (!isLocationEnabled()) {
            showBottomFailMSG(getString(R.string.LocationNotgrantedMsgTitle),getString(R.string.LocationNotgrantedMsg),"",true);
        }
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        scanner.startScan(new ArrayList<ScanFilter>(), settings, scanCallback);
        mIsScanning = true;

        // If a match already stopped the scan, mIsScanning is false and this delayed stop does
        // nothing; otherwise stopScan reports that the device did not reply.
        mHandler.postDelayed(() -> {
                    if (mIsScanning) {
                        stopScan();
                    }
                }, SCAN_DURATION
        );
    }

    /**
     * Linear search of mListValues using ExtendedBluetoothDevice.matches. It returns null while
     * the list has no entries, so update treats every result as new.
     */
    private ExtendedBluetoothDevice findDevice(final ScanResult scanResult) {
        for (final ExtendedBluetoothDevice device : mListValues) {
            if (device.matches(scanResult))
                return device;
        }
        return null;
    }

    /**
     * Checks each result in a batch against the target address. The first match sets FindBLEDevice
     * before calling stopScan, and that order keeps stopScan from showing the no-reply error; the
     * match then hides the dot dialog and starts the connection. break ignores the rest of the
     * batch.
     */
    public void update(final List<ScanResult> results) {
        for (final ScanResult result : results) {
            if( findDevice(result)!=null) {
                Log.v(TAG,"scan name->"+result.getScanRecord().getDeviceName());
            }
            else {
                Log.v(TAG,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                Log.v(TAG,"scan name->"+result.getScanRecord().getDeviceName());
                Log.v(TAG,"scan mac->"+result.getDevice().getAddress()+"<->"+mDeviceAddress);
                // Uses contains, not equals, so the scanned address only has to occur somewhere
                // inside mDeviceAddress.
                if (mDeviceAddress.contains(result.getDevice().getAddress())) {
                    g_RunBLEMode=1;
                    FindBLEDevice=1;
                    stopScan();
                    Log.v(TAG,"************************************************");
                    Log.v(TAG,"scan mac->"+result.getDevice().getAddress() +"<->" +mDeviceAddress);
                    StopBLEWaitDialog();
                    connectToDevice();
                    break;
                }
            }
        }
    }

    /**
     * Frame layout: command character, hash key, one character holding the payload length, then
     * the payload. With code 'P', key "K1" and an empty payload, the frame is "PK1", U+0000 and
     * three spaces, 7 bytes. With payload "abc" it is "PK1", U+0003 and "abc". After UTF-8
     * encoding the length character stays one byte only for lengths up to 127. mBluetoothLeService
     * must already be connected.
     */
    private boolean SendLEData(String szCode,String szHashKey, String szMsg) //"p"
    {
        String szTemp;
        // The 30 ms pause runs on the calling thread before every frame, including resends.
        SystemClock.sleep(30);
        if(szMsg.isEmpty()) {
            // No data send 0x0
            char c =(char)0x0;
            szTemp = String.format("%s%s%c   ", szCode, szHashKey,c);
        } else {
            char c =(char)szMsg.length();
            szTemp = String.format("%s%s%c%s", szCode, szHashKey,c , szMsg);
            Log.v(TAG, "PSW:SendLEData:" + szMsg);
        }
        byte[] sendByte = szTemp.getBytes(Charset.forName("UTF-8"));
        return  writeSendData2(mBluetoothLeService.getSupportedGattServices(), sendByte);

    }

    /**
     * Writes to the first characteristic, in service order, whose UUID text has "2AAA" (any case)
     * at characters 4 to 7. It returns true once that write is accepted and false when there are
     * no services, no matching characteristic or the write is refused. Later matches are never
     * written.
     */
    private boolean writeSendData2(List<BluetoothGattService> gattServices, byte[] sendData) {
        if (gattServices == null) return false;
        Log.v(TAG, "writeWiFiConfig: mSendList:" + mSendList.size());
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            // Loops through available Characteristics
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                }

                if (gattCharacteristic.getUuid().toString().substring(4,8).equalsIgnoreCase("2AAA")) {
                    Log.v(TAG, "writeWiFiConfig - found 2AAA");
                    {
                        Log.v(TAG, "writeSendData2>>Sending: " + sendData);
                        gattCharacteristic.setValue(sendData);
                        if (!mBluetoothLeService.writeCharacteristic(gattCharacteristic)) {
                            return false;
                        }
                    }
                    Log.v(TAG, "writeWiFiConfig - true");
                    return true;
                }
            }
        }
        Log.v(TAG, "writeWiFiConfig - false");
        return false;
    }

    /**
     * Idempotent through mIsScanning, because both the delayed task and a match in update call it.
     */
    private void stopScan() {
        if (mIsScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            mIsScanning = false;
            // If the scan window ends without a match, non-local devices drop out of BLE mode, and
            // every device shows a no-reply error that finishes the activity.
            if(FindBLEDevice==0) {
                if(g_local==0)  {
                    if(g_RunBLEMode==1) g_RunBLEMode=0;
                }
                StopBLEWaitDialog();
                // cannot connect
                g_BLEMsg = getString(R.string.SAPSW1DeviceNoRply);
                showBottomSheetErrorMsg(getString(R.string.Disconnect), g_BLEMsg,"", true);
            }
        }
    }

    /**
     * Scan failures and single results are ignored. Because the report delay is above zero, only
     * onBatchScanResults feeds update.
     */
    private  ScanCallback    scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(final int errorCode) {
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            /*
             * Results are handled in @onBatchScanResults, which is used because the report delay is greater than 0.
             */
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            /*
             * The results list contains all devices found during a scan (if report delay > 0).
             */
            update(results);
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Drops an earlier connection first, then builds the loading dialog and shows the dot dialog
     * with a stop button. The receiver is registered and the service bound before ConnectBLEMode
     * queues the first command.
     */
    public void connectToDevice() {
        if(mConnected) disconnectSmartSwitch();
        BLEDeviceWaitDialog();
        BLEWaitDialog( getString(R.string.devicechecking), true);
        InitSmartSwitch();
        ConnectBLEMode();
    }


    /**
     * Starts the background sender and queues the version request 'P'. The request waits in SendQ
     * until services are discovered.
     */
    void ConnectBLEMode() {
        g_BLEMsg = "MSG";
        g_Replychk = false;
        // On API 11 and later the task runs on the thread pool executor instead of execute()'s
        // serial default, so it does not wait behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mMyTask = new BLESmartSwitchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mMyTask = new BLESmartSwitchTask().execute();
        }
        // Dismisses the dialog built by BLEDeviceWaitDialog and clears the field.
        StopLoadingMsg();

        try {
            Log.v(TAG, "PSW:ConnectBLEMode!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*******************************************");
            g_BLEMsg = "MSG";
            g_Replychk = false;
            for (int i = 0; i < 10; i++) {
                S3_TimeConfig[i] = "201709181543330000000000000000000001111111";
            }
            Log.v(TAG, "PSW:ConnectBLEMode  2!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*******************************************");
            // Empty payload: SendLEData sends a zero length byte plus three spaces. The device's
            // reply starting with 'P' carries the version that BLE_parse_data shows.
            QItem Q1 = new QItem();
            Q1.Msg = "";
            Q1.sType = MSG_Connect;
            Q1.mCode = 'P';
            SendQ.put(Q1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    /**
     * Polls about every 30 ms, or 60 ms once services are discovered. It stops when runCheckThread
     * leaves 1 or ProcessMSG_Connect returns false, then publishes 999 so the UI thread shows the
     * completion sheet.
     */
    private class BLESmartSwitchTask extends AsyncTask<String, Integer, Integer> {
        QItem Qmsg;
        int scount,i;
        @Override
        protected Integer doInBackground(String... params) {

            i = 0;

            while (true) {
                if (runCheckThread == 1) {
                    if (mGattDiscovered) {
                        if (ProcessMSG_Connect() == false) {
                            break;
                        }
                        SystemClock.sleep(30);
                    }
                    SystemClock.sleep(30);
                } else {
                    break;
                }
            }
            publishProgress(999);
            return null;

        }

        /**
         * Sends at most one queued command per call and then waits for a reply. It waits 1 s and
         * then checks each second; when scount passes 5 (about 7 s in total) it resends the same
         * frame once and stops waiting, whether or not a reply comes. It returns false only after
         * the update counter passes 500 and finish has been called.
         */
        boolean ProcessMSG_Connect() {
            try {
                if (mGattDiscovered) {
                    i = 0;
                    if (!SendQ.isEmpty()) {
                        Log.v(TAG, "PSW:ProcessMSG_Connect");
                        // isEmpty was checked just before and this task is the only consumer, so
                        // take does not block here.
                        Qmsg = SendQ.take();
                        g_ble_send_check = 1;
                        SendLEData(String.format("%c", Qmsg.mCode), HASHCODE, Qmsg.Msg);
                        scount = 0;
                        SystemClock.sleep(1000);
                        while (g_ble_send_check == 1) {
                            scount++;
                            SystemClock.sleep(1000);
                            if (scount > 5) {
                                scount = 0;
                                SendLEData(String.format("%c", Qmsg.mCode), HASHCODE, Qmsg.Msg);
                                Log.v(TAG, "PSW:Re SendQ:[" + HASHCODE + "]" + Qmsg.Msg);
                                break;
                            }
                        }

                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Worked count: a '_' reply sets 1, this pass makes it 2 and publishes 0, which is
            // ignored. At 5 the text shows 1%, at 250 it shows 50% and at 500 it shows 100%. At
            // 501 it publishes 100 and then finishes. Each pass costs about 30 ms here plus 60 ms
            // in the loop, so roughly 45 s pass between the reply and the restart result.
            if(g_check_wifi_update > 0) {
                g_check_wifi_update++;
                SystemClock.sleep(30);
                Log.v(TAG, "PSW 777 Count:" +  String.format("%d",g_check_wifi_update));
                publishProgress(g_check_wifi_update / 5);   //로딩 중 텍스트
                if (g_check_wifi_update > 500) {
                    g_loadingDialog = false;
                    // This result carries only "restart" = "OK", unlike ReturnToMain's "result",
                    // "device_name" and "serial" extras.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("restart", "OK");
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread. 999 means the loop ended: it shows the completion sheet and
         * dismisses the loading dialog. Values 1 to 100 update the percentage on the dot dialog,
         * and 0 is skipped.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(values[0]==999) {
                showBottomCompleteMSG(getString(R.string.fwupCompleteTitle),getString(R.string.msgFwupCompleted),null);
                StopLoadingMsg();
            }

            if(values[0]>0 && values[0]<=100)  {
                progressDot_comment.setText(getString(R.string.dfu_uploading_percentage, values[0]));
            }
        }
    }

    /**
     * Paired with disconnectSmartSwitch. BIND_AUTO_CREATE creates the service if needed, and
     * onServiceConnected then starts the GATT connection.
     */
    private void InitSmartSwitch() {
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * These action strings must match the ones BluetoothLeService broadcasts. The descriptor-write
     * and characteristic-write actions are registered, but onReceive has no branch for them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE");
        return intentFilter;
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] dt = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Payloads of one byte or less are not parsed, but they still clear
                // g_ble_send_check below and count as a reply.
                if(dt.length > 1) {
                    byte[] byBuff2 = Arrays.copyOfRange(dt, 0, dt.length);
                    // Decoded with the platform default charset.
                    String sLocalData = new String(byBuff2);
                    BLE_parse_data(sLocalData);
                }
                g_ble_send_check = 0;

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Notifications are set up before mGattDiscovered is set, so the first queued
                // command is sent only after the notification request was made.
                GetGattServices(mBluetoothLeService.getSupportedGattServices());

                mGattDiscovered = true;
                Log.v(TAG, "PSW:mGattDiscovered");

            }
        }
    };

    /**
     * Reverses InitSmartSwitch. The receiver must be registered and the service connected
     * (mBluetoothLeService non-null), or these calls throw.
     */
    private void disconnectSmartSwitch() {
        unregisterReceiver(mGattUpdateReceiver);
        mBluetoothLeService.disconnect();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * Ten slots, each filled with the same fixed configuration string by ConnectBLEMode.
     */
    private String[] S3_TimeConfig = new String[10];
    /**
     * Dispatches on the first character. The second character is read but its value is discarded.
     * Replies need at least 2 characters; a 'P' reply needs at least 7 and a '_' reply at least 3,
     * or the substring and charAt calls throw.
     */
    private void BLE_parse_data(String sData) {
        char vChar  = sData.charAt(0);
        sData.charAt(1);

        Log.d(TAG, "PSW:########## Value LEN:" + String.format("%d",sData.length()));
        Log.d(TAG, "PSW:########## Value :" + sData);


        if ('P' == vChar) {
            Log.d(TAG, "PSW:########## Value :" + sData.substring(2,7));
            // Characters 2 to 6 are the version: for a reply "Pxabcde", sPlugVersion becomes
            // "abcde".
            sPlugVersion =sData.substring(2,7);
            // Only a result of 0 counts as up to date. Any other result shows that an update is
            // needed, together with both the current and the target version.
            if ( Utils.VserionCheck(sPlugVersion, S3FWVersion) == 0 ) {
                btnFWUpgrade.setVisibility(View.INVISIBLE);
                textFwInfo2.setVisibility(View.INVISIBLE);
                updateIcon.setVisibility(View.VISIBLE);
                textfwversion.setVisibility(View.VISIBLE);
                textfwversion2.setVisibility(View.VISIBLE);
                textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNoNeed));
                textfwversion2.setText(getString(R.string.CurrentFW)+": "+sPlugVersion);
            } else {
                // Non-local devices get the upgrade button; local ones see message 3 and no
                // button.
                if(g_local==0)
                {

                    btnFWUpgrade.setVisibility(View.VISIBLE);
                    textFwInfo2.setVisibility(View.VISIBLE);
                    textFwInfo2.setText(getString(R.string.dlgeditDeviceUpgradeMsg2));
                } else {
                    btnFWUpgrade.setVisibility(View.INVISIBLE);
                    textFwInfo2.setVisibility(View.VISIBLE);
                    textFwInfo2.setText(getString(R.string.dlgeditDeviceUpgradeMsg3));
                }
                updateIcon.setVisibility(View.GONE);
                textfwversion.setVisibility(View.VISIBLE);
                textfwversion2.setVisibility(View.VISIBLE);
                textfwversion.setText(getString(R.string.dlgeditDeviceUpgradeNeed));
                textfwversion2.setText(getString(R.string.CurrentFW)+": "+sPlugVersion+"\n"+getString(R.string.NewFW)+": "+S3FWVersion);
            }
            // The version reply ends the "devicechecking" wait started in connectToDevice.
            StopBLEWaitDialog();
        }

        // 'Q' replies are only logged. The progress shown comes from the local counter, not from
        // the device.
        if ('Q' == vChar) {
            Log.d(TAG, "PSW:##########  BLE_SMTCN_MANUAL_FOTA :");
            Log.d(TAG, "PSW:##########  BLE_SMTCN_MANUAL_FOTA :");
            Log.d(TAG, "PSW:########## Value :" + sData.substring(2));

        }

        if ('_' == vChar) {
            // Compares the character's numeric value with 1, not with the digit '1'. Any other
            // value leaves the counter at 0 and queues nothing, so the dot dialog keeps its
            // uploading text.
            char ONOFFValue  = sData.charAt(2);
            Log.d(TAG, "PSW:##########  ON/OFFValue :" + String.format("%d",(int) ONOFFValue));
            if (ONOFFValue==1) {
                try {
                    Log.v(TAG, "PSW:ConnectBLEMode!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*******************************************");
                    g_BLEMsg = "MSG";
                    g_Replychk = false;
                    // Setting the counter to 1 starts the timed progress that ProcessMSG_Connect
                    // advances.
                    g_check_wifi_update = 1;
                    Log.v(TAG, "PSW:ConnectBLEMode  2!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*******************************************");
                    QItem Q1 = new QItem();
                    Q1.Msg = "";
                    Q1.sType = MSG_Connect;
                    Q1.mCode = 'Q';
                    // Runs on the main thread; put blocks here if the single slot still holds a
                    // command.
                    SendQ.put(Q1);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

  
    //--------- For GATT Service Data View

    private void GetGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;

        HashMap<String, String> currentServiceData = new HashMap<>();
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        mGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            // Fills the service data.
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            // Loops through available Characteristics
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                // Both steps are needed: setCharacteristicNotification enables delivery locally,
                // and writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the device to send,
                // which is what produces DATA_AVAILABLE broadcasts.
                if (gattCharacteristic.getUuid().toString().substring(4,8).equalsIgnoreCase("2AAA")) {
                    // Enable notifications on the 2AAA characteristic
                    final BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptors().get(0);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic,true);
                    mBluetoothLeService.writeDescriptor(descriptor);
                }
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }


    /**
     * Hidden rather than dismissed, so BLEWaitDialog can show the same dialog again.
     */
    void StopBLEWaitDialog() {
        progressDot.hide();
    }
    /**
     * Sets the dot dialog text and shows it. The stop button appears only when stopbtn is true: it
     * is hidden while scanning and shown while checking and uploading.
     */
    void BLEWaitDialog(String sMsg,boolean stopbtn)
    {
        if (sMsg ==""){
            progressDot_comment.setText(getString(R.string.deviceconnecting));
        } else {
            progressDot_comment.setText(sMsg);
        }
        if (stopbtn)progressDot_AppCompat.setVisibility(View.VISIBLE);
        else progressDot_AppCompat.setVisibility(View.GONE);
        progressDot.show();
    }

    /**
     * Builds the dialog but never shows it. The force-finish link only clears g_loadingDialog.
     */
    void BLEDeviceWaitDialog()
    {
        g_loadingDialog=true;
        LayoutInflater inflaterLoading = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        ScrollView layoutViewLoading = (ScrollView) inflaterLoading.inflate(R.layout.dlg_progressdialog3, null);

        String sMSg3 = getString(R.string.DeviceConnectSmartSwitch);
        String sMSg4 =getString(R.string.connect);
        // BleMsgType is 500, equal to MSG_SendTimeS, so the update and time-configuration texts
        // replace the defaults.
        if(BleMsgType!=0)
        {
            if(BleMsgType==MSG_SendTimeS)
            {
                sMSg3 = getString(R.string.BLEUpdate);
                sMSg4 = getString(R.string.TitleTimesConfig);
            }
        }
        loadingProgress        = (ProgressBar) layoutViewLoading.findViewById(R.id.progressBar2);

        ProgressLoadingProgMsg = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog2Pro);
        ProgressLoadingProgMsg.setText("");

        ProgressLoadingLogMsg = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog2Log);
        ProgressLoadingLogMsg.setText("");

        ProgressLoadingComment = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog3);
        ProgressLoadingComment.setText(sMSg3);

        ProgressLoadingFinish = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog2Finish);
        ProgressLoadingFinish.setText(R.string.ForceFinish);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        alertDialogBuilder.setTitle(sMSg4);
        alertDialogBuilder.setView(layoutViewLoading);
        alertDialogBuilder.setIcon(R.drawable.ic_memory_gray_24dp);
        alertDialogBuilder.setCancelable(false);
        loadingDialog=alertDialogBuilder.create();

        ProgressLoadingFinish.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                ProgressLoadingLogMsg.setText(getString(R.string.ForceFinishing));
                g_loadingDialog = false;
            }
        });

    }

    /**
     * Idempotent: the field is cleared after dismissing, so later calls do nothing.
     */
    void StopLoadingMsg()
    {
        if (loadingDialog!=null) {
            loadingDialog.dismiss();
            loadingDialog=null;
        }
    }


    /**
     * The toolbar's up arrow leaves the same way as the back key and the stop button, with
     * RESULT_OK and "Canceled".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMain(RESULT_OK,"Canceled");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The exit animation runs on every finish path, including the restart finish called from the
     * background task.
     */
    @Override
    public void finish() {
        super.finish();
        // Start animation (set the exit animation as centered on the screen)
        this.overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public void onBackPressed() {
        ReturnToMain(RESULT_OK,"Canceled");

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears runCheckThread first so the task loop exits; because the field is static, this also
     * stops a task started by another instance. The task is cancelled with interruption and the
     * service connection torn down only in BLE mode and only if the task was started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            runCheckThread=0;
        } catch (Exception ex)  {}

        if (g_RunBLEMode == 1) {
            runCheckThread=0;
            // the task and the service are only set up once the device was found
            if (mMyTask != null) {
                mMyTask.cancel(true);
                disconnectSmartSwitch();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The upgrade button hides the version views and queues '_'. The update continues only when
     * the device's '_' reply carries the value 1.
     */
    @Override
    public void onClick(View view) {
        if( view == btnFWUpgrade) {
            try {
                BLEWaitDialog(getString(R.string.dfu_status_uploading), true);
                btnFWUpgrade.setVisibility(View.GONE);
                textFwInfo2.setVisibility(View.GONE);
                textfwversion.setVisibility(View.GONE);
                Log.v(TAG, "PSW:ConnectBLEMode!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*******************************************");
                g_BLEMsg = "MSG";
                g_Replychk = false;
                Log.v(TAG, "PSW:ConnectBLEMode  2!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*******************************************");
                QItem Q1 = new QItem();
                Q1.Msg = "";
                Q1.sType = MSG_Connect;
                Q1.mCode = '_';
                SendQ.put(Q1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One queued command. mCode becomes the first character of the frame and Msg the payload
     * (empty in every producer in this class). sType is set but ProcessMSG_Connect does not read
     * it.
     */
    public class QItem {
        char mCode;
        int  sType;
        String Msg;
    }

    //************************************************************************************************************************************
    //                                        Tools Method for Toast
    //************************************************************************************************************************************
    private void showToastMSG(String msg,int msgLong,int s_Mode) {
        LayoutInflater inflaterMSG           = getLayoutInflater();
        View toastDesign                 = inflaterMSG.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
        TextView textMSG                 = (TextView ) toastDesign.findViewById(R.id.text);
        textMSG.setTextColor(Color.WHITE);
        textMSG.setText(msg);
        CardView layoutMSG         = (CardView) toastDesign.findViewById(R.id.lyt_card);
        layoutMSG.setCardBackgroundColor( getResources().getColor(R.color.grey_60_ov70));

        Toast toastMSG                 = new Toast(getApplicationContext());
        toastMSG.setDuration(msgLong);
        if( s_Mode ==TPOS_TOP) {
            // TPOS_TOP,TPOS_CENTER,TPOS_BOTTOM
            toastMSG.setGravity(Gravity.TOP, 0, 60);
        } else if (s_Mode == TPOS_CENTER) {
            toastMSG.setGravity(Gravity.CENTER, 0, 0);
        } else if (s_Mode == TPOS_BOTTOM) {
            toastMSG.setGravity(Gravity.BOTTOM, 0, -60);
        }
        toastMSG.setView(toastDesign);
        toastMSG.show();

    }


    /**
     * Fail sheet whose buttons only dismiss it and never finish the activity. When hideImg is
     * false, the image's drawable must be an AnimationDrawable, and its frame animation starts.
     */
    private void showBottomFailMSG(String s1,String s2,String s3,boolean hideImg) {
        if( mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View viewB = getLayoutInflater().inflate(R.layout.sheet_floating_fail_message, null);
        TextView title = (TextView) viewB.findViewById(R.id.sheetTitle);
        title.setText(s1);
        TextView description = (TextView) viewB.findViewById(R.id.description);
        description.setText(s2);
        TextView description2 = (TextView ) viewB.findViewById(R.id.description2);
        if (s3=="") {
            description2.setVisibility(View.GONE);
        } else {
            description2.setText(s3);
        }
        ImageView img_fail = (ImageView ) viewB.findViewById(R.id.img_s1_fail);
        AnimationDrawable frameAnimation = (AnimationDrawable) img_fail.getDrawable();
        if(hideImg==false) {
            frameAnimation.start();
        } else img_fail.setVisibility(View.GONE);

        // The buttons close this sheet, not whichever sheet mBtSheetFloatFail holds by then.
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        viewB.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
            }
        });
        viewB.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();

            }
        });
        mBtSheetFloatFail = sheet;
        mBtSheetFloatFail.setContentView(viewB);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View ) viewB.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface builder) {
                mBtSheetFloatFail = null;
            }
        });
    }


    /**
     * Completion sheet. Its buttons dismiss whatever mBtSheetFloatComplete holds when clicked, and
     * the dismiss listener clears the field.
     */
    private void showBottomCompleteMSG(String s1,String s2,String s3)
    {
        if(mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View viewB = getLayoutInflater().inflate(R.layout.sheet_floating_complete_message_simple, null);
        TextView title = (TextView ) viewB.findViewById(R.id.sheetTitle);
        title.setText(s1);
        TextView description = (TextView ) viewB.findViewById(R.id.description);
        description.setText(s2);
        TextView description2 = (TextView ) viewB.findViewById(R.id.description2);
        if (s3=="") {
            description2.setVisibility(View.GONE);
        } else {
            description2.setText(s3);
        }
        viewB.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatComplete.dismiss();

            }
        });
        viewB.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatComplete.dismiss();
            }
        });
        mBtSheetFloatComplete = new BottomSheetDialog(this);
        mBtSheetFloatComplete.setContentView(viewB);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatComplete.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View ) viewB.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatComplete.show();
        mBtSheetFloatComplete.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface builder) {
                mBtSheetFloatComplete = null;
            }
        });
    }

    /**
     * Error sheet. With finishM true, closing through either button returns RESULT_CANCELED with
     * "Error". Any other dismissal only clears mBtSheetFloatFail, and the activity stays open.
     */
    public void showBottomSheetErrorMsg(String s1,String s2,String s3,boolean finishM) {

        if( mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final  Boolean chkFinish = finishM;
        // The buttons close this sheet, not whichever sheet mBtSheetFloatFail holds by then.
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        View viewB = getLayoutInflater().inflate(R.layout.sheet_floating_error_common, null);
        TextView title = (TextView ) viewB.findViewById(R.id.sheetTitle);
        title.setText(s1);
        TextView currentDevice = (TextView ) viewB.findViewById(R.id.currentDevice);
        TextView description = (TextView ) viewB.findViewById(R.id.description);
        TextView description2 = (TextView ) viewB.findViewById(R.id.description2);
        currentDevice.setVisibility(View.GONE);

        if (s2 !="") {
            description.setText(s2);
        }

        if (s3 =="") {
            description2.setVisibility(View.GONE);
        } else {
            description2.setText(s3);
        }


        viewB.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                sheet.dismiss();
                if(chkFinish==true)  {
                    ReturnToMain(RESULT_CANCELED,"Error");
                }
            }
        });

        viewB.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                sheet.dismiss();
                if(chkFinish==true)  {
                    ReturnToMain(RESULT_CANCELED,"Error");
                }
            }
        });

        mBtSheetFloatFail = sheet;
        mBtSheetFloatFail.setContentView(viewB);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatFail.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ((View ) viewB.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatFail.show();

        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface builder) {
                mBtSheetFloatFail = null;
            }
        });
    }

    /**
     * Delegates to Utils.uShowRetMSG with this activity as context.
     */
    void showRetMSG(String sMSG )
    {
        Utils.uShowRetMSG(mContext, sMSG );
    }

    /**
     * Animates the bar from its current progress to progressTo over 500 ms, slowing near the end;
     * for example, from 20 to 80.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo) {
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Builds and shows a non-cancelable dialog starting at "0%" with the force-finish link hidden.
     * It overwrites loadingProgress and the ProgressLoading* fields that BLEDeviceWaitDialog set.
     */
    void createThreadAndDialog2()
    {
        LayoutInflater inflaterLoading  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        ScrollView layoutViewLoading = (ScrollView) inflaterLoading.inflate(R.layout.dlg_progressdialog2, null);

        loadingProgress = (ProgressBar) layoutViewLoading.findViewById(R.id.progressBar2);

        ProgressLoadingProgMsg = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog2Pro);
        ProgressLoadingProgMsg.setText("0%");

        ProgressLoadingLogMsg = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog2Log);
        ProgressLoadingLogMsg.setText("");

        ProgressLoadingComment = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog2);
        ProgressLoadingComment.setText(R.string.FWUpgread);

        ProgressLoadingFinish = (TextView) layoutViewLoading.findViewById(R.id.textViewProgressDialog2Finish);
        ProgressLoadingFinish.setText(R.string.ForceFinish);
        ProgressLoadingFinish.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.AppThemeAlertDialog);
        alertDialogBuilder.setTitle(R.string.FWUpdateProc);
        alertDialogBuilder.setView(layoutViewLoading);
        alertDialogBuilder.setIcon(R.drawable.ic_sync_gray_24dp);
        alertDialogBuilder.setCancelable(false);
        loadingDialog2=alertDialogBuilder.create();
        loadingDialog2.show();
    }

    /**
     * Dismisses the dialog but keeps the reference in loadingDialog2.
     */
    void stopThreadAndDialog2()
    {
        if(loadingDialog2!=null) loadingDialog2.dismiss();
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


 }
