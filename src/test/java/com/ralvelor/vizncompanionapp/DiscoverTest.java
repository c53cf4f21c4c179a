/*
 * Tests for the Discover screen, run under Robolectric. start() builds the activity and keeps its
 * controller, and tearDown passes that controller to Board.close after each test. provision() is
 * the shared first part of every UDP test: Wi-Fi is turned on, the battery-exemption intent is
 * drained, the provision button is tapped, and the test waits for the app's AP-mode broadcast.
 * Each test then scripts a good reply, a bad reply or no reply at all. Results are read from
 * started intents, toasts and dialog text, and from whether UDP_PORT can be bound again.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.ralvelor.vizncompanionapp.activities.DeviceIpActivity;
import com.ralvelor.vizncompanionapp.activities.DiscoverActivity;
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity;
import com.ralvelor.vizncompanionapp.utility.AppConstant;

import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Discover screen and finding the board through its access point. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * Set by each start() call, so it holds only the latest activity built; tests that start twice
     * must destroy the first activity themselves.
     */
    private ActivityController<DiscoverActivity> controller;

    private DiscoverActivity start() {
        controller = Robolectric.buildActivity(DiscoverActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Closes only the controller that start() left last.
        Board.close(controller);
    }

    @Test
    public void batteryExemptionIsRequestedOnlyWhenNotExempt() {
        DiscoverActivity activity = start();
        // On the first launch the shadow PowerManager reports no exemption, so setup starts the
        // settings request for this package.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
        // Destroyed here because the next start() overwrites controller, and tearDown would then
        // close only the second activity.
        controller.destroy();

        // Marking the package as exempt before the second start makes the activity skip the
        // request, so no intent is queued.
        shadowOf((PowerManager) Board.context().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Board.context().getPackageName(), true);
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    private DiscoverActivity provision() throws Exception {
        Board.wifi(true);
        DiscoverActivity activity = start();
        // Drains the battery-exemption intent so that later getNextStartedActivity calls see only
        // the screens the reply opens.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.btnWiFiProvision).performClick();
        Board.awaitListening(1);
        // The exact JSON the app must broadcast; replies scripted after provision() come only once
        // it was seen.
        Board.awaitReceived("{\"State\":\"" + AppConstant.BROADCAST_MSG + "\",\"Mode\":\"AP Mode\"}");
        return activity;
    }

    @Test
    public void gatewayReplyOpensDeviceListThenWifiList() throws Exception {
        DiscoverActivity activity = provision();
        Board.reply("{\"DSN\":\"D1\",\"Metadata\":\"metadata\"}");
        // Waits for the first started screen instead of a fixed time, because the reply is handled
        // off the main thread.
        Board.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // the newest first: the Wi-Fi list on top of the device list
        Intent wifiList = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiListingActivity.class.getName(), wifiList.getComponent().getClassName());
        assertEquals("ap_mode", wifiList.getStringExtra("action"));
        // The board address handed to the Wi-Fi list is the loopback sender of the reply.
        assertEquals("127.0.0.1", wifiList.getStringExtra("ipAddress"));
        assertEquals(DeviceIpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the receiver was stopped, so UDP_PORT is free for the next screen
        new DatagramSocket(AppConstant.UDP_PORT).close();
    }

    @Test
    public void replyFromAnotherSenderOrWithOtherMetadataIsInvalid() throws Exception {
        DiscoverActivity activity = provision();
        // The payload is the same as in the good case but comes from another address, so only the
        // sender differs.
        Board.replyFrom("127.0.0.2", "{\"DSN\":\"D1\",\"Metadata\":\"metadata\"}");
        Board.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        // Cleared so that the next wait sees a new toast and not this one.
        ShadowToast.reset();

        // The sender is right this time, but the metadata differs from the value the good case
        // uses.
        Board.reply("{\"DSN\":\"D2\",\"Metadata\":\"other\"}");
        Board.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
        // Neither invalid reply opened any screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noReplyInTimeStopsListeningAndShowsDeviceMessage() throws Exception {
        DiscoverActivity activity = provision();
        // Advancing the main looper by the full timeout with no reply fires the app's timeout
        // path.
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.wifi_device_msg), Board.dialogText());
        // The timeout also stopped the receiver, so the port can be bound.
        new DatagramSocket(AppConstant.UDP_PORT).close();
    }

    @Test
    public void wifiOffShowsMessageAndSendsNothing() throws Exception {
        Board.wifi(false);
        DiscoverActivity activity = start();
        activity.findViewById(R.id.btnWiFiProvision).performClick();
        // With Wi-Fi off, a second of looper time is enough for any send to have started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.wifi_off_msg), Board.dialogText());
        // No log line exists under the receiver's tag, so nothing was sent or heard.
        assertFalse(ShadowLog.getLogsForTag("UdpRecieveProtocol").stream().anyMatch(l -> true));
    }
}
