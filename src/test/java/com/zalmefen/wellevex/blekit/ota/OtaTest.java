package com.zalmefen.wellevex.blekit.ota;

import static com.zalmefen.wellevex.blekit.peripheral.MpidConfig.UUIDKey.OTAP_CONTROL_POINT;
import static com.zalmefen.wellevex.blekit.peripheral.MpidConfig.UUIDKey.OTAP_DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalmefen.wellevex.blekit.BleDeviceStandIn;
import com.zalmefen.wellevex.blekit.error.McppError;
import com.zalmefen.wellevex.blekit.ota.nrf.DfuService;
import com.zalmefen.wellevex.blekit.ota.nxp.NxpOtaImage;
import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private static final UUID CONTROL_POINT = MpidConfig.GetNXPConfig().getUUID(OTAP_CONTROL_POINT);
    private static final UUID DATA = MpidConfig.GetNXPConfig().getUUID(OTAP_DATA);
    /**
     * Calls records an int argument through String.valueOf, so the expected error is the enum
     * ordinal as text.
     */
    private static final String FAILED_OTA = String.valueOf(McppError.FAILED_OTA.ordinal());

    private final Application app = RuntimeEnvironment.getApplication();
    private final BleDeviceStandIn.Calls calls = new BleDeviceStandIn.Calls();
    private UnityBridge bridge;
    private BleDeviceStandIn device;

    private void connect(int deviceType, MpidConfig config, MpidConfig.UUIDKey... keys) {
        BleDeviceStandIn.powerOn();
        bridge = new UnityBridge(app, calls, "com.example.game");
        bridge.SetDeviceType(deviceType);
        device = new BleDeviceStandIn("00:11:22:33:44:55", "Device", config, keys);
        device.scanAndConnect(bridge);
    }

    /** The device's image block request, its fields little-endian as OTAP sends them. */
    private static byte[] blockRequest(int start, int size, int chunkSize) {
        // Thirteen bytes are written (a 4, two zero bytes, start, size, chunk size) and the last
        // three of the sixteen stay zero; blockRequest(50, 71, 40) puts 50 at offset 3, 71 at
        // offset 7 and 40 at offset 11.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 4).put(new byte[2]).putInt(start)
                .putInt(size).putShort((short) chunkSize).array();
    }

    /** The image bytes the device got: its data writes less each chunk's command and number. */
    private byte[] receivedImage() {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // device.writes keeps every write in order, so joining the chunks rebuilds the image; if
        // nothing was ever written to DATA, get returns null and the loop throws.
        for (byte[] chunk : device.writes.get(DATA)) {
            // Offset 2 skips the two header bytes, so a 12-byte chunk adds 10 image bytes.
            image.write(chunk, 2, chunk.length - 2);
        }
        return image.toByteArray();
    }

    @Test
    public void nxpOtaSendsS19ImageInRequestedBlocks() {
        connect(1, MpidConfig.GetNXPConfig(), OTAP_CONTROL_POINT, OTAP_DATA);
        // The data bytes of fw.s19's S1 and S2 records make a 121-byte image.
        NxpOtaImage image = new NxpOtaImage("0102030405060708A0B1C2");

        // idle lets the bridge's start command reach the control point before it is read back.
        bridge.StartOTAWithFile("/storage/emulated/0/firmware/fw.s19");
        BleDeviceStandIn.idle();
        assertArrayEquals(image.getStartCommand(), device.written(CONTROL_POINT));

        // Blocks of 50 and 71 bytes, each sent as a 40-byte chunk and the rest.
        device.notify(CONTROL_POINT, blockRequest(0, 50, 40));
        // The second block starts at 50, where the first ended, and spans 71 bytes, so 50 + 71 =
        // 121 covers the whole image.
        device.notify(CONTROL_POINT, blockRequest(50, 71, 40));
        // Unlike {6, 0, 0, 1} in the failure test, this final status lets the update succeed.
        device.notify(CONTROL_POINT, new byte[]{6, 0, 0, 0});

        assertArrayEquals(image.getData(), receivedImage());
        List<String> progress = calls.of("OTAUpdateProgressCallback");
        // The four chunks (40 + 10 and 40 + 31) give four progress reports, the last at 100
        // percent.
        assertEquals(4, progress.size());
        assertEquals("100.0", progress.get(3));
        assertEquals("OTAUpdateDidSucceedCallback", calls.list.get(calls.list.size() - 1));
    }

    @Test
    public void nxpOtaFailsOnErrorStatusAndOnDisconnect() {
        connect(1, MpidConfig.GetNXPConfig(), OTAP_CONTROL_POINT, OTAP_DATA);
        // The secure start's bytes are a raw image.
        NxpOtaImage image = new NxpOtaImage("0102030405");

        bridge.StartSecureOTA(new byte[]{1, 2, 3, 4, 5}, "fw.bin", new byte[]{9});
        BleDeviceStandIn.idle();
        assertArrayEquals(image.getStartCommand(), device.written(CONTROL_POINT));
        // The device ends the transfer with an error status while the first chunk is queued.
        device.notify(CONTROL_POINT, blockRequest(0, 80, 40), new byte[]{6, 0, 0, 1});
        // Exactly one failure and no progress: notify sends both values before it idles, so the
        // error status arrives before the queued chunk write runs.
        assertEquals(List.of(FAILED_OTA), calls.of("DidReceiveErrorCallback"));
        assertTrue(calls.of("OTAUpdateProgressCallback").isEmpty());

        // A second start on the same connection; DidReceiveErrorCallback keeps its earlier entry,
        // so two entries are expected at the end.
        bridge.StartSecureOTA(new byte[]{1, 2, 3, 4, 5}, "fw.bin", new byte[]{9});
        device.notify(CONTROL_POINT, blockRequest(0, 40, 40));
        // Disconnecting mid-transfer, after one block request, must also fail the update.
        bridge.Disconnect();
        BleDeviceStandIn.idle();

        assertEquals(List.of(FAILED_OTA, FAILED_OTA), calls.of("DidReceiveErrorCallback"));
        assertTrue(calls.of("OTAUpdateDidSucceedCallback").isEmpty());
    }

    /**
     * Stands in for the progress broadcast of Nordic's DFU service; LocalBroadcastManager delivers
     * through the main looper, so idle must run before checking.
     */
    private void dfuProgress(int progress) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, device.device.getAddress())
                .putExtra(DfuBaseService.EXTRA_DATA, progress));
        BleDeviceStandIn.idle();
    }

    @Test
    public void nrfOtaRunsNordicDfu() throws Exception {
        connect(0, MpidConfig.GetNRFConfig());

        bridge.StartOTAWithFile("/storage/emulated/0/firmware/fw.zip");
        // Robolectric only records started services, so the intent is read back here and not run.
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(device.device.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File file = new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The file named in the intent must hold the same bytes as the fw.zip asset.
        assertArrayEquals(app.getAssets().open("fw.zip").readAllBytes(), Files.readAllBytes(file.toPath()));

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));

        dfuProgress(50);
        // Completion is reported as success and not as a progress value, so only 50.0 appears.
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(List.of("50.0"), calls.of("OTAUpdateProgressCallback"));
        assertEquals("OTAUpdateDidSucceedCallback", calls.list.get(calls.list.size() - 1));

        // Nordic's DFU service, started from the manager's intent, reaches the device's Secure DFU
        // service; CancelOTA aborts it, and the abort it then reports is not passed on.
        List<Integer> actions = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        // Both receivers are registered before the service runs, so no broadcast from the second
        // update is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_PROGRESS));
        device.addSecureDfuService();
        bridge.StartSecureOTA(app.getAssets().open("fw.zip").readAllBytes(), "fw2.zip", new byte[]{9});
        // The recorded intent is run by hand: create, then onStartCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(DfuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Its first command on the control point selects the init packet's object.
        BleDeviceStandIn.waitFor(() -> device.writes.containsKey(BleDeviceStandIn.DFU_CONTROL_POINT));
        assertArrayEquals(new byte[]{6, 1}, device.writes.get(BleDeviceStandIn.DFU_CONTROL_POINT).get(0));
        bridge.CancelOTA();
        // Waits for the aborted progress value, which marks that the cancel has taken effect.
        BleDeviceStandIn.waitFor(() -> progress.contains(DfuBaseService.PROGRESS_ABORTED));

        assertEquals(List.of(DfuBaseService.ACTION_ABORT), actions);
        // The abort is not passed on to the C# side as an error.
        assertTrue(calls.of("DidReceiveErrorCallback").isEmpty());
    }
}
