/*
 * Tests the linking screen. It lists the boards that answered the app's UDP broadcast, and tapping
 * a board runs Amazon sign-in and sends the result to that board. start() records every controller
 * so that tearDown closes them all, since one test opens both the Wi-Fi list and the linking
 * screen. board() opens the linking screen, scripts one reply and waits for its single row.
 * authorize() taps that row and reads the sent JSON back from the "Response" log. Statuses are
 * read from the adapter's Device, and dialogs and intents from Robolectric shadows.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.ralvelor.vizncompanionapp.activities.DeviceListingActivity;
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity;
import com.ralvelor.vizncompanionapp.adapters.ListAdapter;
import com.ralvelor.vizncompanionapp.model.Device;
import com.ralvelor.vizncompanionapp.utility.AppConstant;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** From the return from Wi-Fi settings to linking a board with an Amazon account. */
@RunWith(RobolectricTestRunner.class)
public class LinkingTest {

    /**
     * One entry for each activity built in a test; all of them are closed together afterwards.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        controllers.forEach(Board::close);
    }

    /** The linking screen with one board that answered the broadcast with reply. */
    private RecyclerView board(Intent intent, String reply) throws Exception {
        Board.wifi(true);
        DeviceListingActivity activity = start(DeviceListingActivity.class, intent);
        Board.awaitListening(1);
        Board.reply(reply);
        RecyclerView rows = activity.findViewById(R.id.rvDeviceIpList);
        // Waits until exactly one row shows, meaning the reply was parsed into one device.
        Board.idleUntil(() -> Board.rows(rows, R.id.rvItem1).size() == 1);
        return rows;
    }

    private static Device device(RecyclerView rows) {
        // The first row's Device; board() ensures there is exactly one.
        return ((ListAdapter) rows.getAdapter()).getMDeviceList().get(0);
    }

    /** Taps the board and returns the message the app sent it. */
    private static JSONObject authorize(RecyclerView rows) throws Exception {
        rows.getChildAt(0).performClick();
        // Waits until a packet containing AuthCode was received, so the log line read below
        // already exists.
        Board.awaitReceived("AuthCode");
        // The app logs what it sends under the "Response" tag; the first line containing AuthCode
        // is parsed back as the sent JSON.
        return new JSONObject(ShadowLog.getLogsForTag("Response").stream()
                .filter(l -> l.msg.contains("AuthCode")).findFirst().get().msg);
    }

