/*
 * Sends JSON requests over HTTPS for the app and fills package summaries from the replies. Every
 * request starts from buildRequestBase, which carries the client name and version plus the device
 * signature and per-install token set up in the constructor. Trust, necessity and open-port
 * reports are wrapped by queueLog and posted on a separate SendLogThread. queryPackages posts on
 * the calling thread, caches results or falls back to cached ones, then writes server fields and
 * locally saved trust and settings into the given PackageSummary objects. Each public report or
 * query method does nothing unless data sharing is enabled.
 */
package com.ellelix.android;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.ellelix.privacyapp.R;
import com.ellelix.android.packages.PackageSummary;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    ElleLixApplication app;
    AppDatabase cache;
    MessageDigest sha1Digest;
    MessageDigest sha256Digest;

    /**
     * deviceSig is the Base64 SHA-256 of ANDROID_ID and authToken a random per-install token; both
     * go into every request's account block.
     */
    String deviceSig;
    String authToken;

    String versionName;
    String appName;

    public ApiClient(final ElleLixApplication app){
        super();
        this.app = app;
        this.cache = app.database;
        final String androidId;
        final SharedPreferences prefs;

        // appName also names the SharedPreferences file that holds the token, so a different
        // app_name string resource reads a different file and gets a fresh token.
        appName = this.app.getResources().getString(R.string.app_name);
        try {
            // Reads this package's versionName; if the lookup fails the client version is sent as
            // "Unknown".
            versionName = this.app.getPackageManager()
                            .getPackageInfo(this.app.getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException ex){ versionName = "Unknown"; }


        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
            sha256Digest = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException ex){
            Log.e("ApiClient", "Couldn't create message digest object");
            ex.printStackTrace();
            return;
        }

        // Only the SHA-256 digest of ANDROID_ID is kept and sent, not the raw id.
        androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceSig = hash(sha256Digest, androidId);

        prefs = app.getSharedPreferences(appName, app.MODE_PRIVATE);
        // The token is generated once and persisted, so later constructions read the saved value
        // and requests keep the same token; apply() writes the preference asynchronously.
        authToken = prefs.getString("authToken", null);
        if(authToken == null){
            authToken = generateToken();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("authToken", authToken);
            editor.apply();
        }
    }

    /**
     * digest() also resets the shared MessageDigest, so each call starts fresh. DEFAULT flags wrap
     * lines and end the text with a newline; a 32-byte SHA-256 gives 44 characters plus that
     * newline.
     */
    private String hash(final MessageDigest digest, final String source){
        digest.update(source.getBytes());
        return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
    }

    /**
     * Builds a new object on each call with client {name, version} and account {device_sig,
     * token}; callers then add their "log" or "query" field.
     */
    private JSONObject buildRequestBase() throws JSONException{

        JSONObject clientInfo;
        JSONObject accountInfo;
        JSONObject request;

        request = new JSONObject();

        clientInfo = new JSONObject();
        clientInfo.put("name", appName);
        clientInfo.put("version", versionName);

        request.put("client", clientInfo);

        accountInfo = new JSONObject();
        accountInfo.put("device_sig", deviceSig);
        accountInfo.put("token", authToken);

        request.put("account", accountInfo);

        return request;
    }

    /**
     * Returns the parsed response only for status 200 with a non-empty JSON body. For any other
     * status, an I/O or JSON failure, or an empty body it returns null. The connection is
     * disconnected in every case.
     */
    JSONObject post(final String endpoint, final JSONObject body){
        URL url;
        HttpsURLConnection con = null;
        OutputStream output;
        InputStream buffer;
        Scanner scanner;
        String responseString;
        JSONObject response = null;
        int statusCode;
        int bodyLen = 0;
        byte[] bodyBytes;
        try {
            url = new URL(endpoint);
            // The length is taken from the encoded bytes, not the string length, because
            // fixed-length streaming mode expects exactly this many bytes to be written.
            bodyBytes = body.toString().getBytes();
            bodyLen = bodyBytes.length;

            con = (HttpsURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(bodyLen);
            // Connect and read may each wait up to 5000 ms, so one call can block its thread for
            // several seconds.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            output = con.getOutputStream();
            output.write(bodyBytes);

            statusCode = con.getResponseCode();
            if(statusCode == 200) {
                buffer = new BufferedInputStream(con.getInputStream());
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body throws NoSuchElementException, which is caught
                // below and leaves response null.
                scanner = new Scanner(buffer, "UTF-8").useDelimiter("\\A");
                responseString = scanner.next();
                response = new JSONObject(responseString);
            }
            else {
                Log.w("ApiClient", "Received status code " + statusCode + " on request");
            }
        }
        catch (IOException ex){
            Log.e("ApiClient", "Failed to process API request");
            ex.printStackTrace();
        }
        catch (JSONException ex){
            Log.e("ApiClient", "Failed to interpret API response");
            ex.printStackTrace();
        }
        catch (NoSuchElementException ex){
            //No response body, ignore exception
        }
        finally {
            if(con != null) con.disconnect();
        }
        return response;
    }

    /**
     * logTypes and logEntries are parallel arrays, with entry i pairing logTypes[i] and
     * logEntries[i], so logEntries must be at least as long as logTypes. The post runs on a new
     * SendLogThread, so this returns before anything is sent and the reply is dropped.
     */
    private void queueLog(final String[] logTypes, final JSONObject[] logEntries) throws JSONException{
        JSONObject request;
        JSONArray logArray;
        JSONObject entry;

        request = buildRequestBase();
        logArray = new JSONArray();

        for(int i=0; i<logTypes.length; i++){
            entry = new JSONObject();
            entry.put("code", logTypes[i]);
            entry.put("payload", logEntries[i]);
            logArray.put(entry);
        }

        request.put("log", logArray);
        new SendLogThread(this, request).start();
    }

    /**
     * 32 random bytes encode to 44 Base64 characters (ceil(32/3)*4 = 44), plus the trailing
     * newline that DEFAULT adds.
     */
    private String generateToken(){
        SecureRandom rand = new SecureRandom();
        byte[] bytes = new byte[32];
        rand.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Identifies a package by name, versionCode (sent under version_label) and file hash, the same
     * three fields queryPackages sends.
     */
    private JSONObject packageJson(final PackageSummary p) throws JSONException{
        JSONObject out = new JSONObject();
        out.put("package_name", p.packageName);
        out.put("version_label", p.versionCode);
        out.put("hash", p.fileHash);
        return out;
    }

    /**
     * Sends the target's current trust value as a trust_change log. Nothing is sent when sharing
     * is off or the JSON cannot be built.
     */
    public void reportTrustChange(final PackageSummary target){
        final JSONObject entry;

        if(app.isDataSharingEnabled()) {
            try {
                entry = new JSONObject();
                entry.put("package", packageJson(target));
                entry.put("trust_change", target.trust);
                queueLog(new String[]{"trust_change"}, new JSONObject[]{entry});
            } catch (JSONException ex) {
                Log.e("ApiClient", "Couldn't create trust state logging request");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Logs a necessary_change that carries the package identity, the permission name and its
     * necessity as a boolean.
     */
    public void reportPermissionNecessity(final PackageSummary target, final String permissionName){
        final JSONObject entry;
        if(app.isDataSharingEnabled()) {
            try {
                entry = new JSONObject();
                entry.put("package", packageJson(target));
                entry.put("permission", permissionName);
                // Unboxing throws if the permission has no necessity entry; true only when the
                // stored value is 1.
                entry.put("necessary", (int) target.necessity.get(permissionName) == 1);
                queueLog(new String[]{"necessary_change"}, new JSONObject[]{entry});
            } catch (JSONException ex) {
                Log.e("ApiClient", "Couldn't create permission necessity logging request");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fills the given summaries in place. Server or cached result fields are applied first, then
     * locally saved trust and necessity, which are applied even when the query fails. Blocks on
     * the network call.
     */
    public void queryPackages(final List<PackageSummary> targets){
        JSONObject queryBody;
        JSONArray queryArray;
        JSONObject targetObj;
        HashMap<String, PackageSummary> targetMap;
        JSONObject responseBody;
        JSONArray results;
        JSONObject target;
        PackageSummary application;
        JSONArray tagList;
        JSONArray warningArray;
        JSONObject warning;
        Cursor localData;
        String resultHash;
        String settingsJson;
        JSONObject settingsObject;
        JSONObject necessaryObject;
        Iterator<String> itr;
        String key;


        if(app.isDataSharingEnabled()) {
            // targetMap matches results back to summaries by package name. With duplicate names
            // the later summary holds the map entry, though both are sent in the query.
            targetMap = new HashMap<>();
            responseBody = null;
            try {
                queryBody = buildRequestBase();
                queryArray = new JSONArray();

                for (PackageSummary p : targets) {
                    targetObj = new JSONObject();
                    targetObj.put("package_name", p.packageName);
                    targetObj.put("version_label", p.versionCode);
                    targetObj.put("hash", p.fileHash);
                    queryArray.put(targetObj);
                    targetMap.put(p.packageName, p);
                }

                queryBody.put("query", queryArray);
                responseBody = post("https://api.appguard.example/v1/q", queryBody);
                // A fresh result list replaces the cache. When post returns null the last cached
                // list is used, so the fields set below may be stale.
                if (responseBody != null) {
                    results = responseBody.getJSONArray("result");
                    cache.cacheResults(results);
                } else {
                    results = cache.getCachedResults();
                }

                for (int i = 0; i < results.length(); i++) {
                    target = results.getJSONObject(i);
                    application = targetMap.get(target.getString("package_name"));

                    // Results for packages outside this call's targets are skipped.
                    if (application != null) {

                        resultHash = target.getString("canonical_hash");

                            application.canonicalHash = resultHash;
                            application.displayWeight = target.getInt("display_weight");
                            tagList = target.getJSONArray("tags");
                            application.tags = new String[tagList.length()];

                            for (int j = 0; j < application.tags.length; j++) {
                                application.tags[j] = tagList.getString(j);
                            }

                            warningArray = target.getJSONArray("app_warnings");
                            application.warnings = new String[warningArray.length()];

                            for (int j = 0; j < application.warnings.length; j++) {
                                warning = warningArray.getJSONObject(j);
                                application.warnings[j] = warning.getString("warning");
                            }


                            target.getString("score");

                            String email = target.getString("email");

                            // The literal text "null" is stored as a Java null email.
                            if (email.equals("null")) {
                                email = null;
                            }
                            application.email = email;

                        }
                    }

                }
                catch(JSONException ex){
                    Log.e("ApiClient", "Couldn't process query");
                    ex.printStackTrace();
                }

                localData = cache.getAppLocalCursor();
                // Local rows override server data. A non-null trust column replaces trust, and a
                // non-null settings column replaces the whole necessity map with its "necessary"
                // object, the shape PermissionAdapter.saveNecessity writes.
                while (localData.moveToNext()) {

                    application = targetMap.get(localData.getString(localData.getColumnIndex("package_name")));

                    if (application != null) {
                        if (!localData.isNull(localData.getColumnIndex("trust"))) {
                            application.trust = localData.getInt(localData.getColumnIndex("trust"));
                        }
                        if (!localData.isNull(localData.getColumnIndex("settings"))) {
                            settingsJson = localData.getString(localData.getColumnIndex("settings"));
                            try {
                                settingsObject = new JSONObject(settingsJson);
                                necessaryObject = settingsObject.getJSONObject("necessary");
                                // Local settings replace any necessity choices the summary already held.
                                application.necessity.clear();
                                itr = necessaryObject.keys();
                                while (itr.hasNext()) {
                                    key = itr.next();
                                    application.necessity.put(key, necessaryObject.getInt(key));
                                }
                            } catch (JSONException ex) {
                                Log.e("ApiClient", "Couldn't convert settings to JSON object.");
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                localData.close();
            }
        }

    /**
     * Sends one open_port entry per connection in a single log request. For example, 3 connections
     * give one request whose log array has 3 entries, each repeating the package identity. With no
     * connections no request is made.
     */
    public void reportOpenPorts(final PackageSummary source){
        final UidStats target;
        NetConnection conn;
        int count;
        String[] logTypes;
        JSONObject[] logEntries;
        JSONObject entry;

        if(app.isDataSharingEnabled()) {
            target = source.uidStats;
            count = target.connections.size();

            if (count != 0) {
                logTypes = new String[count];
                logEntries = new JSONObject[count];

                try {
                    for (int i = 0; i < count; i++) {
                        conn = (NetConnection) target.connections.get(i);

                        logTypes[i] = "open_port";
                        entry = new JSONObject();
                        entry.put("package", packageJson(source));
                        JSONObject temp = new JSONObject();
                        temp.put("protocol", conn.protocol);
                        temp.put("port", conn.remotePort);
                        temp.put("address", conn.remoteAddress.getHostAddress());
                        entry.put("open_port", temp);

                        logEntries[i] = entry;
                    }
                    queueLog(logTypes, logEntries);
                } catch (JSONException ex) {
                    Log.e("ApiClient", "Couldn't create traffic logging request");
                    ex.printStackTrace();
                }
            }
        }
    }
}
