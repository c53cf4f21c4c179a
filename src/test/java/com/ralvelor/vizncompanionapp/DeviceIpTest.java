package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.ralvelor.vizncompanionapp.activities.DeviceIpActivity;
import com.ralvelor.vizncompanionapp.utility.AppConstant;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The device list by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIpTest {

    /**
     * The JSON the app's discovery broadcast is expected to contain; hearing it shows that both
     * the send and the receiver work.
     */
    private static final String BROADCAST =
            "{\"State\":\"" + AppConstant.BROADCAST_MSG + "\",\"Mode\":\"Broadcast\"}";

    private ActivityController<DeviceIpActivity> controller;

    private RecyclerView start() throws Exception {
        Board.wifi(true);
        controller = Robolectric.buildActivity(DeviceIpActivity.class).setup();
        // Replies sent before the socket is bound would be lost, so the test waits for the bind
        // and then for the broadcast.
        Board.awaitListening(1);
        Board.awaitReceived(BROADCAST);
        return controller.get().findViewById(R.id.rvDeviceIpList);
    }

    @After
    public void tearDown() {
        Board.close(controller);
    }

    @Test
    public void repliesBecomeRowsMergedByAddress() throws Exception {
        RecyclerView list = start();
        Board.reply("{\"ProductID\":\"P1\",\"DSN\":\"D1\",\"CodeChallenge\":\"C1\"}");
        Board.idleUntil(() -> Board.rows(list, R.id.rvItem1).size() == 1);
        assertEquals(Collections.singletonList("Serial Number: D1\nIP Address: 127.0.0.1"),
                Board.rows(list, R.id.rvItem1));

        // A second reply from the same address updates the existing row's status to Complete
        // instead of adding a row.
        Board.reply("{\"DSN\":\"D1\",\"State\":\"" + AppConstant.DEVICE_STATE_ALREADY_CONNECTED + "\"}");
        Board.idleUntil(() -> Board.rows(list, R.id.rvItemStatus).contains(AppConstant.DEVICE_STATUS_COMPLETE));
        assertEquals(Arrays.asList("Serial Number: D1\nIP Address: 127.0.0.1"), Board.rows(list, R.id.rvItem1));

        // a reply longer than 256 bytes is read whole
        Board.replyFrom("127.0.0.2", "{\"DSN\":\"D2\",\"Metadata\":\"" + "m".repeat(300) + "\"}");
        Board.idleUntil(() -> Board.rows(list, R.id.rvItem1).size() == 2);
        assertEquals("Serial Number: D2\nIP Address: 127.0.0.2", Board.rows(list, R.id.rvItem1).get(1));
    }

    @Test
    public void noReplyShowsEmptyListAndTryAgainListensAgain() throws Exception {
        RecyclerView list = start();
        // Idling DEVICE_SCAN_TIMEOUT, 20000 ms, with no reply shows the empty-list dialog.
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_SCAN_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(controller.get().getString(R.string.empty_list), Board.dialogText());

        Board.press(DialogAction.POSITIVE);
        // Try again binds the port a second time, so replies are heard again.
        Board.awaitListening(2);
        Board.reply("{\"DSN\":\"D2\",\"Metadata\":\"metadata\"}");
        Board.idleUntil(() -> Board.rows(list, R.id.rvItem1).size() == 1);
        assertEquals("Serial Number: D2\nIP Address: 127.0.0.1", Board.rows(list, R.id.rvItem1).get(0));
    }

    @Test
    public void emptyListCancelGoesBack() throws Exception {
        start();
        ShadowLooper.idleMainLooper(AppConstant.DEVICE_SCAN_TIMEOUT, TimeUnit.MILLISECONDS);
        Board.press(DialogAction.NEGATIVE);
        assertTrue(controller.get().isFinishing());
    }
}
