/*
 * Exercises the update channel of MainActivity under Robolectric. A StubServer on port 443 serves
 * two APK files read from target/. Each test sends download, progress and install calls through
 * call() and checks three things: the reply, the APK and metadata files that UpdateManager keeps,
 * and the intents the activity starts. The sha field holds the SHA-256 of the announced APK, and
 * the tests expect a download to be refused when its URL, hash, build or size differs from what
 * they announce. download() waits until the reply is answered. update() returns at once, and the
 * busy check depends on that.
 */
package com.obsato.mifilial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import unnamed.ActivityBase.Reply;
import unnamed.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
    /**
     * Announced download address; the rejection test changes one part of it at a time.
     */
    private static final String URL = "https://updates.example/downloads/app.apk";
    private static StubServer server;
    private static byte[] apk;
    private static byte[] other;
    private static String sha;

    /**
     * Lowercase hex of the SHA-256 digest, the same form that is sent as sha256 and read back from
     * the metadata file.
     */
    private static String sha(byte[] content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Both files are read once per class and serve as the served content and as the source of
        // expected lengths and hashes, so they must exist before any test runs.
        apk = Files.readAllBytes(Paths.get("target/update.apk"));
        other = Files.readAllBytes(Paths.get("target/other.apk"));
        sha = sha(apk);
        server = new StubServer(443);
        server.addDownload("/downloads/app.apk", apk);
        server.addDownload("/downloads/other.apk", other);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private Reply update(String method, Object... arguments) {
        return call(MainActivity.UPDATE_CHANNEL, method, map(arguments));
    }

    /**
     * Waits on reply.answered because the download completes off the calling thread; callers can
     * then read result or errorCode directly.
     */
    private Reply download(String url, String hash, long build, long bytes) throws InterruptedException {
        Reply reply = update("download", "url", url, "sha256", hash, "build", build, "bytes", bytes);
        await(() -> reply.answered);
        return reply;
    }

    private UpdateManager files() {
        return new UpdateManager(activity);
    }

    @Test
    public void downloadKeepsAVerifiedUpdate() throws Exception {
        // Occupies UpdateManager.executor until hold.countDown(), so the first download cannot
        // complete before the second request is made, and the test expects that second request to
        // be refused with busy.
        CountDownLatch hold = new CountDownLatch(1);
        UpdateManager.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Reply reply = update("download", "url", URL, "sha256", sha, "build", 2, "bytes", apk.length);
        assertEquals("busy", update("download", "url", URL, "sha256", sha, "build", 2, "bytes", apk.length).errorCode);
        hold.countDown();
        await(() -> reply.answered);
        assertEquals(true, reply.result);
        // Once the download is complete, progress reports received equal to total, both as long
        // values of apk.length.
        assertEquals(map("received", (long) apk.length, "total", (long) apk.length), update("progress").result);
        assertEquals(apk.length, files().apkFile().length());
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(files().metadataFile().toPath())));
        assertEquals(2, metadata.getInt("build"));
        assertEquals(sha, metadata.getString("sha256"));
        // A later build 3 of the same file is expected to fail, and the kept APK is gone
        // afterwards; build 1, older than the kept build 2, fails too, both with the download
        // error code.
        assertEquals("download", download(URL, sha, 3, apk.length).errorCode);
        assertFalse(files().apkFile().exists());
        assertEquals("download", download(URL, sha, 1, apk.length).errorCode);
    }

    @Test
    public void downloadRejectsWhatIsNotTheAnnouncedUpdate() throws Exception {
        // First, as the test runtime keeps the first archive parsed at a path for that path.
        assertEquals("download", download("https://updates.example/downloads/other.apk", sha(other), 2, other.length).errorCode);
        // Each URL differs from URL in exactly one part: host, port, path or scheme. The URL is
        // passed as the assertion message so a failure names its case.
        String[] urls = {"https://other.example/downloads/app.apk", "https://updates.example:8443/downloads/app.apk",
                "https://updates.example/files/app.apk", "http://updates.example/downloads/app.apk"};
        for (String url : urls) {
            assertEquals(url, "download", download(url, sha, 2, apk.length).errorCode);
        }
        // Hash cases: a well-formed 64-digit hex value other than sha, then sha with its first
        // digit dropped (63 characters). The next call announces apk.length + 1 bytes for the
        // right file.
        assertEquals("download", download(URL, "0".repeat(64), 2, apk.length).errorCode);
        assertEquals("download", download(URL, sha.substring(1), 2, apk.length).errorCode);
        assertEquals("download", download(URL, sha, 2, apk.length + 1).errorCode);
        // None of the rejected downloads may leave an APK or metadata file behind.
        assertFalse(files().apkFile().exists() || files().metadataFile().exists());
    }

    @Test
    public void installOpensTheInstallerOnceAllowed() throws Exception {
        // Install before any download fails with the install code. After a download, it returns
        // permission and opens the unknown-sources settings screen until the package manager
        // reports that installs may be requested.
        assertEquals("install", update("install").errorCode);
        assertEquals(true, download(URL, sha, 2, apk.length).result);
        assertEquals("permission", update("install").result);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installer", update("install").result);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // The installer receives a content URI under the app's updates authority, not a file path,
        // together with the APK MIME type.
        assertEquals("content://com.obsato.mifilial.updates/updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}
