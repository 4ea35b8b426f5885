/*
 * Activity that hands a smart switch's stored details to another phone over Bluetooth LE. onCreate
 * reads the device fields from the launching Intent and the time zone from the database, then
 * shows a random 4-digit PIN. onResume opens a GATT server with one service and advertises under a
 * name chosen by setExportName. A peer writes "PIN + command" strings to one characteristic, and
 * BLE_parse_data answers each by notifying on the same service's other characteristic with
 * "00=555=" plus a 3-digit code, a 3-digit length and the value. Subclasses can change the
 * advertised name and override command values; onDestroy stops advertising and closes the server.
 */
package com.alvirex.miotstorylink.SAP_SW3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alvirex.miotstorylink.DatabaseHelper;
import com.alvirex.miotstorylink.R;
import com.alvirex.miotstorylink.util.Tools;

import java.security.SecureRandom;

public class BLEExport extends AppCompatActivity {
    private static final String TAG = "BLEExport";
    /**
     * Set in onCreate only after the support check passes; onResume treats null as Bluetooth being
     * off and finishes.
     */
    protected BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothManager mBluetoothManager;
    Context mContext;
    /**
     * The peer that last connected to the GATT server; sendData notifies only this device, and a
     * second connecting peer replaces the first.
     */
    BluetoothDevice mDevice;
    DatabaseHelper mdbh;
    TextView textLabelSub1;
    TextView textLabelSub2;
    TextView textOptionDlgDeviceNameEx;
    TextView textViewexport;
    String timeiot_SN;
    private Handler mHandler = new Handler();
    /**
     * Four digits, each from getRandom(9, 0), so each digit is 0 to 8 (for example "3071"); the
     * user types it on the importing phone.
     */
    private String g_exportPW;
    // Wrong PINs written so far; the fifth ends the export.
    private int g_wrongPWCount;
    /**
     * Taken from the "iLocal" extra, default 0, and reported as text by command 006.
     */
    protected int gDevice_Local;
    /**
     * Taken from the "device_q" extra and may be null until command 005 replaces null with "".
     */
    private String gDevice_S3BridgeQue;
    /**
     * Defaults to 3; 1 and 2 pick their own icon and export name, and any other value is shown and
     * named as 3, while command 004 reports the raw number.
     */
    private int gDevice_SwCount;
    String gDevice_TimeZone;
    private String gDevice_address;
    private String gDevice_hashcode;
    private String gDevice_name;
    private String gSerialNumber;
    private String gSwitchName1;
    private String gSwitchName2;
    private String gSwitchName3;
    private BluetoothGattServer mGattServer;
    /**
     * The same instance must be passed to stopAdvertising for advertising to stop.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(BLEExport.TAG, "Peripheral Advertise Started.");
        }

        public void onStartFailure(int errorCode) {
            Log.w(BLEExport.TAG, "Peripheral Advertise Failed: " + errorCode);
        }
    };
    /**
     * Client-side callback for the connection this phone opens back to a peer that connected to
     * its server; it requests a 50-byte ATT MTU, above the 23-byte default, because the reply
     * header alone takes 13 bytes.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.requestMtu(50);
            }
            super.onConnectionStateChange(gatt, status, newState);
        }
    };
    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        // Keeps the connected peer for sendData and opens a direct (autoConnect false) client
        // connection to it, used only to run the MTU request.
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BLEExport.this.mDevice = device;
                device.connectGatt(BLEExport.this.mContext, false, BLEExport.this.mGattCallback);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BLEExport.this.mDevice = null;
            }
        }

        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.d("Start", "Our gatt server service was added.");
            super.onServiceAdded(status, service);
        }

        // Only reads of LOCAL_TIME_INFO are answered, with success and no value; reads of any
        // other characteristic get no response from this code.
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Log.d(BLEExport.TAG, "READ called onCharacteristicReadRequest " + characteristic.getUuid().toString());
            if (BleExportProfile.LOCAL_TIME_INFO.equals(characteristic.getUuid())) {
                BLEExport.this.mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }

        // Only LOCAL_TIME_INFO writes that need a response are handled, so writes without response
        // are ignored. The written bytes are echoed back before parsing so the peer's write
        // completes, and then BLE_parse_data runs on this callback, including its 100 ms waits.
        // Offset and preparedWrite are not checked, so each write is taken as one whole request.
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            Log.i(BLEExport.TAG, "onCharacteristicWriteRequest " + characteristic.getUuid().toString());
            if (BleExportProfile.LOCAL_TIME_INFO.equals(characteristic.getUuid()) && responseNeeded) {
                String request = new String(value);
                BLEExport.this.mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
                BLEExport.this.BLE_parse_data(request);
                Log.d(BLEExport.TAG, "Received  data on " + characteristic.getUuid().toString());
                Log.d(BLEExport.TAG, "Received data:" + request);
            }
        }

        public void onNotificationSent(BluetoothDevice device, int status) {
            Log.d("GattServer", "onNotificationSent");
            super.onNotificationSent(device, status);
        }

        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.d("HELLO", "Our gatt server descriptor was read.");
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            Log.d("DONE", "Our gatt server descriptor was read.");
        }

        // Every descriptor write that needs a response, such as a peer enabling notifications, is
        // acknowledged with the written value; nothing is stored.
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d("HELLO", "Our gatt server descriptor was written.");
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            Log.d("DONE", "Our gatt server descriptor was written.");
            if (responseNeeded) {
                BLEExport.this.mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ble_export);
        Intent iIntent = getIntent();
        // String extras may be null, and only the switch names are defaulted below; commands
        // 001–003 call length() on the name, address and hash key directly.
        this.gSerialNumber = iIntent.getStringExtra("sno");
        this.gDevice_name = iIntent.getStringExtra("device_name");
        this.gDevice_address = iIntent.getStringExtra("device_blemac");
        this.gDevice_hashcode = iIntent.getStringExtra("device_ble_hashkey");
        this.gDevice_SwCount = iIntent.getIntExtra("sw_count", 3);
        this.gDevice_S3BridgeQue = iIntent.getStringExtra("device_q");
        this.gDevice_Local = iIntent.getIntExtra("iLocal", 0);
        this.gSwitchName1 = iIntent.getStringExtra("switch_name1");
        this.gSwitchName2 = iIntent.getStringExtra("switch_name2");
        this.gSwitchName3 = iIntent.getStringExtra("switch_name3");
        Log.e(TAG, "***Intent.device_name: " + this.gDevice_name);
        Log.e(TAG, "***Intent.sw_count: " + String.format("%d", this.gDevice_SwCount));
        Log.e(TAG, "***Intent.device_blemac: " + this.gDevice_address);
        // The hash key is masked in the log; only whether it is present is shown.
        Log.e(TAG, "***Intent.device_ble_hashkey: " + (this.gDevice_hashcode != null ? "****" : "null"));
        Log.e(TAG, "***Intent.S3device_q: " + this.gDevice_S3BridgeQue);
        Log.e(TAG, "***Intent.iLocal: " + String.format("%d", this.gDevice_Local));
        // Empty names let commands 008–010 reply with length 000 instead of failing on null.
        if (this.gSwitchName1 == null) {
            this.gSwitchName1 = "";
        }
        if (this.gSwitchName2 == null) {
            this.gSwitchName2 = "";
        }
        if (this.gSwitchName3 == null) {
            this.gSwitchName3 = "";
        }
        initToolbar();
        this.textOptionDlgDeviceNameEx = (TextView) findViewById(R.id.textOptionDlgDeviceNameEx);
        this.textOptionDlgDeviceNameEx.setText(this.gDevice_name);
        this.textLabelSub1 = (TextView) findViewById(R.id.labelsub1);
        this.textLabelSub2 = (TextView) findViewById(R.id.labelsub2);
        ImageView imgDeviceIcon = (ImageView) findViewById(R.id.DeviceIcon);
        this.textLabelSub2.setText(this.gDevice_address);
        if (this.gDevice_SwCount == 1) {
            imgDeviceIcon.setImageResource(R.drawable.deivce_sap_sw1_ble);
            this.textLabelSub1.setText("1 " + getString(R.string.SmartSwitchModel_SW) + "  ");
        } else {
            if (this.gDevice_SwCount == 2) {
                imgDeviceIcon.setImageResource(R.drawable.deivce_sap_sw2_ble);
                this.textLabelSub1.setText("2 " + getString(R.string.SmartSwitchModel_SW) + "  ");
            } else {
                imgDeviceIcon.setImageResource(R.drawable.deivce_sap_sw3_ble);
                this.textLabelSub1.setText("3 " + getString(R.string.SmartSwitchModel_SW) + "  ");
            }
        }
        // Looks up the time zone once; command 007 sends this value.
        this.gDevice_TimeZone = getDevice_TimeZone(this.gSerialNumber);
        TextView textViewPW = (TextView) findViewById(R.id.textViewPW);
        // Built before the Bluetooth checks, so the PIN is already shown if the activity then
        // finishes.
        this.g_exportPW = String.valueOf(getRandom(9, 0)).trim() + String.valueOf(getRandom(9, 0)).trim() + String.valueOf(getRandom(9, 0)).trim() + String.valueOf(getRandom(9, 0)).trim();
        textViewPW.setText(this.g_exportPW);
        this.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = this.mBluetoothManager.getAdapter();
        // With no adapter or no LE feature the activity ends before any Bluetooth field is set,
        // and onDestroy's null guards skip cleanup.
        if (!checkBluetoothSupport(bluetoothAdapter)) {
            finish();
            return;
        }
        // This second lookup is what fills the mBluetoothAdapter field that onResume relies on.
        this.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        // enable() works asynchronously, so onResume, which runs next, may still see the adapter
        // off and take its finish branch.
        if (!bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is currently disabled...enabling");
            bluetoothAdapter.enable();
        }
    }

    /**
     * Selects the timeiot row whose main_id is the serial, doubling quotes for the SQL literal.
     * With no row it inserts one with an empty timez and records the serial in timeiot_SN;
     * otherwise it reads main_id and timez. An empty or null zone returns the default zone ID
     * "Asia/Seoul".
     */
    private String getDevice_TimeZone(String iot_sn) {
        this.mdbh = new DatabaseHelper(this.mContext);
        String sql = "SELECT * FROM timeiot where main_id ='" + String.valueOf(iot_sn).replace("'", "''") + "'";
        String timez = "";
        Cursor cursor = this.mdbh.selectQuery(sql);
        if (cursor == null || cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("main_id", iot_sn);
            values.put("timez", "");
            this.mdbh.insertNewTimeTable(values);
            this.timeiot_SN = iot_sn;
        } else if (cursor.moveToFirst()) {
            this.timeiot_SN = cursor.getString(cursor.getColumnIndex("main_id"));
            timez = cursor.getString(cursor.getColumnIndex("timez"));
            if (timez == null) {
                timez = "";
            }
        }
        cursor.close();
        if (timez.isEmpty()) {
            return "Asia/Seoul";
        }
        return timez;
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(this.gDevice_name);
        // The up arrow shown here is handled in onOptionsItemSelected by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Every exit, including PIN lockout and command 555, goes through here and plays the closing
     * animation that pairs with onCreate's opening transition.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    private boolean checkBluetoothSupport(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Bluetooth is not supported");
            return false;
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        } else {
            Log.w(TAG, "Bluetooth LE is not supported");
            return false;
        }
    }

    /**
     * Returns addnum plus a value from 0 to range − 1; range must be positive or nextInt throws.
     * For example, getRandom(9, 0) gives 0 to 8.
     */
    public int getRandom(int range, int addnum) {
        return new SecureRandom().nextInt(range) + addnum;
    }

    protected void onResume() {
        super.onResume();
        // Checked in order: adapter off (ask the system to enable it, then finish), no LE, API
        // level below Lollipop, no multi-advertisement support; the server opens only when every
        // check passes.
        if (this.mBluetoothAdapter == null || !this.mBluetoothAdapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            finish();
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
        } else if (!this.mBluetoothAdapter.isMultipleAdvertisementSupported()) {
            Toast.makeText(this, "No Advertising Support.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (this.mGattServer == null) {
            // Opened once: a later resume keeps the server and its advertising (closed at destroy).
            this.mBluetoothLeAdvertiser = this.mBluetoothAdapter.getBluetoothLeAdvertiser();
            this.mGattServer = this.mBluetoothManager.openGattServer(this, this.mGattServerCallback);
            initServer();
            startAdvertising();
        }
    }

    /**
     * Closes the server but leaves the field set, so it is meant to run only at destroy.
     */
    private void shutdownServer() {
        if (this.mGattServer != null) {
            this.mGattServer.close();
        }
    }

    private void initServer() {
        // addService completes asynchronously through onServiceAdded; sendData later finds this
        // service by SERVICE_UUID and its CURRENT_TIME characteristic.
        this.mGattServer.addService(BleExportProfile.createTimeService());
    }

    private void startAdvertising() {
        if (this.mBluetoothLeAdvertiser != null) {
            // Connectable so the peer can open the GATT link; timeout 0 means advertising has no
            // time limit.
            AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setConnectable(true).setTimeout(0).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).build();
            // Runs before the data is built because the advertisement includes the adapter's
            // device name.
            setExportName();
            this.mBluetoothLeAdvertiser.startAdvertising(settings, new AdvertiseData.Builder().setIncludeDeviceName(true).addServiceUuid(new ParcelUuid(BleExportProfile.SERVICE_UUID)).build(), this.mAdvertiseCallback);
        }
    }

    // The name the importing phone finds this phone by (BLES3Export names the plug's export).
    protected void setExportName() {
        // The adapter's Bluetooth name is set for the whole phone, using the same count mapping as
        // the icon: 1, 2, otherwise 3.
        if (this.gDevice_SwCount == 1) {
            this.mBluetoothAdapter.setName("SAP-SW3-EXP1");
        } else {
            if (this.gDevice_SwCount == 2) {
                this.mBluetoothAdapter.setName("SAP-SW3-EXP2");
            } else {
                this.mBluetoothAdapter.setName("SAP-SW3-EXP3");
            }
        }
    }

    // A command whose value differs for another kind of device (BLES3Export's 004); null: the switch's.
    protected String exportValue(String cmd) {
        // The default null makes every command fall through to the switch's own fields below.
        return null;
    }

    // Request layout: 4-digit export PIN followed by a 3-digit command code; a shorter request is
    // answered as a wrong PIN.
    private void BLE_parse_data(String str) {
        // For example, "1234" has only 4 characters and gets the wrong-PIN reply, but it returns
        // before the counter, so it never counts toward the lockout.
        if (str.length() < 7) {
            sendData("00=555=9995ERROR");
            return;
        }
        // Characters after the seventh are ignored: "3071005xyz" gives PIN "3071" and command
        // "005".
        String in_pass = str.substring(0, 4);
        String cmd = str.substring(4, 7);
        Log.d(TAG, "**************BLE_parse_data:" + str);
        if (in_pass.equals(this.g_exportPW)) {
            // The override is checked first, so a subclass value replaces even a built-in command.
            String value = exportValue(cmd);
            if (value != null) {
                // Each reply waits 100 ms; the write was already acknowledged before parsing
                // began.
                SystemClock.sleep(100);
                // The length counts characters and is padded to three digits, so a value of
                // "Living" gives "00=555=001006Living". sendData sends the platform-default
                // encoding, so non-ASCII values take more bytes than the count says.
                sendData(String.format("00=555=%s%03d%s", cmd, value.length(), value));
            } else if (cmd.equals("001")) {
                SystemClock.sleep(100);
                sendData(String.format("00=555=001%03d%s", this.gDevice_name.length(), this.gDevice_name));
            } else if (cmd.equals("002")) {
                SystemClock.sleep(100);
                sendData(String.format("00=555=002%03d%s", this.gDevice_address.length(), this.gDevice_address));
            } else if (cmd.equals("003")) {
                SystemClock.sleep(100);
                sendData(String.format("00=555=003%03d%s", this.gDevice_hashcode.length(), this.gDevice_hashcode));
            } else if (cmd.equals("004")) {
                SystemClock.sleep(100);
                String strCount = String.valueOf(this.gDevice_SwCount);
                sendData(String.format("00=555=004%03d%s", strCount.length(), strCount));
            } else if (cmd.equals("005")) {
                SystemClock.sleep(100);
                if (this.gDevice_S3BridgeQue == null) {
                    this.gDevice_S3BridgeQue = "";
                }
                sendData(String.format("00=555=005%03d%s", this.gDevice_S3BridgeQue.length(), this.gDevice_S3BridgeQue));
            } else if (cmd.equals("006")) {
                SystemClock.sleep(100);
                String strLocal = String.valueOf(this.gDevice_Local);
                sendData(String.format("00=555=006%03d%s", strLocal.length(), strLocal));
            } else if (cmd.equals("007")) {
                SystemClock.sleep(100);
                String strTimeZone = String.valueOf(this.gDevice_TimeZone);
                sendData(String.format("00=555=007%03d%s", strTimeZone.length(), strTimeZone));
            } else if (cmd.equals("008")) {
                SystemClock.sleep(100);
                sendData(String.format("00=555=008%03d%s", this.gSwitchName1.length(), this.gSwitchName1));
            } else if (cmd.equals("009")) {
                SystemClock.sleep(100);
                sendData(String.format("00=555=009%03d%s", this.gSwitchName2.length(), this.gSwitchName2));
            } else if (cmd.equals("010")) {
                SystemClock.sleep(100);
                sendData(String.format("00=555=010%03d%s", this.gSwitchName3.length(), this.gSwitchName3));
            } else if (cmd.equals("555")) {
                // Sends no reply; finishing leads to onDestroy, which stops advertising and closes
                // the server.
                finish();
            } else {
                SystemClock.sleep(100);
                // An unknown command with the right PIN replies with code 000 and "ERROR", and
                // does not count as a wrong PIN.
                sendData(String.format("00=555=000%03d%s", 5, "ERROR"));
            }
        } else {
            sendData("00=555=9995ERROR");
            // The counter is never reset by a correct PIN, so the fifth wrong PIN over the session
            // ends the export.
            if (++this.g_wrongPWCount >= 5) {
                finish();
            }
        }
    }

    private void sendData(String data) {
        // Looks up the characteristic on every send, so it depends on initServer having added the
        // service.
        BluetoothGattCharacteristic mCharacteristic = this.mGattServer.getService(BleExportProfile.SERVICE_UUID).getCharacteristic(BleExportProfile.CURRENT_TIME);
        mCharacteristic.setValue(data.getBytes());
        Log.d(TAG, "Sending Notifications, length:" + data.length());
        // confirm=false sends a notification rather than an indication; the result is only logged,
        // with no retry.
        boolean ret = this.mGattServer.notifyCharacteristicChanged(this.mDevice, mCharacteristic, false);
        Log.d(TAG, "Notifications =" + ret);
    }

    private void stopAdvertising() {
        if (this.mBluetoothLeAdvertiser != null) {
            this.mBluetoothLeAdvertiser.stopAdvertising(this.mAdvertiseCallback);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Both steps check for null, so destroying before onResume opened anything does nothing
        // here.
        stopAdvertising();
        shutdownServer();
    }

}
