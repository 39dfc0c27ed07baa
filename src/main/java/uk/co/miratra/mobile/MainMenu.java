/*
 * Shows a menu of six image buttons and starts a different activity for each by its intent action,
 * except the upgrade button, which opens a dialog over the menu. On create it reads the
 * "OnTopPackage" flag that Login writes as true when the channel list holds 25 or more codes, and
 * hides the upgrade button in that case. The favourites button chooses between the favourites
 * viewer and the favourites editor by whether a non-empty favourites list is saved in the default
 * shared preferences.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

public class MainMenu extends Activity implements View.OnClickListener {
	ImageButton btnChanList, btnChanGuide, btnFavourites, 
	btnMyAccount, btnHelp, btnUpgrade;
	
	String sFaveChans;
	/**
	 * The true default is always overwritten in onCreate; PrefStore.GetBoolean returns false for a
	 * missing key, so a user with no stored flag sees the upgrade button.
	 */
	boolean OnTopPackage = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.main_menu);
	    
	    PrefStore ps = new PrefStore(getApplicationContext());
		OnTopPackage = ps.GetBoolean("OnTopPackage");
		
	    btnChanList = (ImageButton) findViewById(R.id.btnChanList);
	    btnChanGuide = (ImageButton) findViewById(R.id.btnChanGuide);
	    btnFavourites = (ImageButton) findViewById(R.id.btnFavourites);
	    btnMyAccount = (ImageButton) findViewById(R.id.btnMyAccount);
	    btnHelp = (ImageButton) findViewById(R.id.btnHelp);
	    btnUpgrade = (ImageButton) findViewById(R.id.btnUpgrade);
	    
	    btnChanList.setOnClickListener(this);
	    btnChanGuide.setOnClickListener(this);
	    btnFavourites.setOnClickListener(this);
	    btnMyAccount.setOnClickListener(this);
	    btnHelp.setOnClickListener(this);
	    btnUpgrade.setOnClickListener(this);
	    
	    // GONE rather than disabled, so the button takes no space and cannot take focus.
	    if(OnTopPackage) btnUpgrade.setVisibility(View.GONE);
	    
	    // give focus to the first button
	    btnChanList.requestFocus();
	}
	
	// on return give focus to the first button
	@Override
	protected void onResume() {
	    super.onResume();
	    // onResume runs after onCreate and again on return from any activity started here, so
	    // focus goes back to the first button each time.
	    btnChanList.requestFocus();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
	    switch (v.getId()) {
	    case R.id.btnChanList:
	        intent = new Intent("uk.co.miratra.mobile.IboxChanList");
	        startActivity(intent);	        
	        break;
	    case R.id.btnChanGuide:
	        intent = new Intent("uk.co.miratra.mobile.EpgGrid");
	        startActivity(intent);
	        break;
	    case R.id.btnFavourites:
	    	// A saved, non-empty list opens the viewer; a missing key or an empty string opens the
	    	// editor so channels can be chosen first.
	    	if(GetFaveChans()) {
	    		intent = new Intent("uk.co.miratra.mobile.Favourites");
	    	}
	    	else {
	    		intent = new Intent("uk.co.miratra.mobile.FavesEdit");
	    		
	    	}
	    	startActivity(intent);
	    	break;
	    case R.id.btnMyAccount:
	        intent = new Intent("uk.co.miratra.mobile.AcctMenu");
	        startActivity(intent);
	        break;
	    case R.id.btnHelp:
	    	intent = new Intent("uk.co.miratra.mobile.WebViewer");
	        intent.putExtra("theURL", "http://www.streamco.example/mock/AndHelpMainV03.htm");
	        startActivity(intent);
	        break;
	    case R.id.btnUpgrade:
	    	DialogFragment newFragment = new UpgradeDialogFragment();
	    	newFragment.show(getFragmentManager(), "upgrade");
	    	break;
	    }
	}
	
	/**
	 * Returns true only when "FaveChanList" exists and is non-empty, and keeps the string in
	 * sFaveChans as a side effect; it reads the same default preferences that PrefStore writes.
	 */
	private boolean GetFaveChans() {
		//Get prefs object to retrieve shared pref settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(!prefs.contains("FaveChanList")) {
			return false;
		}
		else {
			sFaveChans = prefs.getString("FaveChanList","");
			return (sFaveChans.length() >= 1);
		}
	}
	
	public boolean IsTablet() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixels divided by density give dp, truncated by the int cast: 1280x800 px at density 2.0
		// is 640x400 dp, so not a tablet, while at density 1.0 the width of 1280 dp counts as a
		// tablet; either side may pass, so orientation does not matter.
		int widthDp = (int)(dm.widthPixels / dm.density);
		int heightDp = (int)(dm.heightPixels / dm.density);
		
		return (widthDp >= 700 || heightDp >= 700);
	}
}
