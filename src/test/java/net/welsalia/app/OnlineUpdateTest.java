/*
 * Checks the plugin's online update path against a local HTTPS server started from
 * stubs/ReleaseServer.java, which serves whatever publish writes into target/downloads.
 * checkOnline fetches and validates app.json and must come first; downloadOnline then fetches the
 * APK into an install session, and commit with InstallerSession.says finishes the install as in
 * AppUpdaterTest. problem is also tested directly, to pin which field each bad manifest value is
 * blamed on.
 */
package net.welsalia.app;

import static android.content.pm.PackageInstaller.STATUS_SUCCESS;
import static net.welsalia.app.Page.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs against stubs/ReleaseServer.java, which serves target/downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerSession.class)
public class OnlineUpdateTest {

    /**
     * A relative path, so the server process and the tests share the folder as long as both run
     * from the same working directory.
     */
    private static final Path DOWNLOADS = Path.of("target/downloads");
    private static Process server;
    private Page page;

    @BeforeClass
    public static void startReleaseServer() throws Exception {
        Files.createDirectories(DOWNLOADS);
        // Runs the server's source file with this JVM's java launcher, passing the folder, the key
        // store and its password; all output goes to a log file.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/ReleaseServer.java", DOWNLOADS.toString(), "target/release.p12", "changeit")
            .redirectErrorStream(true).redirectOutput(Path.of("target/release-server.log").toFile()).start();
        // Tries up to 300 times, 100 ms apart, about 30 seconds in all, until a connection to port
        // 443 succeeds; if none does, the loop simply ends without an error.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopReleaseServer() {
        // Ends the server process after the last test.
        server.destroy();
    }

    @Before
    public void start() throws Exception {
        // Without app.json the server answers 404 until a test publishes one; the APK is left in
        // place and publish overwrites it.
        Files.deleteIfExists(DOWNLOADS.resolve("app.json"));
        page = new Page();
    }

    /** Puts an APK of length bytes and a manifest announcing it as size bytes on the server. */
    private static void publish(int length, int size, String versionName) throws Exception {
        byte[] apk = new byte[length];
        // Seeded by length, so equal lengths give the same bytes and the same checksum.
        new Random(length).nextBytes(apk);
        Files.write(DOWNLOADS.resolve("app-42.apk"), apk);
        // versionName is spliced in with its trailing comma, or as an empty string to leave it
        // out; size may differ from length to announce a wrong size.
        Files.writeString(DOWNLOADS.resolve("app.json"), "{\"versionCode\":42," + versionName
            + "\"apk\":\"app-42.apk\",\"size\":" + size + ",\"sha256\":\"" + Page.sha256(apk) + "\"}");
    }

    @Test
    public void checkOnlineAnnouncesTheRelease() throws Exception {
        publish(4096, 4096, "\"versionName\":\"4.2\",");
        JSONObject data = page.call("checkOnline", "{}").getJSONObject("data");
        assertEquals(42, data.getLong("versionCode"));
        assertEquals("4.2", data.getString("versionName"));
        assertEquals(4096, data.getLong("size"));
        publish(4096, 4096, "");
        // With no versionName in the manifest, the answer gives the versionCode as text.
        assertEquals("42", page.call("checkOnline", "{}").getJSONObject("data").getString("versionName"));
    }

    @Test
    public void downloadOnlineThenCommitInstalls() throws Exception {
        publish(200000, 200000, "");
        // checkOnline must keep the release before downloadOnline can use it.
        page.call("checkOnline", "{}");
        assertTrue(page.call("downloadOnline", "{}").getBoolean("success"));
        // downloadOnline has already filled the session, so only the commit and a status remain.
        String commit = InstallerSession.commit(page);
        InstallerSession.says(STATUS_SUCCESS, null, null);
        assertEquals("installed", page.answer(commit, 5000).getJSONObject("data").getString("status"));
    }

    @Test
    public void problemNamesTheFirstFieldThatFails() {
        // 64 lowercase hex characters, the only checksum form problem accepts.
        String sha = "0123456789abcdef".repeat(4);
        // After the edition prefix, the name may hold dots, underscores and hyphens.
        assertNull(OnlineUpdate.problem(1, "app-1.0_b.apk", 1024, sha, false));
        // MAX_SIZE itself is within range.
        assertNull(OnlineUpdate.problem(1, "agent-1.apk", AppUpdaterPlugin.MAX_SIZE, sha, true));
        // With every field bad, only the first one checked, versionCode, is named.
        assertEquals("versionCode", OnlineUpdate.problem(0, null, -1, null, false));
        assertEquals("apk", OnlineUpdate.problem(1, null, 1024, sha, false));
        // An agent- name is refused when the edition is not the agent's.
        assertEquals("apk", OnlineUpdate.problem(1, "agent-1.apk", 1024, sha, false));
        // A slash is outside the allowed characters, so a name cannot climb out of the downloads
        // folder.
        assertEquals("apk", OnlineUpdate.problem(1, "app-1/../x.apk", 1024, sha, false));
        assertEquals("size", OnlineUpdate.problem(1, "app-1.apk", 1023, sha, false));
        assertEquals("size", OnlineUpdate.problem(1, "app-1.apk", AppUpdaterPlugin.MAX_SIZE + 1, sha, false));
        assertEquals("sha256", OnlineUpdate.problem(1, "app-1.apk", 1024, sha.toUpperCase(), false));
        assertEquals("sha256", OnlineUpdate.problem(1, "app-1.apk", 1024, null, false));
    }

    @Test
    public void checkOnlineRefusesAMissingOrMalformedManifest() throws Exception {
        // No manifest exists yet, so the server's 404 is reported.
        assertEquals("could not reach release-server.example: HTTP 404", error(page.call("checkOnline", "{}")));
        // Announcing 1000 bytes fails the 1024-byte lower bound, and the refused manifest is not
        // kept for downloadOnline.
        publish(4096, 1000, "");
        assertEquals("release-server.example offered a malformed update (size)", error(page.call("checkOnline", "{}")));
        assertEquals("check for an update first", error(page.call("downloadOnline", "{}")));
    }

    @Test
    public void downloadOnlineRefusesAFileOfAnotherSize() throws Exception {
        // 5000 bytes are served against an announced 4096, so the download is refused and no
        // session is left to commit.
        publish(5000, 4096, "");
        page.call("checkOnline", "{}");
        assertEquals("download failed: the file is not the size release-server.example announced",
            error(page.call("downloadOnline", "{}")));
        assertEquals("no install in progress", error(page.call("commit", "{}")));
    }
}
