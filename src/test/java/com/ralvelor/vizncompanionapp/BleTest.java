/*
 * Robolectric tests of BLE provisioning: the BLE button, the list of advertising boards, and
 * WifiListingActivity in ble_mode writing credentials over GATT and reconnecting after some
 * disconnect statuses. Boards are faked as scan results with a hand-built advertising record
 * queued on the shadow LE scanner. GATT traffic comes from the shadow device or from events posted
 * on BleEventBus directly.
 */
package com.ralvelor.vizncompanionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.ralvelor.vizncompanionapp.activities.BleListingActivity;
import com.ralvelor.vizncompanionapp.activities.DiscoverActivity;
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity;
import com.ralvelor.vizncompanionapp.utility.AppConstant;
import com.ralvelor.vizncompanionapp.viewModel.BLEViewModel;
import com.valnobex.android.BleEventAdapter.BleEventBus;
import com.valnobex.android.BleEventAdapter.events.GattConnectionStateChangedEvent;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The BLE device list and provisioning over GATT. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    private static final UUID SERVICE = UUID.fromString(AppConstant.DEVICE_SERVICE_UUID);

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final BluetoothDevice board = device("00:11:22:AA:BB:01", "Board");

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertising structure: length, type, data. */
    private static byte[] ad(int type, byte... data) {
        // The length byte counts the type byte plus the data, so ad(0x01, (byte) 0x06) gives {2,
        // 1, 6}.
        byte[] out = new byte[data.length + 2];
        out[0] = (byte) (data.length + 1);
        out[1] = (byte) type;
        System.arraycopy(data, 0, out, 2, data.length);
        return out;
    }

    /** A 128-bit UUID as advertised: little-endian. */
    private static byte[] uuid128(UUID uuid) {
        // The least significant half goes first and each half is little-endian, which is the
        // UUID's big-endian 16 bytes reversed.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    private static byte[] concat(byte[]... parts) {
        // Sized to the sum of the parts, then filled in argument order.
        ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        Arrays.stream(parts).forEach(out::put);
        return out.array();
    }

    private static void advertise(BluetoothDevice device, UUID service) {
        // A type 0x01 entry plus a type 0x07 entry holding the 128-bit service UUID, queued with
        // RSSI -50 for the app's next scan.
        byte[] record = concat(ad(0x01, (byte) 0x06), ad(0x07, uuid128(service)));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @Before
    public void setUp() {
        // Each of these is a setting that one test below turns off to reach a prompt or a toast,
        // so the default is everything on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Board.LOCATION);
        Board.gps(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        controllers.forEach(Board::close);
    }

    @Test
    public void bleButtonTurnsBluetoothOnAndListsEachBoardOnceByName() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        // Clears whatever the screen started on launch, so the next started activity read below is
        // the one from the BLE button.
        shadowOf(discover).getNextStartedActivity();
        discover.findViewById(R.id.btnBleProvision).performClick();
        // With the adapter off, the button first asks to turn Bluetooth on, and the positive
        // action enables it.
        assertEquals(discover.getString(R.string.bt_require_msg), Board.dialogText());
        Board.press(DialogAction.POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent list = shadowOf(discover).getNextStartedActivity();
        assertEquals(BleListingActivity.class.getName(), list.getComponent().getClassName());

        // The board advertises twice and a second device advertises a random service; the list
        // must show the board once and nothing for the other device.
        advertise(board, SERVICE);
        advertise(board, SERVICE);
        advertise(device("00:11:22:AA:BB:02", "Other"), UUID.randomUUID());
        BleListingActivity activity = start(BleListingActivity.class, list);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView rows = activity.findViewById(R.id.rvBleList);
        assertEquals(Arrays.asList("Board"), Board.rows(rows, R.id.rvBleItem1));

        // Tapping a row opens WifiListingActivity in ble_mode with the tapped BluetoothDevice as a
        // parcelable extra.
        rows.getChildAt(0).performClick();
        Intent wifi = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiListingActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals("ble_mode", wifi.getStringExtra("action"));
        assertEquals(board, wifi.getParcelableExtra("device"));
    }

    @Test
    public void bleUnsupportedShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        discover.findViewById(R.id.btnBleProvision).performClick();
        assertEquals(discover.getString(R.string.bluetooth_not_support_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingFoundOffersTryAgainWhichScansAgain() {
        BleListingActivity activity = start(BleListingActivity.class, new Intent());
        // Idles 2000 + BLE_SCAN_PERIOD = 12000 ms, past the end of one scan with nothing
        // advertised, which shows the empty-list dialog.
        ShadowLooper.idleMainLooper(2000 + AppConstant.BLE_SCAN_PERIOD, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.ble_list_empty_msg), Board.dialogText());
        // The board starts advertising before Try again, so only the new scan can find it.
        advertise(board, SERVICE);
        Board.press(DialogAction.POSITIVE);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Board"), Board.rows(activity.findViewById(R.id.rvBleList), R.id.rvBleItem1));
    }

    @Test
    public void gpsTurnedOnInSettingsStartsTheScanOnReturn() {
        // With GPS off, the list screen asks for it; the positive action starts an activity for
        // result, whose request code is kept.
        Board.gps(false);
        ActivityController<BleListingActivity> controller = Robolectric.buildActivity(BleListingActivity.class).setup();
        controllers.add(controller);
        BleListingActivity activity = controller.get();
        assertEquals(activity.getString(R.string.permission_gps_access), Board.dialogText());
        Board.press(DialogAction.POSITIVE);
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // GPS comes on and the board advertises while the app is away.
        Board.gps(true);
        advertise(board, SERVICE);
        // Mirrors returning from that activity: stop, restart, the result, then resume. The result
        // is RESULT_CANCELED, yet the board must be listed.
        controller.pause().stop().restart();
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_CANCELED, null);
        controller.resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Board"), Board.rows(activity.findViewById(R.id.rvBleList), R.id.rvBleItem1));
    }

    /**
     * The intent has the same shape as the one a BLE list row sends, as checked in the first test.
     */
    private WifiListingActivity bleMode() {
        return start(WifiListingActivity.class, new Intent().putExtra("action", "ble_mode").putExtra("device", board));
    }

    @Test
    public void credentialsAreWrittenToTheWifiCharacteristicOnceServicesAreFound() {
        WifiListingActivity activity = bleMode();
        // The same list object is given to the shadow WifiManager, so Board.scan and
        // Board.endScans change what the app's scan reads.
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        shadowOf((android.net.wifi.WifiManager) activity.getSystemService(android.content.Context.WIFI_SERVICE))
                .setScanResults(results);
        RecyclerView networks = activity.findViewById(R.id.rvWifiList);
        // One secured network gives one row; endScans then empties the results so the next rescan
        // finds nothing.
        Board.scan(networks, results, 1, Board.network("Home", "[WPA2-PSK-CCMP][ESS]"));
        Board.endScans(results);
        // Tapping the row opens the password dialog, and Send with a password starts the GATT
        // connection to the board.
        networks.getChildAt(0).performClick();
        ((EditText) Board.dialog().getCustomView().findViewById(R.id.dialogWiFiPasswordEt)).setText("password");
        Board.dialog().getCustomView().findViewById(R.id.dialogSendBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Before the connect is reported, the first GATT the app opened gets a primary service
        // with a writable Wi-Fi characteristic.
        BluetoothGatt gatt = shadowOf(board).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(AppConstant.DEVICE_WIFI_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // The connect makes BleEventAdapter start discovery, which finds the added service and
        // lets the app write the credentials.
        shadowOf(board).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The written bytes are UTF-8 JSON with SSID and Password keys, and a dialog then names
        // the network to join.
        assertEquals("{\"SSID\":\"Home\",\"Password\":\"password\"}",
                new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        assertEquals("Please connect with Home", Board.dialogText());
    }

    @Test
    public void disconnectWith133Or257ReconnectsAndOtherDevicesAreIgnored() {
        WifiListingActivity activity = bleMode();
        activity.sendCredToDevice(activity, "", "Home", "password", "ble_mode");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(board).getBluetoothGatts().size());

        // A disconnect with status 133 on the board's connection makes the app connect again, so
        // the board now has two GATTs.
        shadowOf(board).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<BluetoothGatt> gatts = shadowOf(board).getBluetoothGatts();
        assertEquals(2, gatts.size());
        // the shadow would call the closed first connection too: later events come from the newest
        int[][] cases = {{257, 3}, {8, 3}};
        for (int[] c : cases) {
            BleEventBus.getInstance().post(new GattConnectionStateChangedEvent(
                    gatts.get(gatts.size() - 1), c[0], BluetoothProfile.STATE_DISCONNECTED));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("status " + c[0], c[1], gatts.size());
        }
        // Status 133 from a GATT of another device changes nothing, and the board keeps three
        // connections.
        BleEventBus.getInstance().post(new GattConnectionStateChangedEvent(
                ShadowBluetoothGatt.newInstance(device("00:11:22:AA:BB:03", "Other")), 133,
                BluetoothProfile.STATE_DISCONNECTED));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, shadowOf(board).getBluetoothGatts().size());
    }

    @Test
    public void scanRecordParsingReadsSixteenAndHundredTwentyEightBitLists() throws Exception {
        // parseUUIDs is private, so it is reached by reflection on a fresh BLEViewModel.
        Method parse = BLEViewModel.class.getDeclaredMethod("parseUUIDs", byte[].class);
        parse.setAccessible(true);
        // The record holds a type 0x01 entry, a type 0x03 list of two 16-bit UUIDs stored
        // little-endian as 0F 18 and 00 18, a type 0x06 entry with the service UUID, and three
        // trailing zero bytes.
        byte[] record = concat(ad(0x01, (byte) 0x06), ad(0x03, (byte) 0x0F, (byte) 0x18, (byte) 0x00, (byte) 0x18),
                ad(0x06, uuid128(SERVICE)), new byte[3]);
        // 0x180F and 0x1800 are placed in the base UUID shown, giving one UUID per entry in record
        // order; the trailing zeros add nothing.
        assertEquals(Arrays.asList(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), SERVICE),
                parse.invoke(new BLEViewModel(), record));
    }
}
