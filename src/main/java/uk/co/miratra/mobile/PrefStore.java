package uk.co.miratra.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class PrefStore {

	Context contextApp;
	
	public PrefStore(Context context) {
		contextApp = context;
	}
	
	public void PutString(String sKey, String sValue) {

		//Get default prefs object and put in the new value.
		PreferenceManager.getDefaultSharedPreferences(contextApp).edit().putString(sKey, sValue).commit();
	}
	
	public void PutCalendar(String sKey, Calendar cal) {

		long dateLong = cal.getTimeInMillis();
		//Get default prefs object and put in the new value as a long.
		PreferenceManager.getDefaultSharedPreferences(contextApp).edit().putLong(sKey, dateLong).commit();
	}
	
	public void PutBoolean(String sKey, boolean bValue) {

		//Get default prefs object and put in the new value.
		PreferenceManager.getDefaultSharedPreferences(contextApp).edit().putBoolean(sKey, bValue).commit();
	}
	
	public String GetString(String sKey) {
		//Get prefs object to retrieve shared pref settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextApp);
		if(!prefs.contains(sKey)) {
			return "";
		}
		else {
			return prefs.getString(sKey,"");
		}
	}
	
	public Calendar GetCalendar(String sKey) {
		//Get prefs object to retrieve shared pref settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextApp);
		if(!prefs.contains(sKey)) {
			return null;
		}
		else {
			// Retrieves what is stored as long to Calendar object
			long dateLong = prefs.getLong(sKey,0);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dateLong);
			return cal;
		}
	}
	
	public boolean KeyExists(String sKey) {
		return PreferenceManager.getDefaultSharedPreferences(contextApp).contains(sKey);
	}
	
	public boolean GetBoolean(String sKey) {
		//Get prefs object to retrieve shared pref settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextApp);
		if(!prefs.contains(sKey)) {
			return false;
		}
		else {
			return prefs.getBoolean(sKey,false);
		}
	}
}
