/*
 * Manages a list of devices stored in the SQLite table "iot" for an AppCompatActivity screen,
 * using bottom-sheet dialogs to rename, delete or export one device and a ListView of bridge-type
 * rows (device_type 2). Each sheet method first collapses the activity's own sheet (mBehavior),
 * inflates its layout and wires its buttons. It stores the dialog in a field that the dialog's
 * dismiss listener clears, and after a change it calls showList to reload. The selected bridge is
 * shared through g_S3SNO, g_S3DeviceQ and g_S3DeviceName: ConnetS3ListDevice sets the id,
 * GetS3DeviceName looks up the name for that id, and S3Check_Toggle shows or clears it. mBehavior,
 * mContext, mdbh and the S3 views are dereferenced without checks, so they must be assigned before
 * any of these methods run.
 */
package com.alvirex.miotstorylink;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import java.security.SecureRandom;
import java.util.ArrayList;

public class SMainActivity extends AppCompatActivity {
    /**
     * Passed unchanged to every deviceS3ListAdapter that GetS3List creates.
     */
    private Boolean IsWhiteControlBack;
    /**
     * Each sheet method collapses this behavior when it is expanded, before it opens its own
     * dialog.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * These three dialog fields are assigned when their sheet opens and set back to null by that
     * dialog's dismiss listener, so a non-null value means the dialog exists.
     */
    private BottomSheetDialog mBtSheetFloatDelete;
    private BottomSheetDialog mBtSheetFloatEdit;
    private BottomSheetDialog mBtSheetFloatExport;
    private TextView DeviceBackground_comment;
    Context mContext;
    DatabaseHelper mdbh;

    /**
     * Row id of the selected bridge, kept as a string and concatenated into SQL; S3Check_Toggle
     * resets it to "" when the selection is cleared.
     */
    String g_S3SNO;
    String g_S3DeviceQ;
    ListView S3list;
    ArrayList<deviceListItem> S3deviceList;
    SwitchCompat S3toggleStart;
    TextView TextViewS3toggleTitle;
    String g_S3DeviceName;
    /**
     * g_dListItems and g_exportPW hold the device and password of the most recent export sheet;
     * every call to showBottomSheetExportDevice overwrites both.
     */
    deviceListItem g_dListItems;
    String g_exportPW;

    TextView TextViewS3ListDescription;

    /**
     * Opens the rename sheet prefilled from the item; saving writes to the "iot" row whose id
     * equals the item's sno.
     */
    private void showSheetFloatEdit(deviceListItem currentListItems) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        String DeviceName = currentListItems.getDeviceName();
        final String dSequenceNumber = currentListItems.getSno();
        String SwitchName1 = currentListItems.getDeviceName1();
        String SwitchName2 = currentListItems.getDeviceName2();
        String SwitchName3 = currentListItems.getDeviceName3();
        Integer sw_count = currentListItems.getsw_count();
        final Integer DeviceType = currentListItems.getDeviceType();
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
                        showToastMSG(getString(R.string.dlgmustInput), 0, Toast.LENGTH_SHORT);
                    } else {
                        // A fresh helper is made for each save; this local mdbh hides the field of
                        // the same name.
                        DatabaseHelper mdbh = new DatabaseHelper(mContext);
                        // The where clause is built by concatenation, e.g. sno "5" gives "id = 5".
                        String strSql = "id = " + dSequenceNumber;
                        mdbh.db.update("iot", cv, strSql, null);
                        // Dismissing first and then calling showList makes the renamed entry
                        // appear in the reloaded list.
                        mBtSheetFloatEdit.dismiss();
                        showList();
                    }
                } else {
                    if (newDeviceName.isEmpty()) {
                        showToastMSG(getString(R.string.dlgmustInput), 0, Toast.LENGTH_SHORT);
                    } else {
                        DatabaseHelper mdbh = new DatabaseHelper(mContext);
                        String strSql = "id = " + dSequenceNumber;
                        mdbh.db.update("iot", cv, strSql, null);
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
                        showToastMSG(getString(R.string.dlgmustInput), 0, Toast.LENGTH_SHORT);
                    } else {
                        DatabaseHelper mdbh = new DatabaseHelper(mContext);
                        String strSql = "id = " + dSequenceNumber;
                        mdbh.db.update("iot", cv, strSql, null);
                        mBtSheetFloatEdit.dismiss();
                        showList();
                    }
                } else {
                    if (newDeviceName.isEmpty()) {
                        showToastMSG(getString(R.string.dlgmustInput), 0, Toast.LENGTH_SHORT);
                    } else {
                        DatabaseHelper mdbh = new DatabaseHelper(mContext);
                        String strSql = "id = " + dSequenceNumber;
                        mdbh.db.update("iot", cv, strSql, null);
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
        if (Build.VERSION.SDK_INT >= 21)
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
    public void showBottomSheetDeleteDevice(final String currentDevice, final String dSequenceNumber, final deviceListItem currentListItems) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        View view = getLayoutInflater().inflate(R.layout.sheet_floating_delete_device, null);
        final Integer DeviceType = currentListItems.getDeviceType();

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
                    DeleteS3Device(dSequenceNumber, currentListItems);
                } else {
                    DeletePlugDevice(dSequenceNumber);
                }
                mBtSheetFloatDelete.dismiss();
                showList();
            }
        });

        mBtSheetFloatDelete = new BottomSheetDialog(SMainActivity.this);
        mBtSheetFloatDelete.setContentView(view);

        if (Build.VERSION.SDK_INT >= 21)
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
        final ServerUDPSocketTask teskExportServer = new ServerUDPSocketTask();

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
                teskExportServer.kill();
                teskExportServer.cancel(true);
                mBtSheetFloatExport.hide();
            }
        });

        // Confirm stops the task the same way, then dismisses the sheet and reloads the list.
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teskExportServer.kill();
                teskExportServer.cancel(true);
                mBtSheetFloatExport.dismiss();

                showList();
            }
        });

        mBtSheetFloatExport = new BottomSheetDialog(SMainActivity.this);
        mBtSheetFloatExport.setContentView(view);

        if (Build.VERSION.SDK_INT >= 21)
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
            teskExportServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            teskExportServer.execute();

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
    public void ConnetS3ListDevice(deviceListItem dlistitem) {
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

}
