/*
 * The launcher activity: Capacitor's bridge with the AppUpdater plugin and this edition's setup.
 */
package net.welsalia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before BridgeActivity.onCreate creates the bridge.
        registerPlugin(AppUpdaterPlugin.class);
        Edition.register(this);
        super.onCreate(savedInstanceState);
    }
}
