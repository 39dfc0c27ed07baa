package uk.co.miratra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

public class ReminderDialogFragment extends DialogFragment {

	public interface CallBack {
		void onMyDialogFragmentDetached();
	}

	public CallBack mCallBack; //Callback interface object
	
	public String sProgName, sChanName, sProgTime;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String sDialogMsg = sProgName + " on " + sChanName + " starts at " + sProgTime;   
		
		// Remove after a delay
		timerDelayRemoveDialog(90000);   // 1.5 minutes
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(sDialogMsg)
		.setTitle("iBox Reminder")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallBack = (CallBack) activity;   //Casting to callback interface
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Notify the activity that the dialog has gone
		mCallBack.onMyDialogFragmentDetached();

	}
	
	public void timerDelayRemoveDialog(long lngTime){
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
		}, lngTime);
	}
	
}
