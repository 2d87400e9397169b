/*
 * Installs an update of the running app through a PackageInstaller session whose state lives in
 * the plugin's fields. The page either calls begin, then write repeatedly, then commit, or calls
 * checkOnline to store a validated manifest entry and then downloadOnline to stream that APK into
 * a session on a background thread before calling commit. Every byte is counted against the
 * announced size and fed into a SHA-256 digest, and commit seals the session only when both match.
 * Methods synchronized on the plugin instance guard the shared fields, and abandon resets them
 * after any failure.
 */
package net.welsalia.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Installs an update of this app through the system PackageInstaller.
 *
 * Flow: begin (size + SHA-256), write the APK sequentially in chunks (or let
 * downloadOnline fetch it), commit. The result arrives by broadcast once the
 * install has completed.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    /**
     * The action string must be the same in commit's PendingIntent and in listen's IntentFilter,
     * and the intent is bound to this package.
     */
    private static final String ACTION = "net.welsalia.app.UPDATE_STATUS";
    /**
     * The upper bound is 200 * 1024 * 1024 = 209,715,200 bytes; begin also requires at least 1024.
     */
    static final long MAX_SIZE = 200L * 1024 * 1024;

    /**
     * begin/start, write, downloadOnline, commit and abandon share this state under the instance
     * lock; a non-null out means an install is accepting bytes.
     */
    private PackageInstaller.Session session;
    private int sessionId = -1;
    private OutputStream out;
    private MessageDigest digest;
    /**
     * written counts bytes sent to both out and digest; it must never exceed expectedSize, and
     * commit requires equality.
     */
    private long expectedSize;
    private long written;
    private String expectedSha;
    /**
     * The call kept alive by commit until the receiver gets a final status for pendingSession.
     */
    private PluginCall pendingCommit;
    private int pendingSession = -1;
    private BroadcastReceiver receiver;

    @PluginMethod
    public void info(PluginCall call) {
        JSObject result = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists from API 28, so older devices fall back to the int
            // versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            result.put("versionCode", code);
            result.put("versionName", pi.versionName);
            result.put("agent", Edition.AGENT);
        } catch (PackageManager.NameNotFoundException e) {
            call.reject("cannot read this app's version");
            return;
        }
        // Tells the page whether install permission is granted; openInstallSettings leads to the
        // page that grants it.
        result.put("canInstall", getContext().getPackageManager().canRequestPackageInstalls());
        call.resolve(result);
    }

    /** Opens the system page where "allow installing apps" is granted. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName()));
        // NEW_TASK lets startActivity work from a context that need not be an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public synchronized void begin(PluginCall call) {
        // Any earlier session is discarded first, so a second begin restarts the install from zero
        // bytes.
        abandon();
        // optLong yields -1 when size is missing, which the range check rejects.
        long size = call.getData().optLong("size", -1);
        String sha256 = call.getString("sha256");
        if (size < 1024 || size > MAX_SIZE) { call.reject("bad size"); return; }
        // Only lowercase hex passes, matching what hex() produces at commit.
        if (sha256 == null || !sha256.matches("^[0-9a-f]{64}$")) { call.reject("bad sha256"); return; }
        try {
            start(size, sha256);
            call.resolve();
        } catch (Exception e) {
            // start may have created and opened a session before failing, so it is released here.
            abandon();
            call.reject("could not start the install: " + e.getMessage());
        }
    }

    /** Opens a session and prepares the checked write state. */
    private void start(long size, String sha256) throws Exception {
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        params.setAppPackageName(getContext().getPackageName());
        params.setSize(size);
        // openWrite reserves one entry of exactly size bytes at offset 0 in the freshly created
        // session.
        sessionId = installer.createSession(params);
        session = installer.openSession(sessionId);
        out = session.openWrite("base.apk", 0, size);
        // Digest and counters are reset together with the stream, so data from earlier attempts
        // never enters this hash.
        digest = MessageDigest.getInstance("SHA-256");
        expectedSize = size;
        expectedSha = sha256;
        written = 0;
    }

    /**
     * Fetches the update manifest and validates every field before the
     * announced release is remembered.
     */
    @PluginMethod
    public void checkOnline(PluginCall call) {
        // The connection and reads block, so they run on a new thread that resolves or rejects the
        // call itself.
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                // readAll caps the manifest at 16 * 1024 = 16,384 bytes before it is parsed as
                // UTF-8 JSON.
                con = open(OnlineUpdate.manifest(false));
                JSONObject m = new JSONObject(new String(readAll(con, 16 * 1024), StandardCharsets.UTF_8));
                long code = m.optLong("versionCode", -1);
                String apk = m.optString("apk", null);
                String sha = m.optString("sha256", null);
                long size = m.optLong("size", -1);
                // problem returns null when every field passes; any other string becomes part of
                // the rejection message.
                String problem = OnlineUpdate.problem(code, apk, size, sha, false);
                if (problem != null) {
                    call.reject("release-server.example offered a malformed update (" + problem + ")");
                    return;
                }
                // Remember the validated asset so downloadOnline cannot be fed another
                // URL or hash by the page.
                synchronized (AppUpdaterPlugin.this) {
                    onlineApk = apk;
                    onlineSha = sha;
                    onlineSize = size;
                }
                // Only code, name and size go back to the page; the apk name and hash stay native.
                JSObject result = new JSObject();
                result.put("versionCode", code);
                // versionName falls back to the decimal code, so code 42 gives "42".
                result.put("versionName", m.optString("versionName", String.valueOf(code)));
                result.put("size", size);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("could not reach release-server.example: " + e.getMessage());
            } finally {
                if (con != null) con.disconnect();
            }
        }).start();
    }

    /**
     * Written by checkOnline and read by downloadOnline under the instance lock; a null onlineApk
     * means no check has succeeded yet.
     */
    private String onlineApk;
    private String onlineSha;
    private long onlineSize;

    /**
     * Downloads the update checkOnline just announced, straight into the
     * installer session. No remote URL or checksum is ever taken from the page:
     * the file comes from the fixed download location, its size is checked while
     * writing and its hash at commit.
     */
    @PluginMethod
    public void downloadOnline(PluginCall call) {
        final String apk;
        final String sha;
        final long size;
        // Taking all three under one lock keeps a concurrent checkOnline from mixing fields of two
        // manifests.
        synchronized (this) { apk = onlineApk; sha = onlineSha; size = onlineSize; }
        if (apk == null) { call.reject("check for an update first"); return; }

        new Thread(() -> {
            HttpURLConnection con = null;
            PackageInstaller.Session mine = null;
            try {
                // Replacing the current session and opening a new one happen atomically; mine
                // records which session this thread owns.
                synchronized (AppUpdaterPlugin.this) {
                    abandon();
                    try {
                        start(size, sha);
                    } catch (Exception e) {
                        abandon();
                        throw e;
                    }
                    mine = session;
                }
                con = open(OnlineUpdate.apkUrl(apk));
                // Only a sanity check on the announced length; the hash is verified at commit.
                long announced = con.getContentLengthLong();
                // -1 means the server sent no length, leaving only the per-chunk limit below.
                if (announced != -1 && announced != size) throw new IOException("the file is not the size release-server.example announced");
                try (InputStream in = con.getInputStream()) {
                    byte[] buf = new byte[65536];
                    int read;
                    // The loop ends when read returns -1 at end of stream; finishing does not
                    // commit, the page must still call commit.
                    while ((read = in.read(buf)) > 0) {
                        // Write only while the session this download started is still current.
                        synchronized (AppUpdaterPlugin.this) {
                            // begin, abort, another download or a failed commit may have replaced
                            // or cleared the session between chunks.
                            if (out == null || session != mine) throw new IOException("cancelled");
                            // With expectedSize 10,000, written 9,000 and read 2,000, the total
                            // 11,000 is too large and nothing of that chunk is written.
                            if (written + read > expectedSize) throw new IOException("the download is larger than announced");
                            out.write(buf, 0, read);
                            digest.update(buf, 0, read);
                            written += read;
                        }
                    }
                }
                // Resolving only means the stream ended; if it ended early, written is below
                // expectedSize and commit rejects.
                call.resolve();
            } catch (Exception e) {
                synchronized (AppUpdaterPlugin.this) {
                    // Abort only our own session; a newer one must not be destroyed.
                    if (mine != null && session == mine) abandon();
                }
                call.reject("download failed: " + e.getMessage());
            } finally {
                if (con != null) con.disconnect();
            }
        }).start();
    }

    /** GET without following redirects; only the fixed download prefix is accepted. */
    private static HttpURLConnection open(String url) throws IOException {
        // The prefix is checked before any connection, and with redirects disabled the response
        // must come from that address itself.
        if (!url.startsWith("https://release-server.example/downloads/")) throw new IOException("refused address");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        // getResponseCode sends the request; anything but 200, including a 3xx redirect, closes
        // the connection and fails.
        int status = c.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("HTTP " + status); }
        return c;
    }

    /** Reads a response completely, with a hard cap. */
    private static byte[] readAll(HttpURLConnection c, int limit) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) > 0) {
                // Checked before writing, so the buffer never exceeds limit; with limit 16,384 and
                // 15,000 buffered, a 4,096-byte read fails.
                if (buf.size() + n > limit) throw new IOException("answer too large");
                buf.write(tmp, 0, n);
            }
            return buf.toByteArray();
        }
    }

    @PluginMethod
    public synchronized void write(PluginCall call) {
        // Chunks must arrive in order because out is written sequentially and there is no offset.
        if (out == null) { call.reject("no install in progress"); return; }
        String data = call.getString("data");
        if (data == null) { call.reject("no data"); return; }
        byte[] chunk;
        try {
            // An undecodable chunk abandons the whole session rather than leaving a gap in the
            // file.
            chunk = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            abandon();
            call.reject("bad chunk");
            return;
        }
        // The check precedes the write, so the session never receives more bytes than were
        // announced.
        if (written + chunk.length > expectedSize) {
            abandon();
            call.reject("the download is larger than announced");
            return;
        }
        try {
            out.write(chunk);
            digest.update(chunk);
            written += chunk.length;
            JSObject result = new JSObject();
            result.put("written", written);
            call.resolve(result);
        } catch (IOException e) {
            abandon();
            call.reject("write failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public synchronized void commit(PluginCall call) {
        // Also rejects a repeated commit, since a successful commit clears out and session.
        if (out == null || session == null) { call.reject("no install in progress"); return; }
        try {
            if (written != expectedSize) {
                abandon();
                call.reject("the download is incomplete");
                return;
            }
            // digest() completes the hash and leaves the digest unusable, which is why every
            // failure from here abandons.
            String actual = hex(digest.digest());
            if (!actual.equals(expectedSha)) {
                abandon();
                call.reject("checksum mismatch: the download is not the announced update");
                return;
            }
            // fsync flushes the written bytes to the session, and the stream is closed before
            // session.commit.
            session.fsync(out);
            out.close();
            out = null;

            // The receiver is registered before commit so an early status broadcast is not missed.
            listen();
            Intent i = new Intent(ACTION).setPackage(getContext().getPackageName())
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 a PendingIntent must declare mutability; mutable lets the installer add
            // its status extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // sessionId serves as request code, giving each session its own PendingIntent, whose
            // broadcast names that session.
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), sessionId, i, flags);
            // A call still waiting for an earlier session's confirmation is answered and freed
            // before this one takes its place.
            if (pendingCommit != null) {
                pendingCommit.reject("replaced by a newer install");
                pendingCommit.release(getBridge());
            }
            pendingCommit = call;
            pendingSession = sessionId;
            // Keep-alive preserves the call for the receiver after this method returns.
            call.setKeepAlive(true);
            session.commit(pi.getIntentSender());
            session.close();
            // With session and out null, later abandon calls no longer touch the committed
            // session.
            session = null;
            // The call stays open; the broadcast arrives when the install has completed.
        } catch (Exception e) {
            abandon();
            call.reject("install failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public synchronized void abort(PluginCall call) {
        // Resolves even when nothing was in progress.
        abandon();
        call.resolve();
    }

    private void listen() {
        // One receiver serves every commit for the plugin's lifetime; handleOnDestroy unregisters
        // it.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing status counts as failure.
                int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE
                );
                boolean pending = (status == PackageInstaller.STATUS_PENDING_USER_ACTION);
                PluginCall call;
                synchronized (AppUpdaterPlugin.this) {
                    // Only the status of the session that the waiting call committed answers it.
                    if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != pendingSession) return;
                    call = pendingCommit;
                    // A pending user action keeps pendingCommit, because a later broadcast carries
                    // the final status.
                    if (!pending) pendingCommit = null;
                }
                // A broadcast with no waiting call, for example after the call was already
                // resolved, is ignored.
                if (call == null) return;

                if (!pending) {
                    JSObject result = new JSObject();
                    result.put("status", status == PackageInstaller.STATUS_SUCCESS ? "installed" : "failed");
                    result.put("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    call.resolve(result);
                    // Frees the call that commit kept alive.
                    call.release(getBridge());
                } else {
                    // Launch the confirmation only if it resolves to a preinstalled
                    // system app; otherwise the update simply waits.
                    Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirmation != null && opensSystemApp(context, confirmation)) {
                        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirmation);
                    }
                }
            }
        };
        ContextCompat.registerReceiver(
            getContext(), receiver, new IntentFilter(ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    /** Is the activity this confirmation opens part of a preinstalled system app? */
    private static boolean opensSystemApp(Context context, Intent intent) {
        // An unresolved intent or missing activity or application info counts as not a system app.
        ResolveInfo ri = context.getPackageManager().resolveActivity(intent, 0);
        return ri != null && ri.activityInfo != null
            && ri.activityInfo.applicationInfo != null
            && (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private void abandon() {
        // Close errors are ignored because the session is abandoned anyway.
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        out = null;
        if (session != null) {
            try { session.abandon(); } catch (Exception ignored) {}
            session = null;
        }
        // Resetting these makes the next start begin clean; expectedSize and expectedSha are
        // simply overwritten by start.
        sessionId = -1;
        digest = null;
        written = 0;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // For a Byte argument %x prints the unsigned value, so -1 becomes ff and each byte gives
        // exactly two lowercase digits.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    @Override
    protected synchronized void handleOnDestroy() {
        // An unfinished session is abandoned on destroy under the instance lock, as a download
        // thread may still be writing to it, and the receiver is unregistered so it does not
        // outlive the plugin.
        abandon();
        if (receiver != null) {
            try { getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
    }
}
