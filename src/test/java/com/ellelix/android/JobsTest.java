/*
 * Drives one job per test through the whole app on Robolectric. Each test installs packages,
 * starts MainActivity directly or through startAudited, works the screens with the AppTest
 * helpers, and then checks what the job leaves behind. That can be shared preferences, app_local
 * rows, posted notifications, started intents or rows on screen. Package broadcasts are delivered
 * by calling the manifest's receiver directly. A restart destroys the stored controller before
 * starting again. Database reads hold the app.database lock so they do not run in the middle of
 * the hash thread's writes.
 */
package com.ellelix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ellelix.privacyapp.R;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of JOBS.md, through the app as it joins itself. */
public class JobsTest extends AppTest {

    /**
     * Maps and Cam are user apps and Sys is a system app. Only Maps asks for INTERNET, and both
     * Maps and Sys ask for FINE location.
     */
    void installThree() throws Exception {
        install("com.example.maps", "Maps", false, FINE, COARSE, INTERNET);
        install("com.example.cam", "Cam", false, CAMERA, AUDIO, STORAGE);
        install("com.example.sys", "Sys", true, SETTINGS, SMS, FINE);
    }

    /** Reads app_local while the hash thread, which closes the database after writing, waits. */
    String localValue(String packageName, String column) {
        // Scans every row and keeps the last match. It returns null when the package has no row,
        // which lets waitFor poll for a hash still being written; the cursor is closed before the
        // lock is released.
        synchronized (app.database) {
            Cursor c = app.database.getAppLocalCursor();
            String value = null;
            while (c.moveToNext())
                if (packageName.equals(c.getString(c.getColumnIndex("package_name"))))
                    value = c.getString(c.getColumnIndex(column));
            c.close();
            return value;
        }
    }

    List<Notification> notifications() {
        // Every notification posted so far, as recorded by the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void start1ShowsSplash() {
        // Right after start, the splash with its website link is shown and the audit cards are
        // not.
        start();
        assertNotNull(view(R.id.website));
        assertNull(view(R.id.gpsBtn));
    }

    @Test
    public void splash2PromptYesSavesSharingAndShowsAudit() {
        start();
        // No prompt appears until the splash's two seconds have passed; by then notifications has
        // been set to on.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(prefs().getBoolean("notifications", false));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("dataSharing", false));
        assertNotNull(view(R.id.gpsBtn));
    }

    @Test
    public void splash2PromptNoSavesNoSharing() {
        // A notifications choice stored earlier is left as it is by the first-run prompt.
        prefs().edit().putBoolean("notifications", false).commit();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Reading with a default of true shows that No wrote false rather than leaving the key
        // unset.
        assertFalse(prefs().getBoolean("dataSharing", true));
        assertFalse("a stored choice stays", prefs().getBoolean("notifications", true));
        assertNotNull(view(R.id.gpsBtn));
    }

    @Test
    public void splash2StoredChoiceTouchAndWebsite() {
        // With a stored sharing choice the splash shows no prompt. The test opens the website,
        // then touches the splash to leave it early.
        prefs().edit().putBoolean("dataSharing", true).commit();
        start();
        click(R.id.website);
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://www.vendor.example"), site.getData());
        // The splash root is the parent of the website link, and a touch on it moves on to the
        // audit.
        View splash = (View) view(R.id.website).getParent();
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertNotNull(view(R.id.gpsBtn));
        // After leaving early, three more seconds bring no prompt, and the looper has nothing
        // scheduled, so no delayed splash step is left to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("nothing left waiting for the splash", Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void audit3CountsEnabledAppsPerCategory() throws Exception {
        installThree();
        // Off is disabled yet also asks for FINE. A GPS count of 2 (Maps and Sys) rather than 3
        // shows that disabled apps are left out of the category counts.
        install("com.example.off", "Off", 1, false, false, 20001, "off", FINE, CAMERA);
        startAudited(false);
        assertEquals("2", counts(R.id.gpsCount));
        assertEquals("1", counts(R.id.networkCount));
        assertEquals("1", counts(R.id.filesCount));
        assertEquals("1", counts(R.id.recordingCount));
        assertEquals("1", counts(R.id.systemCount));
        assertEquals("1", counts(R.id.botCount));
    }

