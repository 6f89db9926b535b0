package com.ellelix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ellelix.privacyapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app on Robolectric's device with three sample apps installed, goes through its
 * screens as a user would and writes a screenshot of each to target/screens/.
 * Run it with: mvn test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTest {
    int shot;

    void screenshot(View root, String name) throws Exception {
        // Sized from the laid-out root; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // ++shot numbers files in the order taken, e.g. 01-splash.png, then 02-sharing-prompt.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, name)))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void screenshot(String name) throws Exception {
        // Robolectric draws no frames between the steps, so the slid-out screens' animations never
        // end; they are over by now.
        ((ViewGroup) activity.findViewById(android.R.id.content)).clearDisappearingChildren();
        // Lays the window out again after the removed children, then idle lets that layout run.
        activity.getWindow().getDecorView().requestLayout();
        idle();
        screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Waits for the list to be filled, leaving its layout to the screen. */
    ListView rows(int id, int count) {
        // Unlike AppTest.list, does not measure or lay out the list at a fixed size, so the shot
        // shows the screen's own layout.
        waitFor(() -> view(id) != null && ((ListView) view(id)).getCount() == count);
        return view(id);
    }

    @Test
    public void launch() throws Exception {
        install("com.example.maps", "Maps", false, FINE, COARSE, INTERNET);
        install("com.example.camera", "Camera Plus", false, CAMERA, AUDIO, STORAGE);
        install("com.example.messenger", "Messenger", true, SMS, SETTINGS, FINE);
        start();
        screenshot("splash");
        // Two seconds pass the splash, after which the sharing prompt shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        screenshot(prompt.getWindow().getDecorView(), "sharing-prompt");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Digits in the GPS count mean the audit has finished.
        waitFor(() -> counts(R.id.gpsCount).matches("\\d+"));
        screenshot("audit");
        click(R.id.gpsBtn);
        ListView apps = rows(R.id.appList, 2);
        screenshot("gps-apps");
        openRow(apps, 0);
        rows(R.id.riskList, 2);
        screenshot("app-details");
        openActions("MAPS");
        screenshot("app-actions");
        // Back from actions, details and the GPS list to the audit.
        activity.goBack();
        activity.goBack();
        activity.goBack();
        idle();
        click(R.id.runScanButton);
        rows(R.id.resultsList, 3);
        screenshot("scan-results");
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        screenshot("settings");
    }
}
