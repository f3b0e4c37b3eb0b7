/*
 * Exercises NFCAndroidPlugin under Robolectric with a callback that records each call as a short
 * string in events. The first test launches the host with an NDEF intent and initializes the
 * plugin. It then dispatches the same message as a tag, so the scan sequence is expected twice.
 * The second test covers missing hardware, a switched-off adapter and adapter state broadcasts.
 * The assertions show Initialize returning 0 on success, -1 without hardware and -2 with the
 * adapter off.
 */
package com.pelvitra.nfcandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.pelvitra.androidutilities.MercuryActivity;
import com.unity3d.player.UnityTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NFCAndroidPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    // The C# side's callback
    private final NFCAndroidCallback callback = new NFCAndroidCallback() {
        public void onNFCStateChanged() { events.add("state"); }
        public void onScanBegin() { events.add("begin"); }
        public void onScanEnd() { events.add("end"); }
        // A URI record's payload starts with a one-byte prefix code, so the text is read from
        // index 1 and leaves the host and path without the scheme.
        public void onScanURL(byte[] payload, int id, int tnf) { events.add("url " + new String(payload, 1, payload.length - 1) + " " + id + " " + tnf); }
        public void onScanSignature(byte[] payload, int id, int tnf) { events.add("sig " + new String(payload) + " " + id + " " + tnf); }
    };

    /**
     * The message holds four records: an application record, a URI, a well-known record of type
     * Sig with id bytes 0x01 0x02, and a text record. The expected events hold no entry for the
     * application record or the text record.
     */
    private final NdefMessage message = new NdefMessage(NdefRecord.createApplicationRecord("com.example.game"),
            NdefRecord.createUri("https://tags.example/t/42"),
            new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "Sig".getBytes(), new byte[]{0x01, 0x02}, "signed".getBytes()),
            NdefRecord.createTextRecord("en", "skipped"));

    @Before
    public void setUp() {
        // Every test starts with the package manager reporting FEATURE_NFC. The second test still
        // removes the hardware through ShadowNfcAdapter to reach the -1 result.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void readsTheLaunchTagThenScannedTags() throws Exception {
        Intent launch = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        // The NDEF intent becomes the host's launch intent, and Initialize reports it as the first
        // scan.
        Activity activity = UnityTestHost.start(launch);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);

        NFCAndroidPlugin plugin = new NFCAndroidPlugin();
        assertEquals(0, plugin.Initialize(context, activity, callback));
        assertTrue(plugin.IsEnabled());
        // Reader mode is on after Initialize, and the tag dispatched below reaches the plugin
        // through it.
        assertTrue(shadowOf(adapter).isInReaderMode());
        // After Initialize the launch intent's action is the empty string.
        assertEquals("", activity.getIntent().getAction());
        assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(plugin.pendingIntent).getFlags());
        // A view intent for the tag's URL, limited to this package, must resolve to
        // MercuryActivity through the manifest.
        Intent tagIntent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://tags.example/t/42")).setPackage(context.getPackageName());
        assertEquals(MercuryActivity.class.getName(), context.getPackageManager().resolveActivity(tagIntent, 0).activityInfo.name);

        shadowOf(adapter).dispatchTagDiscovered(ndefTag(message));
        // Each scan is framed by begin and end. The URI record has no id, so it gives 0, and its
        // TNF is well-known, which is 1. The Sig id bytes 0x01 0x02 read big-endian give 1 × 256 +
        // 2 = 258.
        List<String> scan = Arrays.asList("begin", "url tags.example/t/42 0 1", "sig signed 258 1", "end");
        // The launch intent and the dispatched tag carry the same message, so the four events
        // appear twice in that order.
        List<String> twice = new ArrayList<>(scan);
        twice.addAll(scan);
        assertEquals(twice, events);
    }

    @Test
    public void reportsMissingOrSwitchedOffNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity activity = UnityTestHost.start();
        NFCAndroidPlugin plugin = new NFCAndroidPlugin();
        assertEquals(-1, plugin.Initialize(context, activity, callback));
        assertFalse(plugin.IsEnabled());

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false);
        // With hardware present but the adapter off, Initialize returns -2 and still registers for
        // adapter state broadcasts, as the events below show.
        assertEquals(-2, plugin.Initialize(context, activity, callback));
        // Three state broadcasts give two state events, so one of these states is not passed on;
        // the assertion does not show which one.
        for (int state : new int[]{NfcAdapter.STATE_TURNING_ON, NfcAdapter.STATE_ON, NfcAdapter.STATE_OFF}) {
            context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
        }
        // Idling delivers the broadcasts to the registered receiver before events is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("state", "state"), events);
    }

    // A tag as the NFC service hands it over: NDEF technology with the message read at discovery
    private static Tag ndefTag(NdefMessage message) throws Exception {
        // The extras bundle holds the message read at discovery under ndefmsg, and the other keys
        // fill the remaining values the Ndef technology reads from a Tag.
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 512);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // createMockTag is hidden from the public SDK, so it is called by reflection. It takes a
        // four-byte id, one technology with its extras bundle, and a zero service handle.
        return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{6}, new Bundle[]{ndef}, 0L);
    }
}
