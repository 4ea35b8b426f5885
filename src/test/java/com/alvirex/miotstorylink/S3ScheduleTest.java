/*
 * Tests the schedule (on/off times) and repeat screens of an S3 plug and a two-gang SW3 switch,
 * opened from row 0's option sheet. plug and twoGangSwitch make a device advertise and insert its
 * row. open taps the option, checks the for-result intent, builds the screen and waits in settle
 * for its progress dialog to close. add and pick fill in the time dialogs. Each test compares what
 * the device holds for a command and gang (held), the timeiot column, and what the list shows when
 * the screen is opened again. reads counts 'a' and 'b' commands so a gang change can wait for a
 * fresh read.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.alvirex.miotstorylink.SAP_S3.S3RepeatActivity;
import com.alvirex.miotstorylink.SAP_S3.S3ScheduleActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3RepeatActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3ScheduleActivity;
import com.alvirex.miotstorylink.stubs.S3PlugDevice;
import com.alvirex.miotstorylink.stubs.SW3SwitchDevice;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issues 12 and 15: the schedule and repeat screens of an S3 plug and an SW3 switch, from the option sheet, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class S3ScheduleTest {
    /**
     * Shared with S3FirmwareTest so the advertised plug and the saved row match.
     */
    static final String MAC = S3FirmwareTest.MAC;
    static final String KEY = S3FirmwareTest.KEY;

    @Before
    public void bluetoothPhone() {
        new S3FirmwareTest().bluetoothPhone();
    }

    /**
     * The plug advertises before its row is inserted; the key is written with a separate update
     * because insertDevice has no key argument.
     */
    static S3PlugDevice plug() {
        S3PlugDevice plug = new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2");
        plug.advertise();
        MainScreenTest.insertDevice("Porch plug", 2, 1, "", MAC, 3);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues key = new ContentValues();
        key.put("ble_hashkey", KEY);
        db.db.update("iot", key, "ble_mac = ?", new String[] {MAC});
        db.close();
        return plug;
    }

    static SW3SwitchDevice twoGangSwitch() {
        // Two gangs are advertised; the switch is later passed where an S3PlugDevice is taken, as
        // in gangTwo and emptyWindowIsRefused.
        SW3SwitchDevice sw = new SW3SwitchDevice(SW3SwitchTest.MAC, "SAP-SW3-7002", SW3SwitchTest.KEY, 2);
        sw.advertise();
        SW3SwitchTest.insertSwitch(1, null);
        return sw;
    }

    /** The first row's option sheet → option: the screen SMainActivity starts for 900, once it has read the device. */
    static <T extends Activity> ActivityController<T> open(SMainActivity main, int option, Class<T> screen) throws InterruptedException {
        // Both option screens are started with request code 900. settle runs before returning, so
        // callers see the list as loaded from the device.
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), option);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(900, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
        settle();
        return controller;
    }

    /** Waits while the screen's progress (the latest dialog) shows: the device has answered. */
    static void settle() throws InterruptedException {
        // The main looper is idled first so the posted progress dialog is showing; the loop then
        // waits until that latest dialog is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(S3FirmwareTest.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Picks gang 2 of the switch ("Fan") and waits for its list. */
    static void gangTwo(Activity screen, S3PlugDevice sw) throws InterruptedException {
        Spinner gangs = screen.findViewById(R.id.gangSpinner);
        // Position 1 must be the second gang, labelled "Fan".
        assertEquals(2, gangs.getCount());
        assertEquals("Fan", gangs.getItemAtPosition(1));
        // The count is taken before the selection so the wait is for a read caused by the gang
        // change, not an earlier one.
        int reads = reads(sw);
        gangs.setSelection(1);
        assertTrue(S3FirmwareTest.until(() -> reads(sw) > reads));
        settle();
    }

    static int reads(S3PlugDevice device) {
        // Counts both command letters in the received list; for received [K, a, b, a] this gives
        // 3.
        return Collections.frequency(device.received(), 'a') + Collections.frequency(device.received(), 'b');
    }

    /** The add button's dialog, its times picked when given, confirmed; waits for the device. */
    static void add(Activity screen, int startView, String start, int closeView, String close) throws InterruptedException {
        // Times are picked only when given, so add(s, 0, null, 0, null) confirms the dialog's
        // defaults and the view ids are not used.
        screen.findViewById(R.id.fab_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (start != null) pick(dialog.findViewById(startView), start);
        if (close != null) pick(dialog.findViewById(closeView), close);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the time and sets "HH:MM" in its picker. */
    static void pick(View time, String hhmm) {
        time.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker tp = picker.findViewById(R.id.timePickerDialog);
        // The hour is the first two characters and the minute follows the colon: "18:30" gives 18
        // and 30. A one-digit hour such as "8:30" makes "8:" fail to parse, so times must be
        // zero-padded.
        tp.setCurrentHour(Integer.parseInt(hhmm.substring(0, 2)));
        tp.setCurrentMinute(Integer.parseInt(hhmm.substring(3)));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's confirm reach the time text in the dialog before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String timeiot(String column) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Reads the column from timeiot's first row only and returns null when the table has no
        // rows.
        Cursor c = db.db.rawQuery("SELECT " + column + " FROM timeiot", null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    static String snack(Activity a) {
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns "" when no snackbar text view is attached, so polling can compare strings
        // without a null check.
        return t == null ? "" : t.getText().toString();
    }

    /** The list row's text of that view. */
    static String row(Activity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.times_list);
        // Each row is built through the adapter with no convert view, so the text reflects the
        // adapter's current data.
        return MainScreenTest.text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void s3ScheduleOfTwoEntriesReachesThePlugAndShowsAgain() throws InterruptedException {
        S3PlugDevice plug = plug();
        SMainActivity main = MainScreenTest.start();
        ActivityController<S3ScheduleActivity> screen = open(main, R.id.lyt_OptionTimeS, S3ScheduleActivity.class);
        add(screen.get(), R.id.LYStart, "08:00", R.id.LYClose, "09:00");
        add(screen.get(), R.id.LYStart, "18:30", R.id.LYClose, "19:00");
        // Entries are joined with commas in the order added; the plug's 'A' value and
        // timeiot.stime must hold the same string.
        String held = "1/511/0:08:00/0:09:00,1/511/0:18:30/0:19:00";
        assertEquals(held, plug.held('A', ""));
        assertEquals(held, timeiot("stime"));
        // The snackbar is polled because it appears only once the device's answer is processed.
        assertTrue(S3FirmwareTest.until(() -> screen.get().getString(R.string.MsgTimesUpdateOk).equals(snack(screen.get()))));
        screen.pause().stop().destroy();

        // On a second opening the list is rebuilt from the device: two entries, with row 1 showing
        // the 18:30 on and 19:00 off times after a leading space.
        ActivityController<S3ScheduleActivity> again = open(main, R.id.lyt_OptionTimeS, S3ScheduleActivity.class);
        ListView list = again.get().findViewById(R.id.times_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(" " + main.getString(R.string.OnTime) + " 18:30", row(again.get(), 1, R.id.txtTimeInfo2));
        assertEquals(" " + main.getString(R.string.OffTime) + " 19:00", row(again.get(), 1, R.id.txtTimeInfo4));
        again.pause().stop().destroy();
    }

    @Test
    public void s3ScheduleEntryChangedAndDeletedFromTheList() throws InterruptedException {
        S3PlugDevice plug = plug();
        ActivityController<S3ScheduleActivity> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeS, S3ScheduleActivity.class);
        S3ScheduleActivity s = screen.get();
        add(s, R.id.LYStart, "08:00", R.id.LYClose, "09:00");
        add(s, R.id.LYStart, "18:30", R.id.LYClose, "19:00");
        ListView list = s.findViewById(R.id.times_list);

        // The first entry: off time not used, no Sunday, later on; the rest of it as it was.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.toggleClose).performClick();
        dialog.findViewById(R.id.buttonS).performClick();
        pick(dialog.findViewById(R.id.LYStart), "08:15");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Only the first entry changes: its start becomes 08:15 and its second field goes from 511
        // to 254, while the second entry is unchanged.
        assertEquals("1/254/0:08:15/0:09:00,1/511/0:18:30/0:19:00", plug.held('A', ""));

        // The neutral button on the second entry opens the delete sheet naming "2." and the Relay
        // label; submitting removes it from the plug, the list and timeiot.stime.
        list.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2. " + s.getString(R.string.Relay), SW3SwitchTest.sheetText(R.id.currentDevice));
        DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.submit);
        settle();
        assertEquals("1/254/0:08:15/0:09:00", plug.held('A', ""));
        assertEquals(plug.held('A', ""), timeiot("stime"));
        assertEquals(1, list.getAdapter().getCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void silentPlugEndsTheScheduleWithItsError() throws InterruptedException {
        // No plug advertises and no key is written, so the screen is built straight from the
        // started intent and ends in an error sheet.
        MainScreenTest.insertDevice("Porch plug", 2, 1, "", MAC, 3);
        SMainActivity main = MainScreenTest.start();
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), R.id.lyt_OptionTimeS);
        ActivityController<S3ScheduleActivity> screen = Robolectric.buildActivity(S3ScheduleActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        S3ScheduleActivity s = screen.get();
        // The progress dialog shows first, so the wait is for the latest dialog to become the
        // BottomSheetDialog with SocketError3.
        assertTrue(S3FirmwareTest.until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog));
        assertEquals(s.getString(R.string.SocketError3), SW3SwitchTest.sheetText(R.id.description));
        // Closing that sheet finishes the screen with RESULT_CANCELED and "result" set to "Error".
        DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.bt_close);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        assertEquals("Error", shadowOf(s).getResultIntent().getStringExtra("result"));
        screen.pause().stop().destroy();
    }

    @Test
    public void s3ScheduleTakesTenEntriesAndNoMore() throws InterruptedException {
        S3PlugDevice plug = plug();
        ActivityController<S3ScheduleActivity> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeS, S3ScheduleActivity.class);
        S3ScheduleActivity s = screen.get();
        // Ten adds with default times fill the schedule; the plug and timeiot then hold ten
        // comma-separated entries.
        for (int i = 0; i < 10; i++) add(s, 0, null, 0, null);
        assertEquals(10, plug.held('A', "").split(",").length);
        assertEquals(plug.held('A', ""), timeiot("stime"));
        int sent = plug.received().size();

        // An eleventh press shows CannotAddTime and opens no dialog; the latest dialog is the last
        // add's, already closed. The plug's received count stays the same, so nothing is sent.
        s.findViewById(R.id.fab_time).performClick();
        assertTrue(S3FirmwareTest.until(() -> s.getString(R.string.CannotAddTime).equals(snack(s))));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(sent, plug.received().size());
        screen.pause().stop().destroy();
    }

    /** Touches the view down, lets the looper run that many 25 ms steps, and lifts. */
    static void hold(View view, int steps) {
        // Down and up events at position 0,0 with times 0. Four steps keep the button down for 100
        // ms of looper time, then 100 ms more runs after the lift.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < steps; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void s3RepeatHeldPlusReachesThePlugAndShowsAgain() throws InterruptedException {
        S3PlugDevice plug = plug();
        SMainActivity main = MainScreenTest.start();
        ActivityController<S3RepeatActivity> screen = open(main, R.id.lyt_OptionTimeR, S3RepeatActivity.class);
        screen.get().findViewById(R.id.fab_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView on = dialog.findViewById(R.id.textViewStartTime);
        // The start time defaults to "00:10"; zero-padded "HH:MM" strings compare in time order,
        // so compareTo > 0 means holding plus moved it later.
        assertEquals("00:10", on.getText().toString());
        hold(dialog.findViewById(R.id.btnStartPlus), 4);
        String moved = on.getText().toString();
        assertTrue(moved, moved.compareTo("00:10") > 0);
        // A further 200 ms with the button lifted must leave the time unchanged, so the repeat
        // stops on release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(moved, on.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The expected 'B' value is built from whatever time the hold reached; the same string
        // must be saved in timeiot.rtime and shown as the start time on reopening.
        String held = "1/511/0:" + moved + "/1439:00:50";
        assertEquals(held, plug.held('B', ""));
        assertEquals(held, timeiot("rtime"));
        screen.pause().stop().destroy();

        ActivityController<S3RepeatActivity> again = open(main, R.id.lyt_OptionTimeR, S3RepeatActivity.class);
        assertEquals(" " + main.getString(R.string.StartTimeRepeat) + " " + moved, row(again.get(), 0, R.id.txtTimeInfo2));
        again.pause().stop().destroy();
    }

    /** The repeat dialog with the operating window on and ending when it starts: its message, and nothing is sent. */
    static void emptyWindowIsRefused(S3RepeatActivity screen, S3PlugDevice device) throws InterruptedException {
        screen.findViewById(R.id.fab_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The operating window is switched on and its end is set to the start it shows, an empty
        // window; confirming must give IncorrectOperatingTime and send no 'B' command.
        dialog.findViewById(R.id.toggleOptime).performClick();
        TextView from = dialog.findViewById(R.id.textViewOpStartTime);
        pick(dialog.findViewById(R.id.textViewOpEndTime), from.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(S3FirmwareTest.until(() -> screen.getString(R.string.IncorrectOperatingTime).equals(snack(screen))));
        assertFalse(device.received().contains('B'));
    }

    @Test
    public void s3RepeatWithAnEmptyOperatingWindowSendsNothing() throws InterruptedException {
        S3PlugDevice plug = plug();
        ActivityController<S3RepeatActivity> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeR, S3RepeatActivity.class);
        emptyWindowIsRefused(screen.get(), plug);
        // timeiot.rtime stays the empty string, so the refused entry was not saved either.
        assertEquals("", timeiot("rtime"));
        screen.pause().stop().destroy();
    }

    @Test
    public void sw3ScheduleForGangTwoReachesTheSwitchAndShowsAgain() throws InterruptedException {
        SW3SwitchDevice sw = twoGangSwitch();
        SMainActivity main = MainScreenTest.start();
        ActivityController<SW3ScheduleActivity> screen = open(main, R.id.lyt_OptionTimeS, SW3ScheduleActivity.class);
        gangTwo(screen.get(), sw);
        add(screen.get(), R.id.LYStart, "07:00", R.id.LYClose, "07:30");
        // The entry goes to gang 2 only; gang 1 holds nothing for 'A'.
        assertEquals("21/511/0:07:00/0:07:30", sw.held('A', "2"));
        assertNull(sw.held('A', "1"));
        assertEquals("21/511/0:07:00/0:07:30", timeiot("stime"));
        screen.pause().stop().destroy();

        ActivityController<SW3ScheduleActivity> again = open(main, R.id.lyt_OptionTimeS, SW3ScheduleActivity.class);
        // On reopening the list starts empty because the first gang is shown; gang 2's 07:00 entry
        // appears only after switching to it.
        assertEquals(0, ((ListView) again.get().findViewById(R.id.times_list)).getAdapter().getCount());
        gangTwo(again.get(), sw);
        assertEquals(" " + main.getString(R.string.OnTime) + " 07:00", row(again.get(), 0, R.id.txtTimeInfo2));
        again.pause().stop().destroy();
    }

    @Test
    public void sw3RepeatForGangTwoReachesTheSwitchAndShowsAgain() throws InterruptedException {
        SW3SwitchDevice sw = twoGangSwitch();
        SMainActivity main = MainScreenTest.start();
        ActivityController<SW3RepeatActivity> screen = open(main, R.id.lyt_OptionTimeR, SW3RepeatActivity.class);
        gangTwo(screen.get(), sw);
        // The SW3 repeat dialog sets its on and off times through textViewStartTime and
        // TextViewCloseTime.
        add(screen.get(), R.id.textViewStartTime, "00:20", R.id.TextViewCloseTime, "01:00");
        assertEquals("21/511/0:00:20/1439:01:00", sw.held('B', "2"));
        assertNull(sw.held('B', "1"));
        screen.pause().stop().destroy();

        ActivityController<SW3RepeatActivity> again = open(main, R.id.lyt_OptionTimeR, SW3RepeatActivity.class);
        gangTwo(again.get(), sw);
        assertEquals(" " + main.getString(R.string.CloseTimeRepeate) + " 01:00", row(again.get(), 0, R.id.txtTimeInfo4));
        again.pause().stop().destroy();
    }

    @Test
    public void sw3RepeatWithAnEmptyOperatingWindowSendsNothing() throws InterruptedException {
        SW3SwitchDevice sw = twoGangSwitch();
        ActivityController<SW3RepeatActivity> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeR, SW3RepeatActivity.class);
        gangTwo(screen.get(), sw);
        emptyWindowIsRefused(screen.get(), sw);
        // After the refusal gang 2 still holds nothing for 'B'.
        assertNull(sw.held('B', "2"));
        screen.pause().stop().destroy();
    }
}
