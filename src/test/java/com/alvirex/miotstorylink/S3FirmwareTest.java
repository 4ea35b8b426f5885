/*
 * Drives S3PlugFWUpdate through its outcomes: older firmware offered and upgraded, current
 * firmware shown as needing nothing, no plug answering, a plug with a different hash key cancelled
 * from the wait dialog, and a denied permission or a disabled location provider. Setup gives the
 * phone location permission, an enabled adapter, the BLE feature and a network provider, and it
 * binds BluetoothLeService. Each test changes one of these or the advertised S3PlugDevice, then
 * opens the screen through upgradeFromSheet. Because the screen works on its own thread, tests
 * poll with until and end with close.
 */
package com.alvirex.miotstorylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvirex.miotstorylink.SAP_S3.S3PlugFWUpdate;
import com.alvirex.miotstorylink.stubs.S3PlugDevice;
import com.alvirex.miotstorylink.util.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The S3 firmware screen, opened from an S3 row's option sheet, against the S3 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class S3FirmwareTest {
    static final String MAC = "C4:7C:8D:6A:3B:10";
    static final String KEY = "5e0c9a71";

    @Before
    public void bluetoothPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Binding to BluetoothLeService returns this service's binder, so the screen talks to a
        // real service object rather than getting no connection.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** An S3 row with its MAC and hash key; its option sheet's "Upgrade" starts the firmware screen. */
    static ActivityController<S3PlugFWUpdate> upgradeFromSheet() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("device_name", "Porch plug");
        cv.put("device_type", 2);
        // device_local 0 with a MAC and hash key is all the sheet needs to offer Upgrade for this
        // S3 row.
        cv.put("device_local", 0);
        cv.put("ble_mac", MAC);
        cv.put("ble_hashkey", KEY);
        assertTrue(db.insertNewConnection(cv));
        db.close();
        SMainActivity main = MainScreenTest.start();
        MainScreenTest.row(main, 0).findViewById(R.id.imgExMenu).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.lyt_OptionUpgrade).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The main screen starts the firmware screen for a result with request code 900, and the
        // test rebuilds it from that exact intent.
        assertEquals(900, started.requestCode);
        assertEquals(S3PlugFWUpdate.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(S3PlugFWUpdate.class, started.intent).setup();
    }

    /** Runs the main looper in 100 ms steps while the screen's worker thread runs; 10 s real at most. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        // Each pass moves the looper clock 100 ms but sleeps only 20 ms, so 500 passes cover about
        // 50 s of posted work within 10 s of real time. The last check runs again after the loop,
        // so a condition that became true on the final step still counts.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Leaves the screen and gives its worker thread the moment it needs to see that. */
    static void close(ActivityController<S3PlugFWUpdate> screen) throws InterruptedException {
        screen.pause().stop().destroy();
        Thread.sleep(100);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void olderFirmwareIsUpgradedOnRequest() throws InterruptedException {
        // Version 1.0.2 is expected to be older than Utils.SAPS3_VERSION, which is what makes the
        // screen offer the upgrade.
        S3PlugDevice plug = new S3PlugDevice(MAC, "S3-PLUG", KEY, "1.0.2");
        plug.advertise();
        ActivityController<S3PlugFWUpdate> screen = upgradeFromSheet();
        S3PlugFWUpdate fw = screen.get();
        View button = fw.findViewById(R.id.acBtnFWUpgrade);

        assertTrue(until(() -> button.getVisibility() == View.VISIBLE));
        assertEquals(fw.getString(R.string.dlgeditDeviceUpgradeNeed), text(fw, R.id.textfwversion));
        assertEquals(fw.getString(R.string.CurrentFW) + ": 1.0.2\n" + fw.getString(R.string.NewFW) + ": "
                + Utils.SAPS3_VERSION, text(fw, R.id.textfwversion2));

        button.performClick();
        // The screen finishes on its own once the plug accepts the upgrade, returning RESULT_OK
        // with restart set to OK.
        assertTrue(until(fw::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(fw).getResultCode());
        assertEquals("OK", shadowOf(fw).getResultIntent().getStringExtra("restart"));
        List<Character> sent = plug.received();
        // The first byte the plug receives is 'P', and '_' has to appear somewhere later in what
        // it received.
        assertEquals(Character.valueOf('P'), sent.get(0));
        assertTrue(sent.contains('_'));
        // The 45 s restart countdown that follows the accepted '_' runs on SystemClock.sleep, which
        // Robolectric makes instant, so the screen may finish before its queued 'Q' goes out; when
        // it does go out, it follows '_' and starts the upgrade.
        if (sent.contains('Q')) {
            assertTrue(sent.indexOf('_') < sent.indexOf('Q'));
            assertTrue(plug.isUpgrading());
        }
        close(screen);
    }

    @Test
    public void currentFirmwareNeedsNoUpgrade() throws InterruptedException {
        // The plug reports exactly the app's version, so the screen shows the no-need icon and
        // text and hides the upgrade button.
        new S3PlugDevice(MAC, "S3-PLUG", KEY, Utils.SAPS3_VERSION).advertise();
        ActivityController<S3PlugFWUpdate> screen = upgradeFromSheet();
        S3PlugFWUpdate fw = screen.get();

        assertTrue(until(() -> fw.findViewById(R.id.updateIcon).getVisibility() == View.VISIBLE));
        assertEquals(fw.getString(R.string.dlgeditDeviceUpgradeNoNeed), text(fw, R.id.textfwversion));
        assertEquals(fw.getString(R.string.CurrentFW) + ": " + Utils.SAPS3_VERSION, text(fw, R.id.textfwversion2));
        assertFalse(fw.findViewById(R.id.acBtnFWUpgrade).getVisibility() == View.VISIBLE);
        close(screen);
    }

    @Test
    public void silentDeviceEndsInNotFound() throws InterruptedException {
        // No S3PlugDevice advertises here, so the scan finds nothing and the screen ends on the
        // no-reply sheet.
        ActivityController<S3PlugFWUpdate> screen = upgradeFromSheet();
        S3PlugFWUpdate fw = screen.get();
        String noReply = fw.getString(R.string.SAPSW1DeviceNoRply);

        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && noReply.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString())));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // By the time the sheet shows, the scan callbacks are removed and no GATT connection to
        // the MAC remains.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());
        // The sheet's submit button closes the screen with result Error.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertTrue(fw.isFinishing());
        assertEquals("Error", shadowOf(fw).getResultIntent().getStringExtra("result"));
        close(screen);
    }

    @Test
    public void withoutLocationPermissionTheScreenClosesWithoutScanning() throws InterruptedException {
        // Only the permission is denied; the adapter, BLE feature and provider stay enabled, so
        // the permission alone causes the exit.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<S3PlugFWUpdate> screen = upgradeFromSheet();
        S3PlugFWUpdate fw = screen.get();

        // The screen is already finishing right after setup, so no polling is needed.
        assertTrue(fw.isFinishing());
        assertEquals("Location permisssion", shadowOf(fw).getResultIntent().getStringExtra("result"));
        // no wait dialog: the scan never started
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.dot_progress_stop) != null));
        close(screen);
    }

    @Test
    public void stopOnTheWaitLeavesAPlugThatDoesNotAnswer() throws InterruptedException {
        // The plug in range holds another hash key than the row, so it answers nothing.
        new S3PlugDevice(MAC, "S3-PLUG", "7d41b2e0", "1.0.2").advertise();
        ActivityController<S3PlugFWUpdate> screen = upgradeFromSheet();
        S3PlugFWUpdate fw = screen.get();

        // The dot_progress_stop view marks the wait dialog; it may not exist or be visible yet,
        // hence the null checks before reading it.
        assertTrue(until(() -> {
            Dialog wait = ShadowDialog.getLatestDialog();
            View stop = wait == null ? null : wait.findViewById(R.id.dot_progress_stop);
            return stop != null && wait.isShowing() && stop.getVisibility() == View.VISIBLE;
        }));
        // Pressing stop while the plug stays silent closes the screen with result Canceled.
        ShadowDialog.getLatestDialog().findViewById(R.id.dot_progress_stop).performClick();
        assertTrue(fw.isFinishing());
        assertEquals("Canceled", shadowOf(fw).getResultIntent().getStringExtra("result"));
        close(screen);
    }

    @Test
    public void theNotFoundSheetStillClosesTheScreenAfterTheLocationSheetIsClosed() throws InterruptedException {
        // With the network provider off, the screen first shows a location sheet but still goes on
        // to scan.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<S3PlugFWUpdate> screen = upgradeFromSheet();
        S3PlugFWUpdate fw = screen.get();
        Dialog location = ShadowDialog.getLatestDialog();
        assertEquals(fw.getString(R.string.LocationNotgrantedMsgTitle),
                ((TextView) location.findViewById(R.id.sheetTitle)).getText().toString());
        String noReply = fw.getString(R.string.SAPSW1DeviceNoRply);

        // The not-found sheet must be a dialog other than the location sheet, with a description
        // view showing the no-reply text.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != location && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.description) != null
                && noReply.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString())));
        Dialog notFound = ShadowDialog.getLatestDialog();
        location.findViewById(R.id.bt_close).performClick();
        // Idling the looper lets the location sheet's dismissal run before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(location.isShowing());
        // Closing the location sheet must not dismiss the not-found sheet, whose submit still
        // closes the screen with result Error.
        assertTrue(notFound.isShowing());
        notFound.findViewById(R.id.submit).performClick();
        assertTrue(fw.isFinishing());
        assertEquals("Error", shadowOf(fw).getResultIntent().getStringExtra("result"));
        close(screen);
    }
}
