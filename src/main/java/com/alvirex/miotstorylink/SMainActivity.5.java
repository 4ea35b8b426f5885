/*
 * Shows an options sheet for one device from the list and sends each option to a screen that
 * matches the device's type. showBottomSheetOptionList reads the name, sequence number, type, iMe
 * and local flag from the list item. It hides the rows that the type, Android level or iMe value
 * rules out, then wires click handlers that dismiss the sheet and either open another sheet or
 * build an intent in the shared field g_i. Type 1 and type 2 screens are started here with request
 * code 900, while type 0 screens go through CallStartActivity. The sheet field is cleared when the
 * dialog is dismissed.
 */
package com.alvirex.miotstorylink;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alvirex.miotstorylink.SAP_S1.PlugFWUpdate;
import com.alvirex.miotstorylink.SAP_S1.TimeR;
import com.alvirex.miotstorylink.SAP_S1.TimeS;
import com.alvirex.miotstorylink.SAP_S1.TimeT;
import com.alvirex.miotstorylink.SAP_S1.TimeZ;
import com.alvirex.miotstorylink.SAP_S3.BLES3Export;
import com.alvirex.miotstorylink.SAP_S3.S3PlugFWUpdate;
import com.alvirex.miotstorylink.SAP_S3.S3RepeatActivity;
import com.alvirex.miotstorylink.SAP_S3.S3ScheduleActivity;
import com.alvirex.miotstorylink.SAP_S3.S3TimeZoneActivity;
import com.alvirex.miotstorylink.SAP_S3.S3TimerActivity;
import com.alvirex.miotstorylink.SAP_SW3.BLEExport;
import com.alvirex.miotstorylink.SAP_SW3.SW3RepeatActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3ScheduleActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3TimeZoneActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3TimerActivity;
import com.alvirex.miotstorylink.dfu.SW3DfuActivity;

/**
 * Its fields hold the state that the options sheet and its click handlers share: the intent being
 * built, the last selected SSID and the sheet that is open now.
 */
public class SMainActivity extends AppCompatActivity {
    /**
     * Used as the Context for every Intent built in the handlers. It is not assigned in this
     * method, so it must already hold a live Context before any option is clicked.
     */
    Context mContext;
    /**
     * Copied into type 0 and type 2 intents as the sCWiFiSSID extra. For local type 0 devices,
     * RenewCurrentSSID runs just before the copy.
     */
    String sCWiFiSSID;
    /**
     * The intent being assembled. It is a field rather than a local and every handler overwrites
     * it, so only the intent of the most recently clicked option remains. Type 0 handlers leave it
     * built and call CallStartActivity instead of starting it themselves.
     */
    private Intent g_i;
    /**
     * Set to the device SSID when a type 0 or type 2 time option is chosen. Nothing in this method
     * reads it back.
     */
    private String g_LSSID;
    /**
     * The sheet shown now. Each handler calls dismiss on it first, and the dismiss listener
     * registered at the end of showBottomSheetOptionList sets it to null.
     */
    private BottomSheetDialog mBtSheetDeviceOptions;
    /**
     * Only read here, at the start of showBottomSheetOptionList. That method stores the new
     * sheet's behavior in a local of the same name, not in this field.
     */
    private BottomSheetBehavior mBehavior;


