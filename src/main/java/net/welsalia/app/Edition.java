/*
 * Holds compile-time constants and a setup hook specific to this edition.
 */
package net.welsalia.app;

import com.getcapacitor.BridgeActivity;

/**
 * Build-time identity of this edition of the app.
 */
final class Edition {

    /**
     * Reported to the page as agent by AppUpdaterPlugin.info.
     */
    static final boolean AGENT = false;

    private Edition() {}

    /** Edition-specific setup of the activity; this edition adds nothing. */
    static void register(BridgeActivity activity) {}
}
