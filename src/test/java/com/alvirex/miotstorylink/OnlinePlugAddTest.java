/*
 * Drives the online (MQTT) add flow of SMainActivity through its chain of dialogs. It then checks
 * the results in the database, on the PlugStandIn plug, on the Broker and in the phone's Wi-Fi
 * state. Each test puts a plug on air, starts the main screen, walks openPasswordSheet and submits
 * a password with submitPassword; both helpers are static so other tests can reuse the flow. setUp
 * puts the phone on the home network before any plug exists, and tearDown closes the plugs and
 * stops the broker so nothing carries over to the next test.
 */
package com.alvirex.miotstorylink;

import static com.alvirex.miotstorylink.LocalPlugAddTest.HOME;
import static com.alvirex.miotstorylink.LocalPlugAddTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvirex.miotstorylink.stubs.Broker;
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

/** Adding a Wi-Fi plug in online mode (MQTT), through SMainActivity, against the plug stand-in and a broker. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlugAddTest {
    static final String HOME_PW = "home-secret";

    WifiManager wifi;
    PlugStandIn plugs;
    Broker broker;

    @Before
    public void setUp() throws Exception {
        // Set in every setUp so each test starts from the same setup address, whatever an earlier
        // test left in this static field.
        Utils.g_setupip = "127.0.0.1";
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the flow starts, since Android gates reading Wi-Fi SSIDs and scan results
        // on location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        LocalPlugAddTest.joinHome(wifi);
        // The lambda reads the SSID afresh each time it is called, so the plugs see network
        // changes made after construction.
        plugs = new PlugStandIn(() -> wifi.getConnectionInfo().getSSID());
        broker = new Broker();
    }

    @After
    public void tearDown() {
        plugs.close();
        broker.stop();
    }

    /** "Add device" → Wi-Fi plug → online → name → the home network from the list; returns the password sheet. */
    static Dialog openPasswordSheet(SMainActivity activity, String name) {
        // Each tap is followed by idleMainLooper so the next dialog is shown before
        // getLatestDialog looks for it; otherwise the lookup may still return the previous dialog.
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectDevice_SAP_S1).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectOnlineMode).performClick();
        ShadowLooper.idleMainLooper();
        LocalPlugAddTest.submitName(ShadowDialog.getLatestDialog(), name);
        // The list must offer HOME as its first item, that item is the one tapped, and the sheet
        // that follows has to name the same network.
        AlertDialog homeList = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(HOME, homeList.getListView().getAdapter().getItem(0));
        homeList.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(HOME, text(sheet, R.id.textSSID));
        return sheet;
    }

    /**
     * The looper pass lets the sheet react to the submit, either moving on or showing a toast,
     * before the caller checks.
     */
    static void submitPassword(Dialog sheet, String password) {
        ((EditText) sheet.findViewById(R.id.editTextDialogUserInput)).setText(password);
        sheet.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addsPlugOnline() throws Exception {
        PlugStandIn.Plug plug = plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C");
        // With the home password known to the plugs, this plug can join; the fail test leaves this
        // out.
        plugs.networks.put(HOME, HOME_PW);
        LocalPlugAddTest.onAir(wifi, plug.ssid);
        SMainActivity activity = MainScreenTest.start();

        submitPassword(openPasswordSheet(activity, "Lounge"), HOME_PW);
        Dialog done = LocalPlugAddTest.waitForSheet(R.id.img_s1_complete, 45);

        assertEquals(activity.getString(R.string.RegisterCompleteTitle), text(done, R.id.sheetTitle));
        assertEquals("Lounge", text(done, R.id.label1));
        assertEquals(activity.getString(R.string.csLabel_onlineMode), text(done, R.id.labelsub1));
        // Exactly one row, online (device_local 0), with the plug's SSID and a queue id that
        // matches after trim, so padding in device_q is allowed.
        Cursor c = new DatabaseHelper(activity).selectQuery("SELECT device_name, device_q, device_ssid, device_local FROM iot");
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("Lounge", c.getString(0));
        assertEquals(plug.queueId, c.getString(1).trim());
        assertEquals(plug.ssid, c.getString(2));
        assertEquals(0, c.getInt(3));
        c.close();
        // The plug got the home credentials and reached the broker under its queue id, and the
        // phone ended back on HOME, quoted as WifiInfo reports SSIDs.
        assertEquals(HOME, plug.homeSsid);
        assertEquals(HOME_PW, plug.homePassword);
        assertTrue(broker.connected(plug.queueId));
        assertEquals("\"" + HOME + "\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void emptyPasswordIsRefused() {
        LocalPlugAddTest.onAir(wifi, plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C").ssid);
        SMainActivity activity = MainScreenTest.start();
        Dialog sheet = openPasswordSheet(activity, "Lounge");

        submitPassword(sheet, "");

        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.dlgmustInputPassword), ((TextView) toast.findViewById(R.id.text)).getText().toString());
        // The refusal keeps the same sheet open: no newer dialog may have been shown.
        assertTrue(sheet.isShowing());
        assertSame(sheet, ShadowDialog.getLatestDialog());
    }

    @Test
    public void plugThatCannotJoinHomeEndsInFailSheet() throws Exception {
        PlugStandIn.Plug plug = plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C");
        // No entry in plugs.networks, so the plug cannot join the home network with the password
        // it is given.
        LocalPlugAddTest.onAir(wifi, plug.ssid);
        SMainActivity activity = MainScreenTest.start();

        submitPassword(openPasswordSheet(activity, "Lounge"), HOME_PW);
        Dialog failed = LocalPlugAddTest.waitForSheet(R.id.img_s1_fail, 45);

        assertEquals(activity.getString(R.string.RegisterFailTitle), text(failed, R.id.sheetTitle));
        assertEquals(activity.getString(R.string.SocketError_wifiConenct), text(failed, R.id.description));
        // The plug still received the home SSID, but it never reached the broker, no row was
        // written, and the phone is back on HOME.
        assertEquals(HOME, plug.homeSsid);
        assertTrue(!broker.connected(plug.queueId));
        Cursor c = new DatabaseHelper(activity).selectQuery("SELECT id FROM iot");
        assertEquals(0, c.getCount());
        c.close();
        assertEquals("\"" + HOME + "\"", wifi.getConnectionInfo().getSSID());
    }
}
