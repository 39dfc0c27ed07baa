package uk.co.miratra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. A stored token opens the main menu, none the signed-out menu.
 */
public class SplashStart extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefStore ps = new PrefStore(getApplicationContext());
		if (ps.GetString("TokenAC").length() > 0) {
			startActivity(new Intent("uk.co.miratra.mobile.MainMenu"));
		} else {
			startActivity(new Intent("uk.co.miratra.mobile.UnregMenu"));
		}
		finish();
	}
}
