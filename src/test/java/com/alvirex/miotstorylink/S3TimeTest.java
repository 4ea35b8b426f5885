/*
 * Drives the timer and time-zone screens of an S3 plug and an SW3 switch through the main list's
 * option sheet while S3PlugDevice or SW3SwitchDevice advertises. It then checks what the device
 * was sent, what reached the timeiot table, and what a reopened screen reads back. Each test
 * inserts a device row, starts SMainActivity, opens the screen with open(), acts, and destroys
 * that screen before opening it again. That way the second screen starts fresh, with only the
 * device and the stored row to read from. Waiting is done by polling through S3FirmwareTest.until
 * on texts the screens fill in once the device answers.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.alvirex.miotstorylink.SAP_S3.S3TimeZoneActivity;
import com.alvirex.miotstorylink.SAP_S3.S3TimerActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3TimeZoneActivity;
import com.alvirex.miotstorylink.SAP_SW3.SW3TimerActivity;
import com.alvirex.miotstorylink.stubs.S3PlugDevice;
import com.alvirex.miotstorylink.stubs.SW3SwitchDevice;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issues 12 and 15: the timer and time-zone screens of an S3 plug and an SW3 switch, from the option sheet, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class S3TimeTest {
    /**
     * The row inserted by insertS3 and the S3PlugDevice in each test are both built from these
     * values, so the screen finds that device and uses the key it expects.
     */
    static final String MAC = S3FirmwareTest.MAC;
    static final String KEY = S3FirmwareTest.KEY;

    /**
     * Runs S3FirmwareTest's Bluetooth setup before every test, since each screen here connects
     * over Bluetooth LE.
     */
    @Before
    public void bluetoothPhone() {
        new S3FirmwareTest().bluetoothPhone();
    }

    /**
     * Adds one plug row to the list. Its ble_hashkey is written afterwards by an update matched on
     * ble_mac, so the stored key equals KEY, the key the plug in each test is built with.
     */
    static void insertS3() {
        MainScreenTest.insertDevice("Porch plug", 2, 1, "", MAC, 3);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues key = new ContentValues();
        key.put("ble_hashkey", KEY);
        db.db.update("iot", key, "ble_mac = ?", new String[] {MAC});
        db.close();
    }

    /** The first row's option sheet → option: the screen SMainActivity starts for 900, set up. */
    static <T extends Activity> ActivityController<T> open(SMainActivity main, int option, Class<T> screen) {
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), option);
        // The main screen only records the start, and the screen is built here from that same
        // intent so its extras reach it. setup() takes it through create to resume. Request code
        // 900 is what the main screen uses for these option screens, and callers must pause, stop
        // and destroy the returned controller.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(900, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup();
    }

    /**
     * Returns the given column of the first timeiot row as text, or null when the table has no
     * rows; both the cursor and the helper are closed before returning.
     */
    static String timeiot(String column) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor c = db.db.rawQuery("SELECT " + column + " FROM timeiot", null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    static String snack(Activity a) {
        // Yields "" while no Snackbar is shown, so the polling lambdas can call equals on the
        // result at any moment.
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? "" : t.getText().toString();
    }

    /** Starts a 20-minute "on" timer (00:15 and +5) and waits for the device's confirmation. */
    static void startTwentyMinutes(S3TimerActivity t) throws InterruptedException {
        // Waits for Start to be enabled before any click; the silent-plug test shows it stays
        // disabled when no device answers.
        assertTrue(S3FirmwareTest.until(t.findViewById(R.id.acBtnTimerStart)::isEnabled));
        t.findViewById(R.id.btnPlugRight).performClick();
        // Chooses the "on" action, which is why the held text later carries power on.
        t.findViewById(R.id.radioTimerOn).performClick();
        t.findViewById(R.id.acBtnTimerStart).performClick();
        // Returns only once the screen shows its update-OK Snackbar, so callers can read what the
        // device holds right after.
        assertTrue(S3FirmwareTest.until(() -> t.getString(R.string.MsgTimerUpdateOk).equals(snack(t))));
    }

    /** The timer text held: power on, from a minute of the day to that minute + 20; the reopened screen counts it down. */
    static void assertTwentyMinutes(String held, S3TimerActivity again) throws InterruptedException {
        // The held text must have four slash-separated parts, the last being "00:start:end" with
        // start and end as minutes of the day; the assert message shows the text when it does not
        // match.
        assertTrue(held, held.matches("1/1/\\d{4}:\\d{1,2}:\\d{1,2}/00:\\d+:\\d+"));
        // Splitting part 3 on ":" leaves {"00", start, end}: for "00:1430:10", start is 1430 and
        // end is 10.
        String[] t = held.split("/")[3].split(":");
        int end = Integer.parseInt(t[2]);
        // The modulo wraps past midnight: 1430 + 20 = 1450, and 1450 % 1440 = 10.
        assertEquals((Integer.parseInt(t[1]) + 20) % 1440, end);
        // The expected status starts with the end as HH:mm, so end 10 gives "00:10" and end 615
        // gives "10:15". The localized timer-status pieces follow in the order the screen joins
        // them.
        String status = String.format("%02d:%02d", end / 60, end % 60) + again.getString(R.string.MsgTimerSetStatus1) + " "
                + again.getString(R.string.PlugBtnPower) + " " + again.getString(R.string.MsgTimerSetStatus2)
                + again.getString(R.string.PlugSwitchOn) + " " + again.getString(R.string.MsgTimerSetStatus3);
        // Polls because the reopened screen fills this text only after reading the timer from the
        // device.
        assertTrue(S3FirmwareTest.until(() -> status.equals(S3FirmwareTest.text(again, R.id.PlugLoading))));
        // With a timer running, the button offers to stop it.
        assertEquals(again.getString(R.string.stoptMsg), S3FirmwareTest.text(again, R.id.acBtnTimerStart));
    }

    @Test
    public void s3TimerReachesThePlugAndShowsAgain() throws InterruptedException {
        // The plug advertises before the row is inserted and the screen opens, so the screen's
        // scan can find it.
        S3PlugDevice plug = new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2");
        plug.advertise();
        insertS3();
        SMainActivity main = MainScreenTest.start();
        ActivityController<S3TimerActivity> screen = open(main, R.id.lyt_OptionTimeT, S3TimerActivity.class);
        startTwentyMinutes(screen.get());
        // The text the plug holds for command 'C' must equal what the screen stored in timeiot's
        // ttime column.
        String held = plug.held('C', "");
        assertEquals(held, timeiot("ttime"));
        // The first screen is torn down before the second open, so the new screen has only the
        // plug and the stored row to read from.
        screen.pause().stop().destroy();

        ActivityController<S3TimerActivity> again = open(main, R.id.lyt_OptionTimeT, S3TimerActivity.class);
        assertTwentyMinutes(held, again.get());
        again.pause().stop().destroy();
    }

    @Test
    public void s3TimerOfNoTimeShowsItsMessageAndSendsNothing() throws InterruptedException {
        S3PlugDevice plug = new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2");
        plug.advertise();
        insertS3();
        ActivityController<S3TimerActivity> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeT, S3TimerActivity.class);
        S3TimerActivity t = screen.get();
        assertTrue(S3FirmwareTest.until(t.findViewById(R.id.acBtnTimerStart)::isEnabled));

        // Tapping the timer area opens the time-picker dialog, in which 0:00 is set and confirmed.
        t.findViewById(R.id.PlugTimerLyout).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePickerDialog);
        time.setCurrentHour(0);
        time.setCurrentMinute(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler update the screen before Start
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        t.findViewById(R.id.acBtnTimerStart).performClick();
        assertTrue(S3FirmwareTest.until(() -> t.getString(R.string.MsgTimerNoTime).equals(snack(t))));
        // A further second of looper time lets any delayed send reach the plug before checking
        // that no 'C' arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(plug.received().contains('C'));
        // The timeiot row keeps its empty ttime, so nothing was stored either.
        assertEquals("", timeiot("ttime"));
        screen.pause().stop().destroy();
    }

    @Test
    public void silentPlugEndsTheTimerInTheErrorSheetWithAResult() throws InterruptedException {
        // No device advertises here, so the screen never connects.
        insertS3();
        ActivityController<S3TimerActivity> screen = open(MainScreenTest.start(), R.id.lyt_OptionTimeT, S3TimerActivity.class);
        S3TimerActivity t = screen.get();
        // Polls until the latest dialog is the error sheet, recognised by its description view.
        assertTrue(S3FirmwareTest.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.description) != null));
        assertEquals(t.getString(R.string.SocketError3), SW3SwitchTest.sheetText(R.id.description));
        assertFalse(t.findViewById(R.id.acBtnTimerStart).isEnabled());
        // Tapping submit on the sheet closes the screen with result "Error" for the main screen.
        DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.submit);
        assertEquals("Error", shadowOf(t).getResultIntent().getStringExtra("result"));
        screen.pause().stop().destroy();
    }

    /** Picks the zone of that id in the spinner, as the user does. */
    static void pick(Activity screen, String zoneId) {
        // Matching on the "| " plus display-name suffix selects the zone by name, as a user would.
        // The display name comes from the default locale. If several items match, the last stays
        // selected; with no match, the selection does not change.
        Spinner zones = screen.findViewById(R.id.mytimezonespinner);
        String name = TimeZone.getTimeZone(zoneId).getDisplayName();
        for (int i = 0; i < zones.getCount(); i++) {
            if (zones.getItemAtPosition(i).toString().endsWith("| " + name)) zones.setSelection(i);
        }
    }

    /** The zone picked reached the device as its signed offset, was stored, and shows again with the device's clock. */
    static void assertEasternZone(SMainActivity main, Class<? extends S3TimeZoneActivity> kind) throws InterruptedException {
        ActivityController<? extends S3TimeZoneActivity> screen = open(main, R.id.lyt_OptionTimeZ, kind);
        S3TimeZoneActivity z = screen.get();
        assertTrue(S3FirmwareTest.until(z.findViewById(R.id.mytimezonespinner)::isEnabled));
        pick(z, "America/New_York");
        // The update-OK Snackbar marks the device's confirmation; timeiot keeps the zone id, not
        // the offset.
        assertTrue(S3FirmwareTest.until(() -> z.getString(R.string.MsgTimeZonesUpdateOk).equals(snack(z))));
        assertEquals("America/New_York", timeiot("timez"));
        screen.pause().stop().destroy();

        ActivityController<? extends S3TimeZoneActivity> again = open(main, R.id.lyt_OptionTimeZ, kind);
        S3TimeZoneActivity z2 = again.get();
        // The shown clock is checked against fixed GMT-5, the offset the device was sent, rather
        // than against the zone itself, so the check does not depend on daylight saving.
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        clock.setTimeZone(TimeZone.getTimeZone("GMT-5"));
        // "--:--" stays until the device's clock has been read.
        assertTrue(S3FirmwareTest.until(() -> !"--:--".equals(S3FirmwareTest.text(z2, R.id.tzCurrentTime))));
        String shown = S3FirmwareTest.text(z2, R.id.tzCurrentTime);
        long now = System.currentTimeMillis();
        // The shown minute may be the previous one when the clock was read just before a minute
        // boundary, for example read at 12:00:59 and checked at 12:01:00.
        assertTrue(shown, shown.equals(clock.format(new Date(now))) || shown.equals(clock.format(new Date(now - 60000))));
        Spinner zones = z2.findViewById(R.id.mytimezonespinner);
        // Items begin with the signed offset, so the restored selection starts with "-05:00 | ".
        assertTrue(zones.getSelectedItem().toString().startsWith("-05:00 | "));
        again.pause().stop().destroy();
    }

    @Test
    public void s3ZoneReachesThePlugWithItsSignAndShowsAgain() throws InterruptedException {
        S3PlugDevice plug = new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2");
        plug.advertise();
        insertS3();
        assertEasternZone(MainScreenTest.start(), S3TimeZoneActivity.class);
        // The plug holds the offset as a signed whole number of hours.
        assertEquals("-5", plug.held('Z', ""));
    }

    @Test
    public void sw3TimerForGangTwoReachesTheSwitchAndShowsAgain() throws InterruptedException {
        SW3SwitchDevice sw = new SW3SwitchDevice(SW3SwitchTest.MAC, "SAP-SW3-7002", SW3SwitchTest.KEY, 2);
        sw.advertise();
        SW3SwitchTest.insertSwitch(1, null);
        SMainActivity main = MainScreenTest.start();
        ActivityController<SW3TimerActivity> screen = open(main, R.id.lyt_OptionTimeT, SW3TimerActivity.class);
        // The spinner lists both gangs of the stored row, the second named "Fan".
        Spinner gangs = screen.get().findViewById(R.id.gangSpinner);
        assertEquals(2, gangs.getCount());
        assertEquals("Fan", gangs.getItemAtPosition(1));
        assertTrue(S3FirmwareTest.until(screen.get().findViewById(R.id.acBtnTimerStart)::isEnabled));
        // The second gang is selected before the timer starts, so the timer is sent for that gang.
        gangs.setSelection(1);
        startTwentyMinutes(screen.get());
        // Held timers are looked up per gang and begin with the gang number; gang 1 holds none.
        String held = sw.held('C', "2");
        assertTrue(held, held.startsWith("2"));
        assertEquals(null, sw.held('C', "1"));
        screen.pause().stop().destroy();

        ActivityController<SW3TimerActivity> again = open(main, R.id.lyt_OptionTimeT, SW3TimerActivity.class);
        Spinner gangs2 = again.get().findViewById(R.id.gangSpinner);
        assertTrue(S3FirmwareTest.until(again.get().findViewById(R.id.acBtnTimerStart)::isEnabled));
        // Reopened, the spinner is on the first gang, which has no timer, so the button still
        // offers Start until the second gang is selected.
        assertEquals(again.get().getString(R.string.startMsg), S3FirmwareTest.text(again.get(), R.id.acBtnTimerStart));
        gangs2.setSelection(1);
        // Dropping the leading gang digit leaves the same form that assertTwentyMinutes checks for
        // the plug.
        assertTwentyMinutes(held.substring(1), again.get());
        again.pause().stop().destroy();
    }

    @Test
    public void sw3ZoneIsTheSwitchsOwnAndShowsAgain() throws InterruptedException {
        SW3SwitchDevice sw = new SW3SwitchDevice(SW3SwitchTest.MAC, "SAP-SW3-7002", SW3SwitchTest.KEY, 2);
        sw.advertise();
        SW3SwitchTest.insertSwitch(1, null);
        assertEasternZone(MainScreenTest.start(), SW3TimeZoneActivity.class);
        // The switch, like the plug, holds "-5" once the eastern zone is picked.
        assertEquals("-5", sw.held('Z', ""));
    }
}
