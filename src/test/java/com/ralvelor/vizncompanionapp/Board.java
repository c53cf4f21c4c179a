package com.ralvelor.vizncompanionapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvelor.vizncompanionapp.utility.AppConstant;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Test helper: the phone's Wi-Fi and the board, played on loopback. The DhcpInfo puts address and
 * gateway at 127.0.0.1 with netmask 255.255.255.255, so gateway and broadcast address are loopback.
 */
final class Board {

    static final int LOOPBACK = 0x0100007F;
    static final String[] LOCATION =
            {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Board() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi connected (or not) with the loopback DhcpInfo. */
    static void wifi(boolean connected) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The board's reply to the app's receiver, sent from the given loopback address. */
    static void replyFrom(String host, String json) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, 0))) {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), AppConstant.UDP_PORT));
        }
    }

    static void reply(String json) throws Exception {
        replyFrom("127.0.0.1", json);
    }

    /** Runs the main looper in 10 ms steps until done, for at most 5 s of wall time. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Waits until the app's receiver has bound UDP_PORT for the n-th time. */
    static void awaitListening(int n) throws InterruptedException {
        idleUntil(() -> ShadowLog.getLogsForTag("UdpRecieveProtocol").stream()
                .filter(l -> l.msg.equals("UDP Server is running")).count() >= n);
    }

    /** Waits until the app's receiver logged a datagram containing text. */
    static void awaitReceived(String text) throws InterruptedException {
        idleUntil(() -> ShadowLog.getLogsForTag("Response").stream().anyMatch(l -> l.msg.contains(text)));
    }

    static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    static String dialogText() {
        MaterialDialog dialog = dialog();
        return dialog == null || dialog.getContentView() == null ? null : dialog.getContentView().getText().toString();
    }

    static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    static ScanResult network(String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -50, 2412);
    }

    static void gps(boolean on) {
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Hands a batch of Wi-Fi scan results to the app's scan (the first through the system's
     * broadcast, later ones through the app's own rescan) and runs until the list has rows rows.
     */
    static void scan(RecyclerView list, List<ScanResult> results, int rows, ScanResult... batch) {
        boolean first = results.isEmpty();
        results.clear();
        results.addAll(Arrays.asList(batch));
        if (first) {
            context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        for (int i = 0; i < 100 && rows(list, R.id.rvWifiItem1).size() != rows; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Ends the app's continuous scan: its next rescan finds nothing. */
    static void endScans(List<ScanResult> results) {
        results.clear();
        ShadowLooper.idleMainLooper();
    }

    /** Stops and destroys the activity, as leaving it does. */
    static void close(ActivityController<?> controller) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Lays the list out and returns the text of each row's view textId. */
    static List<String> rows(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }
}