    @Test
    public void wifiSettingsReturnLeadsToLinkingAndTheAuthCodeReachesTheBoard() throws Exception {
        Board.wifi(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports a named SSID in quotes, so the connection info is set the same way.
        shadowOf(info).setSSID("\"Cafe\"");
        WifiManager wifiManager = (WifiManager) Board.context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        // Granting location and turning GPS on lets the Wi-Fi list scan without the prompts that
        // WifiListTest covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Board.LOCATION);
        Board.gps(true);
        List<ScanResult> results = new ArrayList<>();
        // The same list object is handed to the shadow and filled later by Board.scan.
        shadowOf(wifiManager).setScanResults(results);
        WifiListingActivity wifi = start(WifiListingActivity.class,
                new Intent().putExtra("action", "ap_mode").putExtra("ipAddress", "127.0.0.1"));
        RecyclerView networks = wifi.findViewById(R.id.rvWifiList);
        Board.scan(networks, results, 1, Board.network("Cafe", "[ESS]"));
        Board.endScans(results);
        // Cafe is open ("[ESS]"), so the tap sends at once, and after DEVICE_SEND_CRED_TIMEOUT the
        // connect dialog is up.
        networks.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_SEND_CRED_TIMEOUT, TimeUnit.MILLISECONDS);
        Board.press(DialogAction.POSITIVE);
        // Answers the Wi-Fi settings request with RESULT_CANCELED; the app still moves on to
        // linking.
        shadowOf(wifi).receiveResult(shadowOf(wifi).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        Intent linking = shadowOf(wifi).getNextStartedActivity();
        assertEquals(DeviceListingActivity.class.getName(), linking.getComponent().getClassName());
        assertEquals("broadcast", linking.getStringExtra("action"));
        assertTrue(wifi.isFinishing());

        // A reply with product ID, DSN and code challenge gives a row that is ready for sign-in.
        RecyclerView rows = board(linking, "{\"ProductID\":\"P1\",\"DSN\":\"D1\",\"CodeChallenge\":\"C1\"}");
        JSONObject sent = authorize(rows);
        // The code sent carries the board's challenge C1; the redirect URL and client ID are built
        // from the package name.
        assertEquals("code-C1", sent.getString(AppConstant.DEVICE_AUTH_CODE));
        assertEquals("amzn://com.ralvelor.vizncompanionapp", sent.getString(AppConstant.DEVICE_REDIRECT_URL));
        assertEquals("client.com.ralvelor.vizncompanionapp", sent.getString(AppConstant.DEVICE_CLIENT_ID));
        // After sending, the row's status is DEVICE_SEND_AUTH_TO_PRODUCT.
        assertEquals(AppConstant.DEVICE_SEND_AUTH_TO_PRODUCT, device(rows).getMDeviceStatus());

        // while linking runs, a tap only tells so
        rows.getChildAt(0).performClick();
        assertEquals(wifi.getString(R.string.linking_process), Board.dialogText());

        Board.reply("{\"Status\":\"" + AppConstant.DEVICE_STATUS_CONNECTION_COMPLETE + "\"}");
        // The status reply updates the existing row, found by its address.
        Board.idleUntil(() -> AppConstant.DEVICE_STATUS_CONNECTION_COMPLETE.equals(device(rows).getMDeviceStatus()));
        // Running out the response timeout after completion must not raise the timeout dialog.
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotEquals(wifi.getString(R.string.linking_timeout), Board.dialogText());
    }

    @Test
    public void noStatusInTimeShowsLinkingTimeout() throws Exception {
        RecyclerView rows = board(new Intent(), "{\"ProductID\":\"P1\",\"DSN\":\"D1\",\"CodeChallenge\":\"C1\"}");
        authorize(rows);
        // The code was sent but no status arrives within DEVICE_RESPONSE_TIMEOUT.
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(rows.getContext().getString(R.string.linking_timeout), Board.dialogText());
    }

    @Test
    public void signInErrorAndCancelBothStoreConnectionError() throws Exception {
        // a board known by its state only has no code challenge: the sign-in fails
        RecyclerView rows = board(new Intent(), "{\"ProductID\":\"P1\",\"State\":\"Ready\"}");
        // Tapping a row that has no challenge makes sign-in fail, which sets the connection error
        // status.
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppConstant.DEVICE_STATUS_CONNECTION_ERROR, device(rows).getMDeviceStatus());

        // A status reply first moves the row away from the error status, so the cancel path can be
        // seen setting it again.
        Board.reply("{\"Status\":\"Working\"}");
        Board.idleUntil(() -> "Working".equals(device(rows).getMDeviceStatus()));
        // requestContext is private, so reflection is used to reach its listener and fire onCancel
        // directly.
        Field field = DeviceListingActivity.class.getDeclaredField("requestContext");
        field.setAccessible(true);
        ((RequestContext) field.get(rows.getContext())).getListener().onCancel(new AuthCancellation("closed"));
        assertEquals(AppConstant.DEVICE_STATUS_CONNECTION_ERROR, device(rows).getMDeviceStatus());
    }

    @Test
    public void boardWaitingForConfirmationOffersUpdateOrConfirmRequest() throws Exception {
        RecyclerView rows = board(new Intent(),
                "{\"DSN\":\"D1\",\"State\":\"" + AppConstant.DEVICE_STATE_CONFIRM_RESPONSE + "\"}");
        DeviceListingActivity activity = (DeviceListingActivity) rows.getContext();
        // A board in DEVICE_STATE_CONFIRM_RESPONSE shows DEVICE_STATUS_CONFIRM in its status
        // column.
        assertEquals(AppConstant.DEVICE_STATUS_CONFIRM, Board.rows(rows, R.id.rvItemStatus).get(0));
        rows.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.device_action_msg), Board.dialogText());
        // Positive opens the Wi-Fi list in update mode, aimed at the board's address.
        Board.press(DialogAction.POSITIVE);
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals("update_mode", update.getStringExtra("action"));
        assertEquals("127.0.0.1", update.getStringExtra("ipAddress"));

        rows.getChildAt(0).performClick();
        // Negative sends the confirm request to the board instead.
        Board.press(DialogAction.NEGATIVE);
        Board.awaitReceived("{\"State\":\"" + AppConstant.DEVICE_CONFIRM_REQUEST_MSG + "\"}");
        // With no reply within the timeout, the fail dialog appears.
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.confirm_request_fail_msg), Board.dialogText());
        // Positive on the fail dialog sends the request again; the wait ends once two logged
        // messages carry it.
        Board.press(DialogAction.POSITIVE);
        Board.idleUntil(() -> ShadowLog.getLogsForTag("Response").stream()
                .filter(l -> l.msg.contains(AppConstant.DEVICE_CONFIRM_REQUEST_MSG)).count() == 2);
    }
}
