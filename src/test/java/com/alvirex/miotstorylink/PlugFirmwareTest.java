/*
 * Runs a plug's firmware-update screen end to end. It borrows plug registration, screen opening,
 * setup and teardown from the PlugTimerZoneTest instance held in env. updatesToTheEnd serves both
 * the local and the online test: it waits for the "upgrade needed" text and taps upgrade. It then
 * waits for the plug's version to change, for the progress dialog to leave 0% and for the
 * completion sheet, then closes the sheet and checks the "no need" text. The other two tests cover
 * an upload with nothing to receive it and an online plug that never answers.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.alvirex.miotstorylink.SAP_S1.PlugFWUpdate;
import com.alvirex.miotstorylink.stubs.Broker;
import com.alvirex.miotstorylink.stubs.PlugStandIn;
import com.alvirex.miotstorylink.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A Wi-Fi plug's firmware screen, from its option sheet: an older stand-in shows its version against
 * Utils.SPLUG_VERSION and is updated to the end (locally by the TCP upload, online by UPGRAD), then shows it needs none.
 * The screen's progress runs on its own clock: about 105 s locally, 150 s online.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugFirmwareTest {
    final PlugTimerZoneTest env = new PlugTimerZoneTest();

    @Before
    public void setUp() throws Exception {
        // Set before env.setUp in every test, because
        // aLocalUploadThatCannotConnectEndsInAnErrorNotCompletion changes this static field, and
        // the change would otherwise carry into the next test.
        Utils.g_setupip = "127.0.0.1";
        env.setUp();
    }

    @After
    public void tearDown() throws InterruptedException {
        env.tearDown();
    }

    static String text(PlugFWUpdate f, int id) {
        return PlugControlTest.text(f, id);
    }

    static String sheetTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog or it has no sheetTitle, so polling on it never throws.
        TextView title = d == null ? null : d.findViewById(R.id.sheetTitle);
        return title == null ? "" : title.getText().toString();
    }

    void updatesToTheEnd(boolean local) throws Exception {
        PlugStandIn.Plug plug = env.plug(local);
        // 1.0.0 is set before the screen opens, so the plug is older than Utils.SPLUG_VERSION and
        // the screen must offer the update.
        plug.version = "1.0.0";
        ActivityController<PlugFWUpdate> screen = env.open(MainScreenTest.start(), R.id.lyt_OptionUpgrade, PlugFWUpdate.class);
        PlugFWUpdate f = screen.get();
        assertTrue(PlugTimerZoneTest.until(30, () -> f.getString(R.string.dlgeditDeviceUpgradeNeed).equals(text(f, R.id.textfwversion))));
        assertEquals(f.getString(R.string.CurrentFW) + ": 1.0.0\n" + f.getString(R.string.NewFW) + ": " + Utils.SPLUG_VERSION,
                text(f, R.id.textfwversion2));

        f.findViewById(R.id.acBtnFWUpgrade).performClick();
        // The plug takes the new version within 30 s, while the screen's progress, on its own
        // clock, is still running; the dialog check follows.
        assertTrue(PlugTimerZoneTest.until(30, () -> Utils.SPLUG_VERSION.equals(plug.version)));
        assertTrue(PlugTimerZoneTest.until(20, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.textViewProgressDialog2Pro) != null && d.isShowing()
                    && !"0%".equals(((TextView) d.findViewById(R.id.textViewProgressDialog2Pro)).getText().toString());
        }));
        // Limits of 150 s locally and 200 s online leave room above the roughly 105 s and 150 s
        // the progress takes.
        assertTrue(PlugTimerZoneTest.until(local ? 150 : 200, () -> f.getString(R.string.fwupCompleteTitle).equals(sheetTitle())));

        DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.bt_close);
        assertTrue(PlugTimerZoneTest.until(30, () -> f.getString(R.string.dlgeditDeviceUpgradeNoNeed).equals(text(f, R.id.textfwversion))));
        assertEquals(f.getString(R.string.CurrentFW) + ": " + Utils.SPLUG_VERSION, text(f, R.id.textfwversion2));
        screen.pause().stop().destroy();
    }

    @Test
    public void olderLocalPlugTakesTheUploadAndShowsItNeedsNone() throws Exception {
        updatesToTheEnd(true);
    }

    @Test
    public void olderOnlinePlugIsUpgradedThroughTheBroker() throws Exception {
        updatesToTheEnd(false);
    }

    @Test
    public void aLocalUploadThatCannotConnectEndsInAnErrorNotCompletion() throws Exception {
        PlugStandIn.Plug plug = env.plug(true);
        plug.version = "1.0.0";
        ActivityController<PlugFWUpdate> screen = env.open(MainScreenTest.start(), R.id.lyt_OptionUpgrade, PlugFWUpdate.class);
        PlugFWUpdate f = screen.get();
        assertTrue(PlugTimerZoneTest.until(30, () -> f.getString(R.string.dlgeditDeviceUpgradeNeed).equals(text(f, R.id.textfwversion))));

        Utils.g_setupip = "127.0.0.2"; // nothing takes the upload there
        f.findViewById(R.id.acBtnFWUpgrade).performClick();
        // The SocketErrorTitle sheet must appear and the plug must still report 1.0.0, so a failed
        // upload is never counted as done.
        assertTrue(PlugTimerZoneTest.until(20, () -> f.getString(R.string.SocketErrorTitle).equals(sheetTitle())));
        assertEquals("1.0.0", plug.version);
        screen.pause().stop().destroy();
    }

    static long sheetsSaying(String description) {
        // Counts every dialog shown during the test, open or closed, whose description equals the
        // given text, so repeats are counted too.
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView t = d.findViewById(R.id.description);
            return t != null && description.equals(t.getText().toString());
        }).count();
    }

    @Test
    public void anOnlinePlugThatDoesNotAnswerIsReportedNotFoundOnce() throws Exception {
        env.env.broker = new Broker(); // the plug itself is not on it
        // The row names a plug the Broker never hears from; like the other online rows, its queue
        // id is padded with three spaces.
        PlugControlTest.insertPlug("Lamp", 0, "5CCF7F3C4D5E   ", "SPLUG-3C4D");
        ActivityController<PlugFWUpdate> screen = env.open(MainScreenTest.start(), R.id.lyt_OptionUpgrade, PlugFWUpdate.class);
        PlugFWUpdate f = screen.get();
        String notFound = f.getString(R.string.dlgeditDeviceNotFound);

        assertTrue(PlugTimerZoneTest.until(90, () -> sheetsSaying(notFound) > 0));
        // The result is ignored: this only gives a second not-found sheet 8 s to appear before the
        // count must be exactly 1.
        PlugTimerZoneTest.until(8, () -> sheetsSaying(notFound) > 1);
        assertEquals(1, sheetsSaying(notFound));
        screen.pause().stop().destroy();
    }
}
