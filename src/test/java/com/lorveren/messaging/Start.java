package com.lorveren.messaging;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: runs MainActivity under Robolectric, the Android host here,
 * and prints what AndroidApkUpdater's getInstalledAppInfo resolves. Not a test: surefire runs it
 * only when named, with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's record of this install: sideloaded, so no installer is named.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, null);
        PluginCall call = new PluginCall(new JSObject());
        activity.callPluginMethod("AndroidApkUpdater", "getInstalledAppInfo", call);
        System.out.println("AndroidApkUpdater.getInstalledAppInfo: " + call.getResult().get());
    }
}
