package uk.co.miratra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class Login extends Activity implements View.OnClickListener {
	
	String LOG_TAG = "Login";
	
	LinearLayout linProgressBar;
	Button btnOK, btnCancel;
	EditText editEmail, editPwd;
	String sEmail, sPwd;
	
	private JSONDownloader mJSONDownloader;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.login);
	    
	    btnOK = (Button) findViewById(R.id.btnOK);
	    btnCancel = (Button) findViewById(R.id.btnCancel);
	    btnOK.setOnClickListener(this);
	    btnCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.btnOK:
	    	editEmail = (EditText) findViewById(R.id.editEmail);
	    	editPwd = (EditText) findViewById(R.id.editPwd);
	    	
	    	sEmail = editEmail.getText().toString();
	    	sPwd = editPwd.getText().toString();
	    	
	    	if(sEmail.length() < 5) editEmail.setError(getString(R.string.email_reqd));
	    	else if(sPwd.length() < 1) editPwd.setError(getString(R.string.pwd_reqd));
	    	else if(!isValidEmail(sEmail)) editEmail.setError(getString(R.string.email_invalid));
	    	else {
	    		linProgressBar = (LinearLayout) findViewById(R.id.linProgressSpinner);
	    		linProgressBar.setVisibility(View.VISIBLE);
	    		
	    		String sURL = "https://www.streamco.example/rayon/AndLoginTry14.aspx";
	    		// The email and password go in the request body, which servers and proxies do not log
	    		String sForm = "email=" + URLEncoder.encode(sEmail) + "&pwd=" + URLEncoder.encode(sPwd);
	    		
				// Send the login request in the background
				mJSONDownloader = new JSONDownloader();
				mJSONDownloader.execute(sURL, null, sForm);
	    	}
	        break;
	    case R.id.btnCancel:
	    	// Return to previous Activity
	        finish();
	        break;
	    }
	}
	
	public void onDataComplete(String sLoginStatus, String sAcctCode, String sChanCodes) {
		linProgressBar.setVisibility(View.GONE);
		if (sLoginStatus.equalsIgnoreCase("OK")) {
			
			// Logged ok, so write details of the channels
			// in the package to the preferences.
			if (sChanCodes != null) {
				PrefStore ps = new PrefStore(getApplicationContext());
				ps.PutString("ChansList", sChanCodes);   // Raw list, comma separated
				
				// Also recalc the incremental list in globals
				Configuration.chansInPackage.clear();
				String[] sarrChanCodes = sChanCodes.split(",");
				for(int i = 0; i < sarrChanCodes.length; i++) Configuration.chansInPackage.add(sarrChanCodes[i]);
				if(sarrChanCodes.length < 25) {
					Configuration.bOnTopPackage = false;
					ps.PutBoolean("OnTopPackage", false);
				}
				else {
					Configuration.bOnTopPackage = true;
					ps.PutBoolean("OnTopPackage", true);
				}
			}
			
			if(sAcctCode.length() > 0) {
				// Store the new token and return to menu screen.
				SaveToken(sAcctCode);
				Intent intent = new Intent("uk.co.miratra.mobile.MainMenu");
				startActivity(intent);
			}
			else {
				ShowAlert("Your login was successful, but a technical problem occurred.", "Login Problem");
			}
		}
		else if(sLoginStatus.equals("BAD")) {
			// Advise of a failed login
			ShowAlert("Your login attempt has failed. Check if you have the correct email address and password.", "Login Problem");
		}
		else {
			ShowAlert(sLoginStatus + ": Unable to Login", "Login Failure");
		}
	}
	
	public void onDataError() {
		// Inform the user of the problem, giving tentative advice on what could be wrong.
		linProgressBar.setVisibility(View.GONE);
		ShowAlert("Something is preventing this app from connecting " +
				"to the iBox servers. Please check if your internet connection is working on this device.", "Internet Connection Problem");
	}
	
	public void SaveToken(String sToken) {
		//Get prefs object to retrieve shared pref settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Save the token to preferences
		prefs.edit().putString("TokenAC", sToken).commit();
	}
	
	public void ShowAlert(String sMessage, String sTitle) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(sTitle);
		ad.setMessage(sMessage);
		ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				dialog.dismiss();
				finish();
			}
		});
		ad.show();
	}
	
	private static final boolean isValidEmail(CharSequence target) {
	    try {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    } catch (NullPointerException exception) {
	        return false;
		}
	}
	
	private class JSONDownloader extends AsyncTask<String, Void, String>{
		
		private String mUrl;
		@Override
		protected String doInBackground(String... params) { 
			final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			mUrl = params[0];
			final HttpPost postRequest = new HttpPost(mUrl);
			
			// if extra parameter supplied is cookie string, use this
			if(params.length > 1) {
				String sCookie = params[1];
				if(sCookie != null) {
					postRequest.setHeader("cookie", sCookie);
				}
			}

			try {
				// The third parameter is the form, sent as the body
				StringEntity form = new StringEntity(params[2]);
				form.setContentType("application/x-www-form-urlencoded");
				postRequest.setEntity(form);
				HttpResponse response = client.execute(postRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) { 
					return null;
				}

				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					String sContent;
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						
						// the response tokens are separated by the '~' character
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));  
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null)
						{
							sb.append(line);
						}
						inputStream.close();
						client.close();
						sContent = sb.toString();
						
					} finally {  
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
					
					// return data
					return sContent;
				}
			} catch (IOException e) {  
				postRequest.abort();
			} catch (IllegalStateException e) {  
				postRequest.abort();
				return null;
			} catch (Exception e) { 
				postRequest.abort();
				return null;
			} finally {
				if (client != null) {
					client.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String sJSON) {

			String sLoginStatus = "";    // will call token "status"
            String sAcctCode = "";       // will call token "authcode"
			String sChanCodes = null;
            String[] arrTokens;

            if (sJSON == null) {
                // Some sort of problem
                onDataError();
            } 
            else {
            	
            	// No errors - now parse the tokens, but when we've got more than one token, the occasional
            	// exception can occur, so "onDataError" will be called if that's the case.
            	if (!sJSON.contains("~")) {
            		onDataError();
            	}
            	else {
            	
            		try {
            			arrTokens = sJSON.split("~");
            			
            			// Status will always be present
            			sLoginStatus = arrTokens[0];
            			
            			// account code will always be present for a successful login, but
            			// may be not be present for an invalid login attempt.
            			
            			try {
            				sAcctCode = arrTokens[1];
            			} catch (ArrayIndexOutOfBoundsException ae) {
            				sAcctCode = "";
            			}
            			
            			// ChansList will only be present for a successful login.
            			if(sLoginStatus.equalsIgnoreCase("OK")) {
            				try {
            					sChanCodes = arrTokens[2];
            				} catch (ArrayIndexOutOfBoundsException ae) {
                				sChanCodes = null;
                			}
            			}
            		}
            		catch (Exception e) {
            			onDataError();
            			return;
            		}
            	
            		// Call back to pass values
            		onDataComplete(sLoginStatus, sAcctCode, sChanCodes);
            	}
            }
		}
		
	}
}