    @Test
    public void categoryList4InAuditOrderWithHeaders() throws Exception {
        // The expected GPS order is Zulu, Alpha, Bravo, Sys, although Bravo is installed before
        // Alpha, and Sys, the system app, comes last.
        install("com.example.b", "Bravo", false, COARSE);
        install("com.example.a", "Alpha", false, COARSE);
        install("com.example.z", "Zulu", false, FINE, COARSE);
        install("com.example.sys", "Sys", true, FINE, COARSE, SETTINGS);
        install("com.example.off", "Off", 1, false, false, 20001, "off", CAMERA);
        startAudited(false);
        click(R.id.gpsBtn);
        assertEquals("GPS apps", counts(R.id.riskLevel));
        ListView list = list(R.id.appList, 4);
        String[] order = { "Zulu", "Alpha", "Bravo", "Sys" };
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertEquals(order[i], text(row, R.id.appName));
            // Only the first row shows the third-party badge, and only the third row shows the
            // native badge.
            assertEquals(i == 0, row.findViewById(R.id.appThirdParty).getVisibility() == View.VISIBLE);
            assertEquals(i == 2, row.findViewById(R.id.appNative).getVisibility() == View.VISIBLE);
        }
        // The risk count text keeps two leading spaces.
        assertEquals("  2", text(list.getChildAt(0), R.id.appCritRisks));
        assertEquals("flagged permissions allow access to your location", text(list.getChildAt(0), R.id.appCritText));
        activity.goBack();
        idle();
        // The disabled card lists only Off, and the enabled card lists the four enabled apps.
        click(R.id.disabledBtn);
        assertEquals("Off", text(list(R.id.appList, 1).getChildAt(0), R.id.appName));
        activity.goBack();
        idle();
        click(R.id.enabledBtn);
        assertEquals(4, list(R.id.appList, 4).getCount());
    }

    /** The fragments that the activity's fragment manager holds as added. */
    String addedFragments() {
        // The (?s) flag lets the pattern span lines. It keeps the text between the Added
        // Fragments: heading and the next line that does not start with whitespace; without that
        // heading, the whole dump is returned.
        StringWriter dump = new StringWriter();
        activity.getSupportFragmentManager().dump("", null, new PrintWriter(dump), null);
        return dump.toString().replaceAll("(?s).*\nAdded Fragments:(.*?)\n\\S.*", "$1");
    }

    @Test
    public void appDetails5FilterFullReportAndMissingPackage() throws Exception {
        installThree();
        startAudited(false);
        // A new intent with a packageName extra opens that app's details in place of the audit
        // screen, which no longer counts as added.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("packageName", "com.example.maps"));
        waitFor(() -> counts(R.id.appName).equals("MAPS DETAILS"));
        String added = addedFragments();
        assertTrue(added, added.contains("AppDetailFragment2{") && !added.contains("AuditFragment{"));
        activity.goBack();
        idle();
        // The GPS filter shows Maps' two location rows. The full report adds the third row,
        // INTERNET, and the button label switches between the two modes.
        openDetails(R.id.gpsBtn, 2, 0);
        assertEquals("MAPS DETAILS", counts(R.id.appName));
        assertEquals(2, list(R.id.riskList, 2).getCount());
        click(R.id.fullReportButton);
        assertEquals(3, list(R.id.riskList, 3).getCount());
        assertEquals("SHOW GPS ONLY", ((Button) view(R.id.fullReportButton)).getText().toString());
        click(R.id.fullReportButton);
        assertEquals(2, list(R.id.riskList, 2).getCount());
        assertEquals("Full report", ((Button) view(R.id.fullReportButton)).getText().toString());

        // Restarted with a package that is not installed, the app shows the audit screen and no
        // details.
        controller.pause().stop().destroy();
        start(new Intent(app, MainActivity.class).putExtra("packageName", "com.example.gone"));
        waitFor(() -> view(R.id.gpsBtn) != null && view(R.id.riskList) == null);
    }

    @Test
    public void appActions6UninstallAndDisable() throws Exception {
        installThree();
        startAudited(false);
        openDetails(R.id.gpsBtn, 2, 0);
        openActions("MAPS");
        // All three of Maps' permissions are counted as flagged.
        assertEquals("3 flagged and 0 other permissions", counts(R.id.appRisk));
        // Uninstall sends ACTION_DELETE and disable opens the system app-details settings, both
        // for package:com.example.maps.
        click(R.id.uninstallAppButton);
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.maps"), uninstall.getData());
        click(R.id.disableAppButton);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.example.maps"), settings.getData());

        // Two steps back, past actions and details, reach the GPS list, where row 1 is Sys.
        activity.goBack();
        activity.goBack();
        idle();
        openRow(list(R.id.appList, 2), 1);
        waitFor(() -> counts(R.id.appName).equals("SYS DETAILS"));
        openActions("SYS");
        // The system app's actions hide the uninstall button.
        assertEquals(View.GONE, view(R.id.uninstallAppButton).getVisibility());
    }

    @Test
    public void trust7SavedAndShownAgain() throws Exception {
        installThree();
        // With sharing on, the actions screen shows the trust group.
        startAudited(true);
        openDetails(R.id.gpsBtn, 2, 0);
        openActions("MAPS");
        assertEquals(View.VISIBLE, view(R.id.trustGroup).getVisibility());
        // Yes stores 2 and No stores 0 in the trust column, read back as text.
        click(R.id.trustYes);
        assertEquals("2", localValue("com.example.maps", "trust"));
        click(R.id.trustNo);
        assertEquals("0", localValue("com.example.maps", "trust"));
        // Reopening the actions reads the stored answer back into the radio group.
        activity.goBack();
        idle();
        openActions("MAPS");
        assertEquals(R.id.trustNo, ((RadioGroup) view(R.id.trustGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void needed8SavedAndShownAgain() throws Exception {
        installThree();
        startAudited(true);
        openDetails(R.id.gpsBtn, 2, 0);
        View row = list(R.id.riskList, 2).getChildAt(0);
        // With sharing on, each risk row carries the needed radio group. Not needed stores -1 for
        // that permission under necessary in the settings JSON.
        assertEquals(View.VISIBLE, row.findViewById(R.id.permGroupNeeded).getVisibility());
        row.findViewById(R.id.permNotNeeded).performClick();
        assertEquals("{\"necessary\":{\"" + FINE + "\":-1}}", localValue("com.example.maps", "settings"));
        // Going back to the list and into Maps again shows the stored vote checked on the first
        // row.
        activity.goBack();
        idle();
        openRow(list(R.id.appList, 2), 0);
        row = list(R.id.riskList, 2).getChildAt(0);
        assertEquals(R.id.permNotNeeded, ((RadioGroup) row.findViewById(R.id.permGroupNeeded)).getCheckedRadioButtonId());
    }

    @Test
    public void runScan9ListsAFreshAuditAndOpensActions() throws Exception {
        installThree();
        startAudited(false);
        // Late is installed after the audit and no broadcast is sent, so only the scan's fresh
        // audit can list it.
        install("com.example.late", "Late", false, SMS);
        click(R.id.runScanButton);
        ListView results = list(R.id.resultsList, 4);
        String names = "";
        for (int i = 0; i < 4; i++)
            names += text(results.getChildAt(i), R.id.resAppName) + " ";
        // The scan lists the four apps by name, and Cam is grouped under OTHER.
        assertEquals("Cam Late Maps Sys ", names);
        assertEquals("OTHER apps", text(results.getChildAt(0), R.id.tagName));
        // Late's row is second, and its action button opens Late's configuration.
        results.getChildAt(1).findViewById(R.id.actionButton).performClick();
        idle();
        waitFor(() -> counts(R.id.appName).equals("LATE CONFIGURATION"));
    }

    @Test
    public void toggles10AndHelp() throws Exception {
        startAudited(false);
        // The toggles on the audit screen write the same preference keys as the settings screen,
        // and their labels follow the stored value.
        assertEquals("Notifications on", counts(R.id.notificationLabel2));
        click(R.id.notificationButton);
        assertFalse(prefs().getBoolean("notifications", true));
        assertEquals("Notifications off", counts(R.id.notificationLabel2));
        click(R.id.sharingButton);
        assertTrue(prefs().getBoolean("dataSharing", false));
        assertEquals("Data sharing on", counts(R.id.sharLabel));
        // Help starts a VIEW intent.
        click(R.id.helpButton);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void settings11SharingAndThemes() throws Exception {
        startAudited(false);
        // The settings screen is opened through the options menu.
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        Button sharing = view(R.id.sharingButton);
        assertEquals("Data sharing off", sharing.getText().toString());
        sharing.performClick();
        assertTrue(prefs().getBoolean("dataSharing", false));
        assertEquals("Data sharing on", sharing.getText().toString());
        int[] themes = { R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4 };
        int[] colours = { R.color.ellelix_text, R.color.dark_text, R.color.murica_text, R.color.pretty_text };
        // Themes are clicked from the fourth down to the first. Each stores its text-colour
        // resource id under textColor and recolours both buttons at once.
        for (int i = 3; i >= 0; i--) {
            click(themes[i]);
            assertEquals(colours[i], prefs().getInt("textColor", 0));
            assertEquals(app.getResources().getColor(colours[i]), sharing.getCurrentTextColor());
            assertEquals(app.getResources().getColor(colours[i]), ((Button) view(R.id.helpButton)).getCurrentTextColor());
        }
        click(R.id.helpButton);
        // Help on the settings screen opens the website address.
        assertEquals(Uri.parse("http://www.vendor.example"), nextStarted().getData());
    }

    /** Delivers a package broadcast to the receiver that the manifest registers for it. */
    void broadcast(String action, String packageName) throws Exception {
        // The manifest must route the action to exactly one receiver. That receiver is created by
        // class name and called on the test thread, then 100 ms of looper time let its posted work
        // run.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void packageChanges12NotifyBatchedAndResetTheAudit() throws Exception {
        installThree();
        startAudited(false);
        // Newbie is added, Maps is replaced and then added again, Cam is removed and the app's own
        // package is added.
        install("com.example.new", "Newbie", false, FINE);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.new");
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.maps");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.cam");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.ellelix.privacyapp");
        // Nothing is posted until the looper runs on, so the notifications go out together.
        assertTrue(notifications().isEmpty());
        idle();
        idle();
        List<Notification> shown = notifications();
        // Two notifications are expected, both reporting installs: Newbie and Maps. The removal
        // and the app's own package post none.
        assertEquals(2, shown.size());
        String titles = "";
        for (Notification n : shown)
            titles += shadowOf(n).getContentTitle() + "|" + shadowOf(n).getContentText() + ";";
        assertTrue(titles, titles.contains("Newbie|Installed - Tap to Investigate;"));
        assertTrue(titles, titles.contains("Maps|Installed - Tap to Investigate;"));

        // With notifications turned off, a further update posts nothing new.
        prefs().edit().putBoolean("notifications", false).commit();
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.new");
        idle();
        idle();
        assertEquals(2, notifications().size());

        // The changes redo the audit, so the GPS list now holds Maps, Sys and Newbie.
        click(R.id.gpsBtn);
        assertEquals(3, list(R.id.appList, 3).getCount());

        // The first notification's saved intent, started in a fresh activity, opens the details of
        // the app it names.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        start(tap);
        waitFor(() -> counts(R.id.appName).endsWith("DETAILS"));
        assertEquals(shadowOf(shown.get(0)).getContentTitle().toString().toUpperCase() + " DETAILS", counts(R.id.appName));
    }

    @Test
    public void packageChanges12UpdateNotifies() throws Exception {
        installThree();
        startAudited(false);
        // A replace with no add after it is reported as an update.
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.cam");
        idle();
        idle();
        assertEquals("Cam Has been Updated", shadowOf(notifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void hashCheck13NotifiesAChangedFileAtTheSameVersion() throws Exception {
        // Both apps start at version 3 with the same file content.
        install("com.example.maps", "Maps", 3, false, true, 20001, "one", FINE);
        install("com.example.cam", "Cam", 3, false, true, 20002, "one", CAMERA);
        startAudited(false);
        // Waits until Cam's hash is stored, then reads Maps' stored version and hash.
        waitFor(() -> localValue("com.example.cam", "hash") != null);
        assertEquals("3", localValue("com.example.maps", "version"));
        String hash = localValue("com.example.maps", "hash");
        // Maps' file changes while its version stays 3; Cam gets a new file and moves to version
        // 4.
        try (FileOutputStream out = new FileOutputStream(app.getCacheDir() + "/com.example.maps.apk")) {
            out.write("two".getBytes());
        }
        install("com.example.cam", "Cam", 4, false, true, 20002, "two", CAMERA);
        // Once both rows show the new state after the scan, only Maps is reported as modified.
        // Cam's change, which came with a new version, posts nothing.
        click(R.id.runScanButton);
        waitFor(() -> !hash.equals(localValue("com.example.maps", "hash")) && "4".equals(localValue("com.example.cam", "version")));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Maps has been modified.", shadowOf(shown.get(0)).getContentTitle().toString());
    }

    @Test
    public void connections15NameServiceAndCountry() throws Exception {
        // Renames the country of one ip_origin row; the summary below expects the loopback
        // connection's country to come from this row.
        app.database.helper.getWritableDatabase().execSQL(
                "UPDATE ip_origin SET country_name = 'Loopland' WHERE ip_from = 2130706432");
        // The connection must be open while Net is installed with this process's uid and audited;
        // the sockets close once the audit is done.
        try (ServerSocket server = new ServerSocket(5228, 1, java.net.InetAddress.getLoopbackAddress());
                Socket client = new Socket(java.net.InetAddress.getLoopbackAddress(), 5228);
                Socket accepted = server.accept()) {
            install("com.example.net", "Net", 1, false, true, processUid(), "net", INTERNET);
            startAudited(false);
        }
        openDetails(R.id.networkBtn, 1, 0);
        String summary = counts(R.id.appWarnings);
        // The summary is expected to contain play-services for the port and the renamed country.
        assertTrue(summary, summary.contains("play-services"));
        assertTrue(summary, summary.contains("Its connections go to Loopland."));
    }

    @Test
    public void back16ReturnsToThePreviousScreen() throws Exception {
        installThree();
        startAudited(false);
        openDetails(R.id.gpsBtn, 2, 0);
        // System back leaves the details for the list, and goBack then leaves the list for the
        // audit.
        activity.onBackPressed();
        idle();
        assertNotNull(view(R.id.appList));
        assertNull(view(R.id.riskList));
        activity.goBack();
        idle();
        assertNotNull(view(R.id.gpsBtn));
    }
}
