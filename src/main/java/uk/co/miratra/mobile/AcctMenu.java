/*
 * Shows the signed-in account menu. On creation it loads the stored device token from the default
 * shared preferences. The status and history buttons each open a web page with that token
 * appended. Sign-out deletes the token and moves to the unregistered menu.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class AcctMenu extends Activity implements View.OnClickListener {

	/**
	 * Stays empty when no token is stored, so the page URLs then end right after the token
	 * parameter.
	 */
	String sDevToken = "";

	ImageButton btnStatus;
	ImageButton btnHistory;
	ImageButton btnBank;
	ImageButton btnSignout;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_menu);

		btnStatus = (ImageButton) findViewById(R.id.btnAcctStatus);
		btnHistory = (ImageButton) findViewById(R.id.btnAcctHist);
		btnSignout = (ImageButton) findViewById(R.id.btnAcctSignOut);

		btnStatus.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
		btnSignout.setOnClickListener(this);

		// Must run before any click is handled, because onClick reads sDevToken to build both page
		// URLs.
		GetToken();

		btnStatus.requestFocus();

	}

	@Override
	public void onClick(View v) {

		Intent myIntent;

		switch (v.getId()) {

		case R.id.btnAcctStatus:
			myIntent = new Intent("uk.co.miratra.mobile.WebViewer"); // Implicit
			// Limits the implicit action to this app's own package, so only its own WebViewer
			// activity receives the URL.
			myIntent.setPackage(getPackageName());
			myIntent.putExtra("theURL", Configuration.acctStatusUrlRoot + sDevToken);
			startActivity(myIntent);
			break;

		case R.id.btnAcctHist:
			myIntent = new Intent("uk.co.miratra.mobile.WebViewer"); // Implicit
			myIntent.setPackage(getPackageName());
			myIntent.putExtra("theURL", Configuration.acctHistUrlRoot + sDevToken);
			startActivity(myIntent);
			break;

		case R.id.btnAcctSignOut:
			SharedPreferences prefSig = PreferenceManager
					.getDefaultSharedPreferences(this);
			// commit() writes synchronously, so the token is already removed before the toast
			// appears and the next screen starts.
			prefSig.edit().remove("TokenAC").commit();

			Toast.makeText(getApplicationContext(), "You have been logged out.",
					Toast.LENGTH_LONG).show();

			myIntent = new Intent("uk.co.miratra.mobile.UnregMenu"); // Implicit
			startActivity(myIntent);
			// Finishing removes this menu from the back stack, so Back cannot return to the
			// signed-in view after logout.
			finish();
			break;
		}

	}

	private boolean GetToken() {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		// A missing key and an empty stored string both count as no token and leave sDevToken as
		// an empty string.
		if (!pref.contains("TokenAC"))
			return false;

		sDevToken = pref.getString("TokenAC", "");

		if (sDevToken.length() < 1)
			return false;

		return true;
	}

}
