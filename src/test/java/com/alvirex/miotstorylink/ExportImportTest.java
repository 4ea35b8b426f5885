package com.alvirex.miotstorylink;

import static com.alvirex.miotstorylink.MainScreenTest.row;
import static com.alvirex.miotstorylink.MainScreenTest.start;
import static com.alvirex.miotstorylink.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A Wi-Fi plug exported by one run of SMainActivity and imported by another. The two
 * "phones" are two activities in one sandbox, so they share one database file: the test stores the
 * plug, opens its export sheet (the exporter keeps the row in memory and serves it from there), then
 * deletes the row, which leaves the importing side with an empty database as a second phone would
 * have. The import broadcasts to the DhcpInfo address, here 127.0.0.1, where the export server listens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    private BottomSheetDialog exportSheet;

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopExport() throws Exception {
        if (exportSheet == null)
            return;
        exportSheet.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        // The server leaves its receive loop within its 2 s timeout and closes the port.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                new DatagramSocket(6605, InetAddress.getByName("0.0.0.0")).close();
                return;
            } catch (BindException stillOpen) {
            }
        }
    }

    /** Stores a plug of this phone (device_me 1), opens its export sheet and returns the PIN shown. */
    private String exportStoredPlug() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("device_name", "Desk lamp");
        cv.put("device_ssid", "SPLUG_A1B2C3");
        cv.put("device_q", "Q123456789");
        cv.put("device_type", 0);
        cv.put("device_local", 1);
        cv.put("device_me", 1);
        assertTrue(db.insertNewConnection(cv));
        db.close();

        SMainActivity exporter = start();
        row(exporter, 0).findViewById(R.id.imgExMenu).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_OptionExport).performClick();
        ShadowLooper.idleMainLooper();
        exportSheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Desk lamp", text(exportSheet.getWindow().getDecorView(), R.id.currentDeviceExport));
        String pin = text(exportSheet.getWindow().getDecorView(), R.id.PasswordExport);
        assertTrue(pin, pin.matches("[0-9]{4}"));
        return pin;
    }

    /** Starts the importing run and taps fab, the plug model and Import; returns the PIN sheet. */
    private static Dialog openImportSheet() {
        SMainActivity importer = start();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(SMainActivity.classWifi).setDhcpInfo(dhcp);
        importer.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectDevice_SAP_S1).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectImport).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Types the PIN, taps OK and waits (bounded) for the sheet that follows the wait dialog. */
    private static Dialog importWith(String pin) throws InterruptedException {
        Dialog sheet = openImportSheet();
        ((EditText) sheet.findViewById(R.id.editTextDialogUserInput)).setText(pin);
        sheet.findViewById(R.id.submit).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertNotSame(sheet, waiting);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && ShadowDialog.getLatestDialog() == waiting; Thread.sleep(50))
            ShadowLooper.idleMainLooper();
        assertNotSame(waiting, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exportedPlugIsImportedIntoAnEmptyDatabase() throws Exception {
        String pin = exportStoredPlug();
        new DatabaseHelper(RuntimeEnvironment.getApplication()).executeQuery("DELETE FROM iot");

        Dialog done = importWith(pin);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.RegisterCompleteTitle),
                text(done.getWindow().getDecorView(), R.id.sheetTitle));
        assertEquals("Desk lamp", text(done.getWindow().getDecorView(), R.id.label1));
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication())
                .selectQuery("SELECT device_name, device_ssid, device_q, device_type, device_local FROM iot");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Desk lamp", c.getString(0));
        assertEquals("SPLUG_A1B2C3", c.getString(1));
        assertEquals("Q123456789", c.getString(2));
        assertEquals(0, c.getInt(3));
        assertEquals(1, c.getInt(4));
        c.close();
    }

    @Test
    public void wrongPinShowsPasswordFailure() throws Exception {
        exportStoredPlug();
        // Each digit of an export PIN is 0 to 8, so 9999 never matches.
        Dialog failed = importWith("9999");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exportPWERR),
                text(failed.getWindow().getDecorView(), R.id.description));
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).selectQuery("SELECT id FROM iot");
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void emptyPinIsRefusedBySheet() {
        Dialog sheet = openImportSheet();
        sheet.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(sheet, ShadowDialog.getLatestDialog());
        assertTrue(sheet.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dlgmustInputPassword),
                text(ShadowToast.getLatestToast().getView(), R.id.text));
    }
}
