/*
 * Builds an AlertDialog from an arguments Bundle keyed by the ARG_ constants and reports button
 * presses to its target fragment's onActivityResult. Each press passes the target request code and
 * a SystemAlert RESULT_ constant. The caller must set arguments and a target fragment before the
 * dialog is shown. The primary button is always present, with a system "yes" label when no text is
 * given. The secondary and tertiary buttons appear only when their text is non-empty.
 */
package com.pelvitra.androidutilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class OKWarningDialog extends DialogFragment
{

	static final String TAG = "OKWarningDialog";
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// getInt gives 0 for a missing key, and getIcon maps any value it does not match to the
		// info icon.
		int icon = args.getInt(ARG_ICON);
		String title = args.getString(ARG_TITLE);
		String message = args.getString(ARG_MESSAGE);

		String primaryButton = args.getString(ARG_BUTTON1);
		String secondaryButton = args.getString(ARG_BUTTON2);
		String tertiaryButton =args.getString(ARG_BUTTON3);

		AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setIcon(getIcon(icon));

		// A null or empty label falls back to the system "yes" text but still reports
		// RESULT_PRIMARY.
		if (primaryButton != null && !primaryButton.isEmpty())
		{
			Log.i(TAG, "Primary custom: " + primaryButton);
			builder.setPositiveButton(primaryButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Needs a target fragment, since the result is delivered to it rather than
					// returned from the dialog.
					getTargetFragment().onActivityResult(getTargetRequestCode(), SystemAlert.RESULT_PRIMARY, null);
				}
			});
		}
		else
		{
			Log.i(TAG, "Primary Default: " + getResources().getString(android.R.string.yes));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					getTargetFragment().onActivityResult(getTargetRequestCode(), SystemAlert.RESULT_PRIMARY, null);
				}
			});
		}

		// Without this text the dialog has no negative button, so a dialog with only a title and
		// message shows just the primary button.
		if (secondaryButton != null && !secondaryButton.isEmpty())
		{
			Log.i(TAG, "Secondary custom: " + secondaryButton);
			builder.setNegativeButton(secondaryButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					getTargetFragment().onActivityResult(getTargetRequestCode(), SystemAlert.RESULT_SECONDARY, null);
				}
			});

		}

		// The neutral slot carries the tertiary choice and reports RESULT_TERTIARY.
		if (tertiaryButton != null && !tertiaryButton.isEmpty())
		{
			Log.i(TAG, "Tertiary custom: " + tertiaryButton);
			builder.setNeutralButton(tertiaryButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					getTargetFragment().onActivityResult(getTargetRequestCode(), SystemAlert.RESULT_TERTIARY, null);
				}
			});

		}

		return builder.create();
	}

	/**
	 * ICON_WARNING maps to the alert drawable; ICON_INFO and every other value map to the info
	 * drawable.
	 */
	static private int  getIcon(int enumValue)
	{
		switch (enumValue)
		{
			case SystemAlert.ICON_INFO:
				return android.R.drawable.ic_dialog_info;
			case SystemAlert.ICON_WARNING:
				return android.R.drawable.ic_dialog_alert;

		}
		return android.R.drawable.ic_dialog_info;
	}

	/**
	 * Bundle keys the caller uses to fill the arguments read in onCreateDialog.
	 */
	public static final String ARG_TITLE = "OKWarningDialog.Title";
	public static final String ARG_MESSAGE = "OKWarningDialog.Message";
	public static final String ARG_BUTTON1 = "OKWarningDialog.Button1";
	public static final String ARG_BUTTON2 = "OKWarningDialog.Button2";
	public static final String ARG_BUTTON3 = "OKWarningDialog.Button3";
	public static final String ARG_ICON = "OKWarningDialog.Icon";
}
