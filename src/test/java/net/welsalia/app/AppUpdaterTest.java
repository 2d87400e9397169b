/*
 * Drives the AppUpdater plugin through the same bridge messages a page sends, with Page posting
 * calls and reading answers, and InstallerSession acting as the system installer. An install test
 * begins a session with a size and lowercase SHA-256, writes Base64 chunks, then posts commit. The
 * tests expect the commit's answer only after InstallerSession.says sends a status, so they post
 * the commit, send a status, and then wait with answer. Error tests check the exact messages, and
 * several check that a refused or failed call leaves no installer session open.
 */
package net.welsalia.app;

import static android.content.pm.PackageInstaller.STATUS_FAILURE;
import static android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION;
import static android.content.pm.PackageInstaller.STATUS_SUCCESS;
import static net.welsalia.app.Page.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerSession.class)
public class AppUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test application's installer; tests count its sessions with getMySessions to see whether
     * the plugin opened, kept or abandoned one.
     */
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    private Page page;

    @Before
    public void start() throws Exception {
        // A fresh Page per test launches the activity anew, so each test gets its own activity and
        // bridge, and callbackIds start again at 1.
        page = new Page();
    }

    private static byte[] apk(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the bytes repeatable, so apk(2048) built twice has
        // the same content and the same SHA-256; tests rely on this when they pass
        // Page.sha256(apk(2048)) apart from the data they write.
        new Random(size).nextBytes(data);
        return data;
    }

    private void begin(int size, String sha256) throws Exception {
        // Asserts success, so call it only with a size and checksum the plugin accepts;
        // beginRefusesABadSizeOrChecksum posts its bad cases directly.
        assertTrue(page.call("begin", "{\"size\":" + size + ",\"sha256\":\"" + sha256 + "\"}").getBoolean("success"));
    }

    private JSONObject write(byte[] data, int from, int to) throws Exception {
        // from is inclusive and to is exclusive, so write(data, 0, 1024) sends exactly 1024 bytes
        // as one Base64 string.
        byte[] chunk = java.util.Arrays.copyOfRange(data, from, to);
        return page.call("write", "{\"data\":\"" + Base64.getEncoder().encodeToString(chunk) + "\"}");
    }

    /** begin, write in 1024-byte chunks, commit; returns the commit's callbackId. */
    private String install(byte[] data) throws Exception {
        begin(data.length, Page.sha256(data));
        for (int from = 0; from < data.length; from += 1024) {
            int to = Math.min(data.length, from + 1024);
            // Each answer reports the running total written, so for 3000 bytes the expected values
            // are 1024, 2048, then 3000 on the short last chunk.
            assertEquals(to, write(data, from, to).getJSONObject("data").getLong("written"));
        }
        // Posted rather than called, because the commit's answer waits for an installer status.
        return InstallerSession.commit(page);
    }

    @Test
    public void launcherStartsTheBridgeWithAppUpdater() {
        assertTrue(page.activity instanceof MainActivity);
        // The launcher intent resolved to MainActivity, whose onCreate registered the plugin under
        // the name AppUpdater.
        assertNotNull(page.activity.getBridge().getPlugin("AppUpdater"));
    }

    @Test
    public void infoTellsThePageAboutThisApp() throws Exception {
        // Set so that canInstall is expected to be true.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject data = page.call("info", "{}").getJSONObject("data");
        assertEquals(1, data.getLong("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
        assertFalse(data.getBoolean("agent"));
        assertTrue(data.getBoolean("canInstall"));
    }

    @Test
    public void openInstallSettingsLeadsToThePermissionPage() throws Exception {
        assertTrue(page.call("openInstallSettings", "{}").getBoolean("success"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The settings page is scoped to this package through a package: URI.
        assertEquals("package:net.welsalia.app", started.getDataString());
    }

    @Test
    public void installsAnUpdateThatThePageHandsIn() throws Exception {
        String commit = install(apk(3000));
        // The status reaches the plugin only through the receiver InstallerSession kept at commit,
        // and the message extra comes back in the answer.
        InstallerSession.says(STATUS_SUCCESS, "INSTALL_SUCCEEDED", null);
        JSONObject data = page.answer(commit, 5000).getJSONObject("data");
        assertEquals("installed", data.getString("status"));
        assertEquals("INSTALL_SUCCEEDED", data.getString("message"));
    }

    /**
     * Makes a confirmation intent resolvable to an activity in the given package with the given
     * ApplicationInfo flags, so a test can offer one that leads to a system app or to an ordinary
     * one.
     */
    private Intent confirmation(String packageName, int flags) {
        Intent intent = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".InstallStart";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        return intent;
    }

    @Test
    public void waitsForTheUsersConfirmationInASystemApp() throws Exception {
        String commit = install(apk(2048));
        InstallerSession.says(STATUS_PENDING_USER_ACTION, null, confirmation("com.example.other", 0));
        // A confirmation intent that resolves to a package without FLAG_SYSTEM is not started.
        assertNull(shadowOf(app).getNextStartedActivity());
        InstallerSession.says(STATUS_PENDING_USER_ACTION, null,
            confirmation("com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM));
        // With FLAG_SYSTEM on the resolving app, the intent is started.
        assertEquals("com.android.packageinstaller", shadowOf(app).getNextStartedActivity().getPackage());
        // Pending user action leaves the commit unanswered for these 300 ms; the failure status
        // sent next settles it.
        assertNull(page.answer(commit, 300));
        InstallerSession.says(STATUS_FAILURE, "INSTALL_FAILED_ABORTED", null);
        assertEquals("failed", page.answer(commit, 5000).getJSONObject("data").getString("status"));
    }

    @Test
    public void abortGivesUpTheInstall() throws Exception {
        begin(2048, Page.sha256(apk(2048)));
        assertTrue(page.call("abort", "{}").getBoolean("success"));
        // Abort leaves the installer with no session, and the plugin forgets the install too, so
        // the following write is refused.
        assertTrue(installer.getMySessions().isEmpty());
        assertEquals("no install in progress", error(write(apk(2048), 0, 1024)));
    }

    @Test
    public void destroyAbandonsTheSessionAndUnregistersTheReceiver() throws Exception {
        // No status is sent for this commit, so its session stays; the begin after it opens a
        // second one.
        install(apk(1024));
        begin(2048, Page.sha256(apk(2048)));
        Intent status = new Intent("net.welsalia.app.UPDATE_STATUS").setPackage(app.getPackageName());
        assertTrue(shadowOf(app).hasReceiverForIntent(status));
        assertEquals(2, installer.getMySessions().size());
        // Destroying the activity takes the session count from two to one and removes the receiver
        // for the status intent.
        page.controller.pause().stop().destroy();
        assertEquals(1, installer.getMySessions().size());
        assertFalse(shadowOf(app).hasReceiverForIntent(status));
    }

    @Test
    public void beginRefusesABadSizeOrChecksum() throws Exception {
        String sha = Page.sha256(apk(1024));
        // 1023 falls just below the accepted range and 209715201 just above it.
        assertEquals("bad size", error(page.call("begin", "{\"size\":1023,\"sha256\":\"" + sha + "\"}")));
        assertEquals("bad size", error(page.call("begin", "{\"size\":209715201,\"sha256\":\"" + sha + "\"}")));
        // Only lowercase hex is accepted, so the uppercase form of the same digest is refused.
        assertEquals("bad sha256", error(page.call("begin", "{\"size\":1024,\"sha256\":\"" + sha.toUpperCase() + "\"}")));
        assertTrue(installer.getMySessions().isEmpty());
    }

    @Test
    public void writeTakesOnlyTheAnnouncedBytes() throws Exception {
        byte[] data = apk(1024);
        assertEquals("no install in progress", error(write(data, 0, 1024)));
        begin(1024, Page.sha256(data));
        assertEquals("no data", error(page.call("write", "{}")));
        // A lone Base64 character cannot be decoded; the refusal also ends the install, as the
        // write on the next line shows.
        assertEquals("bad chunk", error(page.call("write", "{\"data\":\"A\"}")));
        assertEquals("no install in progress", error(write(data, 0, 1024)));
        begin(1024, Page.sha256(data));
        // The extra byte is refused in the write itself, before any commit.
        assertEquals("the download is larger than announced", error(write(apk(1025), 0, 1025)));
    }

    @Test
    public void commitSealsOnlyTheWholeAnnouncedUpdate() throws Exception {
        byte[] data = apk(2048);
        assertEquals("no install in progress", error(page.call("commit", "{}")));
        begin(2048, Page.sha256(data));
        write(data, 0, 1024);
        // Half of the announced 2048 bytes is not enough to commit.
        assertEquals("the download is incomplete", error(page.call("commit", "{}")));
        // The size matches the 2048 bytes written next, but the checksum is that of apk(1024), so
        // only the digest comparison fails.
        begin(2048, Page.sha256(apk(1024)));
        write(data, 0, 2048);
        assertEquals("checksum mismatch: the download is not the announced update", error(page.call("commit", "{}")));
        // Neither failed commit left a session open.
        assertTrue(installer.getMySessions().isEmpty());
    }
}
