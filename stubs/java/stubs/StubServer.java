/*
 * Stand-in for the trip server and the update host: a small HTTPS server on loopback, with the
 * key of the keystore that the JVM trusts (javax.net.ssl.trustStore, stubs/server.p12, valid for
 * updates.example and localhost). It takes POST /trips/{id}/tracking/{session}/position and /stop
 * with a Bearer token: 200 for a trip and session that it was given with that token, 401 for
 * another token, 404 for an unknown trip or session, 410 for a session that was stopped and 400 for
 * a position without latitude and longitude. It
 * keeps every such request, and serves GET /downloads/NAME with its Content-Length.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer implements AutoCloseable {

    private static final Pattern TRACKING = Pattern.compile("/trips/(\\d+)/tracking/([^/]+)/(position|stop)");

    /**
     * One tracking request as it arrived.
     */
    public static final class Received {
        public final String path;
        public final String token;
        public final String body;

        Received(String path, String token, String body) {
            this.path = path;
            this.token = token;
            this.body = body;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> stopped = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /**
     * Listens on the loopback port (0 for any free one).
     */
    public StubServer(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        // The JDK's own TLS. Its first engine is made while the Android runtime's provider
        // (Conscrypt) stands aside: the JDK's TLS tables cannot be set up through that provider.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        Provider android = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (android != null) Security.insertProviderAt(android, 1);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void addTrip(int tripId, String sessionId, String token) {
        tokens.put(tripId + "/" + sessionId, token);
    }

    public void addDownload(String path, byte[] content) {
        downloads.put(path, content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher tracking = TRACKING.matcher(path);
        byte[] download = downloads.get(path);
        if ("GET".equals(exchange.getRequestMethod()) && download != null) {
            exchange.sendResponseHeaders(200, download.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(download);
            }
            return;
        }
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && tracking.matches()) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            received.add(new Received(path, token, new String(body, StandardCharsets.UTF_8)));
            String session = tracking.group(1) + "/" + tracking.group(2);
            String expected = tokens.get(session);
            if (expected == null) {
                status = 404;
            } else if (!expected.equals(token)) {
                status = 401;
            } else if (stopped.contains(session)) {
                status = 410;
            } else if (tracking.group(3).equals("position") && !isPosition(body)) {
                status = 400;
            } else {
                status = 200;
                if (tracking.group(3).equals("stop")) stopped.add(session);
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static boolean isPosition(byte[] body) {
        try {
            JSONObject position = new JSONObject(new String(body, StandardCharsets.UTF_8));
            return position.has("latitude") && position.has("longitude");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
