/*
 * Runs every plug-in once from one host activity and prints each call with its result. After each
 * call it prints what arrived since the previous print: strings recorded by UnityTestHost and
 * entries in calls.list. The BLE part powers on BleDeviceStandIn and gives UnityBridge the NRF
 * device type, factory and session UUIDs, and the device's manufacturer key. It then scans,
 * connects, sends data the device decrypts, and disconnects. seenMessages and seenCalls keep call
 * from printing anything twice.
 */
package com.unity3d.player;

import static com.zalmefen.wellevex.blekit.BleDeviceStandIn.idle;
import static com.zalmefen.wellevex.blekit.BleDeviceStandIn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;

import com.pelvitra.androidutilities.BrowserActivity;
import com.pelvitra.androidutilities.Gallery;
import com.pelvitra.androidutilities.LocationService;
import com.pelvitra.androidutilities.OBBTest;
import com.pelvitra.androidutilities.OBBTestTest;
import com.pelvitra.androidutilities.PermissionGranter;
import com.pelvitra.androidutilities.SystemAlert;
import com.pelvitra.nfcandroidplugin.NFCAndroidCallback;
import com.pelvitra.nfcandroidplugin.NFCAndroidPlugin;
import com.zalmefen.wellevex.blekit.BleDeviceStandIn;
import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Plays Unity's part once for every plug-in, under Robolectric, and prints each call and all that
 * comes back. Not part of the test run; run it with `mvn -B test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OBBTestTest.DeviceStorage.class)
public class UnityHostExample {
    /**
     * calls.list collects the bridge's callback names, and nfcCallback appends its own entries to
     * the same list, so call prints both kinds together.
     */
    private final BleDeviceStandIn.Calls calls = new BleDeviceStandIn.Calls();
    /**
     * These count how many messages and callbacks have already been printed; call prints only the
     * ones past these counts.
     */
    private int seenMessages, seenCalls;

    @Test
    public void run() throws Exception {
        Activity unity = UnityTestHost.start();
        Context app = unity.getApplicationContext();
        call("OBBTest.CheckAvailable()", OBBTest.CheckAvailable());
        // isLocationEnabled takes no context, so setContext has to run before it.
        LocationService.setContext(app);
        call("LocationService.isLocationEnabled()", LocationService.isLocationEnabled());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Gallery.saveImage(png.toByteArray(), "Photo", "From the game", ".png", "Gallery", "OnSaved", 1);
        // saveImage returns nothing, so null is passed and the line is printed with no result,
        // followed by any OnSaved message.
        call("Gallery.saveImage(png, ..., \"Gallery\", \"OnSaved\", 1)", null);

        SystemAlert alert = SystemAlert.Start("Alerts", "OnAlert");
        // idle runs after Start and after ShowAlert, at the same points where SystemAlertTest
        // idles the main looper, so the dialog exists before its button is pressed.
        idle();
        alert.ShowAlert(2, SystemAlert.ICON_INFO, "Hello", "Continue?", "Yes", "No", null);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        call("SystemAlert.ShowAlert(2, ...), \"Yes\" pressed", null);

        // Fine location is granted beforehand and 0xC asks for camera and fine location. As in
        // PermissionGranterTest, the held permission can be reported at once, while the camera
        // prompt is never answered.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new PermissionGranter("Permissions").grantPermission(0xC, 3);
        call("PermissionGranter.grantPermission(CAMERA | FINE_LOCATION, 3), the camera prompt left open", null);

        BrowserActivity.SetCloseCallback("Browser", "OnClosed");
        BrowserActivity.Open("https://example.com");
        // The intent Open started from the host builds the activity. IsOpen is read right after
        // Back, with no pause or stop driven on the activity.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        call("BrowserActivity.Open(\"https://example.com\"), then Back", BrowserActivity.IsOpen());

        // NFC is switched on at the package manager, the hardware flag and the adapter. A
        // one-record NDEF intent then replaces the host's intent, because Initialize reads a
        // launch tag from the activity's intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        unity.setIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createUri("https://example.com/tag"))}));
        Method initialize = NFCAndroidPlugin.class.getDeclaredMethod("Initialize", Context.class, Activity.class, NFCAndroidCallback.class);
        initialize.setAccessible(true); // reached through JNI
        // The result is printed after idling, followed by any scan callbacks appended to
        // calls.list.
        call("NFCAndroidPlugin.Initialize(context, activity, callback) with a tag", initialize.invoke(new NFCAndroidPlugin(), app, unity, nfcCallback));

        // powerOn comes before the bridge is built, so GetBLEManagerState reads the state after
        // power-on.
        BleDeviceStandIn.powerOn();
        UnityBridge bridge = new UnityBridge(app, calls, app.getPackageName());
        call("UnityBridge.GetBLEManagerState()", bridge.GetBLEManagerState());
        // The printed call labels device type 0 as NRF. The bridge receives the factory and
        // session UUIDs by UUIDKey ordinal, and the same UUIDs go into the device's NRF config so
        // both sides name the same characteristics.
        bridge.SetDeviceType(0);
        bridge.SetCharacteristicUuid(MpidConfig.UUIDKey.FACTORY.ordinal(), "a0e10002-0000-1000-8000-00805f9b34fb");
        bridge.SetCharacteristicUuid(MpidConfig.UUIDKey.SESSION.ordinal(), "a0e10003-0000-1000-8000-00805f9b34fb");
        MpidConfig config = MpidConfig.GetNRFConfig();
        config.setUUID(MpidConfig.UUIDKey.FACTORY, UUID.fromString("a0e10002-0000-1000-8000-00805f9b34fb"));
        config.setUUID(MpidConfig.UUIDKey.SESSION, UUID.fromString("a0e10003-0000-1000-8000-00805f9b34fb"));
        BleDeviceStandIn device = new BleDeviceStandIn("00:11:22:33:44:55", "Device", config);
        // The bridge gets, under KEY_ID, the key the device's mpid reports as its manufacturer
        // public key.
        bridge.SetManufacturingPublicKey(BleDeviceStandIn.KEY_ID, device.mpid.manufacturerPublicKey());
        call("UnityBridge.SetDeviceType(NRF), SetCharacteristicUuid(FACTORY / SESSION), SetManufacturingPublicKey", null);

        bridge.Scan(null, null, 5000);
        // The device advertises only after waitFor sees a registered scan callback; advertising
        // earlier would have no scan to receive it.
        waitFor(() -> !BleDeviceStandIn.scanCallbacks().isEmpty());
        device.advertise(new byte[]{0x59, 0x00, 0x01}, BleDeviceStandIn.SERVICE);
        call("UnityBridge.Scan(null, null, 5000)", null);
        bridge.ConnectTo(device.device.getAddress());
        // waitUntilReady blocks on the bridge before GetMpidSessionState is read and printed.
        device.waitUntilReady(bridge);
        call("UnityBridge.ConnectTo(\"00:11:22:33:44:55\"), GetMpidSessionState()", bridge.GetMpidSessionState());
        bridge.SendData("hello".getBytes(), null);
        // waitFor polls until the device holds a write on its TX characteristic, and
        // decryptWrittenTx must then give back hello.
        waitFor(() -> device.written(config.getUUID(MpidConfig.UUIDKey.TX)) != null);
        call("UnityBridge.SendData(\"hello\", null), the device decrypts", new String(device.decryptWrittenTx()));
        bridge.Disconnect();
        // Disconnect completes later: waitFor holds until DidDisconnectFromPeripheralCallback
        // appears in calls.list, and only then is the line printed and the bridge disposed.
        waitFor(() -> calls.list.contains("DidDisconnectFromPeripheralCallback"));
        call("UnityBridge.Disconnect()", null);
        bridge.Dispose();
    }

    private final NFCAndroidCallback nfcCallback = new NFCAndroidCallback() {
        public void onNFCStateChanged() { calls.list.add("onNFCStateChanged"); }
        public void onScanBegin() { calls.list.add("onScanBegin"); }
        public void onScanEnd() { calls.list.add("onScanEnd"); }
        // URI payloads begin with a one-byte prefix code, so only the bytes after it are printed.
        public void onScanURL(byte[] payload, int id, int tnf) { calls.list.add("onScanURL " + new String(payload, 1, payload.length - 1)); }
        public void onScanSignature(byte[] payload, int id, int tnf) { calls.list.add("onScanSignature"); }
    };

    /** Prints the call, its result, and the Unity messages and callbacks that came back. */
    private void call(String call, Object result) {
        // Idle first so that posted work and the messages it sends arrive before printing.
        idle();
        System.out.println("-> " + call + (result == null ? "" : " = " + result));
        // subList from the saved count prints only the messages since the last call, and the count
        // is then moved to the end.
        for (String message : UnityTestHost.messages().subList(seenMessages, UnityTestHost.messages().size())) {
            System.out.println("  <- UnitySendMessage " + message);
        }
        seenMessages = UnityTestHost.messages().size();
        // The bridge and NFC callbacks are printed the same way, from seenCalls to the current
        // size of calls.list.
        for (String callback : calls.list.subList(seenCalls, calls.list.size())) {
            System.out.println("  <- " + callback);
        }
        seenCalls = calls.list.size();
    }
}
