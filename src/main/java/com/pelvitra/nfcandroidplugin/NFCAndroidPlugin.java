/*
 * Connects Android NFC to a Unity activity and forwards decoded tag records through an
 * NFCAndroidCallback. Initialize finds the adapter and stores the callback. If NFC is off, it only
 * listens for adapter state changes. If NFC is on, it first replays NDEF messages from the
 * launching intent, then starts NFC-A reader mode. Both paths pass messages to handleNDEFMessage,
 * which sorts records by their type bytes. Scanning starts only from a call to Initialize that
 * finds the adapter enabled.
 */
package com.pelvitra.nfcandroidplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;

public class NFCAndroidPlugin extends UnityPlayerActivity
{
    public final static String TAG = "NFCAndroidPlugin";

    /**
     * Null until Initialize runs, and it stays null on devices without NFC; IsEnabled depends on
     * that null check.
     */
    NfcAdapter adapter;
    PendingIntent pendingIntent;
    IntentFilter[] intentFiltersArray;
    String[][] techListsArray;

    /**
     * Set only when an adapter exists, and shared by the state receiver, the startup intent path
     * and the reader callback.
     */
    NFCAndroidCallback callback = null;

    /**
     * Returns -1 when there is no NFC hardware and -2 when NFC is off, after registering a state
     * receiver but starting no reading. Returns 0 once the startup intent is handled and reader
     * mode is on.
     */
    int Initialize(Context context, Activity activity, NFCAndroidCallback callback)
    {
        // Initialize NFC
        adapter = NfcAdapter.getDefaultAdapter(context);

        if (adapter == null)
        {
            Log.i(TAG, "Adapter not available, NFC not present");
            return -1;
        }
        else
        {
            // Stored before the enabled check so the state receiver below can already call it.
            this.callback = callback;
            Log.i(TAG, "CallbackObjectRegistered");
        }

        if(!adapter.isEnabled())
        {
            BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                        // A missing extra defaults to STATE_OFF, which still fires
                        // onNFCStateChanged.
                        final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                                NfcAdapter.STATE_OFF);
                        // Only STATE_OFF and STATE_ON reach the callback; the turning-on and
                        // turning-off states fall through the switch without a callback.
                        switch (state) {
                            case NfcAdapter.STATE_OFF:
                                NFCAndroidPlugin.this.callback.onNFCStateChanged();
                                break;
                            case NfcAdapter.STATE_ON:
                                NFCAndroidPlugin.this.callback.onNFCStateChanged();
                                break;
                        }
                    }
                }
            };

            context.registerReceiver(nfcReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

            // Returning here skips reader setup, so a later Initialize call with NFC on is needed
            // before any tag is read.
            return -2;
        }

        // Runs before reader mode is enabled, so messages from the launching intent are delivered
        // ahead of any tag read below.
        handleStartupIntent(activity);

        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.
        pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

        // Declare intent filters to handle the intents that the developer
        // wishes to intercept. At a minimum you will want to handle
        // NfcAdapter.ACTION_NDEF_DISCOVERED.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addDataScheme("https");

        intentFiltersArray = new IntentFilter[] {ndef,};

        techListsArray = new String[][] { new String[] { NfcA.class.getName() }, new String[] { MifareUltralight.class.getName() }, new String[] { Ndef.class.getName() }, new String[] {NfcF.class.getName()} };

        // Polls only NFC-A tags; the null extras bundle leaves reader options at their defaults.
        adapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                // Non-NDEF tags and tags with no cached message produce no callbacks at all, not
                // even onScanBegin.
                Ndef ndef = Ndef.get(tag);

                //It will return null if Ndef is not supported
                if (ndef != null) {
                    // Uses the message cached at discovery, so no further I/O with the tag happens
                    // here.
                    NdefMessage ndefMesg = ndef.getCachedNdefMessage();

                    if(ndefMesg != null)
                    {
                        handleNDEFMessage(ndefMesg);
                    }                }
            }
        }, NfcAdapter.FLAG_READER_NFC_A, null);

        Log.i(TAG, "NFCAndroidPlugin onCreate: Called");

        return 0;
    }

    /**
     * Returns false when Initialize never ran or found no adapter; otherwise returns the adapter's
     * current setting.
     */
    public boolean IsEnabled()
    {
        if(adapter != null)
            return adapter.isEnabled();
        else
        return false;
    }

    /**
     * Right-aligns up to 4 bytes big-endian, e.g. {0x53,0x69,0x67} gives 0x536967 and an empty
     * array gives 0. Longer input, such as an external type, gives -1, which matches no record type.
     */
    private int getVariableLengthInt(byte[] data)
    {
        if (data.length > 4)
            return -1;
        byte[] padded = new byte[4];
        int padding = 4 - data.length;
        for (int i = 0; i < data.length; i++)
            padded[padding + i] = data[i];

        // ByteBuffer reads big-endian by default, which is what the right-alignment above relies
        // on.
        return ByteBuffer.wrap(padded).getInt();
    }

    /**
     * Calls onScanBegin once, then one callback per matching record in record order, then
     * onScanEnd. A message with no matching records still gets the begin and end pair.
     */
    private void handleNDEFMessage(NdefMessage ndefMesg)
    {
        NdefRecord[] records = ndefMesg.getRecords();

        Log.i(TAG, String.format("NFC Scan - ndefMesg - Num Reocrds = %d", records.length));

        callback.onScanBegin();

        for(int idx = 0; idx < records.length; idx++)
        {
            NdefRecord record = records[idx];

            int iType = getVariableLengthInt(record.getType());
            // Ids longer than 4 bytes become -1 and are passed on as-is; for example, id
            // {0x01,0x02} gives 258.
            int iId = getVariableLengthInt(record.getId());
            int iTnf = record.getTnf();

            //Check the type of record
            switch(iType)
            {
                // Type {0x55} matches here, and so does {0x00,0x00,0x00,0x55}, because leading
                // zero bytes vanish in the conversion.
                case 0x55:
                    Log.i(TAG, String.format("ScanURL - Record: %d, Payload length = %d, id = %d, tnf = %d", idx, record.getPayload().length, iId, iTnf));
                    callback.onScanURL(record.getPayload(), iId, iTnf);
                    break;
                case 0x536967:
                    Log.i(TAG, String.format("ScanSignature - Record: %d, Payload length = %d, id = %d, tnf = %d", idx, record.getPayload().length, iId, iTnf));
                    callback.onScanSignature(record.getPayload(), iId, iTnf);
                    break;
                // Any other type, including -1 from a type over 4 bytes, is skipped without a
                // callback.
                default:
                    break;

            }
        }

        callback.onScanEnd();
    }

    /**
     * The intent is reset after processing, even when it carried no NFC action.
     */
    private void handleStartupIntent(Activity activity)
    {
        Intent intent = activity.getIntent();
        if(intent != null)
        {
            Log.i(TAG, "NFC Handler has startup Intent");
            //Check the payload
            if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
            {
                // Get the raw Parcelable messages
                Parcelable[] rawMesgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                //If we have some, parse them
                if(rawMesgs != null)
                {
                    Log.i(TAG, String.format("Starting with %d NDEF messages", rawMesgs.length));

                    //Iterate through and handle each NDEF message
                    for (int i = 0; i < rawMesgs.length; i++)
                    {
                        // Each entry is cast to NdefMessage; null entries are skipped.
                        NdefMessage ndefMesg = (NdefMessage) rawMesgs[i];

                        //If we have a message, then handle it
                        if (ndefMesg != null)
                        {
                            handleNDEFMessage(ndefMesg);
                        }
                    }
                }
            }

            //Clear out the payload
            intent.replaceExtras(new Bundle());
            // Together with the extras reset above, clearing the action, data and flags means a
            // later call on the same intent finds no NDEF action and delivers nothing again.
            intent.setAction("");
            intent.setData(null);
            intent.setFlags(0);
        }
    }
}
