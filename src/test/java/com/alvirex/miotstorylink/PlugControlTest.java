/*
 * Opens a Wi-Fi plug's control screen from the first row of SMainActivity's device list, builds it
 * from the intent SMainActivity started (PlugUI locally, MqttPlugUI online), and checks power,
 * mood, firmware, clock and button art against the PlugStandIn plug. The static helpers here
 * (insertPlug, until, tapRow, text, pollersEnded and others) are also used by the firmware and
 * time tests. The screens work from their own threads, so every check polls with until, which also
 * runs the main looper. The screens share static state across tests, so tearDown restores
 * PlugUI.MAX_LOCALCONNECTION_RETRY, closes the plugs and broker, then waits for stopped screens'
 * pollers.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirex.miotstorylink.SAP_S1.MqttPlugUI;
import com.alvirex.miotstorylink.SAP_S1.PlugFWUpdate;
import com.alvirex.miotstorylink.SAP_S1.PlugUI;
import com.alvirex.miotstorylink.SAP_S1.TimeR;
import com.alvirex.miotstorylink.SAP_S1.TimeT;
import com.alvirex.miotstorylink.stubs.Broker;
import com.alvirex.miotstorylink.stubs.PlugStandIn;
import com.alvirex.miotstorylink.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A Wi-Fi plug's control screens, local (UDP) and online (MQTT), opened from its row, against the plug stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlugControlTest {
    WifiManager wifi;
    PlugStandIn plugs;
    Broker broker;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        LocalPlugAddTest.joinHome(wifi);
        // A connected Wi-Fi NetworkInfo is set as active, so code asking ConnectivityManager for
        // the active network finds one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        plugs = new PlugStandIn(() -> wifi.getConnectionInfo().getSSID());
    }

    @After
    public void tearDown() throws InterruptedException {
        // silentLocalPlugShowsSendErrorAndScreenStays lowers this static retry count to 0; putting
        // 3 back here keeps the lowered value from reaching later tests.
        PlugUI.MAX_LOCALCONNECTION_RETRY = 3;
        plugs.close();
        // Only the online tests create a broker, so it is null after the local ones.
        if (broker != null) {
            broker.stop();
        }
        // Done last so the next test cannot open a screen while this test's pollers are still
        // running.
        pollersEnded();
    }

    /**
     * Waits for the pollers of the plug screens that have stopped (their TimeTask threads, which end
     * within a few seconds of their static flag being cleared), as they have ended before a user opens a screen
     * again: a screen opened sooner sets the flag again and leaves the old screen's poller sending on its old connection.
     */
    static void pollersEnded() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof PlugUI.TimeTask || t instanceof MqttPlugUI.TimeTask || t instanceof TimeR.TimeTaskFw
                    || t instanceof TimeT.TimeTaskT || t instanceof PlugFWUpdate.TimeTaskFw) {
                // join gives up after 8 s per thread without failing, so a poller that runs longer
                // is waited for but not reported.
                t.join(8000);
            }
        }
    }

    static void insertPlug(String name, int local, String q, String ssid) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("device_name", name);
        cv.put("device_type", 0);
        cv.put("device_local", local);
        cv.put("device_q", q);
        cv.put("device_ssid", ssid);
        // insertNewConnection must report success; insertPlug always writes device_type 0, while
        // device_local is 1 for a local plug and 0 for an online one.
        assertTrue(db.insertNewConnection(cv));
        db.close();
    }

    /** Runs the main looper until done holds, for at most the given seconds. */
    static boolean until(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean held;
        // The condition is tried before the deadline is checked, so it runs at least once even
        // with 0 seconds, and the result returned is its last value. Each pass runs posted
        // main-looper work and sleeps 50 ms, so a 15 s limit allows about 300 passes.
        while (!(held = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return held;
    }

    /** Taps the first row of the device list and waits for the screen SMainActivity starts from a worker. */
    static Intent tapRow(SMainActivity main, Class<?> screen) throws InterruptedException {
        MainScreenTest.row(main, 0).findViewById(R.id.selectItemLayout).performClick();
        // A one-element array lets the lambda keep the intent; getNextStartedActivity takes it off
        // the shadow's list, so it is saved the first time it is non-null.
        Intent[] started = new Intent[1];
        assertTrue(until(15, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int art(Activity a) {
        // Compares drawables by the resource id they were created from, so tests can assert which
        // art the centre button shows.
        return shadowOf(((ImageView) a.findViewById(R.id.plugCenterBtn)).getDrawable()).getCreatedFromResId();
    }

    static String power(Activity a, int state) {
        // The text PlugLoading should show, e.g. PlugBtnPower + " " + PlugSwitchOn for state 1;
        // any other state gives the off text.
        return a.getString(R.string.PlugBtnPower) + " " + a.getString(state == 1 ? R.string.PlugSwitchOn : R.string.PlugSwitchOff);
    }

    /** Taps the power button and waits until the plug and the screen both show the new state. */
    static void switchPower(Activity screen, PlugStandIn.Plug plug, int to) throws InterruptedException {
        screen.findViewById(R.id.fabBtPower).performClick();
        // Both the plug's power field and the label must reach the new state, so a screen that
        // updates only one of them fails.
        assertTrue(until(15, () -> plug.power == to && power(screen, to).equals(text(screen, R.id.PlugLoading))));
    }

    /**
     * Taps power, then the mood light, and waits without a UI pass, as while the UI thread is busy: the
     * queue thread takes both commands before the UI thread sends either.
     */
    static void tapPowerThenMood(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.fabBtPower).performClick();
        screen.findViewById(R.id.fabBtLight).performClick();
        // The sleep does not idle the main looper, so nothing the screen posts to it runs during
        // these 500 ms.
        Thread.sleep(500);
    }

    /** The plug screens' send-queue threads that are alive now. */
    static List<Thread> queueThreads() {
        List<Thread> found = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof PlugUI.ThreadCheckQ || t instanceof MqttPlugUI.ThreadCheckQ) {
                found.add(t);
            }
        }
        return found;
    }

    /** Leaves the screen and comes back to it (as from a child screen); the queue threads it had end. */
    static void stopAndResumeEndsQueueThreads(ActivityController<?> controller) throws InterruptedException {
        // Snapshot taken before the stop: threads started by the resume are not in it, and only
        // the old ones must end, each within 10 s.
        List<Thread> before = queueThreads();
        controller.pause().stop().restart().resume();
        for (Thread t : before) {
            t.join(10000);
            assertFalse(t.getName() + " still waits on the queue of the stopped screen", t.isAlive());
        }
    }

    static boolean showsText(View v, String s) {
        // Depth-first search of the view tree for a TextView whose text equals s exactly, so a
        // message shown anywhere inside the given layout is found.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A local row: the tap joins the plug's "L" network and opens PlugUI, which then speaks UDP to it. */
    ActivityController<PlugUI> openLocal(String ssid, String q) throws InterruptedException {
        insertPlug("Lamp", 1, q, ssid);
        SMainActivity main = MainScreenTest.start();
        Intent started = tapRow(main, PlugUI.class);
        // The tap must have moved the phone to the plug's network: the row's ssid with an L in
        // front, quoted as WifiInfo reports it.
        assertEquals("\"L" + ssid + "\"", wifi.getConnectionInfo().getSSID());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        // Set before the screen is built; PlugTimeTest's not-found test clears it instead, so that
        // the plug never answers.
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Robolectric does not launch the started activity by itself, so the screen is built from
        // the captured intent and taken through setup.
        return Robolectric.buildActivity(PlugUI.class, started).setup();
    }

    @Test
    public void localPlugShowsItsStateAndSwitchesOnThenOff() throws Exception {
        PlugStandIn.Plug plug = plugs.add("SPLUG-1A2B", "5CCF7F1A2B3C");
        plug.local = true;
        // With mood at 1 from the start, the test can check that the light button shows
        // colorPrimary and that power taps leave mood alone.
        plug.mood = 1;
        ActivityController<PlugUI> controller = openLocal(plug.ssid, plug.queueId);
        PlugUI screen = controller.get();

        assertTrue(until(15, () -> power(screen, 0).equals(text(screen, R.id.PlugLoading))));
        assertEquals(screen.getString(R.string.C_Firmware) + plug.version, text(screen, R.id.PlugVersion));
        String time = text(screen, R.id.TextTime);
        // Only the end of TextTime is compared (the C_Time label, a space and the plug's clock);
        // whatever comes before it is not checked.
        assertTrue(time, time.endsWith(screen.getString(R.string.C_Time) + " " + plug.clock()));
        assertEquals(screen.getColor(R.color.colorPrimary),
                screen.findViewById(R.id.fabBtLight).getBackgroundTintList().getDefaultColor());
        assertEquals(R.drawable.ic_device_plug1_white_t30_64dp, art(screen));

        switchPower(screen, plug, 1);
        assertEquals(R.drawable.ic_device_plug1_blue_64dp, art(screen));
        switchPower(screen, plug, 0);
        assertEquals(R.drawable.ic_device_plug1_white_t30_64dp, art(screen));
        assertEquals(1, plug.mood);

        controller.pause().stop().destroy();
        // Destroying PlugUI must bring the phone back to the home network.
        assertEquals("\"" + LocalPlugAddTest.HOME + "\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void localPlugTakesTwoTapsInARowAndComesBackWithOneQueueThread() throws Exception {
        PlugStandIn.Plug plug = plugs.add("SPLUG-5A5B", "5CCF7F5A5B5C");
        plug.local = true;
        ActivityController<PlugUI> controller = openLocal(plug.ssid, plug.queueId);
        PlugUI screen = controller.get();
        assertTrue(until(15, () -> power(screen, 0).equals(text(screen, R.id.PlugLoading))));

        tapPowerThenMood(screen);
        // Both queued commands must reach the plug within 30 s: power 1 and mood 1.
        assertTrue(until(30, () -> plug.power == 1 && plug.mood == 1));
        stopAndResumeEndsQueueThreads(controller);

        controller.pause().stop().destroy();
    }

    @Test
    public void onlinePlugTakesTwoTapsInARowAndComesBackWithOneQueueThread() throws Exception {
        broker = new Broker();
        PlugStandIn.Plug plug = plugs.add("SPLUG-6C6D", "5CCF7F6C6D6E");
        plug.goOnline(Utils.g_mqttip);
        insertPlug("Fan", 0, plug.queueId, plug.ssid);
        SMainActivity main = MainScreenTest.start();
        ActivityController<MqttPlugUI> controller =
                Robolectric.buildActivity(MqttPlugUI.class, tapRow(main, MqttPlugUI.class)).setup();
        MqttPlugUI screen = controller.get();
        assertTrue(until(20, () -> power(screen, 0).equals(text(screen, R.id.PlugLoading))));

        tapPowerThenMood(screen);
        assertTrue(until(30, () -> plug.power == 1 && plug.mood == 1));
        stopAndResumeEndsQueueThreads(controller);

        controller.pause().stop().destroy();
    }

    @Test
    public void onlinePlugIsSwitchedThroughTheBroker() throws Exception {
        broker = new Broker();
        PlugStandIn.Plug plug = plugs.add("SPLUG-3C4D", "5CCF7F3C4D5E");
        plug.goOnline(Utils.g_mqttip);
        // The queue id is stored with three trailing spaces, as online rows are elsewhere in these
        // tests, and the plug must still be reached through the broker.
        insertPlug("Heater", 0, plug.queueId + "   ", plug.ssid);
        // With whitecontrolback set, the off and on art asserted below is the black and blue4
        // pair, not the white and blue pair the local test sees.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("whitecontrolback", true).commit();
        SMainActivity main = MainScreenTest.start();
        Intent started = tapRow(main, MqttPlugUI.class);
        ActivityController<MqttPlugUI> controller = Robolectric.buildActivity(MqttPlugUI.class, started).setup();
        MqttPlugUI screen = controller.get();

        assertTrue(until(20, () -> power(screen, 0).equals(text(screen, R.id.PlugLoading))));
        assertEquals(R.drawable.ic_device_plug1_black_t30_64dp, art(screen));
        switchPower(screen, plug, 1);
        assertEquals(R.drawable.ic_device_plug1_blue4_64dp, art(screen));
        switchPower(screen, plug, 0);
        assertEquals(R.drawable.ic_device_plug1_black_t30_64dp, art(screen));
        assertEquals(screen.getString(R.string.C_Firmware) + plug.version, text(screen, R.id.PlugVersion));

        controller.pause().stop().destroy();
    }

    @Test
    public void silentLocalPlugShowsSendErrorAndScreenStays() throws Exception {
        // No retries, and no plug answers on this SSID, so the screen has to report ErrorSend
        // instead of going on trying.
        PlugUI.MAX_LOCALCONNECTION_RETRY = 0;
        ActivityController<PlugUI> controller = openLocal("SPLUG-9E9F", "5CCF7F9E9F00");
        PlugUI screen = controller.get();

        String error = screen.getString(R.string.ErrorSend);
        assertTrue(until(90, () -> showsText(screen.findViewById(R.id.coordinatorLayoutPlugUI), error)));
        // The error leaves the screen open with its label still at connecting.
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.connecting), text(screen, R.id.PlugLoading));

        controller.pause().stop().destroy();
    }
}
