/*
 * Builds an alert whose Upgrade button opens Configuration.upgradeUrl in WebViewer and whose
 * Cancel button dismisses it. A subclass changes only the message, through sMessage.
 */
package uk.co.miratra.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Offers the upgrade page, opened in WebViewer, or cancel.
 */
public class UpgradeDialogFragment extends DialogFragment {

	/**
	 * Read in onCreateDialog, so a subclass sets it in its constructor.
	 */
	protected String sMessage = "Upgrade your package to watch every channel.";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Upgrade")
				.setMessage(sMessage)
				.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent("uk.co.miratra.mobile.WebViewer");
						intent.putExtra("theURL", Configuration.upgradeUrl);
						startActivity(intent);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
	}
}
