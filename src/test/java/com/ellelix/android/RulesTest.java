/*
 * Checks the rules that several parts of the app rely on: how the audited location list orders
 * apps, how PackageSummary groups and counts permission entries, how PermissionSummary words and
 * grades them, the database hash check and schema upgrade, NetstatParser on a live socket,
 * PackageEvent types and the markers the list adapters show. Tests that build summaries through
 * the two helpers below call PermissionSummary.init(app) first. Each test installs its own
 * packages, so no test depends on another's data.
 */
package com.ellelix.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.ellelix.android.packages.AppEntry;
import com.ellelix.android.packages.PackageEvent;
import com.ellelix.android.packages.PackageSummary;
import com.ellelix.privacyapp.R;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules that the jobs rest on, in every part of the app. */
public class RulesTest extends AppTest {

    /**
     * Builds the seven-field string row AppEntry takes: name, name plus " title", an empty field,
     * score, category, "1" or "0" for flagged, and kind. For example, entry("p.NET", 3,
     * "wifi_orange", true, 2) gives {"p.NET", "p.NET title", "", "3", "wifi_orange", "1", "2"}.
     */
    static AppEntry entry(String name, int score, String category, boolean flagged, int kind) {
        return new AppEntry(new String[] { name, name + " title", "", "" + score, category, flagged ? "1" : "0", "" + kind });
    }

    /**
     * Installs the package with its own name as the label, then wraps its PackageInfo, read with
     * GET_PERMISSIONS, together with the given entries. With no entries the summary gets an empty
     * list.
     */
    PackageSummary summary(String name, boolean system, AppEntry... entries) throws Exception {
        install(name, name, system);
        PackageManager pm = app.getPackageManager();
        return new PackageSummary(0, pm.getPackageInfo(name, PackageManager.GET_PERMISSIONS), Arrays.asList(entries), pm);
    }

    @Test
    public void auditOrdersByCountThenLabelWithUserAppsFirst() throws Exception {
        // Expected order: Bob has three location permissions, and Carl and Zed have two each, with
        // Carl ahead by label. Fay comes after Mike although F sorts before M, so Fay's single
        // extra-commands permission must count for less than Mike's single FINE. Ace has three but
        // is a system app, so it comes last.
        String bg = "android.permission.ACCESS_BACKGROUND_LOCATION";
        String extra = "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS";
        install("com.rule.a", "Mike", false, FINE);
        install("com.rule.b", "Bob", false, FINE, COARSE, bg);
        install("com.rule.c", "Zed", false, FINE, COARSE);
        install("com.rule.d", "Adam", false, COARSE);
        install("com.rule.e", "Carl", false, FINE, bg);
        install("com.rule.f", "Fay", false, extra);
        install("com.rule.g", "Ace", true, FINE, COARSE, bg);
        startAudited(false);
        click(R.id.gpsBtn);
        ListView list = list(R.id.appList, 7);
        String order = "";
        // Each name is followed by a space, so the expected string ends with one.
        for (int i = 0; i < 7; i++)
            order += text(list.getChildAt(i), R.id.appName) + " ";
        assertEquals("Bob Carl Zed Adam Mike Fay Ace ", order);
    }

    @Test
    public void packageSummarySortsEntriesIntoKindsAndCounts() throws Exception {
        PermissionSummary.init(app);
        PackageSummary s = summary("com.rule.kinds", false,
                entry("p.GPS_A", 5, "gps_red", true, 1), entry("p.GPS_B", 1, "gps_yellow", false, 1),
                entry("p.NET", 3, "wifi_orange", true, 2), entry("p.FILES", 2, "storage_orange", false, 3),
                entry("p.CAM", 4, "camera_red", true, 4), entry("p.SYS", 2, "phone_orange", true, 5),
                entry("p.SMS", 0, "sms_yellow", true, 6));
        assertTrue(s.hasType1 && s.hasType2 && s.hasType3 && s.hasType4 && s.hasType5 && s.hasType6);
        assertEquals(2, s.type1Entries.length);
        assertEquals(1, s.type4Entries.length);
        assertEquals("p.CAM", s.type4Entries[0].name);
        // countByType counts only flagged entries of a kind. Kind 1 has two entries but only
        // p.GPS_A is flagged, so it counts 1. Kind 3's one entry is unflagged, so it counts 0.
        // Kind 10 gives the total over all kinds, 1+1+0+1+1+1 = 5.
        int[] counts = { 1, 1, 0, 1, 1, 1 };
        for (int kind = 1; kind <= 6; kind++)
            assertEquals("kind " + kind, counts[kind - 1], s.countByType(kind));
        assertEquals(5, s.countByType(10));
        assertEquals(5, PermissionSummary.countGrantedPermissions(s, 10));

        // One entry per category, at its highest score, coloured by that score, highest first.
        assertEquals(6, s.sortedEntries.length);
        // p.GPS_A (5) and p.GPS_B (1) share the gps category and merge into one "Location" row at
        // score 5. p.SMS, at score 0, ends the list.
        assertEquals("Location", s.sortedEntries[0].name);
        assertEquals(5, s.sortedEntries[0].score);
        assertEquals("gps_red", s.sortedEntries[0].category);
        assertEquals("sms_yellow", s.sortedEntries[5].category);

        // A system package with no entries has no kinds, a zero total and isSystem set.
        PackageSummary none = summary("com.rule.none", true);
        assertFalse(none.hasType1 || none.hasType4);
        assertTrue(none.isSystem);
        assertEquals(0, none.countByType(10));
    }

