/*
 * Detail pane for one EPG programme, with Play and Remind buttons. UpdateProg, called by the list
 * fragment, fills the text views and stores the channel list, the position and the start time that
 * the buttons use later. Play opens the player on that channel list at the stored index if a login
 * token exists. Remind parses the start time, refuses past programmes, saves a reminder in the
 * database and schedules the reminder alarms.
 */
package uk.co.miratra.mobile;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragOneProg extends Fragment {

	public static final int MENU_PLAY = Menu.FIRST + 3;
    public static final int MENU_REMIND = Menu.FIRST + 4;
	Button btnPlay;
    Button btnRemind;
    /**
     * Index into arChans of the channel to start on; both values are set by UpdateProg and passed
     * to the player unchanged.
     */
    public int iPosition;
    public String[] arChans;
    /**
     * Start time in the form StringToDate parses; it stays null until UpdateProg runs.
     */
    public String sProgDateTime;
    private final String LOG_TAG = "IboxFragOneProg";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.epg_one_prog, container, false);
        btnPlay = (Button) v.findViewById(R.id.btnEpgPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayChannel();
            }
        });
        btnRemind = (Button) v.findViewById(R.id.btnEpgRemind);
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveReminder();
            }
        });
        return v;
    }
    private void PlayChannel() {
    	if (TokenExists()) {
	        Intent intent = new Intent("uk.co.miratra.mobile.IboxPlayerAct");  
	        Bundle extras = new Bundle();
	        extras.putInt("position", iPosition);
	        extras.putStringArray("chans", arChans);
	        intent.putExtras(extras);
    		startActivity(intent);
    	} else {
    		Toast.makeText(getActivity(), "You cannot play this channel, because you"
				+ " are not logged in.", Toast.LENGTH_LONG).show();
    	}
    }
	
	public void UpdateProg(String sChanName, String sTimes, String sName, String sDesc, 
			int posn, String[] chans, String sDateTime) {
		iPosition = posn;
		arChans = chans;
        sProgDateTime = sDateTime;
		((TextView) getView().findViewById(R.id.textSelProgChan)).setText(sChanName);
		((TextView) getView().findViewById(R.id.textSelProgTime)).setText(sTimes);
		((TextView) getView().findViewById(R.id.textSelProgName)).setText(sName);
		((TextView) getView().findViewById(R.id.textSelProgDesc)).setText(sDesc);	
	}

	private boolean TokenExists() {
	    SharedPreferences sharedPreferences=PreferenceManager.
	    		getDefaultSharedPreferences(getActivity());
	 	if (!sharedPreferences.contains("TokenAC")) {
	 		return false;
	 	} else {
	 		String sDevToken = sharedPreferences.getString("TokenAC", "");
	 		if (sDevToken.length() >= 1) {
	 			return true;
	 		} else {
	 			return false;
	 		}
	 	}
	}

    private void SaveReminder() {
        String sChan, sProg;
        // The channel and programme names come from the displayed text, so the reminder stores
        // whatever UpdateProg last showed.
        sChan = (String) ((TextView) getView().findViewById(R.id.textSelProgChan)).getText();
        sProg = (String) ((TextView) getView().findViewById(R.id.textSelProgName)).getText();
        Date dtProg = StringToDate(sProgDateTime);
        if (dtProg == null) {
            Toast.makeText(getActivity().getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
            return;
        }
        long lMills = dtProg.getTime();
        long currentTimeStamp =  new Date().getTime();

        // A start time equal to now still passes; only earlier times are refused.
        if (lMills < currentTimeStamp) {
            Toast.makeText(getActivity().getApplicationContext(), "Unable to set reminder for programme that has already started.", Toast.LENGTH_LONG).show();
        } else {

            try {
                DataLayer mDataLayer = new DataLayer(getActivity().getApplicationContext());
                mDataLayer.dbOpen();
                // Alarms are rescheduled after the row is written; a failure in the database or
                // the scheduling step shows the error toast instead of the success one.
                mDataLayer.CreateReminder("", sChan, sProg, lMills);
                mDataLayer.dbClose();
                WakefulIntentService.scheduleAlarms(new RemindListener(), getActivity().getApplicationContext(), false);
                Toast.makeText(getActivity().getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
            }
        }
    }


    // Convert String to Date, null if it cannot be parsed
    private Date StringToDate(String timeStr) {
        // Expects the day, an English three-letter month, a four-digit year and a 24-hour time,
        // read in the device's default time zone. A null string throws NullPointerException, which
        // is caught like a parse error.
        DateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);

        Date date = null;
        try {
            date = format.parse(timeStr);
        } catch (ParseException | NullPointerException e) {
            // No programme chosen yet, or a date in another form
        }
        return date;
    }

}
