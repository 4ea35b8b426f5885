/*
 * Tests SMainActivity's main screen and supplies helpers the other test classes use. insertDevice
 * writes an iot row, start builds and resumes the activity and drains the main looper, row builds
 * a row view from the list adapter, and text reads a TextView by id. Rows must be inserted before
 * start, because the list is filled while the activity starts. The tests cover the rows and
 * counters, the empty-list text, the settings dialog saved to default SharedPreferences, the about
 * dialog and the add-device sheet.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen, its menu and the floating button, through SMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Each call opens and closes its own DatabaseHelper; a null q or mac is stored as SQL NULL,
     * and the test fails at once if insertNewConnection returns false.
     */
    static void insertDevice(String name, int type, int local, String q, String mac, int swCount) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("device_name", name);
        cv.put("device_type", type);
        cv.put("device_local", local);
        cv.put("device_q", q);
        cv.put("ble_mac", mac);
        cv.put("sw_count", swCount);
        assertTrue(db.insertNewConnection(cv));
        db.close();
    }

    static SMainActivity start() {
        // setup runs the activity through create, start and resume; the idle then runs posted
        // work, so the list is filled before callers look at it.
        SMainActivity activity = Robolectric.buildActivity(SMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static View row(SMainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.device_list);
        // Passing null as convertView makes the adapter build a new view for the item on each
        // call, independent of what the ListView currently shows.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachStoredDevice() {
        insertDevice("Desk lamp", 0, 1, "Q123456789", null, 3);
        insertDevice("Hall switch", 1, 0, null, "AA:BB:CC:DD:EE:01", 2);
        SMainActivity activity = start();

        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        View plug = row(activity, 0);
        assertEquals("Desk lamp", text(plug, R.id.label1));
        // A row with device_local 1 shows the offline-mode label.
        assertEquals(activity.getString(R.string.csLabel_offlineMode), text(plug, R.id.labelsub1));
        View sw = row(activity, 1);
        assertEquals("Hall switch", text(sw, R.id.label1));
        // With sw_count 2, the sub label is "2 ", then the switch model text, then two trailing
        // spaces; the second label shows the BLE MAC.
        assertEquals("2 " + activity.getString(R.string.SmartSwitchModel_SW) + "  ", text(sw, R.id.labelsub1));
        assertEquals("AA:BB:CC:DD:EE:01", text(sw, R.id.labelsub2));
        // With two rows, the background comment is empty, and the info text starts with the count
        // "2 ".
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.deviceBackground_comment));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.deviceInfomations).startsWith("2 "));
    }

    @Test
    public void emptyListShowsItsText() {
        SMainActivity activity = start();
        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(0, list.getAdapter().getCount());
        // With no rows, the background comment shows DeviceNoList.
        assertEquals(activity.getString(R.string.DeviceNoList),
                text(activity.getWindow().getDecorView(), R.id.deviceBackground_comment));
    }

    @Test
    public void settingsAreStoredOnConfirmAndShownAgain() {
        SMainActivity activity = start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings4));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox white = dialog.findViewById(R.id.chkWhiteControlBack);
        CheckBox imme = dialog.findViewById(R.id.chkImmeControl);
        // Stored values are read when the dialog opens: by default white is unchecked and imme is
        // checked.
        assertFalse(white.isChecked());
        assertTrue(imme.isChecked());
        // performClick toggles each box, so both values are flipped before confirming.
        white.performClick();
        imme.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults passed are the opposite of the expected values, so a key that was never
        // saved fails the check.
        assertTrue(pref.getBoolean("whitecontrolback", false));
        assertFalse(pref.getBoolean("immecontrol", true));

        // A new activity must read the saved values back into the reopened dialog.
        SMainActivity again = start();
        shadowOf(again).clickMenuItem(R.id.action_settings4);
        AlertDialog reopened = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) reopened.findViewById(R.id.chkWhiteControlBack)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.chkImmeControl)).isChecked());
    }

    @Test
    public void aboutShowsTitleFeatureAndVersion() {
        SMainActivity activity = start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about), text(dialog.getWindow().getDecorView(), R.id.textViewAboutdlg));
        assertEquals(activity.getString(R.string.feature), text(dialog.getWindow().getDecorView(), R.id.textViewFeatureVersionAboutdlg));
        // The version line is the label followed by ":1.0".
        assertEquals(activity.getString(R.string.appVersionName) + ":1.0",
                text(dialog.getWindow().getDecorView(), R.id.textViewVersionAboutdlg));
    }

    @Test
    public void floatingButtonOpensDeviceModelSheet() {
        SMainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        // The add-device sheet must offer both the SAP_S1 and SAP_SW3 model entries.
        assertNotNull(sheet.findViewById(R.id.selectDevice_SAP_S1));
        assertNotNull(sheet.findViewById(R.id.selectDevice_SAP_SW3));
    }
}
