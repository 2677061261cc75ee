package cloudstandin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;


import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for a light switch (a room director) on its Bluetooth side, played through Robolectric's Bluetooth
 * shadows: it advertises the app's setup service to a running scan, accepts the GATT connection, negotiates its MTU,
 * answers the characteristics the app reads (its device UUID, status) and keeps what the app writes (the cloud URL,
 * the Wi-Fi network name, key points and encrypted password, "loco"/"cancel"), chunk by chunk as they arrive. Its
 * public key is held by the cloud stand-in (provisioned key); once it holds a password it joins Wi-Fi and the cloud
 * and tells the app through its status characteristic. Every answer comes later on the main looper, as a radio does.
 */
public final class StandInSwitch {

    public static final UUID SERVICE = UUID.fromString("0A041F1D-8B6B-5FA0-FA4F-2C3BD6C02C88");
    public static final UUID DEVICE_UUID = UUID.fromString("73464455-91F1-72BA-6644-54B9754EF469");
    public static final UUID VADER = UUID.fromString("73464455-91F1-72BA-6644-54B9754EF46B");
    public static final UUID SETUP_DONE = UUID.fromString("73464455-91F1-72BA-6644-54B9754EF46A");
    public static final UUID SSID = UUID.fromString("3678D2EE-E679-8182-7240-AD24A39DA1F7");
    public static final UUID PASSWORD = UUID.fromString("3678D2EE-E679-8182-7240-AD24A39DB1A8");
    public static final UUID KEY_X = UUID.fromString("3678D2EE-E679-8182-7240-AD24A39DC101");
    public static final UUID KEY_Y = UUID.fromString("3678D2EE-E679-8182-7240-AD24A39DC102");
    public static final UUID STATUS = UUID.fromString("139D07B5-83EE-4EB7-4E4B-1B453CCDE308");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String guid = UUID.randomUUID().toString();
    private final int mtu;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Map<UUID, List<byte[]>> writes = new LinkedHashMap<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** A switch in pairing mode whose key the cloud holds; mtu is the largest packet it takes. */
    public StandInSwitch(CloudStandIn cloud, String address, int mtu) throws Exception {
        this.mtu = mtu;
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(new ECGenParameterSpec("secp256r1"));
        cloud.setProvisionedKey(guid,
                Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP), "SN-" + address);
        UUID id = UUID.fromString(guid);
        byte[] idBytes = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
        add(DEVICE_UUID, BluetoothGattCharacteristic.PROPERTY_READ).setValue(idBytes);
        for (UUID written : new UUID[]{VADER, SETUP_DONE, SSID, PASSWORD, KEY_X, KEY_Y}) {
            add(written, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        BluetoothGattCharacteristic status = add(STATUS,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        status.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        status.setValue("{\"p\":\"n\"}");

        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Switch " + address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private BluetoothGattCharacteristic add(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** True while the app scans. */
    public static boolean scanning() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        return scanner != null && !shadowOf(scanner).getScanCallbacks().isEmpty();
    }

    /** Advertises once to every running scan: flags and the complete list of 128-bit services (the app's). */
    public void advertise() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ByteBuffer adv = ByteBuffer.allocate(21).put(new byte[]{2, 0x01, 0x06, 17, 0x07}).put(uuid.array());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, System.nanoTime());
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        this.app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new Radio());
        radio.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Sits between the shadow GATT and the app's callback: the switch's side of each exchange. */
    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onMtuChanged(BluetoothGatt g, int asked, int status) {
            radio.post(() -> app.onMtuChanged(g, Math.min(asked, mtu), status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            radio.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] chunk = c.getValue();
            if (chunk.length > mtu - 3) {
                radio.post(() -> app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH));
                return;
            }
            writes.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(chunk.clone());
            radio.post(() -> app.onCharacteristicWrite(g, c, status));
            if (c.getUuid().equals(PASSWORD)) {
                radio.post(() -> notifyStatus("{\"p\":\"p\",\"c\":\"pw\"}"));
                radio.post(() -> notifyStatus("{\"p\":\"s\",\"c\":\"s\"}"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            radio.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            radio.post(() -> app.onConnectionStateChange(g, status, state));
        }
    }

    /** Sends a status notification to the app. */
    public void notifyStatus(String status) {
        BluetoothGattCharacteristic c = service.getCharacteristic(STATUS);
        c.setValue(status);
        app.onCharacteristicChanged(gatt, c);
    }

    /** The chunks the app wrote to this characteristic, in order. */
    public synchronized List<byte[]> chunks(UUID characteristic) {
        return writes.getOrDefault(characteristic, new ArrayList<>());
    }

    /** What the app wrote to this characteristic, its chunks joined. */
    public String received(UUID characteristic) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : chunks(characteristic)) {
            all.write(chunk, 0, chunk.length);
        }
        return new String(all.toByteArray(), StandardCharsets.UTF_8);
    }
}
