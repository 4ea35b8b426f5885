/*
 * Checks how one S3 plug row is handed over by Bluetooth. Setup writes the row into iot and its
 * zone into timeiot. BLES3Export is then opened from the main screen and shows a PIN. The tests
 * either query it command by command over GATT or run S3ImportActivity against it. The shared
 * steps (phones, export, PIN, GATT client, import) come from SW3ExportImportTest, so each test
 * only sets data and reads results. A right PIN must recreate the exported row exactly and finish
 * the exporter; a wrong one must leave the exporter open and the list as it was.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.content.Intent;

import com.alvirex.miotstorylink.SAP_S3.BLES3Export;
import com.alvirex.miotstorylink.SAP_S3.S3ImportActivity;
import com.alvirex.miotstorylink.stubs.BleExportLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An S3 plug exported by one phone (BLES3Export) and imported by another (S3ImportActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleExportLink.Server.class, BleExportLink.Advertiser.class})
public class S3ExportImportTest {

    static final String MAC = "C4:7C:8D:6A:3B:10";
    // The join pulls in timez, so a row compared before and after import also proves the time zone
    // travelled with the plug.
    static final String ROW = "SELECT device_name, ble_mac, ble_hashkey, device_q, device_local, device_type, device_ssid,"
            + " timez FROM iot JOIN timeiot ON timeiot.main_id = iot.id";

    @Before
    public void phonesWithBluetooth() {
        SW3ExportImportTest.bluetoothPhones();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("device_name", "Porch plug");
        cv.put("device_type", 2);
        cv.put("ble_mac", MAC);
        cv.put("ble_hashkey", "5e0c9a71");
        cv.put("device_q", "S3Q4411");
        cv.put("device_ssid", "HomeNet");
        cv.put("device_local", 1);
        assertTrue(db.insertNewConnection(cv));
        ContentValues tz = new ContentValues();
        // The join in ROW needs main_id to match the iot row's id; the test takes the first row
        // inserted into the fresh table to be id 1.
        tz.put("main_id", "1");
        tz.put("timez", "Europe/Lisbon");
        db.insertNewTimeTable(tz);
        db.close();
    }

    // Hands the S3 device-select id, 890 and the S3 import screen to the shared helper; the tests
    // read the returned intent's extras as the import's outcome.
    static Intent importWith(SMainActivity main, String pin) {
        return SW3ExportImportTest.importWith(main, pin, R.id.selectDevice_SAP_S3, 890, S3ImportActivity.class);
    }

    @Test
    public void exportShowsThePinAndAnswersEachCommandWithTheRowsValue() {
        SMainActivity main = MainScreenTest.start();
        BLES3Export exporter = SW3ExportImportTest.export(main, BLES3Export.class);
        String pin = SW3ExportImportTest.pin(exporter);
        // The exporter's PIN is four characters, each from 0 to 8.
        assertTrue(pin.matches("[0-8]{4}"));
        assertEquals("SAP-S3-EXP", BluetoothAdapter.getDefaultAdapter().getName());

        List<String> answers = new ArrayList<>();
        BluetoothGatt gatt = SW3ExportImportTest.exportClient(main, answers);
        // Each command is the PIN followed by a three-digit number, so with PIN 4072 the first
        // command sent is 4072001.
        for (int cmd = 1; cmd <= 7; cmd++)
            SW3ExportImportTest.ask(gatt, String.format("%s%03d", pin, cmd));
        // After the fixed prefix, each answer holds the three-digit command, a three-digit length
        // and the value: "Porch plug" has 10 characters, giving 001010, and the 17-character MAC
        // gives 002017.
        assertEquals(Arrays.asList("00=555=001010Porch plug", "00=555=002017" + MAC, "00=555=0030085e0c9a71",
                "00=555=004007HomeNet", "00=555=005007S3Q4411", "00=555=0060011", "00=555=007013Europe/Lisbon"),
                answers);

        // Command 555 after the PIN ends the export and closes the exporter screen.
        SW3ExportImportTest.ask(gatt, pin + "555");
        assertTrue(exporter.isFinishing());
    }

    @Test
    public void importsTheExportedPlugIntoAnEmptyList() {
        SMainActivity main = MainScreenTest.start();
        BLES3Export exporter = SW3ExportImportTest.export(main, BLES3Export.class);
        // The row is read before both tables are emptied, so the import has to rebuild every
        // field, the zone included, for the later comparison to hold.
        List<String> exported = SW3ExportImportTest.row(ROW);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.executeQuery("DELETE FROM iot");
        db.executeQuery("DELETE FROM timeiot");
        db.close();

        Intent result = importWith(main, SW3ExportImportTest.pin(exporter));

        assertEquals("Completed", result.getStringExtra("result"));
        assertEquals(1, result.getIntExtra("device_local", 0));
        assertEquals(exported, SW3ExportImportTest.row(ROW));
        assertTrue(exporter.isFinishing());
        Dialog complete = ShadowDialog.getLatestDialog();
        assertEquals("Porch plug", MainScreenTest.text(complete.getWindow().getDecorView(), R.id.label1));
        assertEquals(main.getString(R.string.csLabel_offlineMode),
                MainScreenTest.text(complete.getWindow().getDecorView(), R.id.labelsub1));
        assertEquals(1, DeviceListTest.listCount(main));
        assertEquals("Porch plug", MainScreenTest.text(MainScreenTest.row(main, 0), R.id.label1));
    }

    @Test
    public void aWrongPinShowsThePasswordFailureSheet() {
        SMainActivity main = MainScreenTest.start();
        BLES3Export exporter = SW3ExportImportTest.export(main, BLES3Export.class);
        // This always differs from the real PIN: if the PIN is 1111 the test sends 2222, otherwise
        // it sends 1111.
        String wrong = SW3ExportImportTest.pin(exporter).equals("1111") ? "2222" : "1111";

        Intent result = importWith(main, wrong);

        assertEquals("PasswordError", result.getStringExtra("result"));
        Dialog fail = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.AddingDeviceSelect_deviceName2) + " " + main.getString(R.string.comRegisterFail3),
                MainScreenTest.text(fail.getWindow().getDecorView(), R.id.description));
        assertFalse(exporter.isFinishing());
        // The row from setup is still the only one, so a failed import adds nothing.
        assertEquals(1, DeviceListTest.listCount(main));
    }
}
