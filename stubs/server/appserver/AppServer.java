// Stand-in for the app's server (https://app-server.example and https://roomie.example), which
// can't be had here: a small HTTPS server on this machine's port 443, started in the tests' JVM,
// whose hosts file points both names here. It serves the filter list from its data folder, keeps
// each device's FCM token and queues each device's pending notifications.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.OpenSSLProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {
    /** The data folder: GET /app/filters.gz serves filters.gz from here. */
    public static final File DATA = new File("target/server-data");
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, JSONArray> pending = new HashMap<>();
    private static HttpsServer server;

    private AppServer() {}

    /** Starts the server once in this JVM, with the key in the store that the JVM trusts. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // Under Robolectric, Conscrypt is the first provider, and the JDK's own TLS server then
        // fails its handshake.
        SSLContext tls = SSLContext.getInstance("TLS", new OpenSSLProvider());
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/app/filters.gz", AppServer::filters);
        s.createContext("/api/notify/fcm", AppServer::fcm);
        s.createContext("/api/notify/pending", AppServer::pending);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    /** The token last posted for a device, or null. */
    public static String token(String device) { return tokens.get(device); }

    /** Queues a notification for a device, as the server does when a partner joins or support replies. */
    public static synchronized void queue(String device, JSONObject item) {
        pending.computeIfAbsent(device, d -> new JSONArray()).put(item);
    }

    private static synchronized JSONArray take(String device) {
        JSONArray items = pending.remove(device);
        return items == null ? new JSONArray() : items;
    }

    private static void filters(HttpExchange x) throws IOException {
        File f = new File(DATA, "filters.gz");
        String since = x.getRequestHeaders().getFirst("If-Modified-Since");
        if (!f.isFile()) {
            x.sendResponseHeaders(404, -1);
        } else if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= f.lastModified() / 1000) {
            x.sendResponseHeaders(304, -1);
        } else {
            send(x, Files.readAllBytes(f.toPath()));
        }
        x.close();
    }

    private static void fcm(HttpExchange x) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            tokens.put(body.getString("device"), body.getString("token"));
            x.sendResponseHeaders(204, -1);
        } catch (JSONException e) {
            x.sendResponseHeaders(400, -1);
        }
        x.close();
    }

    private static void pending(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getQuery();
        String device = query != null && query.startsWith("device=") ? query.substring(7) : "";
        send(x, ("{\"items\":" + take(device) + "}").getBytes(StandardCharsets.UTF_8));
        x.close();
    }

    private static void send(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
    }
}
