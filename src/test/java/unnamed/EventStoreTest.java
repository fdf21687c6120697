/*
 * Covers the event store and its upload path under Robolectric. The transaction test runs
 * CallbackHandler transactions on a DatabaseHelper database whose clock always returns 42, then
 * checks cleanup and per-context scheduling. The upload tests start a JDK HttpServer on a free
 * loopback port. They record the gunzipped request body and selected headers in request, and
 * answer with a chosen status, optional gzip and extra headers. upload() builds a BackendConfig
 * whose encoders write EncodedPayload, StorageMetricsHolder and Priority as JSON, falling back to
 * FAIL for other types. The last test checks the bytes ValueWriter produces through a protobuf
 * encoder context.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    /**
     * Fallback encoder for types found in neither map. It throws, and an upload whose payload
     * reaches it is expected to return code 400.
     */
    private static final Encoder FAIL = (value, context) -> {
        throw new EncodingException("No encoder for " + value.getClass());
    };
    /**
     * EncodedPayload writes its requests list under logRequest; StorageMetricsHolder uses the
     * shared StorageMetricsEncoder instance.
     */
    private static final Map<Class<?>, Encoder> OBJECTS = Map.of(
            EncodedPayload.class, (value, context) -> ((ObjectEncoderContext) context)
                    .add(new FieldDescriptor("logRequest", Map.of()), ((EncodedPayload) value).requests),
            StorageMetricsHolder.class, StorageMetricsEncoder.instance);
    /**
     * Priority values are written as their name string, for example HIGHEST.
     */
    private static final Map<Class<?>, Encoder> VALUES = Map.of(
            Priority.class, (value, context) -> ((ValueEncoderContext) context).add(value.toString()));

    /**
     * A payload with no requests, for tests that only care about the response.
     */
    private static final EncodedPayload EMPTY = new EncodedPayload(List.of());
    private final Map<String, String> request = new HashMap<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Port 0 lets the system pick a free port. headers holds name and value pairs in turn, so its
     * length must be even.
     */
    private URL serve(int status, boolean gzip, String body, String... headers) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is always read through GZIPInputStream, so any upload reaching this handler
            // must be gzip-compressed or reading it fails.
            request.put("body", new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes()));
            for (String name : List.of("Cookie", "X-Goog-Api-Key", "Content-Encoding", "Content-Type")) {
                request.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            if (gzip) exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // A response length of 0 selects chunked transfer, so the body can be written, gzipped
            // or not, without knowing its size.
            exchange.sendResponseHeaders(status, 0);
            // Closing the stream ends the body, and in the gzip case also writes the GZIP trailer.
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        server.start();
        return new URL("http://localhost:" + server.getAddress().getPort() + "/log");
    }

    private static BackendResponse upload(URL url, Object payload, String cookie, String key) throws Exception {
        // Each call builds a fresh config and handler, so nothing set up for one upload carries
        // into the next.
        BackendConfig config = new BackendConfig(5000, new EncoderHolder(new EncoderConfig(OBJECTS, VALUES, FAIL, true)));
        return new CallbackHandler(0, config).sendRequest(new UploadRequest(url, payload, cookie, key));
    }

    @Test
    public void transactionsClearDropsAndScheduleEachContextAfterCommit() {
        // The clock supplier returns 42, the value expected in last_metrics_upload_ms after the
        // kind-11 transaction.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "events.db", () -> 42L);
        SQLiteDatabase db = helper.getDatabase();
        // A dropped-event row that the kind-11 transaction is expected to delete.
        db.execSQL("INSERT INTO log_event_dropped VALUES ('a', 1, 3)");
        new CallbackHandler(11, new EventStore(helper)).runTransaction();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "log_event_dropped"));
        assertEquals(42, DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null));

        // Three contexts: cct and plain have events, idle has none. The base64 extras stored on
        // context 1 are expected back as the decoded byte array {7}.
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 2, ?), (2, 'plain', 0, NULL), (3, 'idle', 1, NULL)",
                new Object[]{Base64.encodeToString(new byte[]{7}, 0)});
        db.execSQL("INSERT INTO events (context_id) VALUES (1), (1), (2)");
        List<EventRecord> scheduled = new ArrayList<>();
        // The scheduler asserts it runs outside the transaction, so scheduling must happen only
        // after commit, and always with attempt 1.
        Scheduler scheduler = (record, attempt, force) -> {
            assertFalse(db.inTransaction());
            assertEquals(1, attempt);
            scheduled.add(record);
        };
        new CallbackHandler(0, new UploadRequest(helper, scheduler, null, null)).runTransaction();
        // Scheduling is per context with events, not per event: context 1 has two events but
        // yields one record, and idle yields none.
        assertEquals(2, scheduled.size());
        scheduled.sort(Comparator.comparing(record -> record.backendName));
        EventRecord cct = scheduled.get(0);
        EventRecord plain = scheduled.get(1);
        // The stored value 2 comes back as HIGHEST and 0 as DEFAULT; a NULL extras column stays
        // null.
        assertEquals(Priority.HIGHEST, cct.priority);
        assertArrayEquals(new byte[]{7}, cct.extras);
        assertEquals(Priority.DEFAULT, plain.priority);
        assertNull(plain.extras);
    }

    @Test
    public void uploadSendsGzippedJsonAndReadsTheAnswer() throws Exception {
        // Set-Cookie carries several attributes, and the response cookie is expected to be the
        // text after the first NID=, which here is xyz=abc.
        URL url = serve(200, true, "{\"nextRequestWaitMillis\":\"1500\"}", "Set-Cookie", "a=1; NID=xyz=abc; Path=/");
        List<Object> items = List.of("a", 1, Priority.HIGHEST, new StorageMetricsHolder(null), new StorageMetricsHolder(2));
        BackendResponse response = upload(url, new EncodedPayload(items), "c1", "k1");
        // A holder with a null metric encodes as an empty object and one holding 2 as
        // storageMetrics 2. The given cookie goes out as NID=c1 and the key in X-Goog-Api-Key.
        String json = "{\"logRequest\":[\"a\",1,\"HIGHEST\",{},{\"storageMetrics\":2}]}";
        assertEquals(Map.of("body", json, "Cookie", "NID=c1", "X-Goog-Api-Key", "k1",
                "Content-Encoding", "gzip", "Content-Type", "application/json"), request);
        assertEquals(200, response.code);
        // nextRequestWaitMillis arrives as the string 1500 and is read as the number 1500. The
        // next test sends it as a bare number 7.
        assertEquals(1500, response.nextRequestMillis);
        assertEquals("xyz=abc", response.cookie);
    }

    @Test
    public void uploadOutcomes() throws Exception {
        BackendResponse plain = upload(serve(200, false, "{\"nextRequestWaitMillis\":7}"), EMPTY, null, null);
        assertEquals(7, plain.nextRequestMillis);
        assertNull(plain.cookie);
        // With a null cookie and key, neither header is sent.
        assertNull(request.get("Cookie"));
        assertNull(request.get("X-Goog-Api-Key"));
        // Each serve() replaces server, so the previous one is stopped first; the @After hook
        // stops whichever one is current at the end.
        stopServer();
        // A 307 with a Location header yields that URL as redirect, while the 503 below yields its
        // code and no redirect.
        BackendResponse moved = upload(serve(307, false, "", "Location", "http://localhost/next"), EMPTY, null, null);
        assertEquals(new URL("http://localhost/next"), moved.redirect);
        stopServer();
        BackendResponse failed = upload(serve(503, false, "busy"), EMPTY, null, null);
        assertEquals(503, failed.code);
        assertNull(failed.redirect);
        assertEquals(400, upload(serve(200, false, "{}"), new EncodedPayload(List.of(new Object())), null, null).code);
        // Captures the URL of a server that is then stopped, so the connection fails and the
        // upload is expected to report 500.
        URL closed = new URL("http://localhost:" + server.getAddress().getPort() + "/log");
        stopServer();
        assertEquals(500, upload(closed, EMPTY, null, null).code);
    }

    @Test
    public void protobufValues() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // key must be set before the first add, because it decides the field the value is written
        // under.
        ValueWriter writer = new ValueWriter(new ProtobufDataEncoderContext(out));
        writer.key = StorageMetricsEncoder.storageMetricsKey;
        writer.add("hi");
        // After writer has written a value, a second add on it throws, so the boolean needs a new
        // ValueWriter over the same context.
        assertThrows(EncodingException.class, () -> writer.add(true));
        ValueWriter flag = new ValueWriter(new ProtobufDataEncoderContext(out));
        flag.key = writer.key;
        flag.add(true);
        assertArrayEquals(new byte[]{0x0A, 2, 'h', 'i', 0x08, 1}, out.toByteArray());
        ValueWriter inline = new ValueWriter(new ProtobufDataEncoderContext(out));
        inline.key = writer.key;
        // With inline set, adding the empty string writes nothing, so the collected bytes stay the
        // same.
        inline.inline = true;
        inline.add("");
        assertArrayEquals(new byte[]{0x0A, 2, 'h', 'i', 0x08, 1}, out.toByteArray());
    }
}
