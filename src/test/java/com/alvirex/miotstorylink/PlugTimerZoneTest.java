package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.DhcpInfo;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.alvirex.miotstorylink.SAP_S1.TimeT;
import com.alvirex.miotstorylink.SAP_S1.TimeZ;
import com.alvirex.miotstorylink.stubs.Broker;
import com.alvirex.miotstorylink.stubs.PlugStandIn;
import com.alvirex.miotstorylink.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** A Wi-Fi plug's countdown timer and time zone, from its option sheet, local (UDP) and online (MQTT), against the plug stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlugTimerZoneTest {
    final PlugControlTest env = new PlugControlTest();

    @Before
    public void setUp() throws Exception {
        env.setUp();
    }

    @After
    public void tearDown() throws InterruptedException {
        env.tearDown();
    }

    /** Runs the main looper, its clock too, until done holds, for at most the given seconds. */
    static boolean until(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean held;
        while (!(held = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return held;
    }

    /** A plug row, local (on its "L" network) or online (on the broker as its queue id). */
    PlugStandIn.Plug plug(boolean local) throws Exception {
        PlugStandIn.Plug plug = env.plugs.add(local ? "SPLUG-1A2B" : "SPLUG-3C4D", local ? "5CCF7F1A2B3C" : "5CCF7F3C4D5E");
        plug.local = local;
        if (!local) {
            env.broker = new Broker();
            plug.goOnline(Utils.g_mqttip);
        }
        PlugControlTest.insertPlug("Lamp", local ? 1 : 0, plug.queueId + (local ? "" : "   "), plug.ssid);
        return plug;
    }

    /** The first row's option sheet → option: the screen SMainActivity starts once it has reached the plug, set up. */
    <T extends Activity> ActivityController<T> open(SMainActivity main, int option, Class<T> screen) throws InterruptedException {
        PlugControlTest.pollersEnded();
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), option);
        Intent[] started = new Intent[1];
        assertTrue(PlugControlTest.until(15, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(env.wifi).setDhcpInfo(dhcp);
        return Robolectric.buildActivity(screen, started[0]).setup();
    }

    static String snack(Activity a) {
        return S3TimeTest.snack(a);
    }

    /** Starts a 20-minute "on" timer (00:15 and +5) and waits for the plug's confirmation. */
    static void startTwentyMinutes(TimeT t) throws InterruptedException {
        assertTrue(until(20, t.findViewById(R.id.acBtnTimerStart)::isEnabled));
        t.findViewById(R.id.btnPlugRight).performClick();
        t.findViewById(R.id.radioTimerOn).performClick();
        t.findViewById(R.id.acBtnTimerStart).performClick();
        assertTrue(until(30, () -> t.getString(R.string.MsgTimerUpdateOk).equals(snack(t))));
    }

    /** The timer the plug holds, power on for 20 minutes, is stored and counts down on the reopened screen. */
    void assertTwentyMinutes(PlugStandIn.Plug plug, SMainActivity main) throws InterruptedException {
        String held = plug.timer;
        assertTrue(held, held.matches("1/1/\\d{4}:\\d{1,2}:\\d{1,2}/00:\\d+:\\d+"));
        String[] t = held.split("/")[3].split(":");
        int end = Integer.parseInt(t[2]);
        assertEquals((Integer.parseInt(t[1]) + 20) % 1440, end);
        assertEquals(held, S3TimeTest.timeiot("ttime"));

        ActivityController<TimeT> again = open(main, R.id.lyt_OptionTimeT, TimeT.class);
        TimeT screen = again.get();
        String status = String.format("%02d:%02d", end / 60, end % 60) + screen.getString(R.string.MsgTimerSetStatus1) + " "
                + screen.getString(R.string.PlugBtnPower) + " " + screen.getString(R.string.MsgTimerSetStatus2)
                + screen.getString(R.string.PlugSwitchOn) + " " + screen.getString(R.string.MsgTimerSetStatus3);
        assertTrue(until(10, () -> status.equals(PlugControlTest.text(screen, R.id.PlugLoading))));
        assertEquals(screen.getString(R.string.stoptMsg), PlugControlTest.text(screen, R.id.acBtnTimerStart));
        again.pause().stop().destroy();
    }

    @Test
    public void localTimerReachesThePlugAndShowsAgain() throws Exception {
        PlugStandIn.Plug plug = plug(true);
        SMainActivity main = MainScreenTest.start();
        ActivityController<TimeT> screen = open(main, R.id.lyt_OptionTimeT, TimeT.class);
        startTwentyMinutes(screen.get());
        screen.pause().stop().destroy();
        assertTwentyMinutes(plug, main);
    }

    @Test
    public void onlineTimerReachesThePlugAndShowsAgain() throws Exception {
        PlugStandIn.Plug plug = plug(false);
        SMainActivity main = MainScreenTest.start();
        ActivityController<TimeT> screen = open(main, R.id.lyt_OptionTimeT, TimeT.class);
        startTwentyMinutes(screen.get());
        screen.pause().stop().destroy();
        assertTwentyMinutes(plug, main);
    }

    /** The user leaves the running timer's screen and comes back: its countdown goes on ticking (its figures blink each second). */
    @Test
    public void timerGoesOnTickingWhenTheUserComesBack() throws Exception {
        plug(false);
        ActivityController<TimeT> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeT, TimeT.class);
        TimeT t = screen.get();
        startTwentyMinutes(t);
        screen.pause().stop();
        PlugControlTest.pollersEnded();
        shadowOf(Looper.getMainLooper()).idle(); // the ticks it posted before it ended
        screen.restart().resume();
        TextView figures = t.findViewById(R.id.PlugTimer);
        int color = figures.getCurrentTextColor();
        assertTrue(until(5, () -> figures.getCurrentTextColor() != color));
        screen.pause().stop().destroy();
    }

    /** A local timer is saved, then a background status poll fails (the phone has lost its address on the plug's network): the timer stays. */
    @Test
    public void localTimerOutlastsAFailedStatusPoll() throws Exception {
        plug(true);
        ActivityController<TimeT> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeT, TimeT.class);
        TimeT t = screen.get();
        startTwentyMinutes(t);
        shadowOf(env.wifi).setDhcpInfo(null);
        String start = t.getString(R.string.startMsg);
        assertFalse(until(12, () -> start.equals(PlugControlTest.text(t, R.id.acBtnTimerStart))));
        screen.pause().stop().destroy();
    }

    /** Online, a background status poll fails (the plug and the broker have gone): no error sheet, whose buttons would close the screen. */
    @Test
    public void failedBackgroundPollShowsNoErrorSheet() throws Exception {
        plug(false);
        ActivityController<TimeT> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeT, TimeT.class);
        TimeT t = screen.get();
        assertTrue(until(20, t.findViewById(R.id.acBtnTimerStart)::isEnabled));
        env.plugs.close(); // the plug leaves the broker first, as its stand-in must
        env.broker.stop();
        String title = t.getString(R.string.ErrorSettingTitle);
        assertFalse(until(12, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.sheetTitle) != null
                && title.equals(((TextView) d.findViewById(R.id.sheetTitle)).getText().toString()))));
        screen.pause().stop().destroy();
    }

    @Test
    public void timerOfNoTimeShowsItsMessageAndSendsNothing() throws Exception {
        PlugStandIn.Plug plug = plug(true);
        ActivityController<TimeT> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeT, TimeT.class);
        TimeT t = screen.get();
        assertTrue(until(20, t.findViewById(R.id.acBtnTimerStart)::isEnabled));
        t.findViewById(R.id.PlugTimerLyout).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePickerDialog);
        time.setCurrentHour(0);
        time.setCurrentMinute(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        t.findViewById(R.id.acBtnTimerStart).performClick();
        assertTrue(until(5, () -> t.getString(R.string.MsgTimerNoTime).equals(snack(t))));
        Thread.sleep(500);
        assertEquals("", plug.timer);
        assertEquals("", S3TimeTest.timeiot("ttime"));
        screen.pause().stop().destroy();
    }

    /** Picks New York's zone as the user does; it reaches the plug as -5, is stored and is selected again on reopening. */
    void pickEasternZone(PlugStandIn.Plug plug, SMainActivity main) throws InterruptedException {
        ActivityController<TimeZ> screen = open(main, R.id.lyt_OptionTimeZ, TimeZ.class);
        TimeZ z = screen.get();
        until(1, () -> false); // the screen takes no pick for its first half second
        S3TimeTest.pick(z, "America/New_York");
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        clock.setTimeZone(TimeZone.getTimeZone("GMT-5"));
        assertTrue(until(30, () -> !"--:--".equals(PlugControlTest.text(z, R.id.tzCurrentTime))));
        String shown = PlugControlTest.text(z, R.id.tzCurrentTime).trim();
        long now = System.currentTimeMillis();
        assertTrue(shown, shown.equals(clock.format(new Date(now))) || shown.equals(clock.format(new Date(now - 60000))));
        assertEquals(-5, plug.zone);
        assertTrue(plug.clock(), plug.clock().endsWith(shown) || plug.clock().endsWith(clock.format(new Date())));
        assertEquals("America/New_York", S3TimeTest.timeiot("timez"));
        screen.pause().stop().destroy();

        ActivityController<TimeZ> again = open(main, R.id.lyt_OptionTimeZ, TimeZ.class);
        Spinner zones = again.get().findViewById(R.id.mytimezonespinner);
        assertTrue(zones.getSelectedItem().toString().startsWith("-05:00 | "));
        again.pause().stop().destroy();
    }

    @Test
    public void localZoneReachesThePlugAndShowsAgain() throws Exception {
        PlugStandIn.Plug plug = plug(true);
        pickEasternZone(plug, MainScreenTest.start());
    }

    @Test
    public void onlineZoneReachesThePlugAndShowsAgain() throws Exception {
        PlugStandIn.Plug plug = plug(false);
        pickEasternZone(plug, MainScreenTest.start());
    }
}