    @Test
    public void permissionSummaryJoinsItemsAndGradesScores() throws Exception {
        PermissionSummary.init(app);
        // Only entries scoring 4 or 5 are named here, so a.LOW at 3 is left out. The text drops
        // everything up to the last dot and turns underscores into spaces, so "a.SEND_SMS" becomes
        // "SEND SMS". Two names are joined with " and ", three with commas and ", and", in the
        // order given here.
        assertEquals("CAMERA", PermissionSummary.getHighRiskPermissionText(
                summary("com.rule.one", false, entry("a.CAMERA", 5, "camera_red", true, 4), entry("a.LOW", 3, "mic_orange", true, 4))));
        assertEquals("CAMERA and SEND SMS", PermissionSummary.getHighRiskPermissionText(
                summary("com.rule.two", false, entry("a.CAMERA", 5, "camera_red", true, 4), entry("a.SEND_SMS", 4, "sms_red", true, 6))));
        assertEquals("CAMERA, SEND SMS, and FINE", PermissionSummary.getHighRiskPermissionText(
                summary("com.rule.three", false, entry("a.CAMERA", 5, "camera_red", true, 4),
                        entry("a.SEND_SMS", 4, "sms_red", true, 6), entry("FINE", 4, "gps_red", true, 1))));
        // Scores 0 and 1 give level 7, 2 and 3 give 8, and 4 and 5 give 9. Both 6 and -1 fall back
        // to 7.
        int[] levels = { 7, 7, 8, 8, 9, 9, 7 };
        for (int score = 0; score <= 6; score++)
            assertEquals("score " + score, levels[score], PermissionSummary.severityLevel(score));
        assertEquals(7, PermissionSummary.severityLevel(-1));
        // A category maps to the drawable of the same name, and an unknown name gives 0.
        assertEquals(R.drawable.gps_red, PermissionSummary.getIconId("gps_red"));
        assertEquals(0, PermissionSummary.getIconId("nothing"));
    }

    @Test
    public void hashCheckFailsOnlyForANewHashAtTheSameVersion() throws Exception {
        PermissionSummary.init(app);
        PackageSummary s = summary("com.rule.hash", false);
        s.fileHash = "hash1";
        // With no stored row, any hash passes.
        assertTrue("no stored row", app.database.passesHashCheck(s));
        app.database.saveAppInfos(Arrays.asList(s));
        assertTrue("same hash", app.database.passesHashCheck(s));
        s.fileHash = "hash2";
        // The saved row keeps "hash1" at the original version, so a different hash at that same
        // version fails.
        assertFalse("other hash, same version", app.database.passesHashCheck(s));
        s.versionCode = 2;
        // Once the version differs from the stored one, the hash changes nothing.
        assertTrue("other version", app.database.passesHashCheck(s));
    }

