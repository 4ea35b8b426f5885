/*
 * Drives the S3 add-device flow end to end under Robolectric. Each registration test makes an
 * S3PlugDevice advertise, starts SMainActivity and walks the add sheet, the mode dialog, the
 * naming dialog and BLES3ScanActivity through register. It then checks the iot table, the result
 * sheet and the main list. The scan screen is built from the intent main started for a result and
 * polled until it finishes. It is torn down, and its result is handed back with receiveResult
 * before anything is checked. The last two tests open S3MainActivity from a saved row through
 * openS3Row and drive its power button.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvirex.miotstorylink.SAP_S3.BLES3ScanActivity;
import com.alvirex.miotstorylink.SAP_S3.S3MainActivity;
import com.alvirex.miotstorylink.stubs.S3PlugDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Registering an S3 by scan and its control screen, through SMainActivity, against the S3 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class S3PlugTest {
    /**
     * MAC and KEY come from S3FirmwareTest, so the advertised plug, the rows written here and the
     * assertions all use the same address and key.
     */
    static final String MAC = S3FirmwareTest.MAC;
    static final String KEY = S3FirmwareTest.KEY;

    @Before
    public void bluetoothPhone() {
        // Reuses S3FirmwareTest's @Before on a fresh instance so every test here starts with the
        // same Bluetooth phone setup.
        new S3FirmwareTest().bluetoothPhone();
    }

    /** Add device → S3 → the mode (R.id.selectOnlineMode / selectOfflineMode) → name: the scan screen runs to its end. */
    static String register(SMainActivity main, int mode, String name) throws InterruptedException {
        // The fab opens the device-type dialog, and each tap helper returns the dialog the tapped
        // view opens: type dialog, then mode sheet, then naming dialog.
        main.findViewById(R.id.fab).performClick();
        Dialog sheet = DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.selectDevice_SAP_S3);
        Dialog naming = DeviceListTest.tap(sheet, mode);
        ((EditText) naming.findViewById(R.id.editTextDialogUserInput)).setText(name);
        naming.findViewById(R.id.btnNextStep).performClick();
        // Main starts the scan for a result; checking request code 888 and the target class makes
        // a wrong route fail here rather than in a later assertion.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(888, started.requestCode);
        assertEquals(BLES3ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric does not launch the started activity itself, so the scan screen is built
        // from the captured intent and gets main's extras.
        ActivityController<BLES3ScanActivity> scan = Robolectric.buildActivity(BLES3ScanActivity.class, started.intent);
        BLES3ScanActivity screen = scan.setup().get();
        // until polls the condition and returns false if the scan screen never finishes in its
        // wait, which fails the test here.
        assertTrue(S3FirmwareTest.until(screen::isFinishing));
        // The result intent and code are read before teardown; the screen is destroyed before main
        // receives the result, so main sees it only after the scan has closed.
        Intent result = shadowOf(screen).getResultIntent();
        scan.pause().stop().destroy();
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), result);
        // The "result" extra carries the outcome word the tests compare, such as "Completed", "Not
        // Found" or "Registration Fail Select Wifi".
        return result.getStringExtra("result");
    }

    /**
     * After a registration the latest dialog is the result sheet, so this reads its title or
     * description.
     */
    static String sheetText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * The name is looked up with device_type 2 as well as the MAC. device_local is 1 for offline
     * and 0 for online in the tests below. The list row checked is the last one because the new
     * device is expected at the end.
     */
    static void assertRow(SMainActivity main, String name, int local, int mode) {
        assertEquals(name, DeviceListTest.column("device_name", "ble_mac = '" + MAC + "' AND device_type = 2"));
        assertEquals(KEY, DeviceListTest.column("ble_hashkey", "ble_mac = '" + MAC + "'"));
        assertEquals(String.valueOf(local), DeviceListTest.column("device_local", "ble_mac = '" + MAC + "'"));
        assertEquals(main.getString(R.string.RegisterCompleteTitle), sheetText(R.id.sheetTitle));
        View row = MainScreenTest.row(main, DeviceListTest.listCount(main) - 1);
        assertEquals(name, MainScreenTest.text(row, R.id.label1));
        assertEquals(MAC, MainScreenTest.text(row, R.id.labelsub2));
        // The row's mode text is the mode label followed by two spaces, so the expected value
        // appends them.
        assertEquals(main.getString(mode) + "  ", MainScreenTest.text(row, R.id.labelsub1));
    }

    @Test
    public void offlineS3IsRegisteredWithItsMacAndKey() throws InterruptedException {
        S3PlugDevice plug = new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2");
        plug.advertise();
        SMainActivity main = MainScreenTest.start();

        // Offline registration stores an empty device_q. The plug's first received command must be
        // 'K', and no 'U' may appear.
        assertEquals("Completed", register(main, R.id.selectOfflineMode, "Porch plug"));
        assertRow(main, "Porch plug", 1, R.string.csLabel_offlineMode);
        assertEquals("", DeviceListTest.column("device_q", "ble_mac = '" + MAC + "'"));
        assertEquals(Character.valueOf('K'), plug.received().get(0));
        assertFalse(plug.received().contains('U'));
    }

    @Test
    public void onlineS3KeepsWifiAndQueueAndServesAsBridge() throws InterruptedException {
        // An existing row goes in first, so it is row 0 whose option sheet is opened below and the
        // new S3 becomes the second row.
        MainScreenTest.insertDevice("Hall switch", 1, 1, null, "AA:BB:CC:DD:EE:01", 3);
        // Robolectric's WifiInfo with SSID "HomeNet" is set as the WifiManager's connection;
        // online registration stores it in device_ssid, and the test without it ends in the Wifi
        // fail sheet.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wifi);
        new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2").advertise();
        SMainActivity main = MainScreenTest.start();

        assertEquals("Completed", register(main, R.id.selectOnlineMode, "Gateway"));
        assertRow(main, "Gateway", 0, R.string.csLabel_onlineMode);
        assertEquals("HomeNet", DeviceListTest.column("device_ssid", "ble_mac = '" + MAC + "'"));
        // Online mode fills device_q with the fixed value asserted here, where offline mode left
        // it empty.
        assertEquals("S3C47C8D6A3B10", DeviceListTest.column("device_q", "ble_mac = '" + MAC + "'"));

        // Row 0's online-config dialog lists S3 devices; exactly one entry, the new Gateway with
        // the plug's MAC, must appear.
        Dialog bridge = DeviceListTest.tap(DeviceListTest.openOptions(main, 0), R.id.lyt_OnlineConfig);
        ListView s3list = bridge.findViewById(R.id.device_list);
        assertEquals(1, s3list.getAdapter().getCount());
        View s3 = s3list.getAdapter().getView(0, null, s3list);
        assertEquals("Gateway", MainScreenTest.text(s3, R.id.label1));
        assertEquals(MAC, MainScreenTest.text(s3, R.id.labelsub2));
    }

    @Test
    public void unseenS3EndsInTheFailSheet() throws InterruptedException {
        // Only a device with another MAC and the name "SW3-SWITCH" advertises, so the scan ends
        // with "Not Found", and the sheet reads the S3 name string, a space and the fail text.
        new S3PlugDevice("C4:7C:8D:6A:3B:22", "SW3-SWITCH", KEY, "1.0.2").advertise();
        SMainActivity main = MainScreenTest.start();
        assertEquals("Not Found", register(main, R.id.selectOfflineMode, "Porch plug"));
        assertEquals(main.getString(R.string.AddingDeviceSelect_deviceName3) + " " + main.getString(R.string.comRegisterFail),
                sheetText(R.id.description));
        // A failed registration leaves the main list empty.
        assertEquals(0, DeviceListTest.listCount(main));
    }

    @Test
    public void onlineWithoutWifiEndsInTheWifiFailSheet() throws InterruptedException {
        // No Wifi connection info is set here, so online mode ends with the Wifi fail message and
        // adds no row.
        new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2").advertise();
        SMainActivity main = MainScreenTest.start();
        assertEquals("Registration Fail Select Wifi", register(main, R.id.selectOnlineMode, "Gateway"));
        assertEquals(main.getString(R.string.AddingDeviceSelect_deviceName3) + " " + main.getString(R.string.RegisterFailMsgWifi),
                sheetText(R.id.description));
        assertEquals(0, DeviceListTest.listCount(main));
    }

    @Test
    public void registeredMacIsNotAddedTwice() throws InterruptedException {
        // The plug's MAC is already saved and a second plug with newMac advertises too;
        // registration must pick newMac with its own key, giving two rows, not a second row for
        // MAC.
        String newMac = "F0:9E:2B:44:A1:07";
        MainScreenTest.insertDevice("Porch plug", 2, 1, "", MAC, 3);
        new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2").advertise();
        new S3PlugDevice(newMac, "S3-PLUG", "7d41b2e9", "1.0.2").advertise();
        SMainActivity main = MainScreenTest.start();
        assertEquals("Completed", register(main, R.id.selectOfflineMode, "Porch plug 2"));
        assertEquals(main.getString(R.string.RegisterCompleteTitle), sheetText(R.id.sheetTitle));
        assertEquals(newMac, DeviceListTest.column("ble_mac", "device_name = 'Porch plug 2'"));
        assertEquals("7d41b2e9", DeviceListTest.column("ble_hashkey", "device_name = 'Porch plug 2'"));
        assertEquals(2, DeviceListTest.listCount(main));
    }

    @Test
    public void backCancelsWithTheToast() {
        SMainActivity main = MainScreenTest.start();
        main.findViewById(R.id.fab).performClick();
        Dialog sheet = DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.selectDevice_SAP_S3);
        // Next step is pressed without entering a name, and the scan screen is still expected to
        // start.
        DeviceListTest.tap(sheet, R.id.selectOfflineMode).findViewById(R.id.btnNextStep).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<BLES3ScanActivity> scan = Robolectric.buildActivity(BLES3ScanActivity.class, started.intent).setup();
        BLES3ScanActivity screen = scan.get();

        // Back on the scan screen finishes it with RESULT_CANCELED; handing that result to main
        // shows the registrationcancel toast, read from the toast's custom view.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        scan.pause().stop().destroy();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(screen).getResultIntent());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(main.getString(R.string.registrationcancel), toast.getText().toString());
    }

    /** A registered S3 row with the stand-in's key; a tap on it opens the S3 screen. */
    static ActivityController<S3MainActivity> openS3Row() {
        // insertDevice takes no key, so ble_hashkey is written afterwards with a bound MAC
        // argument; a tap on the row must then start S3MainActivity for request code 999.
        MainScreenTest.insertDevice("Porch plug", 2, 1, "", MAC, 3);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues key = new ContentValues();
        key.put("ble_hashkey", KEY);
        db.db.update("iot", key, "ble_mac = ?", new String[] {MAC});
        db.close();
        SMainActivity main = MainScreenTest.start();
        MainScreenTest.row(main, 0).findViewById(R.id.selectItemLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(999, started.requestCode);
        assertEquals(S3MainActivity.class.getName(), started.intent.getComponent().getClassName());
        // The controller is returned set up, and the caller must pause, stop and destroy it.
        return Robolectric.buildActivity(S3MainActivity.class, started.intent).setup();
    }

    @Test
    public void s3RowSwitchesThePlugOnAndOff() throws InterruptedException {
        S3PlugDevice plug = new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2");
        plug.advertise();
        ActivityController<S3MainActivity> control = openS3Row();
        S3MainActivity screen = control.get();
        String on = screen.getString(R.string.PlugBtnPower) + " " + screen.getString(R.string.PlugSwitchOn);
        String off = screen.getString(R.string.PlugBtnPower) + " " + screen.getString(R.string.PlugSwitchOff);

        assertEquals("Porch plug", screen.getSupportActionBar().getTitle());
        // The screen reads the plug state on start, so the label first settles to "off". Each
        // fabBtPower click then flips both the label and plug.isOn().
        assertTrue(S3FirmwareTest.until(() -> off.equals(S3FirmwareTest.text(screen, R.id.PlugLoading))));
        screen.findViewById(R.id.fabBtPower).performClick();
        assertTrue(S3FirmwareTest.until(() -> on.equals(S3FirmwareTest.text(screen, R.id.PlugLoading))));
        assertTrue(plug.isOn());
        screen.findViewById(R.id.fabBtPower).performClick();
        assertTrue(S3FirmwareTest.until(() -> off.equals(S3FirmwareTest.text(screen, R.id.PlugLoading))));
        assertFalse(plug.isOn());
        control.pause().stop().destroy();
    }

    @Test
    public void silentS3ShowsTheControlError() throws InterruptedException {
        // No plug advertises here, so the screen settles on ErrorControl. The check after the
        // click is immediate rather than polled, and the label must still show the error.
        ActivityController<S3MainActivity> control = openS3Row();
        S3MainActivity screen = control.get();
        String error = screen.getString(R.string.ErrorControl);
        assertTrue(S3FirmwareTest.until(() -> error.equals(S3FirmwareTest.text(screen, R.id.PlugLoading))));
        screen.findViewById(R.id.fabBtPower).performClick();
        assertEquals(error, S3FirmwareTest.text(screen, R.id.PlugLoading));
        control.pause().stop().destroy();
    }
}
