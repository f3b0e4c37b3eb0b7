package com.zalmefen.wellevex.blekit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.peripheral.MpidPeripheral;
import com.zalmefen.wellevex.blekit.unity.ReadData;
import com.zalmefen.wellevex.blekit.unity.UnityBridge;
import com.zalmefen.wellevex.blekit.unity.UnityBridgeCallback;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidTestDevice;
import com.zalmefen.wellevex.utils.ParserUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for a BLE device with MPID, for tests (it is no real device or stack): it lives on
 * Robolectric's Bluetooth shadows, advertises into the phone's running scans, answers a connection
 * with one GATT service holding a characteristic per UUID of an MpidConfig, serves an MPID token
 * on FACTORY, plays the device side of the MPID session ({@link MpidTestDevice}) and reports an
 * RSSI; it can also offer Nordic's Secure DFU service. {@link Calls} plays the C# side: a
 * UnityBridgeCallback that records what it is told.
 */
public class BleDeviceStandIn {
    /** The key id in the FACTORY token: register {@code mpid.manufacturerPublicKey()} under it. */
    public static final int KEY_ID = 77;
    /** UUID of the GATT service: the Nordic UART Service's. */
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Nordic's Secure DFU service, its control point (written, notifying) and packet characteristics. */
    private static final UUID DFU_SERVICE = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    public static final UUID DFU_CONTROL_POINT = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    private static final UUID DFU_PACKET = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");

    public final BluetoothDevice device;
    /** The device side of MPID; its token(KEY_ID) is the FACTORY value. */
    public final MpidTestDevice mpid = new MpidTestDevice();
    /** Every value set on each characteristic, in order: the phone's writes (and FACTORY's token). */
    public final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private final MpidConfig config;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<BluetoothGattService> services = new ArrayList<>(List.of(service));
    private BluetoothGatt gatt;
    private int rssi = -60;

