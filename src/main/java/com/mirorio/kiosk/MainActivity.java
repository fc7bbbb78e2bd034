/*
 * Starts the app's only activity, which adds UsbUvcCameraPlugin to the bridge's plug-ins before
 * onCreate builds the bridge.
 */
package com.mirorio.kiosk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plug-ins of the app's own are registered before the bridge starts.
        registerPlugin(UsbUvcCameraPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
