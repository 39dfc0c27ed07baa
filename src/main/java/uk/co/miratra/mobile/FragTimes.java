/*
 * Shows a single-choice list of time slots and passes the chosen entry's parameter string to the
 * host activity. genTimes fills two parallel arrays, display labels and parameters, which the
 * adapter and onListItemClick share by index. ModeToChan instead downloads a "~"-separated list on
 * a background task, whose onPostExecute replaces both arrays and rebuilds the list. Each rebuild
 * ends with a simulated click on row 0, so the host receives a selection for the first entry. The
 * host must implement OnSlotSelectedListner, because clicks call it without a null check.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.app.ListFragment;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FragTimes extends ListFragment {
	
	public static final String	TAG = "IboxFragTimes";
	
	private JSONDownloader mJSONDownloader;
	ArrayAdapter			myAdapter;
	/**
	 * Parallel arrays: the label at an index is shown in the list, and the parameter at the same
	 * index is sent to the host when that row is clicked.
	 */
	public String[]			arTimeSlots, arTimeSlotParams;
    public int 				ActiveItemIndex;

    OnSlotSelectedListner mListner;

	@Override
    public void onAttach(Activity activity) { 
        super.onAttach(activity); 
        
        // The cast makes a host without the interface fail as soon as it attaches, not on the
        // first click, and the rethrown exception names the interface it needs.
        try {
    		mListner = (OnSlotSelectedListner) activity; 
    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement onSlotSelectedListner");
    	}    		    	
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    		// Both arrays must exist before the adapter is built, since the adapter reads
    		// arTimeSlots and clicks index into arTimeSlotParams.
    		genTimes();
    		myAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
        	setListAdapter(myAdapter);

    	ListView lv = getListView();    	
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setPadding(2, 5, 0, 5);
		lv.setVerticalScrollBarEnabled(false);
    	// A null view with position 0 still goes through onListItemClick, so the host gets the
    	// first slot's parameter as soon as the list appears.
    	getListView().performItemClick(null, 0, 0);   	
    }
    
    public void ModeToChan() {
    	mJSONDownloader = new JSONDownloader();
    	// The second argument is null, so doInBackground sees two params but sets no cookie
    	// header; the list changes only when onPostExecute runs.
    	mJSONDownloader.execute("http://www.tvservice.example/rayon/GtvGetChanCodes.aspx?m=a", null);    	
    }
    
    public void ModeToTimes() {    	
		// Regenerating restarts the slots from the current hour instead of reusing the arrays,
		// which ModeToChan may have replaced with downloaded entries.
		genTimes();
		myAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
    	setListAdapter(myAdapter);
    	getListView().performItemClick(null, 0, 0);   	
    }
    
    public void ReinitList() {
    	getListView().performItemClick(null, 0, 0);
    }
    
    @Override
    public void onResume() {    	
    	super.onResume();    	
    }    
    
    public interface OnSlotSelectedListner {
    	public void onSlotSelected(String slotParam);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
    	// Records the last row chosen, including the simulated click on row 0 after each rebuild.
    	ActiveItemIndex = pos;    	
    	mListner.onSlotSelected(arTimeSlotParams[pos]);
    }
    
    private void onDataComplete() {    	
    	myAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
    	setListAdapter(myAdapter);
    	getListView().performItemClick(null, 0, 0);   	
    }
    
    // Builds 96 hourly slots starting at the current hour
    private void genTimes() {
    	arTimeSlots = new String[96];
    	arTimeSlotParams = new String[96];    	

    	Date ds = new Date();
    	Calendar cTime = GregorianCalendar.getInstance();
    	
    	cTime.setTime(ds);
    	// Subtracting the current minute and second moves the time back to the start of the hour,
    	// e.g. 14:37:22 becomes 14:00:00.
    	cTime.add(Calendar.MINUTE, (-1 * cTime.get(Calendar.MINUTE)));
    	cTime.add(Calendar.SECOND, (-1 * cTime.get(Calendar.SECOND)));
    	
    	Date startTime = cTime.getTime();

    	Calendar cTimeSlot = GregorianCalendar.getInstance();    	
    	cTimeSlot.setTime(startTime);

    	SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEEE");
    	String sToday = dateFormatDay.format(startTime);
		SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm");
		// Day names in the label come from the default locale. Month names in the parameter are
		// English, as in the guide's own dates.
		SimpleDateFormat dateFormatParam = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);  
    	
    	for(int i = 0; i < 96; i++) {

    		Date dt = cTimeSlot.getTime();

    		String sDay = dateFormatDay.format(dt);
    		// Only slots on the same weekday as the first slot read "Today". Starting at 14:00,
    		// slot 9 is "Today 23:00" and slot 10 is the next weekday's name with 00:00; 96 hours
    		// is under a week, so no later slot shares the first day's name.
    		if (sToday.equals(sDay)) { sDay = "Today"; }
    		String sTime = dateFormatTime.format(dt);
    		
    		arTimeSlots[i] = sDay + " " + sTime;
    		// Minutes format as 00 because the start was moved to the hour and each step adds a
    		// whole hour.
    		arTimeSlotParams[i] = dateFormatParam.format(dt);   		

    		cTimeSlot.add(Calendar.HOUR, 1);    		
    	}    	
    }
	
