/*
 * Tests the option sheet of each device row. Rows are written straight into the iot table with
 * MainScreenTest.insertDevice before MainScreenTest.start loads the list. Each test opens a row's
 * sheet by clicking its menu image, then follows taps from dialog to dialog, taking the latest
 * dialog after the main looper is drained. Results are checked both in freshly built row views and
 * by reading single columns back from the database.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The option sheet of a list row, rename and delete, through SMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * The row comes from the adapter's getView rather than the on-screen child, but its click
     * listener still opens the sheet; the dialog returned is the newest one after the click's work
     * has run.
     */
    static Dialog openOptions(SMainActivity activity, int position) {
        MainScreenTest.row(activity, position).findViewById(R.id.imgExMenu).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the newest dialog, which is a new one if the tap opened it, or an earlier one if it
     * did not.
     */
    static Dialog tap(Dialog sheet, int id) {
        sheet.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static boolean shown(Dialog sheet, int id) {
        return sheet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the first column of the first matching row as a string, or null when no row matches;
     * deletion tests rely on that null. The where text is pasted into the SQL as is, so callers
     * quote text values themselves, as in "device_q = 'PLUGQ'".
     */
    static String column(String column, String where) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor c = db.selectQuery("SELECT " + column + " FROM iot WHERE " + where);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    static int listCount(SMainActivity activity) {
        return ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount();
    }

    @Test
    public void optionSheetShowsTheActionsOfEachType() {
        // Device types 0, 1 and 2 are inserted in this order; positions 0 to 2 below assume the
        // list keeps that order.
        MainScreenTest.insertDevice("Plug", 0, 1, "PLUGQ", null, 3);
        MainScreenTest.insertDevice("Switch", 1, 1, null, "AA:BB:CC:DD:EE:01", 3);
        MainScreenTest.insertDevice("Gateway", 2, 1, "S3Q", "AA:BB:CC:DD:EE:02", 3);
        SMainActivity activity = MainScreenTest.start();

        Dialog plug = openOptions(activity, 0);
        assertEquals("Plug", ((TextView) plug.findViewById(R.id.textOptionDlgDeviceName)).getText().toString());
        // For the type 0 row, the timer, export and upgrade actions show, while online config
        // stays hidden.
        assertTrue(shown(plug, R.id.lyt_OptionTimeS) && shown(plug, R.id.lyt_OptionExport) && shown(plug, R.id.lyt_OptionUpgrade));
        assertTrue(!shown(plug, R.id.lyt_OnlineConfig));

        Dialog sw = openOptions(activity, 1);
        assertTrue(shown(sw, R.id.lyt_OnlineConfig) && shown(sw, R.id.lyt_OptionUpgrade));

        Dialog s3 = openOptions(activity, 2);
        assertTrue(shown(s3, R.id.lyt_OptionExport));
        // For type 2, export shows, but online config and upgrade are both hidden.
        assertTrue(!shown(s3, R.id.lyt_OnlineConfig) && !shown(s3, R.id.lyt_OptionUpgrade));
    }

    @Test
    public void renamesAPlug() {
        MainScreenTest.insertDevice("Plug", 0, 1, "PLUGQ", null, 3);
        SMainActivity activity = MainScreenTest.start();
        Dialog edit = tap(openOptions(activity, 0), R.id.lyt_OptionEditName);
        ((EditText) edit.findViewById(R.id.editTextDialogUserInput)).setText("Kitchen");
        edit.findViewById(R.id.submit_editName).performClick();
        ShadowLooper.idleMainLooper();

        // The new name is checked in the stored row and in a row view built after the rename.
        assertEquals("Kitchen", column("device_name", "device_q = 'PLUGQ'"));
        assertEquals("Kitchen", MainScreenTest.text(MainScreenTest.row(activity, 0), R.id.label1));
    }

    @Test
    public void renamesAThreeGangSwitchAndItsGangs() {
        MainScreenTest.insertDevice("Switch", 1, 1, null, "AA:BB:CC:DD:EE:01", 3);
        SMainActivity activity = MainScreenTest.start();
        Dialog edit = tap(openOptions(activity, 0), R.id.lyt_OptionEditName);
        ((EditText) edit.findViewById(R.id.editTextDialogUserInput)).setText("Hall");
        ((EditText) edit.findViewById(R.id.editTextSwitchName1)).setText("Left");
        ((EditText) edit.findViewById(R.id.editTextSwitchName2)).setText("Middle");
        ((EditText) edit.findViewById(R.id.editTextSwitchName3)).setText("Right");
        // This rename sheet, with one field per gang of the sw_count 3 switch, is confirmed with
        // btnNextStep rather than submit_editName.
        edit.findViewById(R.id.btnNextStep).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Hall", MainScreenTest.text(MainScreenTest.row(activity, 0), R.id.label1));
        // device_type = 1 selects the only switch row.
        assertEquals("Left", column("switch_name1", "device_type = 1"));
        assertEquals("Middle", column("switch_name2", "device_type = 1"));
        assertEquals("Right", column("switch_name3", "device_type = 1"));
    }

    @Test
    public void emptyNameIsRefusedWithTheSheetsMessage() {
        MainScreenTest.insertDevice("Plug", 0, 1, "PLUGQ", null, 3);
        SMainActivity activity = MainScreenTest.start();
        Dialog edit = tap(openOptions(activity, 0), R.id.lyt_OptionEditName);
        ((EditText) edit.findViewById(R.id.editTextDialogUserInput)).setText("");
        edit.findViewById(R.id.submit_editName).performClick();
        ShadowLooper.idleMainLooper();

        // The toast carries a custom view whose message is in R.id.text.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.dlgmustInput), toast.getText().toString());
        // The refused input leaves the sheet open and the stored name unchanged.
        assertTrue(edit.isShowing());
        assertEquals("Plug", column("device_name", "device_q = 'PLUGQ'"));
    }

    @Test
    public void deletesAPlug() {
        MainScreenTest.insertDevice("Plug", 0, 1, "PLUGQ", null, 3);
        SMainActivity activity = MainScreenTest.start();
        Dialog confirm = tap(openOptions(activity, 0), R.id.deleteDeviceBtn);
        // Delete first opens a confirmation dialog that names the device; only its submit removes
        // the row.
        assertEquals("Plug", ((TextView) confirm.findViewById(R.id.currentDevice)).getText().toString());
        tap(confirm, R.id.submit);

        assertEquals(0, listCount(activity));
        // A null result means no row with that device_q remains.
        assertEquals(null, column("id", "device_q = 'PLUGQ'"));
    }

    @Test
    public void deletingAnS3ResetsTheSwitchesItBridged() {
        MainScreenTest.insertDevice("Gateway", 2, 0, "S3Q", "AA:BB:CC:DD:EE:02", 3);
        // The switch shares device_q "S3Q" with the gateway and has device_local 0, which ties it
        // to the gateway for this test.
        MainScreenTest.insertDevice("Switch", 1, 0, "S3Q", "AA:BB:CC:DD:EE:01", 2);
        SMainActivity activity = MainScreenTest.start();
        tap(tap(openOptions(activity, 0), R.id.deleteDeviceBtn), R.id.submit);

        assertEquals(1, listCount(activity));
        assertEquals(null, column("id", "device_type = 2"));
        // Deleting the gateway (row 0) keeps the switch row but clears its device_q to "" and sets
        // device_local to 1, so the list count drops from 2 to 1.
        assertEquals("", column("device_q", "device_type = 1"));
        assertEquals("1", column("device_local", "device_type = 1"));
    }
}
