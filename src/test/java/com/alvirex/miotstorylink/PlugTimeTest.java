/*
 * Opens a plug's schedule screen (TimeS) and repeat screen (TimeR) from the first row's option
 * sheet, in local and online mode. Each test adds or deletes entries through the screen's dialogs
 * and checks that the PlugStandIn plug and the timeiot column end up holding the same string. Some
 * tests then reopen the screen to see the kept entry shown again. plug registers the row, and open
 * starts the screen once the phone is on the right network, optionally preloading a time entry.
 * add, pick, deleteFirst, stored and row work the dialogs and read back the results. Setup and
 * teardown match PlugControlTest's, including the wait for pollers.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.alvirex.miotstorylink.SAP_S1.TimeR;
import com.alvirex.miotstorylink.SAP_S1.TimeS;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.Supplier;

/** A Wi-Fi plug's schedule (TimeS) and repeat (TimeR) screens, from its option sheet, against the plug stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlugTimeTest {
    WifiManager wifi;
    PlugStandIn plugs;
    Broker broker;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        LocalPlugAddTest.joinHome(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        plugs = new PlugStandIn(() -> wifi.getConnectionInfo().getSSID());
    }

    @After
    public void tearDown() throws InterruptedException {
        plugs.close();
        if (broker != null) {
            broker.stop();
        }
        PlugControlTest.pollersEnded();
    }

    /** A plug registered in local mode (local) or online, on the broker, as the first row. */
    PlugStandIn.Plug plug(boolean local) throws Exception {
        // Local and online plugs get different SSIDs and queue ids; an online plug also gets a
        // fresh Broker and goes online before its row is written.
        PlugStandIn.Plug plug = plugs.add(local ? "SPLUG-1A2B" : "SPLUG-3C4D", local ? "5CCF7F1A2B3C" : "5CCF7F3C4D5E");
        plug.local = local;
        if (!local) {
            broker = new Broker();
            plug.goOnline(Utils.g_mqttip);
        }
        // The online row's queue id carries three trailing spaces and the local one none;
        // device_local is 1 or 0 to match.
        PlugControlTest.insertPlug("Lamp", local ? 1 : 0, plug.queueId + (local ? "" : "   "), plug.ssid);
        return plug;
    }

    /** The first row's option sheet → option: the screen started once the phone is on the plug's network (local) or online. */
    ActivityController<? extends Activity> open(SMainActivity main, int option, Class<? extends Activity> screen, String stime)
            throws InterruptedException {
        // Pollers from a screen opened earlier, as in the reopen steps, must end before a new
        // screen sets their static flag again.
        PlugControlTest.pollersEnded();
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), option);
        Intent[] started = new Intent[1];
        assertTrue(PlugControlTest.until(15, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // device_local arrives as the string "1" for a local plug; only then must the phone be on
        // the L network, and only then does it get DhcpInfo.
        if ("1".equals(started[0].getStringExtra("device_local"))) {
            assertEquals("\"L" + started[0].getStringExtra("device_ssid") + "\"", wifi.getConnectionInfo().getSSID());
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = 0x0100007F;
            dhcp.netmask = 0xFFFFFFFF;
            shadowOf(wifi).setDhcpInfo(dhcp);
        }
        // The entry is written under the row's sno before the screen is built, so the screen
        // starts with it; fullScheduleRefusesAnEleventhEntry relies on this.
        if (stime != null) {
            DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
            ContentValues cv = new ContentValues();
            cv.put("main_id", started[0].getStringExtra("sno"));
            cv.put("stime", stime);
            db.insertNewTimeTable(cv);
            db.close();
        }
        return Robolectric.buildActivity(screen, started[0]).setup();
    }

    /** Waits until the screen's progress dot (its first dialog, shown while it speaks to the plug) is gone. */
    static void idle(Dialog progressDot) throws InterruptedException {
        assertTrue(PlugControlTest.until(60, () -> !progressDot.isShowing()));
    }

    /** Taps the add button, lets edit change the entry dialog, taps its positive button once edit's taps have run; gives the dialog. */
    static AlertDialog add(Activity screen, java.util.function.Consumer<AlertDialog> edit) {
        screen.findViewById(R.id.fab_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        edit.accept(dialog);
        // The looper pass lets edit's clicks (a radio button, a picker's result) take effect
        // before the positive button reads the dialog.
        ShadowLooper.idleMainLooper();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Sets the time of a repeat screen's time field through its picker, as a user does. */
    static void pick(AlertDialog entry, int field, int hour, int minute) {
        entry.findViewById(field).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePickerDialog);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the plug holds entries, as many as given, and timeiot's column holds the same. */
    static String stored(Supplier<String> held, String column, int entries) throws InterruptedException {
        // The non-empty check matters when entries is 1, because "".split(",") has length 1. The
        // string must also equal the timeiot column, so plug and database agree.
        assertTrue(PlugControlTest.until(60, () -> held.get().split(",").length == entries && !held.get().isEmpty()
                && held.get().equals(S3TimeTest.timeiot(column))));
        return held.get();
    }

    /** Deletes the list's first entry: its dialog → Delete → the sheet's submit. */
    static void deleteFirst(Activity screen) {
        ListView list = screen.findViewById(R.id.times_list);
        // The item click opens the entry's dialog, its neutral button is Delete, and a sheet then
        // needs its submit tapped.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.submit);
    }

    static String row(Activity screen, int id) {
        ListView list = screen.findViewById(R.id.times_list);
        // Reading a row first asserts that the list holds exactly one entry.
        assertEquals(1, list.getAdapter().getCount());
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** Adds a relay entry and a mood entry, deletes the first: the plug and timeiot keep the mood one, which shows again. */
    void scheduleTwoDeleteOne(boolean local) throws Exception {
        PlugStandIn.Plug plug = plug(local);
        SMainActivity main = MainScreenTest.start();
        ActivityController<? extends Activity> controller = open(main, R.id.lyt_OptionTimeS, TimeS.class, null);
        Activity screen = controller.get();
        add(screen, d -> { });
        String first = stored(() -> plug.schedule, "stime", 1);
        // The default entry must match this pattern; the mood entry added next must follow it
        // after a comma, starting 0/511/0:.
        assertTrue(first, first.matches("1/511/0:\\d\\d:\\d\\d/0:\\d\\d:\\d\\d"));
        add(screen, d -> d.findViewById(R.id.radioMood).performClick());
        String both = stored(() -> plug.schedule, "stime", 2);
        assertTrue(both, both.startsWith(first + ",0/511/0:"));
        deleteFirst(screen);
        // Drops the first entry and its comma, e.g. both = "A,B" gives kept = "B"; after
        // deleteFirst the plug and stime must hold exactly that.
        String kept = both.substring(first.length() + 1);
        assertEquals(kept, stored(() -> plug.schedule, "stime", 1));
        controller.pause().stop().destroy();

        ActivityController<? extends Activity> reopened = open(main, R.id.lyt_OptionTimeS, TimeS.class, null);
        Activity again = reopened.get();
        assertEquals(again.getString(R.string.Mood), row(again, R.id.txtTimeInfo));
        // substring(8, 13) takes hour and minute: for "0/511/0:08:00/0:09:00" it is "08:00", shown
        // after OnTime with a leading space.
        assertEquals(" " + again.getString(R.string.OnTime) + " " + kept.substring(8, 13), row(again, R.id.txtTimeInfo2));
        reopened.pause().stop().destroy();
    }

    @Test
    public void localScheduleTakesTwoEntriesLosesOneAndShowsAgain() throws Exception {
        scheduleTwoDeleteOne(true);
    }

    @Test
    public void onlineScheduleTakesTwoEntriesLosesOneAndShowsAgain() throws Exception {
        scheduleTwoDeleteOne(false);
    }

    @Test
    public void fullScheduleRefusesAnEleventhEntry() throws Exception {
        plug(true);
        // Ten comma-joined entries are written into stime before the screen opens, so the list is
        // already full.
        String ten = String.join(",", java.util.Collections.nCopies(10, "1/511/0:08:00/0:09:00"));
        ActivityController<? extends Activity> controller = open(MainScreenTest.start(), R.id.lyt_OptionTimeS, TimeS.class, ten);
        Activity screen = controller.get();
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.fab_time).performClick();
        assertTrue(PlugControlTest.until(5, () -> screen.getString(R.string.CannotAddTime).equals(S3TimeTest.snack(screen))));
        // No entry dialog may open: the latest dialog is still the one from before the tap, and
        // only the CannotAddTime message appears.
        assertSame(before, ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();
    }

    /** Sets a repeat of 60 minutes on, 40 off: it reaches the plug, is stored and shows again. */
    void repeatInterval(boolean local) throws Exception {
        PlugStandIn.Plug plug = plug(local);
        SMainActivity main = MainScreenTest.start();
        ActivityController<? extends Activity> controller = open(main, R.id.lyt_OptionTimeR, TimeR.class, null);
        Activity screen = controller.get();
        // Entries are added only after TimeR's first dialog, shown while it speaks to the plug,
        // has closed.
        idle(ShadowDialog.getLatestDialog());
        add(screen, d -> {
            ((SeekBar) d.findViewById(R.id.timeRpSeekOpen)).setProgress(36);
            ((SeekBar) d.findViewById(R.id.timeRpSeekClose)).setProgress(24);
        });
        assertEquals("1/511/0:01:00/1439:00:40", stored(() -> plug.repeat, "rtime", 1));
        controller.pause().stop().destroy();

        ActivityController<? extends Activity> reopened = open(main, R.id.lyt_OptionTimeR, TimeR.class, null);
        Activity again = reopened.get();
        assertEquals(" " + again.getString(R.string.StartTimeRepeat) + " 01:00", row(again, R.id.txtTimeInfo2));
        assertEquals(" " + again.getString(R.string.CloseTimeRepeate) + " 00:40", row(again, R.id.txtTimeInfo4));
        reopened.pause().stop().destroy();
    }

    @Test
    public void localRepeatIntervalReachesThePlugAndShowsAgain() throws Exception {
        repeatInterval(true);
    }

    @Test
    public void onlineRepeatIntervalReachesThePlugAndShowsAgain() throws Exception {
        repeatInterval(false);
    }

    @Test
    public void repeatWhoseOperatingTimeEndsAtItsStartIsRefused() throws Exception {
        PlugStandIn.Plug plug = plug(true);
        ActivityController<? extends Activity> controller = open(MainScreenTest.start(), R.id.lyt_OptionTimeR, TimeR.class, null);
        Activity screen = controller.get();
        idle(ShadowDialog.getLatestDialog());
        AlertDialog entry = add(screen, d -> {
            // Turns operating time on, then sets its end equal to its start, read from the start
            // field as HH:MM and split on the colon.
            d.findViewById(R.id.toggleOptime).performClick();
            String[] start = ((TextView) d.findViewById(R.id.textViewOpStartTime)).getText().toString().split(":");
            pick(d, R.id.textViewOpEndTime, Integer.parseInt(start[0]), Integer.parseInt(start[1]));
        });
        assertTrue(PlugControlTest.until(5, () -> screen.getString(R.string.IncorrectOperatingTime).equals(S3TimeTest.snack(screen))));
        assertTrue("the entry stays open to be put right", entry.isShowing());
        // Neither the plug nor timeiot received anything: both stay the empty string.
        assertEquals("", plug.repeat);
        assertEquals("", S3TimeTest.timeiot("rtime"));
        controller.pause().stop().destroy();
    }

    /** A repeat time picked between the seek bar's steps (1 h 7 min) reaches the plug as picked. */
    @Test
    public void repeatTimePickedBetweenSeekBarStepsIsKept() throws Exception {
        PlugStandIn.Plug plug = plug(true);
        ActivityController<? extends Activity> controller = open(MainScreenTest.start(), R.id.lyt_OptionTimeR, TimeR.class, null);
        Activity screen = controller.get();
        idle(ShadowDialog.getLatestDialog());
        // 1 h 7 min set through the picker, not a seek bar, must reach the plug as 0:01:07, not
        // rounded to a seek-bar step.
        add(screen, d -> pick(d, R.id.textViewStartTime, 1, 7));
        assertEquals("1/511/0:01:07/1439:00:50", stored(() -> plug.repeat, "rtime", 1));
        controller.pause().stop().destroy();
    }

    /** The plug never answers the repeat screen's version probes (the phone has no address on its network): one not-found sheet, not one every 3 s. */
    @Test
    public void unansweredRepeatScreenShowsOneNotFoundSheet() throws Exception {
        plug(true);
        SMainActivity main = MainScreenTest.start();
        PlugControlTest.pollersEnded();
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), R.id.lyt_OptionTimeR);
        Intent[] started = new Intent[1];
        assertTrue(PlugControlTest.until(15, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        // Cleared after the tap but before the screen is built, so the screen has no DhcpInfo from
        // its start.
        shadowOf(wifi).setDhcpInfo(null);
        ActivityController<TimeR> controller = Robolectric.buildActivity(TimeR.class, started[0]).setup();
        String notFound = controller.get().getString(R.string.dlgeditDeviceNotFound);
        assertTrue(PlugControlTest.until(40, () -> PlugFirmwareTest.sheetsSaying(notFound) > 0));
        PlugControlTest.until(7, () -> PlugFirmwareTest.sheetsSaying(notFound) > 1); // two more of its 3-second ticks
        // The count is taken before the screen is destroyed and asserted afterwards, so teardown
        // runs even when the count is wrong.
        long shown = PlugFirmwareTest.sheetsSaying(notFound);
        controller.pause().stop().destroy();
        assertEquals(1L, shown);
    }
}
