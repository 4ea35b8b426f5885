/*
 * Tests the SW3 switch from end to end: adding a two-gang switch through the add-device sheets and
 * the scan screen, the scan's failure and cancel paths, switching its gangs from the control
 * screen, the control screen when nothing answers, and linking the switch to an S3 through the
 * bridge sheet. Each test first sets up state, either an advertising SW3SwitchDevice or database
 * rows, and then starts SMainActivity. It takes the activity that SMainActivity started for
 * result, builds that activity from the same intent, and returns its result with giveBack. Results
 * that arrive later are polled with S3FirmwareTest.until instead of asserted at once.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvirex.miotstorylink.SAP_SW3.SW3MainActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3ScanActivity;
import com.alvirex.miotstorylink.stubs.SW3SwitchDevice;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The SW3 switch registered by scan, its control screen and its S3 bridge, against the SW3 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SW3SwitchTest {
    /**
     * Both the advertising device and insertSwitch use this MAC and KEY, so the ble_mac and
     * ble_hashkey stored in a row match what the device answers to.
     */
    static final String MAC = "D8:3A:11:5C:70:02";
    static final String KEY = "a7f3c20e";

    /**
     * Runs the Bluetooth phone setup of S3FirmwareTest before every test, on a fresh instance of
     * that class, so every test starts from the same adapter state.
     */
    @Before
    public void bluetoothPhone() {
        new S3FirmwareTest().bluetoothPhone();
    }

    /** Add device → switch → 2 gangs → name → next: the scan screen SMainActivity starts for 800. */
    static ShadowActivity.IntentForResult addTwoGangSwitch(SMainActivity main) {
        // The fab opens the device-type sheet, and each tap returns the next dialog, so the sheets
        // must be walked in this order.
        main.findViewById(R.id.fab).performClick();
        Dialog sheet = DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.selectDevice_SAP_SW3);
        Dialog name = DeviceListTest.tap(sheet, R.id.selectModel_SW2);
        ((EditText) name.findViewById(R.id.editTextDialogUserInput)).setText("Hall switch");
        DeviceListTest.tap(name, R.id.btnNextStep);
        // This call takes the pending start out of the shadow, so each test reads it exactly once.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 800 marks the start as the scan-for-registration path; the control screen
        // is started with 999 instead.
        assertEquals(800, started.requestCode);
        assertEquals(SW3ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Hands the finished screen's result back to SMainActivity. */
    static void giveBack(SMainActivity main, ShadowActivity.IntentForResult started, Activity screen) {
        // receiveResult finds the request code by matching this exact intent, so the intent
        // captured at the start must be passed back.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs the work posted while the result is handled, so the sheet or toast it shows exists
        // before the caller asserts on it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the view from whichever dialog was shown last, so a call only works once the expected
     * sheet is the newest dialog.
     */
    static String sheetText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void addsATwoGangSwitchFoundByScan() throws InterruptedException {
        SW3SwitchDevice sw = new SW3SwitchDevice(MAC, "SAP-SW3-7002", KEY, 2);
        sw.advertise();
        SMainActivity main = MainScreenTest.start();
        ShadowActivity.IntentForResult started = addTwoGangSwitch(main);
        // The intent from the add flow carries the chosen name and model into the scan screen.
        ActivityController<SW3ScanActivity> screen = Robolectric.buildActivity(SW3ScanActivity.class, started.intent).setup();
        SW3ScanActivity scan = screen.get();
        ListView found = scan.findViewById(R.id.scan_list);

        // The scan runs asynchronously, so the test polls until exactly one switch is listed
        // before it clicks position 0.
        assertTrue(S3FirmwareTest.until(() -> found.getAdapter().getCount() == 1));
        found.performItemClick(null, 0, 0);
        assertTrue(S3FirmwareTest.until(scan::isFinishing));
        assertEquals("Completed", shadowOf(scan).getResultIntent().getStringExtra("result"));
        // The scan screen is taken through its whole lifecycle before its result is returned, as
        // happens on a device.
        screen.pause().stop().destroy();
        giveBack(main, started, scan);

        assertEquals("Hall switch", sheetText(R.id.label1));
        View row = MainScreenTest.row(main, 0);
        // The expected label is the gang count, the model string and two trailing spaces, for
        // example "2 " + model + "  ".
        assertEquals("2 " + main.getString(R.string.SmartSwitchModel_SW) + "  ", MainScreenTest.text(row, R.id.labelsub1));
        assertEquals(MAC, MainScreenTest.text(row, R.id.labelsub2));
        assertEquals("2", DeviceListTest.column("sw_count", "device_type = 1"));
        assertEquals(KEY, DeviceListTest.column("ble_hashkey", "device_type = 1"));
        // A two-gang switch stores its second gang in slot 3 and leaves slot 2 unused; the
        // control-screen test relies on the same layout.
        assertEquals(main.getString(R.string.Relay2), DeviceListTest.column("switch_name3", "device_type = 1"));
    }

    @Test
    public void noSwitchInRangeEndsInTheFailSheet() throws InterruptedException {
        // A phone exporting a switch (BLEExport) is heard, but it is no switch.
        new SW3SwitchDevice("D8:3A:11:5C:70:09", "SAP-SW3-EXP2", KEY, 2).advertise();
        SMainActivity main = MainScreenTest.start();
        ShadowActivity.IntentForResult started = addTwoGangSwitch(main);
        ActivityController<SW3ScanActivity> screen = Robolectric.buildActivity(SW3ScanActivity.class, started.intent).setup();
        SW3ScanActivity scan = screen.get();

        // The scan ends on its own with RESULT_OK even though nothing was registered, so
        // SMainActivity must choose the fail sheet from the result's contents.
        assertTrue(S3FirmwareTest.until(scan::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        screen.pause().stop().destroy();
        giveBack(main, started, scan);

        assertEquals(main.getString(R.string.RegisterFailTitle), sheetText(R.id.sheetTitle));
        // The device list must still be empty after a failed scan.
        assertEquals(0, DeviceListTest.listCount(main));
    }

    @Test
    public void leavingTheScanCancelsTheRegistration() {
        SMainActivity main = MainScreenTest.start();
        ShadowActivity.IntentForResult started = addTwoGangSwitch(main);
        ActivityController<SW3ScanActivity> screen = Robolectric.buildActivity(SW3ScanActivity.class, started.intent).setup();
        // Nothing is advertising in this test, so back is pressed before any device is found.
        screen.get().onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        screen.pause().stop().destroy();
        giveBack(main, started, screen.get());
        // The toast uses a custom view, so its text is read from the R.id.text view inside it.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(main.getString(R.string.registrationcancel), toast.getText().toString());
    }

    /**
     * local 1 with a null queue stores the switch as a local, unbridged device; switch_name2 "-"
     * fills the unused middle slot.
     */
    static void insertSwitch(int local, String q) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("device_name", "Hall switch");
        cv.put("device_type", 1);
        cv.put("device_local", local);
        cv.put("device_q", q);
        cv.put("sw_count", 2);
        cv.put("switch_name1", "Lamp");
        cv.put("switch_name2", "-");
        cv.put("switch_name3", "Fan");
        cv.put("ble_mac", MAC);
        cv.put("ble_hashkey", KEY);
        // Fails the test at once if the row could not be written, instead of later when the list
        // turns out empty.
        assertTrue(db.insertNewConnection(cv));
        db.close();
    }

    @Test
    public void switchesGangOneAndGangTwo() throws InterruptedException {
        SW3SwitchDevice sw = new SW3SwitchDevice(MAC, "SAP-SW3-7002", KEY, 2);
        sw.advertise();
        insertSwitch(1, null);
        SMainActivity main = MainScreenTest.start();
        MainScreenTest.row(main, 0).findViewById(R.id.selectItemLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Tapping a row opens the control screen with request code 999.
        assertEquals(999, started.requestCode);
        ActivityController<SW3MainActivity> screen = Robolectric.buildActivity(SW3MainActivity.class, started.intent).setup();
        SW3MainActivity ui = screen.get();
        SwitchCompat gang1 = ui.findViewById(R.id.switchGang1);
        // The second gang on screen is the switchGang3 widget, which matches slot 3 in the
        // database.
        SwitchCompat gang2 = ui.findViewById(R.id.switchGang3);

        assertEquals("Lamp", S3FirmwareTest.text(ui, R.id.textGangName1));
        assertEquals("Fan", S3FirmwareTest.text(ui, R.id.textGangName3));
        assertEquals(View.GONE, ui.findViewById(R.id.lytGang2).getVisibility());
        // The gang switches only become enabled after the screen has reached the device, so the
        // test waits for that before it clicks.
        assertTrue(S3FirmwareTest.until(gang1::isEnabled));
        assertFalse(gang1.isChecked() || gang2.isChecked());

        gang1.performClick();
        assertTrue(S3FirmwareTest.until(() -> sw.isOn(1)));
        gang2.performClick();
        // The screen's gang 3 widget drives the device's gang 2, and the widget becomes checked
        // only after the device has answered.
        assertTrue(S3FirmwareTest.until(() -> sw.isOn(2) && gang2.isChecked()));
        gang1.performClick();
        assertTrue(S3FirmwareTest.until(() -> !sw.isOn(1) && !gang1.isChecked()));
        // Switching gang 1 off must leave gang 2 on.
        assertTrue(sw.isOn(2));
        screen.pause().stop().destroy();
    }

    @Test
    public void controlScreenWithoutTheSwitchShowsNoReply() throws InterruptedException {
        // Nothing advertises in this test, so the control screen gets no reply.
        insertSwitch(1, null);
        SMainActivity main = MainScreenTest.start();
        MainScreenTest.row(main, 0).findViewById(R.id.selectItemLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<SW3MainActivity> screen = Robolectric.buildActivity(SW3MainActivity.class, started.intent).setup();
        SW3MainActivity ui = screen.get();
        String noReply = ui.getString(R.string.SAPSW1DeviceNoRply);

        // The no-reply sheet appears only after the connection attempt gives up, so the test polls
        // for a bottom sheet with this description.
        assertTrue(S3FirmwareTest.until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && noReply.equals(sheetText(R.id.description))));
        assertFalse(((SwitchCompat) ui.findViewById(R.id.switchGang1)).isEnabled());
        // Submitting the no-reply sheet closes the screen with the result "Error".
        DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.submit);
        assertTrue(ui.isFinishing());
        assertEquals("Error", shadowOf(ui).getResultIntent().getStringExtra("result"));
        screen.pause().stop().destroy();
    }

    @Test
    public void bridgeSheetLinksTheSwitchToAnOnlineS3() {
        // The S3 is inserted before the switch, so the switch is the row at index 1.
        MainScreenTest.insertDevice("Porch S3", 2, 0, "S3QUEUE0001", "C4:7C:8D:6A:3B:10", 3);
        insertSwitch(1, null);
        SMainActivity main = MainScreenTest.start();
        Dialog bridge = DeviceListTest.tap(DeviceListTest.openOptions(main, 1), R.id.lyt_OnlineConfig);
        ListView s3list = bridge.findViewById(R.id.device_list);
        View s3row = s3list.getAdapter().getView(0, null, s3list);

        assertEquals("Porch S3", MainScreenTest.text(s3row, R.id.label1));
        // S3 rows in the bridge list have no extra-menu icon.
        assertNull(s3row.findViewById(R.id.imgExMenu));
        s3row.findViewById(R.id.selectItemLayout).performClick();
        assertEquals("Porch S3", sheetText(R.id.TextViewS3toggleTitle));
        DeviceListTest.tap(bridge, R.id.submit);

        // After submit, the switch row holds the S3's id as bridge_s3_sno, takes the S3's device_q
        // and is marked not local (0).
        String s3id = DeviceListTest.column("id", "device_type = 2");
        assertEquals(s3id, DeviceListTest.column("bridge_s3_sno", "device_type = 1"));
        assertEquals("S3QUEUE0001", DeviceListTest.column("device_q", "device_type = 1"));
        assertEquals("0", DeviceListTest.column("device_local", "device_type = 1"));
        View row = MainScreenTest.row(main, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ConnectionIcon).getVisibility());
        row.findViewById(R.id.selectItemLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("S3QUEUE0001", started.intent.getStringExtra("S3device_q"));
        // The default of 1 makes the check fail if the iLocal extra is missing.
        assertEquals(0, started.intent.getIntExtra("iLocal", 1));
    }
}
