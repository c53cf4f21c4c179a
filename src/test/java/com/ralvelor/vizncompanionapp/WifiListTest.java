/*
 * Tests the Wi-Fi list screen: scanning for networks, the credential dialog, sending the SSID and
 * password as JSON over UDP, and the permission and GPS prompts. start() can grant location, hands
 * the shadow WifiManager the shared results list that Board.scan fills, and opens the activity
 * with an action ("ap_mode" or "update_mode") and the board address 127.0.0.1. sent() binds
 * UDP_PORT on loopback itself and acts as the board to capture the datagram the app sends. The
 * follow-up dialogs after a send appear only once DEVICE_SEND_CRED_TIMEOUT of main-looper time has
 * passed.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity;
import com.ralvelor.vizncompanionapp.utility.AppConstant;
import com.ralvelor.vizncompanionapp.utility.PreferencesHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The Wi-Fi network list and sending credentials over UDP. */
@RunWith(RobolectricTestRunner.class)
public class WifiListTest {

    /**
     * One list object is shared with the shadow WifiManager, so whatever is added to it later
     * shows up in later scans.
     */
    private final List<ScanResult> results = new ArrayList<>();
    private ActivityController<WifiListingActivity> controller;

    private WifiListingActivity start(String action, boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Board.LOCATION);
        }
        shadowOf((WifiManager) Board.context().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        controller = Robolectric.buildActivity(WifiListingActivity.class,
                new Intent().putExtra("action", action).putExtra("ipAddress", "127.0.0.1")).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        Board.close(controller);
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.rvWifiList);
    }

    @Test
    public void scanListsEachNamedNetworkOnceAndRefreshScansAnew() {
        Board.gps(true);
        start("ap_mode", true);
        // The first batch holds four results: Home twice and one with an empty name.
        Board.scan(list(), results, 2, Board.network("Home", "[WPA2-PSK-CCMP][ESS]"), Board.network("", "[ESS]"),
                Board.network("Cafe", "[ESS]"), Board.network("Home", "[WPA2-PSK-CCMP][ESS]"));
        // the app's own rescan brings the second batch
        Board.scan(list(), results, 3, Board.network("Cafe", "[ESS]"), Board.network("Office", "[WPA-PSK-TKIP][ESS]"));
        Board.endScans(results);
        // Names appear once each, in order of first sighting across both batches, and the empty
        // SSID is dropped.
        assertEquals(Arrays.asList("Home", "Cafe", "Office"), Board.rows(list(), R.id.rvWifiItem1));

        // Refresh empties the list before a new scan fills it again.
        shadowOf(controller.get()).clickMenuItem(R.id.action_refresh);
        ShadowLooper.idleMainLooper();
        assertEquals(0, Board.rows(list(), R.id.rvWifiItem1).size());
        Board.scan(list(), results, 1, Board.network("Home", "[WPA2-PSK-CCMP][ESS]"));
        Board.endScans(results);
        assertEquals(Arrays.asList("Home"), Board.rows(list(), R.id.rvWifiItem1));
    }

    @Test
    public void hotspotMenuAsksForAnEditableName() {
        Board.gps(true);
        start("ap_mode", true);
        shadowOf(controller.get()).clickMenuItem(R.id.action_hotspot);
        // The hotspot dialog's name field is empty and editable, unlike the dialog for a scanned
        // network, where it is locked to the SSID.
        EditText name = Board.dialog().getCustomView().findViewById(R.id.dialogWiFiNameEt);
        assertTrue(name.isEnabled());
        assertEquals("", name.getText().toString());
    }

    private String sent(Runnable action) throws Exception {
        // The port is bound before the action, so the datagram waits in the socket; the 5 s
        // timeout fails the test instead of letting it hang.
        try (DatagramSocket board = new DatagramSocket(new InetSocketAddress("127.0.0.1", AppConstant.UDP_PORT))) {
            board.setSoTimeout(5000);
            action.run();
            // Lets posted main-looper work run so the send goes out.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // 256 bytes holds the short JSON these tests send.
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            board.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void wpaNetworkTakesPasswordOfEightThenAsksToConnect() throws Exception {
        Board.gps(true);
        WifiListingActivity activity = start("ap_mode", true);
        Board.scan(list(), results, 1, Board.network("Home", "[WPA2-PSK-CCMP][ESS]"));
        Board.endScans(results);
        Board.rows(list(), R.id.rvWifiItem1);
        list().getChildAt(0).performClick();

        View dialog = Board.dialog().getCustomView();
        EditText name = dialog.findViewById(R.id.dialogWiFiNameEt);
        EditText password = dialog.findViewById(R.id.dialogWiFiPasswordEt);
        assertFalse(name.isEnabled());
        assertEquals("Home", name.getText().toString());
        // Seven characters fail the length rule, while eight ("password") pass.
        password.setText("short12");
        dialog.findViewById(R.id.dialogSendBtn).performClick();
        assertEquals(activity.getString(R.string.password_error), password.getError().toString());
        ((CheckBox) dialog.findViewById(R.id.dialogPasswordCb)).setChecked(true);
        // Checking the box shows the password: there is no transformation and the input type is
        // plain text.
        assertNull(password.getTransformationMethod());
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        ((CheckBox) dialog.findViewById(R.id.dialogPasswordCb)).setChecked(false);
        // Unchecking the box restores the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        password.setText("password");
        assertEquals("{\"SSID\":\"Home\",\"Password\":\"password\"}",
                sent(() -> dialog.findViewById(R.id.dialogSendBtn).performClick()));
        // The connect prompt appears only after DEVICE_SEND_CRED_TIMEOUT.
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_SEND_CRED_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals("Please connect with Home", Board.dialogText());

        Board.press(DialogAction.POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        // LinkingTest answers this same request to move on to linking.
        assertEquals(100, settings.requestCode);
    }

    @Test
    public void openNetworkIsSentAtOnceAndUpdateModeConfirms() throws Exception {
        Board.gps(true);
        WifiListingActivity activity = start("update_mode", true);
        Board.scan(list(), results, 1, Board.network("Cafe", "[ESS]"));
        Board.endScans(results);
        Board.rows(list(), R.id.rvWifiItem1);
        // An open network skips the dialog; the tap alone sends an empty password.
        assertEquals("{\"SSID\":\"Cafe\",\"Password\":\"\"}", sent(() -> list().getChildAt(0).performClick()));
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_SEND_CRED_TIMEOUT, TimeUnit.MILLISECONDS);
        // In update mode the follow-up is cred_update_msg instead of the connect prompt.
        assertEquals(activity.getString(R.string.cred_update_msg), Board.dialogText());
    }

    @Test
    public void locationPermissionIsRequestedAndEachDenialHasItsDialog() {
        Board.gps(true);
        WifiListingActivity activity = start("ap_mode", false);
        // Without a grant, setup requests the Board.LOCATION permissions.
        assertArrayEquals(Board.LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With a rationale to show, the denial opens the explanation dialog.
        activity.onRequestPermissionsResult(1, Board.LOCATION, denied);
        assertEquals(activity.getString(R.string.permission_location_access), Board.dialogText());

        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // Without a rationale (never ask again), the app stores "check" under the never-ask key
        // and offers the app settings.
        activity.onRequestPermissionsResult(1, Board.LOCATION, denied);
        assertEquals("check", new PreferencesHelper(activity)
                .loadSavedStringPreferences(AppConstant.SHARED_KEY_NEVER_ASK_AGAIN_LOCATION_PERMISSION));
        assertEquals(activity.getString(R.string.permissions_not_granted), Board.dialogText());
        Board.press(DialogAction.POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void gpsOffAsksToTurnItOnAndTheScanStartsOnReturn() {
        Board.gps(false);
        WifiListingActivity activity = start("ap_mode", true);
        // With GPS off at start, a dialog asks for it to be turned on before any scan.
        assertEquals(activity.getString(R.string.permission_gps_access), Board.dialogText());
        Board.press(DialogAction.POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        Board.gps(true);
        // Walks the lifecycle of a return from settings (pause, stop, restart, then the result,
        // then resume), after which the scan starts.
        controller.pause().stop().restart();
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        controller.resume();
        Board.scan(list(), results, 1, Board.network("Home", "[WPA2-PSK-CCMP][ESS]"));
        Board.endScans(results);
        assertEquals(Arrays.asList("Home"), Board.rows(list(), R.id.rvWifiItem1));
    }
}
