/*
 * Checks the rules for finding boards. UdpRecieveProtocol turns replies into Device callbacks,
 * DeviceManagement merges a reply into the row with the same address, and a broadcast address is
 * derived from the DHCP info. fields() flattens a Device into six pipe-separated fields so that
 * one string comparison checks them all. An empty field shows up as two pipes next to each other.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.ralvelor.vizncompanionapp.model.Device;
import com.ralvelor.vizncompanionapp.utility.AppConstant;
import com.ralvelor.vizncompanionapp.utility.DeviceManagement;
import com.ralvelor.vizncompanionapp.utility.UdpRecieveProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of finding boards: the reply forms, the merge by address, the broadcast address. */
@RunWith(RobolectricTestRunner.class)
public class UdpRulesTest {

    /**
     * The order is product ID, DSN, code challenge, state, status, metadata; for example
     * "P1|D1|C1|||" has the last three fields empty.
     */
    private static String fields(Device d) {
        return String.join("|", d.getMProductID(), d.getMDsn(), d.getMCodeChallenge(), d.getMState(),
                d.getMDeviceStatus(), d.getMMetadata());
    }

    @Test
    public void receiverAcceptsEachReplyFormWhateverTheKeysCaseAndIgnoresOthers() throws Exception {
        // Synchronized because the receiver calls back on its own thread while the test thread
        // reads the size.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        UdpRecieveProtocol receiver = new UdpRecieveProtocol(AppConstant.UDP_PORT,
                device -> heard.add(device.getMDeviceAddress() + " " + fields(device)));
        receiver.start();
        try {
            Board.awaitListening(1);
            // Invalid JSON and the app's own AP-mode broadcast give no callback, so seven replies
            // yield five devices.
            Board.reply("not json");
            Board.reply("{\"State\":\"" + AppConstant.BROADCAST_MSG + "\",\"Mode\":\"AP Mode\"}");
            // The keys use other cases (PRODUCTID, Dsn), yet the fields are still filled.
            Board.reply("{\"PRODUCTID\":\"P1\",\"Dsn\":\"D1\",\"CodeChallenge\":\"C1\"}");
            Board.reply("{\"ProductID\":\"P1\",\"State\":\"S1\"}");
            Board.reply("{\"Status\":\"T1\"}");
            Board.reply("{\"DSN\":\"D1\",\"State\":\"S2\"}");
            Board.reply("{\"DSN\":\"D1\",\"Metadata\":\"M1\"}");
            Board.idleUntil(() -> heard.size() == 5);
        } finally {
            // Stops the receiver even when the wait fails.
            receiver.setRunning(false);
        }
        assertEquals(Arrays.asList("127.0.0.1 P1|D1|C1|||", "127.0.0.1 P1|||S1||", "127.0.0.1 ||||T1|",
                "127.0.0.1 |D1||S2||", "127.0.0.1 |D1||||M1"), heard);
    }

    @Test
    public void replyMergesIntoTheRowOfItsAddressKeepingFieldsItLacks() {
        DeviceManagement management = new DeviceManagement();
        List<Device> rows = Arrays.asList(
                new Device("P1", "D1", "C1", "", "10.0.0.1", "", ""),
                new Device("P2", "D2", "C2", "", "10.0.0.2", "", ""));
        // The reply carries only state S and status T, from 10.0.0.2.
        Device reply = new Device("", "", "", "S", "10.0.0.2", "T", "");

        int index = management.getDeviceIndexInList(rows, reply);
        assertEquals(1, index);
        // Fields that are empty in the reply keep the row's values (P2, D2, C2); S and T come from
        // the reply.
        assertEquals("P2|D2|C2|S|T|", fields(management.mergeDeviceValueInList(rows.get(index), reply)));
        // An address that is not in the list gives -1.
        assertEquals(-1, management.getDeviceIndexInList(rows, new Device("", "", "", "", "10.0.0.3", "", "")));
    }

    @Test
    public void broadcastAddressComesFromDhcpAddressAndNetmask() throws Exception {
        Context context = Board.context();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (20 << 24) | (1 << 16) | (168 << 8) | 192; // 192.168.1.20, little-endian
        dhcp.netmask = 0x00FFFFFF;                                   // 255.255.255.0
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("192.168.1.255", new DeviceManagement().getBroadcastAddress(context).getHostAddress());

        dhcp.netmask = 0;
        // A zero netmask makes the lookup return null.
        assertNull(new DeviceManagement().getBroadcastAddress(context));
    }
}
