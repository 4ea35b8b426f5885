/*
 * Drives offline plug registration from the main screen's add button to the completion or failure
 * sheet. setUp sets Utils.g_setupip and grants location permissions. It then connects the shadow
 * Wi-Fi manager to HomeNet with fixed DHCP info and creates a PlugStandIn, which gets a supplier
 * of the phone's current SSID. Each test declares which plug networks a scan finds with onAir
 * before starting the activity. It then checks the sheets shown, the iot rows and the network the
 * phone ends on, and tearDown closes the plugs.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvirex.miotstorylink.stubs.PlugStandIn;
import com.alvirex.miotstorylink.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Adding a Wi-Fi plug in local (offline) mode, through SMainActivity, against the plug stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlugAddTest {
    static final String HOME = "HomeNet";

    WifiManager wifi;
    PlugStandIn plugs;

    @Before
    public void setUp() throws Exception {
        // This static is set before any activity starts, so the registration code reads this
        // address.
        Utils.g_setupip = "127.0.0.1";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        joinHome(wifi);
        // The supplier is evaluated on every call, so it reports whichever network the phone is on
        // at that moment, including while the app has switched to a plug network.
        plugs = new PlugStandIn(() -> wifi.getConnectionInfo().getSSID());
    }

    @After
    public void tearDown() {
        plugs.close();
    }

    /** The phone starts on its saved home network; DHCP gives this machine's address. */
    static void joinHome(WifiManager wifi) {
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration SSIDs are quoted, and getConnectionInfo().getSSID() returns the quoted
        // form, which is why the assertions compare with "\"HomeNet\"".
        home.SSID = "\"" + HOME + "\"";
        // addNetwork returns the new network id; enableNetwork with true also disables the other
        // saved networks.
        wifi.enableNetwork(wifi.addNetwork(home), true);
        wifi.reconnect();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The access points a scan finds: the home network (WPA2) and the given open plug networks, 2.4 GHz. */
    static void onAir(WifiManager wifi, String... plugSsids) {
        List<ScanResult> results = new ArrayList<>();
        // The home network is always the first scan result; plug networks follow in argument order
        // and are open, with only "[ESS]" capabilities.
        results.add(scanResult(HOME, "[WPA2-PSK-CCMP][ESS]"));
        for (String ssid : plugSsids) {
            results.add(scanResult(ssid, "[ESS]"));
        }
        shadowOf(wifi).setScanResults(results);
    }

    static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = capabilities;
        r.frequency = 2437;
        return r;
    }

    /** "Add device" → Wi-Fi plug → offline, as the user taps them; returns the name sheet. */
    static Dialog openNameSheet(SMainActivity activity) {
        // Each tap opens the next dialog, so after each drain the newest dialog is the next step.
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectDevice_SAP_S1).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectOfflineMode).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static void submitName(Dialog nameSheet, String name) {
        ((EditText) nameSheet.findViewById(R.id.editTextDialogUserInput)).setText(name);
        nameSheet.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The longest single run of the main looper in waitForSheet, in ms. */
    static long longestIdle;

    /** Runs the main looper until a sheet holding viewId shows (the registration runs on a worker). */
    static Dialog waitForSheet(int viewId, int seconds) throws InterruptedException {
        // Polls instead of draining once: each pass drains the looper, checks the newest dialog,
        // then sleeps 50 ms. For example, seconds 30 gives a deadline 30000 ms ahead, after which
        // fail throws.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            ShadowLooper.idleMainLooper();
            longestIdle = Math.max(longestIdle, System.currentTimeMillis() - start);
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog must be showing and contain viewId, so a dismissed earlier sheet or a
            // wait dialog does not count.
            if (d != null && d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
            Thread.sleep(50);
        }
        fail("no sheet with " + viewId + " within " + seconds + " s");
        return null;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Name, then the plug at apIndex in the plug list (-1: the only plug on air, no list), then waits for the
     * complete sheet, closes it and returns it.
     */
    static Dialog addLocalPlug(SMainActivity activity, String name, int apIndex) throws InterruptedException {
        submitName(openNameSheet(activity), name);
        if (apIndex >= 0) {
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Position and id are both apIndex, matching the order the plug list shows the scanned
            // plugs.
            items.performItemClick(null, apIndex, apIndex);
        }
        Dialog done = waitForSheet(R.id.img_s1_complete, 30);
        assertEquals(name, text(done, R.id.label1));
        assertEquals(activity.getString(R.string.csLabel_offlineMode), text(done, R.id.labelsub1));
        // Closing the complete sheet returns to the main screen, so a following add starts from
        // the add button again.
        done.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        return done;
    }

    @Test
    public void addsTwoPlugsInLocalMode() throws Exception {
        PlugStandIn.Plug kitchen = plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C");
        PlugStandIn.Plug desk = plugs.add("SPLUG-3C4D", "5CCF7F3C4D5E");
        onAir(wifi, kitchen.ssid, desk.ssid);
        SMainActivity activity = MainScreenTest.start();
        // The static is reset here because it keeps its value between tests.
        longestIdle = 0;

        addLocalPlug(activity, "Kitchen", 0);
        addLocalPlug(activity, "Desk", 1);
        // Every single drain must stay under 4000 ms, which shows the registration did not hold
        // the main thread.
        assertTrue("the main thread was held " + longestIdle + " ms", longestIdle < 4000);

        Cursor c = new DatabaseHelper(activity).selectQuery(
                "SELECT device_name, device_q, device_ssid, device_local FROM iot ORDER BY id");
        assertEquals(2, c.getCount());
        PlugStandIn.Plug[] expected = {kitchen, desk};
        String[] names = {"Kitchen", "Desk"};
        for (int i = 0; i < 2; i++) {
            assertTrue(c.moveToPosition(i));
            assertEquals(names[i], c.getString(0));
            // The stored device_q is compared after trim, so surrounding spaces in the column do
            // not matter.
            assertEquals(expected[i].queueId, c.getString(1).trim());
            assertEquals(expected[i].ssid, c.getString(2));
            assertEquals(1, c.getInt(3));
            // The plug object records that it was switched to local mode during registration.
            assertTrue(expected[i].local);
        }
        c.close();
        // After both registrations, the phone must be back on the home network.
        assertEquals("\"" + HOME + "\"", wifi.getConnectionInfo().getSSID());
        assertEquals(2, ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount());
    }

    @Test
    public void plugAddedAgainReplacesItsRow() throws Exception {
        PlugStandIn.Plug plug = plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C");
        onAir(wifi, plug.ssid);
        SMainActivity activity = MainScreenTest.start();

        addLocalPlug(activity, "Kitchen", -1);
        Dialog again = addLocalPlug(activity, "Pantry", -1);

        // Adding the same plug again shows the DeleteOldDevice note and leaves one row carrying
        // the new name, Pantry.
        assertEquals(activity.getString(R.string.DeleteOldDevice), text(again, R.id.description2));
        Cursor c = new DatabaseHelper(activity).selectQuery("SELECT device_name, device_q FROM iot");
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("Pantry", c.getString(0));
        assertEquals(plug.queueId, c.getString(1).trim());
        c.close();
    }

    @Test
    public void emptyDeviceNameIsRefused() {
        onAir(wifi, plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C").ssid);
        SMainActivity activity = MainScreenTest.start();
        Dialog nameSheet = openNameSheet(activity);

        submitName(nameSheet, "");

        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.dlgmustInput), ((TextView) toast.findViewById(R.id.text)).getText().toString());
        assertTrue(nameSheet.isShowing());
        assertSame(nameSheet, ShadowDialog.getLatestDialog());
        assertEquals("\"" + HOME + "\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void silentPlugEndsInFailSheetAndPhoneReturnsHome() throws Exception {
        plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C");
        // The network on air, SPLUG-9E9F, is not the one the added plug answers for, so the
        // registration gets no reply.
        onAir(wifi, "SPLUG-9E9F");
        SMainActivity activity = MainScreenTest.start();

        submitName(openNameSheet(activity), "Porch");
        // The wait is 120 s here, longer than for success, so that the failure path has time to
        // reach its sheet.
        Dialog failed = waitForSheet(R.id.img_s1_fail, 120);

        assertEquals(activity.getString(R.string.RegisterFailTitle), text(failed, R.id.sheetTitle));
        assertEquals(activity.getString(R.string.SocketError_register_commuication2) + " " + activity.getString(R.string.regIOError),
                text(failed, R.id.description));
        assertEquals(activity.getString(R.string.RegisterFailMsg2), text(failed, R.id.description2));
        assertEquals("\"" + HOME + "\"", wifi.getConnectionInfo().getSSID());
        Cursor c = new DatabaseHelper(activity).selectQuery("SELECT id FROM iot");
        // A failed registration stores no row.
        assertEquals(0, c.getCount());
        c.close();
    }
}
