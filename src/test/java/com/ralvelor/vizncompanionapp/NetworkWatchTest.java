/*
 * Tests NetworkChangeReceiver, which checks internet access on a connectivity change and opens
 * NetworkErrorActivity when the check fails. Whether the probe succeeds is set through the
 * http.proxyPort system property, which internetUp() points at a local listener. The state shared
 * between the app and the tests is the IS_INTERNET and IS_NETWORK_SCREEN_ON flags on
 * AppConstant.INSTANCE, plus preferences. tearDown stops the timers of the registered receivers
 * and restores the flags and the proxy port, so that nothing carries over into the next test.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.ralvelor.vizncompanionapp.activities.NetworkErrorActivity;
import com.ralvelor.vizncompanionapp.utility.AppConstant;
import com.ralvelor.vizncompanionapp.utility.NetworkChangeReceiver;
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The network watch. Its probes go through the HTTP proxy that surefire points at a dead
 * loopback port; "internet up" is a loopback listener answering 200, made the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkWatchTest {

    /**
     * The action that both the app's registered receivers and the direct check() calls receive.
     */
    private static final Intent CHANGE = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so that tearDown can restore it after internetUp() changes it.
     */
    private final String deadProxy = System.getProperty("http.proxyPort");
    private ServerSocket internet;
    private ActivityController<NetworkErrorActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Stops the timers of the receivers the app registered for this action, so their checks
        // end with the test.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(CHANGE)) {
            ((NetworkChangeReceiver) receiver).stopTimer();
        }
        Board.close(controller);
        System.setProperty("http.proxyPort", deadProxy);
        if (internet != null) {
            internet.close();
        }
        // These flags live on a singleton and would otherwise carry over to the next test.
        AppConstant.INSTANCE.setIS_INTERNET(false);
        AppConstant.INSTANCE.setIS_NETWORK_SCREEN_ON(false);
    }

    private void internetUp() throws Exception {
        // Port 0 picks a free port; the socket listens on loopback only.
        internet = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Serves one response per connection until close() in tearDown makes accept throw,
            // which ends the thread.
            while (true) {
                try (Socket client = internet.accept(); OutputStream out = client.getOutputStream()) {
                    // Reads once to consume the request before replying; the request itself is not
                    // checked.
                    client.getInputStream().read(new byte[4096]);
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception closed) {
                    return;
                }
            }
        }).start();
        // Pointing the proxy at this listener makes every probe get a 200.
        System.setProperty("http.proxyPort", String.valueOf(internet.getLocalPort()));
    }

    private void network(int type) {
        // A negative type means no active network (null info); any other value gives a connected
        // network of that type.
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void changeWithoutInternetOpensErrorScreenWhichClosesOnceInternetIsBack() throws Exception {
        network(-1);
        // Set to true first so the check can be seen turning it to false.
        AppConstant.INSTANCE.setIS_INTERNET(true);
        app.sendBroadcast(CHANGE);
        Board.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkErrorActivity.class.getName(), error.getComponent().getClassName());
        assertFalse(AppConstant.INSTANCE.getIS_INTERNET());
        // Losing the connection also stores SHARED_KEY_WIFI_LOST as true.
        assertTrue(new PreferencesHelper(app).loadSavedBooleanPreferences(AppConstant.SHARED_KEY_WIFI_LOST));

        controller = Robolectric.buildActivity(NetworkErrorActivity.class, error).setup();
        NetworkErrorActivity activity = controller.get();
        // Back is ignored; the error screen stays open until the internet returns.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_wifi_connection).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        internetUp();
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(CHANGE);
        // The next change, with the internet up, closes the screen and clears
        // IS_NETWORK_SCREEN_ON.
        Board.idleUntil(activity::isFinishing);
        assertTrue(AppConstant.INSTANCE.getIS_INTERNET());
        assertFalse(AppConstant.INSTANCE.getIS_NETWORK_SCREEN_ON());
    }

    /** One check by a receiver as the system hands it a change; returns the screen it opened. */
    private Intent check(boolean internetExpected) throws Exception {
        // Starting from the opposite value means the wait ends only once the check has written its
        // result.
        AppConstant.INSTANCE.setIS_INTERNET(!internetExpected);
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        // Called directly on a new receiver rather than through sendBroadcast.
        receiver.onReceive(app, CHANGE);
        try {
            Board.idleUntil(() -> AppConstant.INSTANCE.getIS_INTERNET() == internetExpected);
            // Leaves time after the flag changes, so a screen started after that point is queued
            // before it is read.
            Thread.sleep(100);
        } finally {
            // Stopped even when the wait fails, so the timer does not keep checking.
            receiver.stopTimer();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachBranchOfTheCheck() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // Both a mobile and a Wi-Fi network with no internet open the error screen.
        assertEquals(NetworkErrorActivity.class.getName(), check(false).getComponent().getClassName());
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(NetworkErrorActivity.class.getName(), check(false).getComponent().getClassName());

        AppConstant.INSTANCE.setIS_NETWORK_SCREEN_ON(true);
        // With the screen flag already set, no second screen opens.
        assertNull("screen already showing", check(false));
        AppConstant.INSTANCE.setIS_NETWORK_SCREEN_ON(false);

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.pkgList = new String[] {app.getPackageName()};
        // IMPORTANCE_CACHED marks the app as not in the foreground, and then the check opens
        // nothing.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        assertNull("app in the background", check(false));

        internetUp();
        // With the proxy answering 200, IS_INTERNET becomes true and no screen opens.
        assertNull("internet answers", check(true));
    }
}
