/*
 * Saves encoded image bytes to the shared gallery and reports "ok|<requestId>" or
 * "fail|<requestId>" to a Unity object on the UI thread. saveImage picks the route by API level:
 * above 28, it decodes the bytes and inserts them through MediaStore; at 28 or below, it writes
 * the raw bytes to the public Pictures directory and asks the media scanner to index the file.
 * Both routes name the image with the title plus a timestamp. openImage and sharedImage launch a
 * viewer or a share chooser for an image URI string.
 */
package com.pelvitra.androidutilities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Gallery
{
	private static final String TAG = "ESGallery";
	
	/**
	 * requestId is only echoed back so the caller can match the reply; extension is used only on
	 * the file route and must carry its own dot, such as ".png"; description is used only on the
	 * MediaStore route.
	 */
	public static void saveImage(byte[] image, final String title,final String  description,String extension, String callbackObject, String callbackMethod, int requestId)
	{
		Log.d(TAG, String.format("saveImage: bytes[%d], '%s', '%s'", image.length, title, description));
		// Level 28 is Android 9, so later versions take the MediaStore route.
		if (Build.VERSION.SDK_INT > 28 )
		{
			//scoped storage
			Log.d(TAG, "SCOPED11: Q>=");
			MediaStoreSaveBytes(image, title, description, callbackObject,callbackMethod, requestId);
		}
		else
		{
			Log.d(TAG, "SCOPED11: P<=");
			PictureFolderSaveAndScan(image, extension, callbackObject,callbackMethod, requestId,title);
		}
		
	}

	private static void openImage(String uri)
	{
		Uri imageURI = Uri.parse(uri);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(imageURI , "image/*");
		UnityPlayer.currentActivity.startActivity(intent);
		Log.d(TAG, "Launched openImage Activity");
	}

	private static void shareImage(String uri)
	{
		Uri imageURI = Uri.parse(uri);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
		shareIntent.setType("image/*");
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(shareIntent, "Send to"));
	}

	private static void MediaStoreSaveBytes(byte[]  bytes, final String title, final String description, final String  callbackObject, final String callbackMethod,  int requestId)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
		// Quoted literals give a leading space, then the date with underscores, a hyphen and the
		// time with underscores, appended straight after the title.
		String timeStamp = new SimpleDateFormat("' 'yyyy_MM_dd'-'HH_mm_ss").format(new Date());
		final String messageArg;
		// insertImage returns the new item's URI string, or null when the insert fails, and null
		// maps to "fail".
		if (MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), bitmap, title + timeStamp, description) != null)
		{
			Log.d(TAG, "saveImage:  OK");
			messageArg = "ok|" + Integer.toString(requestId);
		}
		else
		{
			Log.d(TAG, "saveImage:  FAIL");
			messageArg = "fail|" + Integer.toString(requestId);
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, messageArg);
			}
		});
	}

	private static void PictureFolderSaveAndScan(final byte[] bytes, final String extension, final String callbackObject, final String callbackMethod,final int requestId,final String title)
	{

		String timeStamp = new SimpleDateFormat("' 'yyyy_MM_dd'-'HH_mm_ss").format(new Date());
		String messageArg;
		// File name is title + timestamp + extension directly inside the public Pictures
		// directory.
		final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),  title + timeStamp + extension);
		try
		{
			// try-with-resources closes the stream before the scan, and any exception from writing
			// or scanning deletes the partial file and reports "fail".
			try (FileOutputStream fos = new FileOutputStream(file))
			{
				fos.write(bytes);
			}
			scanFile(file);
			messageArg = "ok|" + Integer.toString(requestId);
		} catch (Exception e)
		{
			Log.d(TAG, "saveImage:  FAIL");
			file.delete();
			messageArg = "fail|" + Integer.toString(requestId);
		}

		// Copied into a final variable so the anonymous Runnable can capture it.
		final String resultMessage = messageArg;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, resultMessage);
			}
		});
	}

	private static void scanFile(File file)
	{

		// The scan runs asynchronously and its listener only logs, so "ok" is sent without waiting
		// for indexing.
		MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(),
				new String[] {file.toString() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri)
					{
						Log.i(TAG, "Scanned " + path + ":");
						Log.i(TAG, "-> uri=" + uri);
					}
				});
	}
}
