/*
 * Plays both phones in one process. One phone exports a stored three-gang switch with BLEExport,
 * which answers PIN-prefixed commands written to one GATT characteristic with notifications on
 * another. The other phone imports the switch with SW3ImportActivity. The BleExportLink shadows
 * let the bare GATT client built in exportClient reach the exporting side's server. Every test
 * starts from the row inserted before it, opens the exporter from the main list with export(), and
 * drives the import through the add button with importWith(). importWith() feeds the import
 * screen's result back into SMainActivity, so its sheets and list update as they do in use.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.alvirex.miotstorylink.SAP_SW3.BLEExport;
import com.alvirex.miotstorylink.SAP_SW3.BleExportProfile;
import com.alvirex.miotstorylink.SAP_SW3.SW3ImportActivity;
import com.alvirex.miotstorylink.stubs.BleExportLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A switch exported by one phone (BLEExport) and imported by another (SW3ImportActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleExportLink.Server.class, BleExportLink.Advertiser.class})
public class SW3ExportImportTest {

    // This address is stored on the exported row and comes back unchanged in the answer to command
    // 002.
    static final String MAC = "C4:7C:8D:6A:10:3F";
    // Joins each device with its time row, so one result carries both the device's fields and its
    // time zone; the import test compares this row before and after.
    static final String ROW = "SELECT device_name, sw_count, switch_name1, switch_name2, switch_name3, ble_mac, ble_hashkey,"
            + " device_q, device_local, device_type, timez FROM iot JOIN timeiot ON timeiot.main_id = iot.id";

    @Before
    public void phonesWithBluetooth() {
        bluetoothPhones();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("device_name", "Hall");
        cv.put("device_type", 1);
        cv.put("sw_count", 3);
        cv.put("switch_name1", "Left");
        cv.put("switch_name2", "Middle");
        cv.put("switch_name3", "Right");
        cv.put("ble_mac", MAC);
        cv.put("ble_hashkey", "7F3A9C21");
        cv.put("device_q", "Q7788");
        cv.put("device_local", 1);
        // insertNewConnection reports success with true.
        assertTrue(db.insertNewConnection(cv));
        ContentValues tz = new ContentValues();
        // main_id "1" relies on the device row being the first inserted into an empty table, so
        // the ROW join finds it.
        tz.put("main_id", "1");
        tz.put("timez", "Europe/Berlin");
        db.insertNewTimeTable(tz);
        db.close();
    }

    /** Bluetooth LE on, location granted, and BluetoothLeService bound for the importing side. */
    static void bluetoothPhones() {
        Application app = RuntimeEnvironment.getApplication();
        // The Bluetooth LE feature, coarse location and an enabled adapter are set before any
        // screen starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric binds no local service by itself: bindService gets BluetoothLeService's binder.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Intent bind = new Intent(app, BluetoothLeService.class);
        // The binder is registered for this exact intent, so bindService calls for
        // BluetoothLeService receive it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    static List<String> row() {
        return row(ROW);
    }

    static List<String> row(String query) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The values come back as strings in column order, or as an empty list when nothing
        // matches, so two calls can be compared with equals.
        Cursor c = db.selectQuery(query);
        List<String> values = new ArrayList<>();
        if (c.moveToFirst())
            for (int i = 0; i < c.getColumnCount(); i++) values.add(c.getString(i));
        c.close();
        db.close();
        return values;
    }

    /** The switch row's option sheet, Export: BLEExport started as the main screen starts it. */
    static BLEExport export(SMainActivity main) {
        return export(main, BLEExport.class);
    }

    static <T extends BLEExport> T export(SMainActivity main, Class<T> screen) {
        // Checks that the main screen asked for the given class with request code 900, then builds
        // it from that intent.
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), R.id.lyt_OptionExport);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(900, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        T exporter = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Idling runs work the exporter posted during setup before callers read its PIN or talk to
        // it.
        ShadowLooper.idleMainLooper();
        return exporter;
    }

    static String pin(BLEExport exporter) {
        // The PIN is read from the exporter's own window.
        return MainScreenTest.text(exporter.getWindow().getDecorView(), R.id.textViewPW);
    }

    /**
     * Add, switch, Import; the PIN typed in the import screen's sheet (null: the sheet closed); its
     * result back to the main screen.
     */
    static Intent importWith(SMainActivity main, String pin) {
        return importWith(main, pin, R.id.selectDevice_SAP_SW3, 810, SW3ImportActivity.class);
    }

    static Intent importWith(SMainActivity main, String pin, int model, int requestCode,
                             Class<? extends SW3ImportActivity> screen) {
        main.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The model is tapped in the add dialog, and Import is then tapped on what that tap
        // returns.
        DeviceListTest.tap(DeviceListTest.tap(ShadowDialog.getLatestDialog(), model), R.id.selectImport);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The import screen is expected to start with "0000" as its export password extra; the
        // real PIN is typed later in the sheet.
        assertEquals("0000", started.intent.getStringExtra("device_exportpw"));
        SW3ImportActivity importer = Robolectric.buildActivity(screen, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // After setup and an idle, the latest dialog is the PIN sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        if (pin == null) {
            sheet.findViewById(R.id.bt_close).performClick();
        } else {
            ((EditText) sheet.findViewById(R.id.editTextDialogUserInput)).setText(pin);
            sheet.findViewById(R.id.submit).performClick();
        }
        ShadowLooper.idleMainLooper();
        // Whether the sheet was closed or submitted, the import screen must have finished on its
        // own.
        assertTrue(importer.isFinishing());
        Intent result = shadowOf(importer).getResultIntent();
        // Robolectric does not deliver the result by itself. receiveResult hands the import
        // screen's code and intent to the main screen as the reply to the original request, and
        // the idle then lets it show its sheet and refresh the list.
        shadowOf(main).receiveResult(started.intent, shadowOf(importer).getResultCode(), result);
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void exportShowsThePinAndAnswersEachCommandWithTheRowsValue() {
        SMainActivity main = MainScreenTest.start();
        BLEExport exporter = export(main);
        String pin = pin(exporter);
        // The PIN is four digits, each from 0 to 8.
        assertTrue(pin.matches("[0-8]{4}"));
        // While exporting, the adapter carries this name.
        assertEquals("SAP-SW3-EXP3", BluetoothAdapter.getDefaultAdapter().getName());

        // The other phone as a bare GATT client: subscribe, then PIN + command for 001..010.
        List<String> answers = new ArrayList<>();
        BluetoothGatt gatt = exportClient(main, answers);
        // Each request is the PIN followed by a three-digit command, so the loop sends PIN + "001"
        // through PIN + "010".
        for (int cmd = 1; cmd <= 10; cmd++)
            ask(gatt, String.format("%s%03d", pin, cmd));
        // Each answer is "00=555=", the command, a three-digit length and the value. "001004Hall"
        // is command 001 with the 4-character name, "002017" precedes the 17-character address,
        // and "0040013" is command 004 with the one-digit gang count 3.
        assertEquals(Arrays.asList("00=555=001004Hall", "00=555=002017" + MAC, "00=555=0030087F3A9C21",
                "00=555=0040013", "00=555=005005Q7788", "00=555=0060011", "00=555=007013Europe/Berlin",
                "00=555=008004Left", "00=555=009006Middle", "00=555=010005Right"), answers);

        assertFalse(exporter.isFinishing());
        // Command 555 ends the export, so the exporter is finishing only after it.
        ask(gatt, pin + "555");
        assertTrue(exporter.isFinishing());
    }

    /** A bare GATT client on the other phone, subscribed to the exporting phone's answers. */
    static BluetoothGatt exportClient(Context context, final List<String> answers) {
        // The callback chains the setup: connect, discover services, then enable notifications on
        // CURRENT_TIME by writing its 0x2902 Client Characteristic Configuration descriptor.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BleExportLink.EXPORTER_ADDRESS)
                .connectGatt(context, false, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                        g.discoverServices();
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt g, int status) {
                        BluetoothGattDescriptor cccd = g.getService(BleExportProfile.SERVICE_UUID)
                                .getCharacteristic(BleExportProfile.CURRENT_TIME)
                                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(cccd);
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                        // Answers arrive as notifications and are kept in arrival order, which the
                        // test compares as a list.
                        answers.add(new String(c.getValue()));
                    }
                });
        // Idling runs the whole callback chain, so the subscription is in place before any request
        // is written.
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    /** Writes one request (PIN + command) to the exporting phone. */
    static void ask(BluetoothGatt gatt, String request) {
        // Requests go to LOCAL_TIME_INFO, while answers come back on CURRENT_TIME.
        BluetoothGattCharacteristic c = gatt.getService(BleExportProfile.SERVICE_UUID)
                .getCharacteristic(BleExportProfile.LOCAL_TIME_INFO);
        c.setValue(request.getBytes());
        // The write must be accepted; any answer lands in the list given to exportClient.
        assertTrue(gatt.writeCharacteristic(c));
    }

    @Test
    public void importsTheExportedSwitchIntoAnEmptyList() {
        SMainActivity main = MainScreenTest.start();
        BLEExport exporter = export(main);
        // The snapshot is taken before deleting, so the comparison covers every column in ROW,
        // time zone included.
        List<String> exported = row();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Emptying both tables lets the import add a new device rather than hit the duplicate
        // check.
        db.executeQuery("DELETE FROM iot");
        db.executeQuery("DELETE FROM timeiot");
        db.close();

        Intent result = importWith(main, pin(exporter));

        assertEquals("Completed", result.getStringExtra("result"));
        assertEquals(3, result.getIntExtra("sw_count", 0));
        assertEquals(exported, row());
        // The imported row carries device_me "0".
        assertEquals("0", DeviceListTest.column("device_me", "ble_mac = '" + MAC + "'"));
        // By the time the import completes, the exporter has finished.
        assertTrue(exporter.isFinishing());
        Dialog complete = ShadowDialog.getLatestDialog();
        // The completion sheet names the imported device.
        assertEquals("Hall", MainScreenTest.text(complete.getWindow().getDecorView(), R.id.label1));
        assertEquals(1, DeviceListTest.listCount(main));
        assertEquals("Hall", MainScreenTest.text(MainScreenTest.row(main, 0), R.id.label1));
    }

    @Test
    public void aWrongPinShowsThePasswordFailureSheet() {
        SMainActivity main = MainScreenTest.start();
        BLEExport exporter = export(main);
        // Picks any four-digit PIN other than the shown one; "2222" is used only when the shown
        // PIN is "1111".
        String wrong = pin(exporter).equals("1111") ? "2222" : "1111";

        Intent result = importWith(main, wrong);

        assertEquals("PasswordError", result.getStringExtra("result"));
        Dialog fail = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.AddingDeviceSelect_deviceName2) + " " + main.getString(R.string.comRegisterFail3),
                MainScreenTest.text(fail.getWindow().getDecorView(), R.id.description));
        // A failed PIN leaves the exporter running, so the short-PIN attempt below still has it to
        // talk to.
        assertFalse(exporter.isFinishing());
        // Only the row inserted before the test is listed.
        assertEquals(1, DeviceListTest.listCount(main));

        // A PIN typed too short is refused the same way.
        assertEquals("PasswordError", importWith(main, "12").getStringExtra("result"));
    }

    @Test
    public void aSwitchAlreadyStoredShowsTheDuplicateSheet() {
        SMainActivity main = MainScreenTest.start();
        BLEExport exporter = export(main);

        // The row inserted before the test has the same address, so importing the same switch is
        // reported as a duplicate.
        Intent result = importWith(main, pin(exporter));

        assertEquals("DuplicationAddress", result.getStringExtra("result"));
        assertEquals(main.getString(R.string.AddingDeviceSelect_deviceName2) + " " + main.getString(R.string.comRegisterFail4),
                MainScreenTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description));
        assertEquals(1, DeviceListTest.listCount(main));
        // The exporter keeps running after a duplicate.
        assertFalse(exporter.isFinishing());
    }

    @Test
    public void closingThePinSheetCancelsWithAResult() {
        SMainActivity main = MainScreenTest.start();
        export(main);

        // null closes the PIN sheet instead of submitting it.
        Intent result = importWith(main, null);

        assertEquals("Cancel", result.getStringExtra("result"));
        // The toast uses a custom view whose text view holds the cancel message.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(main.getString(R.string.registrationcancel), toast.getText().toString());
    }
}
