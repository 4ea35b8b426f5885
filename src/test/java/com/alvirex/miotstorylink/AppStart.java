/*
 * Runs the launch test through JUnitCore from a plain main method, so that RobolectricTestRunner
 * builds the Android sandbox before launch runs. launch starts the broker and then creates and
 * resumes SMainActivity. It drains the main looper and draws the window's decor view into a bitmap
 * saved as PNG. Finally it prints one line per adapter item of the device list and the list's
 * background text. The process exits with 0 if the single test passed and 1 otherwise, after
 * printing each failure's stack trace.
 */
package com.alvirex.miotstorylink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvirex.miotstorylink.stubs.Broker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): launches SMainActivity in a Robolectric sandbox as Android would, with the
 * real classes and database, with the MQTT broker running on this machine, writes target/main_screen.png and
 * prints what the device list shows.
 * JUnit's runner is only the bootstrap; surefire does not run this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        // Request.method picks only launch, so no other test methods run.
        Result r = new JUnitCore().run(Request.method(AppStart.class, "launch"));
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Broker broker = new Broker();
        SMainActivity activity = Robolectric.buildActivity(SMainActivity.class).setup().get();
        // Runs the work posted to the main thread during setup before the screen is captured, so
        // the picture and the counts below reflect the loaded list.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // Width and height come from the layout pass done by setup; Bitmap.createBitmap throws
        // IllegalArgumentException if either is zero.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The system property miot.outDir overrides the output folder; without it, the file goes
        // under "target", relative to the working directory.
        File out = new File(System.getProperty("miot.outDir", "target"), "main_screen.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out.getAbsolutePath());
        ListView list = activity.findViewById(R.id.device_list);
        System.out.println("devices: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast requires every adapter item to be a deviceListItem.
            deviceListItem item = (deviceListItem) list.getAdapter().getItem(i);
            System.out.println("  " + item.getDeviceName() + " (type " + item.getDeviceType() + ", local " + item.getDeviceLocal() + ")");
        }
        System.out.println("list text: " + ((TextView) activity.findViewById(R.id.deviceBackground_comment)).getText());
        broker.stop();
    }
}
