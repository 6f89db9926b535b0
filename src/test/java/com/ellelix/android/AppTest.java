/*
 * Base for the Robolectric tests. It registers packages with the shadow package manager, each
 * backed by a real apk file in the cache directory, then starts MainActivity through an
 * ActivityController and drives the screens with clicks. Packages must be installed before start
 * or startAudited so the audit sees them. start must run before the view helpers, which all read
 * the activity field it sets. The audit and icon work runs on other threads, so the helpers
 * advance the main looper in fixed steps with idle, or poll with waitFor until the screen shows
 * the expected state.
 */
package com.ellelix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.privacyapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Puts apps on Robolectric's device and drives the real app the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Full permission names; tests pass them as requestedPermissions and compare them with tags
     * and cache entries.
     */
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    static final String INTERNET = "android.permission.INTERNET";
    static final String CAMERA = "android.permission.CAMERA";
    static final String AUDIO = "android.permission.RECORD_AUDIO";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    static final String SETTINGS = "android.permission.WRITE_SETTINGS";
    static final String SMS = "android.permission.SEND_SMS";

    /**
     * Set before each test. controller and activity stay null until start runs, and start replaces
     * them when a test restarts the app.
     */
    ElleLixApplication app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpApp() {
        app = (ElleLixApplication) RuntimeEnvironment.getApplication();
    }

    /** Installs an app whose apk is a real file with the given content. */
    PackageInfo install(String name, String label, int version, boolean system, boolean enabled, int uid,
            String content, String... permissions) throws IOException {
        // The apk holds the content argument as bytes, so a test can change an app's file hash by
        // writing different content.
        File apk = new File(app.getCacheDir(), name + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = version;
        info.requestedPermissions = permissions;
        info.activities = new ActivityInfo[] { new ActivityInfo() };
        info.activities[0].packageName = name;
        info.activities[0].name = name + ".Main";
        // The signature's first byte is the version code, so an app installed again at a new
        // version also gets a different signature.
        info.signatures = new Signature[] { new Signature(new byte[] { (byte) version, 1, 2, 3 }) };
        // Fixed install and update times keep every run the same.
        info.firstInstallTime = 1700000000000L;
        info.lastUpdateTime = 1700000000000L;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = name;
        ai.nonLocalizedLabel = label;
        // System apps get only FLAG_SYSTEM. The enabled argument marks disabled apps, and the apk
        // path serves as both source directories.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.enabled = enabled;
        ai.uid = uid;
        ai.sourceDir = apk.getPath();
        ai.publicSourceDir = apk.getPath();
        // The launcher activity and the package share one ApplicationInfo. Tests call install
        // again with the same name to change an app's version or file.
        info.activities[0].applicationInfo = ai;
        info.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Short form for an enabled app at version 1. Its apk content is its own name and its uid is
     * 20000 plus the name's length, so com.example.maps gets uid 20016.
     */
    PackageInfo install(String name, String label, boolean system, String... permissions) throws IOException {
        return install(name, label, 1, system, true, 20000 + name.length(), name, permissions);
    }

    /**
     * The preference file the app reads, holding dataSharing, notifications and textColor.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("Privacy App", Application.MODE_PRIVATE);
    }

    MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle that follows lets posted fragment work run.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts with a stored sharing choice and lets the splash pass on to the audit screen. */
    MainActivity startAudited(boolean sharing) {
        // commit writes synchronously, so the splash already finds a stored choice and shows no
        // prompt; notifications is set to true as well.
        prefs().edit().putBoolean("dataSharing", sharing).putBoolean("notifications", true).commit();
        start();
        // Two seconds of looper time carry the splash over to the audit, which is treated as
        // finished once the GPS card shows digits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> counts(R.id.gpsCount).matches("\\d+"));
        return activity;
    }

    /** Runs the main looper past the screens' 250 ms animations. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper, 100 ms at a time, while the audit and icon threads work. */
    void waitFor(Callable<Boolean> condition) {
        try {
            // Runs at most 1000 rounds. Each round advances the looper 100 ms, then sleeps 20 ms
            // of real time so the other threads progress, about 20 seconds in all before the
            // timeout. An exception from the condition is rethrown as an AssertionError.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call())
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String counts(int id) {
        TextView v = view(id);
        // Returns an empty string rather than null when the view is missing, so waitFor conditions
        // can call matches or equals before the screen exists.
        return v == null ? "" : v.getText().toString();
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void click(int id) {
        // Throws NullPointerException when the id is not on the current screen.
        view(id).performClick();
        idle();
    }

    /** Waits for the list to be filled and shows its rows, so their views exist. */
    ListView list(int id, int rows) {
        waitFor(() -> view(id) != null && ((ListView) view(id)).getCount() == rows);
        ListView list = view(id);
        // A ListView has no child views until it is laid out, so measuring and placing it at 1080
        // by 4000 pixels makes the rows of the short lists used here reachable through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    void openRow(ListView list, int position) {
        // The item id passed is the position itself.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    void openDetails(int card, int rows, int position) {
        // Clicks a category card, waits for its list to hold exactly that many rows and opens one;
        // the details are ready once appName ends with DETAILS.
        click(card);
        openRow(list(R.id.appList, rows), position);
        waitFor(() -> counts(R.id.appName).endsWith("DETAILS"));
    }

    /** Opens the app actions from the details of the app with that label. */
    void openActions(String label) {
        click(R.id.actionButton);
        // The actions title is the label followed by CONFIGURATION, so openActions("MAPS") waits
        // for MAPS CONFIGURATION.
        waitFor(() -> counts(R.id.appName).equals(label + " CONFIGURATION"));
    }

    Intent nextStarted() {
        // Idles first so that a start posted by a click has run. Then it checks the application's
        // started intents before the activity's, and returns null when neither has one.
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null ? intent : shadowOf((Activity) activity).getNextStartedActivity();
    }

    static int processUid() throws IOException {
        // The Unix uid of the test process, read from /proc/self. An app installed with this uid
        // has the sockets this process opens counted as its own connections.
        return (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
    }
}