    /**
     * Turns the phone's Bluetooth on: BLE feature, adapter enabled, scan / connect / location
     * permissions granted. Call before creating the UnityBridge.
     */
    public static void powerOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * A device with a characteristic for each of the keys (for every UUID the config holds if none
     * are given): TX and SESSION writable, RX notifying, FACTORY readable with the token, any
     * other key writable and notifying.
     */
    public BleDeviceStandIn(String address, String name, MpidConfig config, MpidConfig.UUIDKey... keys) {
        this.config = config;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (MpidConfig.UUIDKey key : keys.length > 0 ? keys : MpidConfig.UUIDKey.values()) {
            if (config.getUUID(key) == null) { continue; }
            int properties;
            switch (key.name()) {
                case "TX": case "SESSION": properties = BluetoothGattCharacteristic.PROPERTY_WRITE; break;
                case "RX": properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY; break;
                case "FACTORY": properties = BluetoothGattCharacteristic.PROPERTY_READ; break;
                default: properties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            }
            BluetoothGattCharacteristic ch = newCharacteristic(config.getUUID(key), properties);
            if (key == MpidConfig.UUIDKey.FACTORY) { ch.setValue(mpid.token(KEY_ID)); }
            service.addCharacteristic(ch);
        }
        // When the phone opens a GATT connection, the device offers its service and accepts.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService offered : services) {
                shadowOf(gatt).addDiscoverableService(offered);
                for (BluetoothGattCharacteristic ch : offered.getCharacteristics()) {
                    shadowOf(gatt).allowCharacteristicNotification(ch);
                }
            }
            shadowOf(gatt).setRssi(rssi);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
    }

    /** A characteristic whose values the phone writes are kept in {@link #writes}. */
    private BluetoothGattCharacteristic newCharacteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
            // The phone's writes reach the device through setValue.
            @Override
            public boolean setValue(byte[] value) {
                writes.computeIfAbsent(getUuid(), uuid -> new ArrayList<>()).add(value);
                return super.setValue(value);
            }
        };
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    /** Offers Nordic's Secure DFU service to the connections opened from now on. */
    public void addSecureDfuService() {
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(newCharacteristic(DFU_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        dfu.addCharacteristic(newCharacteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        services.add(dfu);
    }

    /** Reports an advertisement (name, service UUIDs, manufacturer data) to the running scans. */
    public void advertise(byte[] manufacturerData, UUID... serviceUuids) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        if (serviceUuids.length > 0) {
            ByteBuffer uuids = ByteBuffer.allocate(16 * serviceUuids.length).order(ByteOrder.LITTLE_ENDIAN);
            for (UUID uuid : serviceUuids) {
                uuids.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            }
            record.write(uuids.capacity() + 1);
            record.write(0x07);
            record.write(uuids.array(), 0, uuids.capacity());
        }
        if (manufacturerData != null) {
            record.write(manufacturerData.length + 1);
            record.write(0xFF);
            record.write(manufacturerData, 0, manufacturerData.length);
        }
        try {
            ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, (Object) record.toByteArray());
            ScanResult result = new ScanResult(device, scanRecord, rssi, System.nanoTime());
            for (ScanCallback callback : new ArrayList<>(scanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The scan callbacks the phone has running. */
    public static Set<ScanCallback> scanCallbacks() {
        return new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /**
     * Does what the C# side does to reach the device (SetDeviceType / SetCharacteristicUuid come
     * first): an unfiltered Scan, this device advertised, ConnectTo; then waits until ready.
     */
    public void scanAndConnect(UnityBridge bridge) {
        waitFor(() -> scanCallbacks().isEmpty());
        bridge.Scan(null, null, 0);
        waitFor(() -> !scanCallbacks().isEmpty());
        advertise(null);
        bridge.ConnectTo(device.getAddress());
        waitUntilReady(bridge);
    }

    /**
     * Waits until the bridge's peripheral (after ConnectTo) is ready: connected, services found,
     * its set-up requests (MTU, notifications, initial reads) done.
     */
    public void waitUntilReady(UnityBridge bridge) {
        waitFor(() -> {
            try {
                Field field = UnityBridge.class.getDeclaredField("mController");
                field.setAccessible(true);
                MpidPeripheral peripheral = (MpidPeripheral) field.get(bridge);
                return peripheral != null && peripheral.isReady();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        idle();
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    /** The last value the phone wrote to the characteristic (or FACTORY's token). */
    public byte[] written(UUID uuid) {
        return characteristic(uuid).getValue();
    }

    /** The last value the phone wrote to TX, decrypted with the session the phone set up. */
    public byte[] decryptWrittenTx() {
        mpid.acceptSession(written(config.getUUID(MpidConfig.UUIDKey.SESSION)));
        return mpid.decrypt(written(config.getUUID(MpidConfig.UUIDKey.TX)));
    }

    /** Notifies the values on the characteristic, one after another, then lets the phone run. */
    public void notify(UUID uuid, byte[]... values) {
        for (byte[] value : values) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic(uuid), value);
        }
        idle();
    }

    /**
     * Notifies the plain bytes on RX, encrypted with the session the phone set up; returns the
     * packet notified.
     */
    public byte[] notifyEncryptedRx(byte[] plain) {
        mpid.acceptSession(written(config.getUUID(MpidConfig.UUIDKey.SESSION)));
        byte[] packet = mpid.encrypt(plain);
        notify(config.getUUID(MpidConfig.UUIDKey.RX), packet);
        return packet;
    }

    /** The RSSI reported in advertisements and to RSSI reads. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) { shadowOf(gatt).setRssi(rssi); }
    }

    /** Runs what is due on the main looper (where broadcasts and Nordic's callbacks arrive). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 5 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) { return; }
            if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The C# side: records each callback as "Name arg|arg|…", byte arguments as hex. */
    public static class Calls implements UnityBridgeCallback {
        public final List<String> list = new ArrayList<>();

        /** The arguments of each call to the named callback, in order. */
        public List<String> of(String name) {
            List<String> args = new ArrayList<>();
            for (String call : list) {
                if (call.equals(name) || call.startsWith(name + " ")) { args.add(call.substring(name.length()).trim()); }
            }
            return args;
        }

        private void add(String name, Object... args) {
            List<String> parts = new ArrayList<>();
            for (Object arg : args) {
                parts.add(arg instanceof ReadData ? hex(((ReadData) arg).getData()) : String.valueOf(arg));
            }
            list.add((name + " " + String.join("|", parts)).trim());
        }

        public static String hex(byte[] bytes) { return bytes == null ? "null" : ParserUtils.parse(bytes); }

        @Override public void DidBLEManagerStateChangeCallback(int state) { add("DidBLEManagerStateChangeCallback", state); }
        @Override public void DidDiscoverPeripheralCallback(String address, String name, int rssi, String serviceUuids, ReadData manufacturerData) {
            add("DidDiscoverPeripheralCallback", address, name, rssi, serviceUuids, manufacturerData);
        }
        @Override public void DidConnectToPeripheralCallback() { add("DidConnectToPeripheralCallback"); }
        @Override public void DidDisconnectFromPeripheralCallback() { add("DidDisconnectFromPeripheralCallback"); }
        @Override public void DidDiscoverCharacteristicCallback(String uuid) { add("DidDiscoverCharacteristicCallback", uuid); }
        @Override public void DidReadValueFromCharacteristicCallback(String uuid, ReadData value) { add("DidReadValueFromCharacteristicCallback", uuid, value); }
        @Override public void DidReceiveRssiCallback(int rssi) { add("DidReceiveRssiCallback", rssi); }
        @Override public void DidSetMPIDSessionCallback() { add("DidSetMPIDSessionCallback"); }
        @Override public void DidConnectToNonMpidPeripheralCallback() { add("DidConnectToNonMpidPeripheralCallback"); }
        @Override public void DidReceiveDataCallback(ReadData data) { add("DidReceiveDataCallback", data); }
        @Override public void OTAUpdateProgressCallback(float progress) { add("OTAUpdateProgressCallback", progress); }
        @Override public void OTAUpdateDidSucceedCallback() { add("OTAUpdateDidSucceedCallback"); }
        @Override public void DidReceiveErrorCallback(int error) { add("DidReceiveErrorCallback", error); }
    }
}
