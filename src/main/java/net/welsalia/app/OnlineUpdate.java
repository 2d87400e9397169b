/*
 * Holds the release server's addresses and the rules an update manifest must pass.
 */
package net.welsalia.app;

/**
 * Where the online update lives and what a valid manifest entry looks like.
 */
final class OnlineUpdate {

    /** The one prefix that AppUpdaterPlugin.open fetches from. */
    private static final String DOWNLOADS = "https://release-server.example/downloads/";

    private OnlineUpdate() {}

    /** The manifest of the agent edition's release, or of this edition's. */
    static String manifest(boolean agent) {
        return DOWNLOADS + (agent ? "agent.json" : "app.json");
    }

    /** apk is a plain file name that problem accepted, so the address stays under DOWNLOADS. */
    static String apkUrl(String apk) {
        return DOWNLOADS + apk;
    }

    /**
     * Null when every field passes, else the manifest name of the first field that fails; the
     * callers pass -1 or null for a missing field.
     */
    static String problem(long code, String apk, long size, String sha, boolean agent) {
        if (code < 1) return "versionCode";
        if (apk == null || !apk.matches((agent ? "agent-" : "app-") + "[A-Za-z0-9._-]+\\.apk")) return "apk";
        // The bounds of begin, since downloadOnline opens its session without passing through it.
        if (size < 1024 || size > AppUpdaterPlugin.MAX_SIZE) return "size";
        // Lowercase hex only, as begin demands and commit compares.
        if (sha == null || !sha.matches("[0-9a-f]{64}")) return "sha256";
        return null;
    }
}
