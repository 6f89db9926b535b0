/*
 * Checks the server-data job and the reports that depend on it, with the app talking over HTTPS to
 * ApiServer on the loopback address. The first test installs packages and runs the audit with
 * sharing on. It records a not-needed vote and a trust answer, waits for the log threads to send
 * them, then runs a scan and reads both the result rows and the database cache. The other tests
 * swap ApiServer for a fixed-answer server to exercise the cache fallback, or turn sharing off to
 * show that nothing is cached. Database reads here hold the app.database lock.
 */
package com.ellelix.android;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.ellelix.android.packages.PackageSummary;
import com.ellelix.privacyapp.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import appguard.ApiServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 14 and the reports of jobs 7, 8 and 15, against the API stand-in in stubs/. */
public class ApiJobsTest extends AppTest {

    /** Waits until the app's log threads have delivered their entries. */
    static void deliverLogs() throws InterruptedException {
        // Thread.getAllStackTraces returns the threads alive at this moment, so each SendLogThread
        // already started is joined; a log thread started after this loop is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof SendLogThread)
                thread.join();
    }

    /**
     * Scans getCachedResults for a package under the database lock and returns null when no entry
     * matches, which the sharing-off test relies on.
     */
    JSONObject cached(String packageName) throws Exception {
        synchronized (app.database) {
            JSONArray results = app.database.getCachedResults();
            for (int i = 0; i < results.length(); i++)
                if (results.getJSONObject(i).getString("package_name").equals(packageName))
                    return results.getJSONObject(i);
            return null;
        }
    }

    /**
     * Reads the package from the AuditFragment found by its class-name tag; this throws
     * NullPointerException when that fragment is absent, and returns null for a package the audit
     * did not include.
     */
    PackageSummary audited(String packageName) {
        return ((AuditFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AuditFragment.class.getName())).auditResult.packages.get(packageName);
    }

    @Test
    public void serverData14AppliesVotesPortsAndCaches() throws Exception {
        install("com.api.maps", "Maps", 1, false, true, 30001, "maps", FINE, COARSE);
        install("com.api.cam", "Cam", 1, false, true, 30002, "cam", CAMERA);
        try (ServerSocket server = new ServerSocket(5228, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), 5228);
                Socket accepted = server.accept()) {
            install("com.api.net", "Net", 1, false, true, processUid(), "net", INTERNET);
            startAudited(true);
        }
        // The GPS card holds Maps alone. Its first risk row gets a not-needed vote, and its
        // actions screen gets a trust answer.
        openDetails(R.id.gpsBtn, 1, 0);
        list(R.id.riskList, 2).getChildAt(0).findViewById(R.id.permNotNeeded).performClick();
        openActions("MAPS");
        click(R.id.trustYes);
        // The vote and the trust answer go out on SendLogThreads, so they are joined here to make
        // sure they have arrived before the scan runs.
        deliverLogs();
        // Three steps back, past actions, details and the GPS list, end on the audit screen that
        // holds the scan button.
        activity.goBack();
        activity.goBack();
        activity.goBack();
        idle();

        // The expected order is Net with its port reason, then Maps under the FINE tag, then Cam
        // under OTHER.
        click(R.id.runScanButton);
        ListView results = list(R.id.resultsList, 3);
        assertEquals("Net", text(results.getChildAt(0), R.id.resAppName));
        assertTrue(text(results.getChildAt(0), R.id.resReasons), text(results.getChildAt(0), R.id.resReasons).contains("port 5228 to 127.0.0.1"));
        assertEquals("Maps", text(results.getChildAt(1), R.id.resAppName));
        assertEquals(FINE.toUpperCase() + " apps", text(results.getChildAt(1), R.id.tagName));
        assertEquals("Cam", text(results.getChildAt(2), R.id.resAppName));
        assertEquals("OTHER apps", text(results.getChildAt(2), R.id.tagName));

        // The cache holds an entry for Maps with score 2, display weight 1 and the FINE tag, and
        // it also holds an entry for Net.
        JSONObject maps = cached("com.api.maps");
        assertEquals(2, maps.getInt("score"));
        assertEquals(1, maps.getInt("display_weight"));
        assertEquals(FINE, maps.getJSONArray("tags").getString(0));
        assertNotNull(cached("com.api.net"));
    }

    /** Stops the stand-in and answers every request with the given status and body instead. */
    HttpsServer serve(int status, String body) throws Exception {
        ApiServer.stop();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 4);
        server.setHttpsConfigurator(new HttpsConfigurator(ApiServer.context()));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void serverData14FallsBackToTheCache() throws Exception {
        // Maps is audited, then a cache entry with display weight 3, the FINE tag and one warning
        // is written directly. After that the lookup runs three times against different server
        // answers.
        install("com.cache.maps", "Maps", false, FINE);
        startAudited(true);
        PackageSummary maps = audited("com.cache.maps");
        app.database.cacheResults(new JSONArray("[{\"package_name\":\"com.cache.maps\",\"canonical_hash\":\"h\","
                + "\"tags\":[\"" + FINE + "\"],\"app_warnings\":[{\"warning\":\"w\"}],\"display_weight\":3,"
                + "\"score\":0,\"email\":null}]"));
        try {
            // With no server listening, the query falls back to the cache and applies weight 3 and
            // the tag.
            ApiServer.stop();
            app.apiClient.queryPackages(Arrays.asList(maps));
            assertEquals(3, maps.displayWeight);
            assertArrayEquals(new String[] { FINE }, maps.tags);

            // The weight is reset to 0 before each round, so a 3 afterwards can only come from
            // that round's query.
            maps.displayWeight = 0;
            // A 500 answer also falls back to the cache; this round checks it through the warning
            // list.
            HttpsServer failing = serve(500, "{}");
            app.apiClient.queryPackages(Arrays.asList(maps));
            failing.stop(0);
            assertEquals(3, maps.displayWeight);
            assertArrayEquals(new String[] { "w" }, maps.warnings);

            maps.displayWeight = 0;
            // A 200 answer whose JSON has no result applies nothing and leaves the cached weight
            // of 3 unchanged.
            HttpsServer empty = serve(200, "{}");
            app.apiClient.queryPackages(Arrays.asList(maps));
            empty.stop(0);
            assertEquals("an answer without result applies nothing", 0, maps.displayWeight);
            assertEquals(3, cached("com.cache.maps").getInt("display_weight"));
        } finally {
            // ApiServer is restarted whether the assertions pass or fail, so the tests that follow
            // find it running.
            ApiServer.start();
        }
    }

    @Test
    public void serverData14SharingOffSendsNothing() throws Exception {
        // With sharing off, the audit writes no cache entry, and the details rows hide the needed
        // radio group.
        install("com.off.maps", "Maps", false, FINE);
        startAudited(false);
        assertNull(cached("com.off.maps"));
        openDetails(R.id.gpsBtn, 1, 0);
        View row = list(R.id.riskList, 1).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.permGroupNeeded).getVisibility());
    }
}