    /**
     * Builds and shows the options sheet for one list item. Its steps run in this order: inflate,
     * set the title, hide unsupported rows, attach handlers, create the dialog, expand it, show
     * it, then register the dismiss listener. The handlers use the values read once into final
     * locals for branching, but they call the item's getters again when clicked to fill the
     * extras.
     */
    public void showBottomSheetOptionList(deviceListItem contactListItems) {
        // If a sheet behavior is already expanded, it is collapsed before the new sheet is built.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Inflated with no parent, so the view is not attached to anything until setContentView
        // hands it to the dialog further down.
        View view = this.getLayoutInflater().inflate(R.layout.sheet_list_device_option, null);
        // Kept in final locals because the anonymous click listeners below are inner classes and
        // can only capture final or effectively final locals.
        final String CurrentDeviceName = contactListItems.getDeviceName();
        final String SequenceNumber = contactListItems.getSno();
        // DeviceType picks the family: 0 uses the SAP_S1 screens, 1 the SAP_SW3 screens and 2 the
        // SAP_S3 screens. Any other value gets only the error toast from each option handler.
        final int DeviceType = contactListItems.getDeviceType();
        // iMe is only ever compared with 1. Any other value, including 0 or a negative number,
        // hides rows below and blocks the type 0 actions.
        final int iMe = contactListItems.getDeviceME();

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
                showToastMSG(getString(R.string.deviceMEError2), 0, 0);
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
                showToastMSG(getString(R.string.deviceMEError2), 0, 0);
            }
            // A local type 2 device loses only the upgrade row. Export still depends only on the
            // API level and iMe.
            if (contactListItems.getDeviceLocal()==1) {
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
                showToastMSG(getString(R.string.deviceMEError2), 0, 0);
            }
        }

        (view.findViewById(R.id.deleteDeviceBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete closes this sheet first, then passes the name, sequence number and item
                // to the confirmation sheet.
                mBtSheetDeviceOptions.dismiss();
                showBottomSheetDeleteDevice(CurrentDeviceName, SequenceNumber, contactListItems);
            }
        });

        (view.findViewById(R.id.lyt_OptionEditName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetDeviceOptions.dismiss();
                // Edit name receives the whole item; none of the values read above are passed
                // separately.
                showSheetFloatEdit(contactListItems);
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
                        g_i.putExtra("sno", contactListItems.getSno());
                        // Type 0 screens get iMe as a String and device_local as "1" or "0", while
                        // the type 1 and 2 screens below get ints. The receiving screen must read
                        // each key with the matching getter type, or it gets null or the default
                        // value.
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", contactListItems.getDeviceName());
                        g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                        if (contactListItems.getDeviceLocal()==1) {
                            g_i.putExtra("device_local", "1");
                            // RenewCurrentSSID runs before sCWiFiSSID is copied below, so whatever
                            // it leaves in that field is what the screen receives. Non-local
                            // devices get the field as it already stood.
                            RenewCurrentSSID();
                        } else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", contactListItems.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = contactListItems.getDeviceSSID();
                        // The intent is not started here. CallStartActivity is called with the
                        // item only after g_i and g_LSSID are set, so any extra added later must
                        // go before this call.
                        CallStartActivity(contactListItems);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    // Type 1 opens its schedule screen with no iMe check. Its extras use the keys
                    // iLocal and S3device_q, unlike type 2's device_q, and add the three switch
                    // names and sw_count.
                    g_i = new Intent(mContext, SW3ScheduleActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("switch_name1", contactListItems.getDeviceName1());
                    g_i.putExtra("switch_name2", contactListItems.getDeviceName2());
                    g_i.putExtra("switch_name3", contactListItems.getDeviceName3());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_i.putExtra("S3device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("sw_count",contactListItems.getsw_count());
                    // returnMain is 1 for every type 1 and type 2 screen except the two BLE export
                    // screens, which get no such extra.
                    g_i.putExtra("returnMain",1);
                    // Every type 1 and type 2 screen uses request code 900, so a result handler
                    // cannot tell from the code alone which option returned.
                    startActivityForResult(g_i, 900);

                } else if (DeviceType == 2) {
                    // Type 2 sends device_q, device_ssid, sCWiFiSSID and iLocal, and records the
                    // SSID in g_LSSID as the type 0 path does.
                    g_i = new Intent(mContext, S3ScheduleActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_LSSID = contactListItems.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else {
                    // Reached only when DeviceType is outside 0 to 2. For such an item, the
                    // visibility rules above applied the type 0 branch.
                    showToastMSG(getString(R.string.deviceMEError2), 0, 0);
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
                        g_i.putExtra("sno", contactListItems.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", contactListItems.getDeviceName());
                        g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                        if (contactListItems.getDeviceLocal()==1) {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        } else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", contactListItems.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = contactListItems.getDeviceSSID();
                        CallStartActivity(contactListItems);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    g_i = new Intent(mContext, SW3RepeatActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("switch_name1", contactListItems.getDeviceName1());
                    g_i.putExtra("switch_name2", contactListItems.getDeviceName2());
                    g_i.putExtra("switch_name3", contactListItems.getDeviceName3());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_i.putExtra("S3device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("sw_count",contactListItems.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else if (DeviceType == 2) {
                    g_i = new Intent(mContext, S3RepeatActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_LSSID = contactListItems.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), 0, 0);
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
                        g_i.putExtra("sno", contactListItems.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", contactListItems.getDeviceName());
                        g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                        if (contactListItems.getDeviceLocal()==1) {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        } else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", contactListItems.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = contactListItems.getDeviceSSID();
                        CallStartActivity(contactListItems);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    g_i = new Intent(mContext, SW3TimerActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("switch_name1", contactListItems.getDeviceName1());
                    g_i.putExtra("switch_name2", contactListItems.getDeviceName2());
                    g_i.putExtra("switch_name3", contactListItems.getDeviceName3());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_i.putExtra("S3device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("sw_count",contactListItems.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else if (DeviceType == 2) {
                    g_i = new Intent(mContext, S3TimerActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_LSSID = contactListItems.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), 0, 0);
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
                        g_i.putExtra("sno", contactListItems.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", contactListItems.getDeviceName());
                        g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                        if (contactListItems.getDeviceLocal()==1)
                        {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        }
                        else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", contactListItems.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = contactListItems.getDeviceSSID();
                        CallStartActivity(contactListItems);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    g_i = new Intent(mContext, SW3TimeZoneActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("switch_name1", contactListItems.getDeviceName1());
                    g_i.putExtra("switch_name2", contactListItems.getDeviceName2());
                    g_i.putExtra("switch_name3", contactListItems.getDeviceName3());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_i.putExtra("S3device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("sw_count",contactListItems.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else if (DeviceType == 2) {
                    g_i = new Intent(mContext, S3TimeZoneActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_LSSID = contactListItems.getDeviceSSID();
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), 0, 0);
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
                        showBottomSheetExportDevice(contactListItems);
                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                }
                else if (DeviceType == 2) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // BLES3Export gets device_local as an int, unlike the "1"/"0" string used
                        // for type 0, and gets no returnMain extra.
                        g_i = new Intent(mContext, BLES3Export.class);
                        g_i.putExtra("sno", contactListItems.getSno());
                        g_i.putExtra("device_name", contactListItems.getDeviceName());

                        g_i.putExtra("device_blemac", contactListItems.getble_mac());
                        g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                        g_i.putExtra("device_q",contactListItems.getDeviceQ());
                        g_i.putExtra("iMe",contactListItems.getDeviceME());
                        g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_i.putExtra("device_local", contactListItems.getDeviceLocal());



                        mBtSheetDeviceOptions.dismiss();
                        startActivityForResult(g_i, 900);

                    } else {
                        showToastMSG(getString(R.string.deviceExportnotAvailable), 0, 2);
                    }

                }
                else if (DeviceType == 1) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // Type 1 export sends the switch names and sw_count but no SSID extras. It
                        // keys the value as device_q, while the SW3 time screens get the same
                        // value under S3device_q.
                        g_i = new Intent(mContext, BLEExport.class);
                        g_i.putExtra("sno", contactListItems.getSno());
                        g_i.putExtra("device_name", contactListItems.getDeviceName());
                        g_i.putExtra("switch_name1", contactListItems.getDeviceName1());
                        g_i.putExtra("switch_name2", contactListItems.getDeviceName2());
                        g_i.putExtra("switch_name3", contactListItems.getDeviceName3());
                        g_i.putExtra("device_blemac", contactListItems.getble_mac());
                        g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                        g_i.putExtra("sw_count", contactListItems.getsw_count());
                        g_i.putExtra("iMe",contactListItems.getDeviceME());
                        g_i.putExtra("device_q",contactListItems.getDeviceQ());
                        g_i.putExtra("iLocal",contactListItems.getDeviceLocal());

                        mBtSheetDeviceOptions.dismiss();
                        startActivityForResult(g_i, 900);

                    } else {
                        showToastMSG(getString(R.string.deviceExportnotAvailable), 0, 2);
                    }

                } else {
                    showToastMSG(getString(R.string.deviceMEError2), 0, 0);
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
                        g_i.putExtra("sno", contactListItems.getSno());
                        g_i.putExtra("iMe", String.valueOf(iMe));
                        g_i.putExtra("device_name", contactListItems.getDeviceName());
                        g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                        if (contactListItems.getDeviceLocal()==1)
                        {
                            g_i.putExtra("device_local", "1");
                            RenewCurrentSSID();
                        }
                        else
                            g_i.putExtra("device_local", "0");
                        g_i.putExtra("device_q", contactListItems.getDeviceQ());
                        g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                        g_LSSID = contactListItems.getDeviceSSID();
                        CallStartActivity(contactListItems);

                    } else {
                        showBottomFailMSG(getString(R.string.ErrorSettingTitle), getString(R.string.deviceMEError), "", true);
                    }
                } else if (DeviceType == 1) {
                    // Type 1 firmware update goes to SW3DfuActivity with the same extras as the
                    // SW3 time screens.
                    g_i = new Intent(mContext, SW3DfuActivity.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("switch_name1", contactListItems.getDeviceName1());
                    g_i.putExtra("switch_name2", contactListItems.getDeviceName2());
                    g_i.putExtra("switch_name3", contactListItems.getDeviceName3());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("iLocal",contactListItems.getDeviceLocal());
                    g_i.putExtra("S3device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("sw_count",contactListItems.getsw_count());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);

                } else if (DeviceType == 2) {
                    // Type 2 firmware update keys the local flag as device_local (an int) and
                    // includes returnMain, while the type 2 time screens key it as iLocal.
                    g_i = new Intent(mContext, S3PlugFWUpdate.class);
                    g_i.putExtra("sno", contactListItems.getSno());
                    g_i.putExtra("device_name", contactListItems.getDeviceName());
                    g_i.putExtra("device_blemac", contactListItems.getble_mac());
                    g_i.putExtra("device_ble_hashkey", contactListItems.getble_hashkey());
                    g_i.putExtra("device_q",contactListItems.getDeviceQ());
                    g_i.putExtra("iMe",contactListItems.getDeviceME());
                    g_i.putExtra("device_ssid", contactListItems.getDeviceSSID());
                    g_i.putExtra("sCWiFiSSID", sCWiFiSSID);
                    g_i.putExtra("device_local", contactListItems.getDeviceLocal());
                    g_i.putExtra("returnMain",1);
                    startActivityForResult(g_i, 900);
                } else {
                    showToastMSG(getString(R.string.deviceMEError2), 0, 0);
                }
            }
        });
        (view.findViewById(R.id.lyt_OnlineConfig)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtSheetDeviceOptions.dismiss();
                // The online-config row is visible only for type 1 with iMe 1, and this handler
                // passes the whole item to showBottomBLEBridge without checking again.
                showBottomBLEBridge(contactListItems);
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
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) view.getParent());
        // Expanding before show makes the sheet open at full height instead of at its peek height.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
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



}
