package com.ellelix.android;

import android.provider.Settings;

import appguard.ApiServer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's app starts: gives Robolectric's device the ANDROID_ID that a real device
 * always has, and makes sure the API stand-in runs.
 */
public class TestSetupPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        try {
            // start() returns at once if the server already runs, so running it before every test
            // starts it only once.
            ApiServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
