/*
 * Adds or imports a device from one screen, using bottom-sheet dialogs for a device name, a Wi-Fi
 * password or an import password, and g_DeviceType decides where each step leads. Types 1 and 2 go
 * to separate Bluetooth scan or import activities through startActivityForResult. Any other type
 * stays here: it picks an access point, then runs background tasks over the local network and
 * stores the device through DatabaseHelper. The fields carry state between steps, so g_DeviceName
 * and g_exportPW must be set before the steps that read them.
 */
package com.alvirex.miotstorylink;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import com.alvirex.miotstorylink.SAP_S3.BLES3ScanActivity;
import com.alvirex.miotstorylink.SAP_S3.S3ImportActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3ImportActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3ScanActivity;
import com.alvirex.miotstorylink.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class SMainActivity extends AppCompatActivity {

    Context mContext;

    String g_DeviceName;
    /**
     * Passed as the last argument to Utils.uSplugConnectWiFi in reConnectWiFi.
     */
    public static int DO_CONNECT = 1;

    /**
     * sFWiFiSSID is what InsertMQTTPlugDevice stores as device_ssid, while sCWiFiSSID is the
     * network the phone was on when showSelectSSIDDLG ran.
     */
    String sFWiFiSSID;
    String sCWiFiSSID;
    /**
     * Set by executeImport from the import sheet and read by sendUDPPWDevice, so the import path
     * must pass through executeImport first.
     */
    String g_exportPW;

    Handler mLoadHandler;
    private Dialog progressDot;

    private Dialog mSheetFloatImport;
    private Dialog mSheetFloatAddDeviceName;
    /**
     * Static and read without a null check by getBroadcastAddress and showSelectSSIDDLG, so it
     * must already hold a WifiManager before either runs.
     */
    static WifiManager classWifi;
    /**
     * Both lists are replaced with new empty lists every time showSelectSSIDDLG starts.
     */
    List<String> mWifiList;
    List<String> mSPlugWifiList;

    private TextView progressDot_comment;
    String selectedAP;

        private Dialog mSheetFloatWifiPassword;

        String g_SelectPW;
    /**
     * Completion flags for the import (4), device-name (5) and Wi-Fi password (6) sheets: 5 while
     * the sheet is open, 3 once a non-empty value is submitted.
     */
    private int isCompleteDlgAct4;
    private int isCompleteDlgAct5;
    private int isCompleteDlgAct6;

            /**
             * Returns the SSID as WifiInfo reports it, which Android commonly wraps in double
             * quotes.
             */
            public static final String getWiFiSSID(Context context) {
                WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info=wifiManager.getConnectionInfo();
                return info.getSSID();
            }

    int g_startscan=0;

    /**
     * Emptied by sendUDPPWDevice before sending, so a failed exchange leaves an empty string
     * rather than an older reply.
     */
    String g_retMSG;

    /**
     * g_MQTTLocal is forwarded to BLES3ScanActivity as device_local, and g_DeviceType selects the
     * flow: 1, 2, or any other value for the local-network path.
     */
    int g_MQTTLocal =0;
    int g_DeviceType=0;
    /**
     * Sent to SW3ScanActivity as sw_count. In the name sheet, 1 and 2 each pick their own blink
     * image and any other value shows the sw3 image.
     */
    private int g_SWCount=3;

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
            DatagramPacket packet = new DatagramPacket(message, 130, BroadcastAddr, 6605);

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
            g_retMSG=new String(recbuf,0,recbuf.length);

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
        isCompleteDlgAct4=5;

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
                    showToastMSG(getString(R.string.dlgmustInputPassword),0,0);
                    return;
                }
                // The flag becomes 3 before dismiss() so the dismiss listener does not treat a
                // successful submit as a cancel. executeImport starts before the sheet closes.
                isCompleteDlgAct4=3;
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
                    showToastMSG(getString(R.string.dlgmustInputPassword),0,0);
                    return;
                }
                isCompleteDlgAct4=3;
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
                if(isCompleteDlgAct4==5) {
                    g_DeviceName="";

                    showToastMSG(getString(R.string.registrationcancel),0,2);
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
            startActivityForResult(intent, 810);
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
            startActivityForResult(intent, 890);
        }
        else {
            // The wait dialog is shown before the task starts, so it is visible for the whole
            // background exchange.
            LocalAddDeviceWaitDialog();
            // From API 11, executeOnExecutor runs the task on the shared thread pool instead of
            // queueing it behind other AsyncTasks on the serial executor. Older versions only
            // offer execute().
            if (Build.VERSION.SDK_INT >= 11) {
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

        startActivityForResult(intent, 800);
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
        startActivityForResult(intent, 888);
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
        isCompleteDlgAct5=5;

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
                    showToastMSG(getString(R.string.dlgmustInput),0,0);
                    return;
                }
                // Setting 3 before dismiss() keeps the listener from clearing g_DeviceName, which
                // the SSID or scan step started right after reads.
                isCompleteDlgAct5=3;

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
                    showToastMSG(getString(R.string.dlgmustInput),0,0);
                    return;
                }
                // Mirrors the Next button step for step, so both controls leave the same state.
                isCompleteDlgAct5=3;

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
                if(isCompleteDlgAct5==5) {
                    g_DeviceName="";

                    showToastMSG(getString(R.string.registrationcancel),0,2);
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

        if (Build.VERSION.SDK_INT >= 11) {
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
        isCompleteDlgAct6=5;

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
                    showToastMSG(getString(R.string.dlgmustInputPassword),0,0);
                    return;
                }
                // Flag and password are set before dismiss(), so the listener neither reconnects
                // nor clears g_SelectPW before addMQTTPlugDevice runs.
                isCompleteDlgAct6=3;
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
                    showToastMSG(getString(R.string.dlgmustInputPassword),0,0);
                    return;
                }
                isCompleteDlgAct6=3;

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
                if(isCompleteDlgAct6==5) {
                    g_DeviceName="";
                    g_SelectPW="";
                    reConnectWiFi();
                    showToastMSG(getString(R.string.registrationcancel),0,2);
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
}