/**
 * Fetches a URL on a background thread, then on the UI thread parses the body into new label and
 * parameter arrays.
 */
private class JSONDownloader extends AsyncTask<String, Void, String> {
		
		private String mUrl;

		@Override
		protected String doInBackground(String... params) {
				        
		    // A new client is made for each task and closed in the outer finally, whether or not
		    // the request succeeds.
		    AndroidHttpClient mAHC = AndroidHttpClient.newInstance("Android Google-TV");         
		    mUrl = params[0];

		    HttpGet request = new HttpGet(mUrl);
		    if (params.length > 1) {
				String cookie = params[1];				
				if (cookie != null) { request.setHeader("cookie", cookie); }
		    }
		    
		    try {
		         HttpResponse response = mAHC.execute(request);
		         
		         // Any status other than 200, or a missing body, falls through to return null,
		         // which onPostExecute treats as no data.
		         if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        	 HttpEntity entity = response.getEntity();
		        	 if (entity != null) {
		        		 InputStream instream = null;
		        		 try {
		        			 instream = entity.getContent();
		        			 BufferedReader r = new BufferedReader(new InputStreamReader(instream));
		        			 StringBuilder total = new StringBuilder();
		        			 String line;
		        			 // readLine drops line breaks, so a body spread over several lines is
		        			 // joined into one string before it is split.
		        			 while ((line = r.readLine()) != null) {
		        				 total.append(line);
		        			 }
		        			 instream.close();
		        			 mAHC.close(); 
		        			 return total.toString();
		        		 } finally {
		        			 if (instream != null)
		        				 instream.close();
		        				 entity.consumeContent();
		        		 }		        		 
		        	 }
		         }
		         
		    } catch (IOException e) {
		           // Each caught exception aborts the request, and the method then returns null.
		           request.abort();
		    } catch (IllegalStateException e) {
		           request.abort();
		    } catch (Exception e) {
		           request.abort();
		    } finally {
		           if (mAHC != null) mAHC.close();
		    }
		    return null;
		}
		
		// Response format: entries separated by "~", each "label^param"
		@Override
		protected void onPostExecute(String result) {

			// After a failed download the current arrays and list stay as they are, and no click
			// is simulated.
			if (result == null) { return; } 

			try {										
				String[] arChannels = result.split("~");
				
				// New arrays are filled first and assigned only after the loop completes. An entry
				// without "^" throws on parts[1], the empty catch swallows it, and the old slots
				// remain. E.g. "A^1~B^2" gives labels {A, B} and params {1, 2}.
				String[] theCodes = new String[arChannels.length];
				String[] theParams = new String[arChannels.length];
		        
		        for (int i=0; i < arChannels.length; i++) {			        	
		        	String[] parts = arChannels[i].split("\\^");						 
					theCodes[i] = parts[0];
					theParams[i] = parts[1];
			    }
		        
		        arTimeSlots = theCodes;
		        arTimeSlotParams = theParams;
			}
		    catch (Exception e) { }
			// Runs both after a successful parse and after a swallowed parse error, rebuilding the
			// adapter and clicking row 0.
			onDataComplete();			
		}
	}
}
