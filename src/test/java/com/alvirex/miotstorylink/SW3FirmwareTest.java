/*
 * Opens SW3DfuActivity from a switch row's Upgrade option while SW3SwitchDevice advertises with a
 * chosen firmware version or key. It then checks the version texts, the upgrade button, the result
 * the screen finishes with, and the command letters the switch received, in order.
 * upgradeFromSheet does the row insert, main-screen start and option tap that all three tests
 * share, and returns the set-up controller, which each test destroys.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.alvirex.miotstorylink.dfu.SW3DfuActivity;
import com.alvirex.miotstorylink.stubs.SW3SwitchDevice;
import com.alvirex.miotstorylink.util.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The switch's firmware screen, opened from a switch row's option sheet, against the SW3 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SW3FirmwareTest {
    /**
     * The row inserted by SW3SwitchTest.insertSwitch and the device here share this address and
     * key; the silent test swaps only the key.
     */
    static final String MAC = SW3SwitchTest.MAC;
    static final String KEY = SW3SwitchTest.KEY;

    @Before
    public void bluetoothPhone() {
        // Runs the same Bluetooth setup as S3FirmwareTest before each test.
        new S3FirmwareTest().bluetoothPhone();
    }

    /** A 2-gang switch row; its option sheet's "Upgrade" starts the firmware screen. */
    static ActivityController<SW3DfuActivity> upgradeFromSheet() {
        SW3SwitchTest.insertSwitch(1, null);
        SMainActivity main = MainScreenTest.start();
        DeviceListTest.tap(DeviceListTest.openOptions(main, 0), R.id.lyt_OptionUpgrade);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Checks request code 900 and the class before building the screen from the recorded
        // intent.
        assertEquals(900, started.requestCode);
        assertEquals(SW3DfuActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SW3DfuActivity.class, started.intent).setup();
    }

    @Test
    public void olderFirmwareIsUpgradedAndTheSwitchRestarts() throws InterruptedException {
        // The switch reports "1.0.2", for which the screen offers an upgrade to Utils.SW3_VERSION.
        SW3SwitchDevice sw = new SW3SwitchDevice(MAC, "SAP-SW3-7002", KEY, 2, "1.0.2");
        sw.advertise();
        ActivityController<SW3DfuActivity> screen = upgradeFromSheet();
        SW3DfuActivity fw = screen.get();
        View button = fw.findViewById(R.id.acBtnFWUpgrade);

        // The button appears only after the version is read, so the texts are checked after this
        // poll.
        assertTrue(S3FirmwareTest.until(() -> button.getVisibility() == View.VISIBLE));
        assertEquals(fw.getString(R.string.dlgeditDeviceUpgradeNeed), S3FirmwareTest.text(fw, R.id.textfwversion));
        assertEquals(fw.getString(R.string.CurrentFW) + ": 1.0.2\n" + fw.getString(R.string.NewFW) + ": "
                + Utils.SW3_VERSION, S3FirmwareTest.text(fw, R.id.textfwversion2));

        button.performClick();
        // Waits for the switch to enter its upgrade, then for the screen to finish with RESULT_OK
        // and "restart" set to "OK".
        assertTrue(S3FirmwareTest.until(sw::isUpgrading));
        assertTrue(S3FirmwareTest.until(fw::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(fw).getResultCode());
        assertEquals("OK", shadowOf(fw).getResultIntent().getStringExtra("restart"));
        // The switch received exactly these three commands, in this order.
        assertEquals(Arrays.asList('P', '_', 'Q'), sw.received());
        screen.pause().stop().destroy();
    }

    @Test
    public void currentFirmwareNeedsNoUpgrade() throws InterruptedException {
        // Reporting Utils.SW3_VERSION itself means no upgrade is offered.
        SW3SwitchDevice sw = new SW3SwitchDevice(MAC, "SAP-SW3-7002", KEY, 2, Utils.SW3_VERSION);
        sw.advertise();
        ActivityController<SW3DfuActivity> screen = upgradeFromSheet();
        SW3DfuActivity fw = screen.get();

        assertTrue(S3FirmwareTest.until(() -> fw.findViewById(R.id.updateIcon).getVisibility() == View.VISIBLE));
        assertEquals(fw.getString(R.string.dlgeditDeviceUpgradeNoNeed), S3FirmwareTest.text(fw, R.id.textfwversion));
        assertEquals(fw.getString(R.string.CurrentFW) + ": " + Utils.SW3_VERSION, S3FirmwareTest.text(fw, R.id.textfwversion2));
        assertNotEquals(View.VISIBLE, fw.findViewById(R.id.acBtnFWUpgrade).getVisibility());
        // Only the first command, 'P', is sent.
        assertEquals(Arrays.asList('P'), sw.received());
        screen.pause().stop().destroy();
    }

    @Test
    public void switchThatNeverAnswersEndsInNoReply() throws InterruptedException {
        // Heard and linked, but it knows another key, so it answers none of the screen's frames.
        new SW3SwitchDevice(MAC, "SAP-SW3-7002", "0badc0de", 2, "1.0.2").advertise();
        ActivityController<SW3DfuActivity> screen = upgradeFromSheet();
        SW3DfuActivity fw = screen.get();
        String noReply = fw.getString(R.string.SAPSW1DeviceNoRply);

        // Polls for a BottomSheetDialog that carries the no-reply text, since the latest dialog
        // may be of another kind until then.
        assertTrue(S3FirmwareTest.until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && noReply.equals(SW3SwitchTest.sheetText(R.id.description))));
        assertNotEquals(View.VISIBLE, fw.findViewById(R.id.acBtnFWUpgrade).getVisibility());
        DeviceListTest.tap(ShadowDialog.getLatestDialog(), R.id.submit);
        // Submitting on the sheet finishes the screen with result "Error".
        assertTrue(fw.isFinishing());
        assertEquals("Error", shadowOf(fw).getResultIntent().getStringExtra("result"));
        screen.pause().stop().destroy();
    }
}
