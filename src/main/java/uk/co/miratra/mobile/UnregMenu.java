/*
 * Signed-out menu screen. onCreate finds five image buttons and sends all their clicks to onClick.
 * Sign-in and free sample start their screens directly. The other three pass a configured URL to
 * ShowPage.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * Menu for a user who is not signed in: sign in, free sample, and the sign-up, lost-password and
 * help pages.
 */
public class UnregMenu extends Activity implements View.OnClickListener {

	ImageButton btnSignIn, btnFreeSample, btnSignUp, btnLostPwd, btnUnregHelp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unreg_menu);

		btnSignIn = (ImageButton) findViewById(R.id.btnSignIn);
		btnFreeSample = (ImageButton) findViewById(R.id.btnFreeSample);
		btnSignUp = (ImageButton) findViewById(R.id.btnSignUp);
		btnLostPwd = (ImageButton) findViewById(R.id.btnLostPwd);
		btnUnregHelp = (ImageButton) findViewById(R.id.btnUnregHelp);

		btnSignIn.setOnClickListener(this);
		btnFreeSample.setOnClickListener(this);
		btnSignUp.setOnClickListener(this);
		btnLostPwd.setOnClickListener(this);
		btnUnregHelp.setOnClickListener(this);

		// Gives sign-in the first focus, for moving between buttons by keys.
		btnSignIn.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSignIn:
			startActivity(new Intent(this, Login.class));
			break;
		case R.id.btnFreeSample:
			startActivity(new Intent(this, FreeSample.class));
			break;
		case R.id.btnSignUp:
			ShowPage(Configuration.signupUrl);
			break;
		case R.id.btnLostPwd:
			ShowPage(Configuration.lostPwdUrl);
			break;
		case R.id.btnUnregHelp:
			ShowPage(Configuration.unregHelpUrl);
			break;
		}
	}

	/**
	 * Starts WebViewer by its action name, with the page in the "theURL" extra that WebViewer
	 * reads back.
	 */
	private void ShowPage(String sURL) {
		Intent intent = new Intent("uk.co.miratra.mobile.WebViewer");
		intent.putExtra("theURL", sURL);
		startActivity(intent);
	}
}
