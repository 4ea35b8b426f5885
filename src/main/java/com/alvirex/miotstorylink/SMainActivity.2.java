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
package com.alvirex.miotstorylink;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.net.InetAddress;

public class SMainActivity extends AppCompatActivity {
    private static final String TAG;
    /**
     * Static WifiManager that getFWBroadcastAddress reads; it must be set before that method is
     * called, or the call fails on a null reference.
     */
    static WifiManager classWifi;
    String g_DeviceName;
    Context mContext;

    /**
     * 0 after choosing online mode or a switch model, 1 after choosing offline mode or import from
     * the connection-mode sheet; each selection sheet resets it to 0 when it opens.
     */
    int g_MQTTLocal = 0;
    private BottomSheetBehavior mBehavior;

    /**
     * Each dialog field holds only the sheet on screen; its onDismiss listener sets the field back
     * to null, so a click handler must not run after its sheet has closed.
     */
    private BottomSheetDialog mBtSheetFloatComplete;
    private BottomSheetDialog mBtSheetFloatFail;
    private BottomSheetDialog mBtSheetFloatSelectDevice;
    private BottomSheetDialog mBtSheetFloatConnectionMode;
    private BottomSheetDialog mBtSheetFloatSW3OpMode;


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
        if (Build.VERSION.SDK_INT >= 23) {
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
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

                    }
                });
            }
        }
        return reval;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Code 2 is the one Check_LocationPermissionB passes to requestPermissions.
            case 2: {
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
        BottomSheetBehavior bb =                BottomSheetBehavior.from((View)view.getParent());
        bb.setState(BottomSheetBehavior.STATE_EXPANDED);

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
        BottomSheetBehavior bb =                BottomSheetBehavior.from((View)view.getParent());
        bb.setState(BottomSheetBehavior.STATE_EXPANDED);

        mBtSheetFloatFail.show();
        mBtSheetFloatFail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBtSheetFloatFail = null;
            }
        });
    }

    /**
     * Set by the device-selection sheet and read later to choose the connection-mode layout, the
     * import path and the result display.
     */
    int g_DeviceType = 0; //0 : smarts1, 1:smartswitch 2:smartgateway
    public void showBottomSheetSelectDeviceModel()
    {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Starts the counter at the cancel value, so closing the sheet with the close button, a
        // swipe or back is treated as a cancelled registration.
        isCompleteDlgAct1 = 5; // cancel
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
                isCompleteDlgAct1 = 3;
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
                isCompleteDlgAct1 = 3;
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
                  showToastMSG(getString(R.string.BLENotSupport), 0, 0);
                  mBtSheetFloatSelectDevice.dismiss();
              }
            }
        });

        view.findViewById(R.id.selectDevice_SAP_S3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCompleteDlgAct1 = 3;
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) != false) {
                    g_DeviceType = 2;
                    mBtSheetFloatSelectDevice.dismiss();
                    if (Check_LocationPermissionBLE() != true)
                        showBottomSheetSelectConnectionMode();
                } else {
                    showToastMSG(getString(R.string.BLENotSupport), 0, 0);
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
        BottomSheetBehavior bb =                BottomSheetBehavior.from((View)view.getParent());
        bb.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatSelectDevice.show();


        mBtSheetFloatSelectDevice.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only a dismiss with no choice made clears g_DeviceName, shows the cancel toast
                // and returns to the list via showList.
                if (isCompleteDlgAct1 == 5)
                {
                    g_DeviceName = "";
                    showToastMSG(getString(R.string.registrationcancel), 0, 2);
                    showList();
                }
                mBtSheetFloatSelectDevice = null;
            }
        });

    }

    /**
     * Sheet-outcome counters shared between click handlers and dismiss listeners: 5 means the
     * sheet closed without a choice, and 3 means a choice moved the flow on.
     */
    private int isCompleteDlgAct1 = 0;

    private int isCompleteDlgAct2 = 0;

    WifiScanReceiver wifiReciever;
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
        wifiReciever = new WifiScanReceiver();
        mContext.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        isCompleteDlgAct2 = 5;//cancel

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
                        isCompleteDlgAct2 = 3;
                        g_MQTTLocal = 0;
                        mBtSheetFloatConnectionMode.dismiss();
                        showSheetFloatAddDeviceName();
                }
                else {
                    showToastMSG(getString(R.string.RegisterFailMsgWifi), 0, 1);
                }

            }
        });

        view.findViewById(R.id.selectOfflineMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Offline mode skips the Wi-Fi check and sets g_MQTTLocal to 1 before naming
                    // the device.
                    isCompleteDlgAct2 = 3;
                    g_MQTTLocal = 1;
                    mBtSheetFloatConnectionMode.dismiss();
                    showSheetFloatAddDeviceName();

            }
        });

        view.findViewById(R.id.selectImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCompleteDlgAct2 = 3;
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
        BottomSheetBehavior bb =                BottomSheetBehavior.from((View)view.getParent());
        bb.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatConnectionMode.show();


        mBtSheetFloatConnectionMode.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The same cancel handling as the device sheet, driven by isCompleteDlgAct2.
                if (isCompleteDlgAct2 == 5)
                {
                    g_DeviceName = "";
                    showToastMSG(getString(R.string.registrationcancel), 0, 2);
                    showList();
                }
                mBtSheetFloatConnectionMode = null;
            }
        });
    }

    ////switch 관련
    private int g_SWCount = 3;
    /**
     * Outcome counter for the switch-model sheet, with the same 5/3 meaning as the counters above.
     */
    private int isCompleteDlgAct3 = 0;
    /**
     * Shows the switch-model sheet. A model choice records 1, 2 or 3 in g_SWCount, keeps
     * g_MQTTLocal at 0 and opens the naming sheet.
     */
    public void showBottomSheetSelectSW3Mode() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_select_sw3_mode, null);

        g_MQTTLocal = 0;
        isCompleteDlgAct3 = 5; // cancel
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetFloatSW3OpMode.dismiss();
            }
        });

        view.findViewById(R.id.selectModel_SW1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCompleteDlgAct3 = 3;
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

                isCompleteDlgAct3 = 3;
                g_MQTTLocal = 0;
                g_SWCount = 2;

                mBtSheetFloatSW3OpMode.dismiss();
                showSheetFloatAddDeviceName();

            }
        });

        view.findViewById(R.id.selectModel_SW3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCompleteDlgAct3 = 3;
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
                isCompleteDlgAct3 = 3;

                mBtSheetFloatSW3OpMode.dismiss();
                executeImport((String)"0000");
            }
        });

        mBtSheetFloatSW3OpMode = new BottomSheetDialog(this);

        mBtSheetFloatSW3OpMode.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSheetFloatSW3OpMode.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        BottomSheetBehavior bb =                BottomSheetBehavior.from((View)view.getParent());
        bb.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mBtSheetFloatSW3OpMode.show();


        mBtSheetFloatSW3OpMode.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isCompleteDlgAct3 == 5)
                {
                    g_DeviceName = "";
                    showToastMSG(getString(R.string.registrationcancel), 0, 2);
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
        WifiManager wifi = (WifiManager)classWifi;

        DhcpInfo dhcp = wifi.getDhcpInfo();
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

}
