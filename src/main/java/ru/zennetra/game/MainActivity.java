/*
 * Launches the Capacitor web bridge with the clipboard and media plugins registered.
 */
package ru.zennetra.game;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge.
        registerPlugin(ManulClipboardPlugin.class);
        registerPlugin(ManulMediaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