    @Test
    public void databaseIsCopiedFromAssetsAndGetsTheSettingsColumn() throws Exception {
        // Port names and countries come from tables in the database file. Addresses are passed as
        // longs, and one with no country row gives null.
        assertEquals("http-alt", app.database.getPortName("tcp6", 8080));
        assertNull(app.database.getCountryName(0x7F000001L));
        assertEquals("United States", app.database.getCountryName(0x08080808L));

        // The helper is closed first so the file can be opened directly. app_local is then rebuilt
        // without a settings column, and the new AppDatabase must add that column for the save and
        // read below to work.
        app.database.helper.close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("privacyapp").getPath(), null, 0);
        old.execSQL("DROP TABLE app_local");
        old.execSQL("CREATE TABLE app_local (package_name TEXT PRIMARY KEY, hash TEXT, version INTEGER, trust INTEGER)");
        old.close();
        AppDatabase upgraded = new AppDatabase(app);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("settings", "{}");
        upgraded.saveAppLocal("com.rule.db", values);
        android.database.Cursor c = upgraded.getAppLocalCursor();
        assertTrue(c.moveToFirst());
        assertEquals("{}", c.getString(c.getColumnIndex("settings")));
        c.close();
    }

    @Test
    public void netstatParserReadsARealConnection() throws Exception {
        // Port 0 picks a free port, so the pair is found by both of its ports rather than by a
        // fixed number.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket accepted = server.accept()) {
            NetstatParser parser = new NetstatParser(app);
            parser.refresh();
            NetConnection found = null;
            // The process may have other sockets open, so a connection matches only when its
            // remote port and local port both fit.
            for (Object c : parser.getUidStats(processUid()).connections)
                if (((NetConnection) c).remotePort == server.getLocalPort()
                        && ((NetConnection) c).localPort == client.getLocalPort())
                    found = (NetConnection) c;
            assertNotNull(found);
            assertEquals("127.0.0.1", found.remoteAddress.getHostAddress());
            assertEquals("127.0.0.1", found.localAddress.getHostAddress());
            assertTrue(found.protocol.startsWith("tcp"));
        }
        // A uid with no sockets gives stats with an empty list, even on a parser that was never
        // refreshed.
        assertEquals(0, new NetstatParser(app).getUidStats(12345).connections.size());

        int open = new File("/proc/self/fd").list().length;
        NetstatParser parser = new NetstatParser(app);
        for (int i = 0; i < 20; i++)
            parser.refresh();
        // If each refresh left one proc file open, the count would reach open + 20.
        assertTrue("the proc files are closed", new File("/proc/self/fd").list().length < open + 20);

        // parseConnectionLine is private, so it is called through reflection.
        Method parse = NetstatParser.class.getDeclaredMethod("parseConnectionLine", NetConnection.class, String.class);
        parse.setAccessible(true);
        NetConnection system = new NetConnection();
        system.protocol = "tcp";
        parse.invoke(parser, system, "   3: 0100007F:1F90 0100007F:A3C4 01 00000000:00000000 00:00000000 00000000  1000"
                + "        0 4242 1 0000000000000000 20 4 30 10 -1");
        // The uid column is followed by runs of spaces, and parsing must still read 1000. The
        // remote port is read as hex after the colon of the second address, so A3C4 gives 0xA3C4.
        assertEquals("a short uid after padding", 1000, system.uid);
        assertEquals(0xA3C4, system.remotePort);
    }

    @Test
    public void packageEventTypesFollowTheAction() throws Exception {
        install("com.rule.event", "Event", false);
        String[] actions = { Intent.ACTION_PACKAGE_FULLY_REMOVED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_INSTALL,
                Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_CHANGED };
        // The two remove actions share one type, as do INSTALL and ADDED.
        int[] types = { 0x30003, 0x30003, 0x30001, 0x30001, 0x30004, 0x30002 };
        for (int i = 0; i < actions.length; i++)
            assertEquals(actions[i], types[i], new PackageEvent(app, actions[i], "com.rule.event").type);
        assertEquals("Event", new PackageEvent(app, Intent.ACTION_PACKAGE_ADDED, "com.rule.event").label);
        // For a package that is not installed, the label falls back to the package name.
        assertEquals("com.rule.gone", new PackageEvent(app, Intent.ACTION_PACKAGE_REMOVED, "com.rule.gone").label);
    }

    boolean shown(View row, int id) {
        // Only VISIBLE counts as shown, so GONE and INVISIBLE both count as hidden.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listHeadersAndPermissionMarkers() throws Exception {
        start();
        PermissionSummary.init(app);
        PackageSummary user = summary("com.rule.user", false, entry("a.X", 5, "gps_red", true, 1));
        PackageSummary sys = summary("com.rule.sys", true, entry("a.X", 5, "gps_red", true, 1));
        AppListAdapter onlySystem = new AppListAdapter(activity, new PackageSummary[] { sys }, 1, activity);
        onlySystem.notifyDataSetChanged();
        View row = onlySystem.getView(0, null, null);
        // A list holding only a system app shows neither header on its first row.
        assertFalse(shown(row, R.id.appThirdParty) || shown(row, R.id.appNative));
        AppListAdapter onlyUser = new AppListAdapter(activity, new PackageSummary[] { user }, 1, activity);
        onlyUser.notifyDataSetChanged();
        row = onlyUser.getView(0, null, null);
        // A list holding only a user app shows the third-party header, not the native one.
        assertTrue(shown(row, R.id.appThirdParty));
        assertFalse(shown(row, R.id.appNative));

        PackageSummary mixed = summary("com.rule.perm", false, entry("a.LOW", 1, "gps_yellow", false, 1),
                entry("a.HIGH", 5, "gps_red", true, 1), entry("a.MID", 3, "gps_orange", true, 1));
        // Rows come out by score from highest: HIGH (5), MID (3), LOW (1), with the "a." prefix
        // dropped. HIGH gets the critical marker, flagged MID gets the other marker, and unflagged
        // LOW gets neither.
        PermissionAdapter perms = new PermissionAdapter(activity, mixed, 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View r = perms.getView(i, null, null);
            names.add(text(r, R.id.permName) + (shown(r, R.id.permCrit) ? "+crit" : "")
                    + (shown(r, R.id.permOther) ? "+other" : ""));
        }
        assertEquals(Arrays.asList("HIGH+crit", "MID+other", "LOW"), names);
        PackageSummary unflagged = summary("com.rule.low", false, entry("a.LOW", 1, "gps_yellow", false, 1));
        View only = new PermissionAdapter(activity, unflagged, 1).getView(0, null, null);
        // A lone unflagged entry shows no marker, even though it is the highest and only row.
        assertFalse(shown(only, R.id.permCrit) || shown(only, R.id.permOther));
    }
}
