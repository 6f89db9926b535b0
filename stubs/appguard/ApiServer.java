// Stand-in for the app's remote API (api.appguard.example), which can't be had here: a small
// HTTPS server on 127.0.0.1:443 that keeps the app's log entries and answers its package queries
// from them. The test JVM points the API's name at it (stubs/hosts) and trusts its key (stubs/api.p12).
package appguard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static HttpsServer server;

    /** Package name, then device, then its latest trust vote. */
    private static final Map<String, Map<String, Integer>> trust = new HashMap<>();
    /** Package name, then permission, then device, then whether that device finds it needed. */
    private static final Map<String, Map<String, Map<String, Boolean>>> necessity = new HashMap<>();
    /** Package name, then the distinct "protocol port address" of its open ports. */
    private static final Map<String, LinkedHashSet<String>> ports = new HashMap<>();
    /** Package name and version, then each hash sent for them with its count. */
    private static final Map<String, Map<String, Integer>> hashes = new HashMap<>();

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/v1/q", exchange -> answer(exchange, true));
        server.createContext("/v1/l", exchange -> answer(exchange, false));
        server.start();
    }

    /** The server's TLS, with its key from stubs/api.p12, which the test JVM also trusts. */
    public static SSLContext context() throws Exception {
        // The JDK's TLS sets up its curves once, through the first provider; under Robolectric that
        // is Conscrypt, which can't, so the server's TLS is set up without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null)
            Security.removeProvider("Conscrypt");
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
            return ssl;
        } finally {
            if (conscrypt != null)
                Security.insertProviderAt(conscrypt, 1);
        }
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange, boolean query) throws IOException {
        int status = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            String device = request.getJSONObject("account").getString("device_sig");
            reply = query ? query(request.getJSONArray("query")) : log(device, request.getJSONArray("log"));
        } catch (RuntimeException | JSONException e) {
            status = 400;
            reply = "{}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String log(String device, JSONArray entries) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject payload = entry.getJSONObject("payload");
            String name = payload.getJSONObject("package").getString("package_name");
            switch (entry.getString("code")) {
            case "trust_change":
                trust.computeIfAbsent(name, k -> new HashMap<>()).put(device, payload.getInt("trust_change"));
                break;
            case "necessary_change":
                necessity.computeIfAbsent(name, k -> new HashMap<>())
                        .computeIfAbsent(payload.getString("permission"), k -> new HashMap<>())
                        .put(device, payload.getBoolean("necessary"));
                break;
            case "open_port":
                JSONObject port = payload.getJSONObject("open_port");
                ports.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(
                        port.getString("protocol") + " port " + port.getInt("port") + " to " + port.getString("address"));
                break;
            default:
                throw new JSONException("unknown log code " + entry.getString("code"));
            }
        }
        return "{}";
    }

    private static synchronized String query(JSONArray packages) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            String name = p.getString("package_name");
            Map<String, Integer> sent = hashes.computeIfAbsent(name + "@" + p.get("version_label"), k -> new HashMap<>());
            sent.merge(p.getString("hash"), 1, Integer::sum);
            String canonical = null;
            for (Map.Entry<String, Integer> hash : sent.entrySet())
                if (canonical == null || hash.getValue() > sent.get(canonical))
                    canonical = hash.getKey();

            Map<String, Integer> notNeeded = new HashMap<>();
            for (Map.Entry<String, Map<String, Boolean>> perm : necessity.getOrDefault(name, new HashMap<>()).entrySet())
                for (boolean needed : perm.getValue().values())
                    if (!needed)
                        notNeeded.merge(perm.getKey(), 1, Integer::sum);
            List<String> tags = new ArrayList<>(notNeeded.keySet());
            tags.sort((a, b) -> notNeeded.get(b) - notNeeded.get(a));
            int votes = 0;
            for (int count : notNeeded.values())
                votes += count;

            JSONArray warnings = new JSONArray();
            for (String port : ports.getOrDefault(name, new LinkedHashSet<>()))
                warnings.put(new JSONObject().put("warning", "Opens " + port));

            double score = 0;
            Map<String, Integer> trusts = trust.getOrDefault(name, new HashMap<>());
            for (int vote : trusts.values())
                score += vote / (double) trusts.size();

            result.put(new JSONObject()
                    .put("package_name", name)
                    .put("canonical_hash", canonical)
                    .put("tags", new JSONArray(tags))
                    .put("app_warnings", warnings)
                    .put("display_weight", warnings.length() + votes)
                    .put("score", score)
                    .put("email", JSONObject.NULL));
        }
        return new JSONObject().put("result", result).toString();
    }
}
