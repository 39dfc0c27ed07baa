/*
 * EPG programme list fragment. On creation it starts a background download of a delimited list of
 * channel codes, and on completion copies them into arChanCodes. populate supplies the programmes
 * to show. A tap either fills the FragOneProg pane in a two-pane layout or starts EpgOneProg with
 * the same details. In both cases the tapped programme's channel is looked up in arChanCodes, so
 * the player can start on it within the full channel list.
 */
package uk.co.miratra.mobile;

import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FragProgs extends ListFragment {

	private final String LOG_TAG = "IboxFragProgs";
	
    private JSONDownloader mJSONDownloader;
    EpgProgAdapter myAdapter;
    public ArrayList<EpgProg> mProgs;
    public ArrayList<String> mChanCodes = new ArrayList<String>();
    String[] arChanCodes;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Settings for Listview
        ListView lvProgs=getListView();
        lvProgs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvProgs.setPadding(0, 5, 30, 5);
        lvProgs.setVerticalScrollBarEnabled(false);
        lvProgs.setActivated(false);
        
    	// Selection handler
        lvProgs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      		@Override
      		public void onItemSelected(AdapterView<?> av, View v, 
      			int position, long id) {
      		}
      		@Override
      		public void onNothingSelected(AdapterView<?> av) {
      			// Nothing
		      }
      	});

		// Download channel codes
		String sChans="a";
		String sDataURL="http://www.tvservice.example/rayon/GtvGetChanCodes.aspx?m=" + sChans;
        mJSONDownloader = new JSONDownloader();
        mJSONDownloader.execute(new String[] { sDataURL, null });
    }

    // Handler when item is selected in list
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        int iPosn;

        // Update bottom fragment in two pane mode, otherwise start separate activity
        FragOneProg f = (FragOneProg) getFragmentManager().findFragmentById(R.id.fragOneProg);
        if (f != null && f.isInLayout()) {
            // In two-pane mode the index is passed as found, including -1 when the code is missing
            // or the codes have not arrived yet.
            iPosn = GetArrayPos(arChanCodes, mProgs.get(position).code);
            f.UpdateProg(mProgs.get(position).chanName, mProgs.get(position).times, 
                    mProgs.get(position).progName, mProgs.get(position).progDetails, iPosn, arChanCodes,
                    mProgs.get(position).progDateTime);
        } else {
            iPosn = GetArrayPos(arChanCodes, mProgs.get(position).code);
            Intent mIntent = new Intent(getActivity().getApplicationContext(),
                    EpgOneProg.class);
            Bundle extras = new Bundle();
            // If the channel is not among the downloaded codes, or they have not arrived, the
            // detail screen gets a one-element list holding only this programme's channel, at
            // position 0.
            if (iPosn >=0) {
                extras.putInt("Position", iPosn);
                extras.putStringArray("ChanList", arChanCodes);
            } else {
                extras.putInt("Position", 0);
                extras.putStringArray("ChanList", new String[]{mProgs.get(position).code});
            }
            extras.putString("ChanName", mProgs.get(position).chanName);
            extras.putString("ProgTime", mProgs.get(position).times);
            extras.putString("ProgName", mProgs.get(position).progName);
            extras.putString("ProgDesc", mProgs.get(position).progDetails);
            extras.putString("ProgDateTime", mProgs.get(position).progDateTime);
            mIntent.putExtras(extras);
            startActivity(mIntent);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    // Show the given programmes in the list
    public void populate(ArrayList<EpgProg> progs) {

        // Assign data to list
        mProgs = progs;

        // Populate list view
        if (myAdapter == null) {
        	myAdapter = new EpgProgAdapter(this);
            setListAdapter(myAdapter);
        } else {
        	myAdapter.notifyDataSetChanged();
        }
        
        // View bottom fragment if in two pane mode
        FragOneProg f = (FragOneProg) getFragmentManager().findFragmentById(R.id.fragOneProg);
        // In two-pane layout this simulates a tap on position 0, so the detail pane shows the
        // first programme, when there is one.
        if (f != null && f.isInLayout() && mProgs.size() > 0) {
            getListView().performItemClick(null, 0, 0);
        }     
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

    // Download channel codes and fill mChanCodes
    private class JSONDownloader extends AsyncTask<String, Void, String> {
	
    	private String mUrl;
    	
    	@Override
    	protected String doInBackground(String... params) {
	    	InputStream instream = null;
	    	AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android Google-TV");
	    	mUrl=params[0];
	    	HttpGet request = new HttpGet(mUrl);
	    	if (params.length > 1) {
	    		final String cookieValue = params[1];
	    		if (cookieValue != null) {
	    			request.setHeader("cookie", cookieValue);
	    		}
	    	}
	    	try {
	    		// Fetch URL
	    		HttpResponse response = httpclient.execute(request);
	    		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	    			return null;
	    		}
	    		final HttpEntity entity = response.getEntity();
	    		if (entity != null) {
	    			try {
	    				instream = entity.getContent();
	    				BufferedReader reader = new BufferedReader(
	    						new InputStreamReader(instream));
	    				StringBuilder sb = new StringBuilder();
	    				String line = null;
	    				// readLine strips line endings and the lines are joined directly, so a
	    				// body spread over several lines becomes one string.
	    				while ((line = reader.readLine()) != null) {
	    					sb.append(line);
	    				}
	    				instream.close();
	    				httpclient.close();
	    				return sb.toString();
	    			} finally {
	    				if (instream != null) {
	    					instream.close();
	    				}
	    				entity.consumeContent();
	    			}
	    		}
	    	} catch (IOException e) {
	    		// Each failure aborts the request, and control falls through to return null.
	    		request.abort();
	    	} catch (IllegalStateException e) {
	    		request.abort();
	    	} catch (Exception e) {
	    		request.abort();
	    	} finally {
	    		if (httpclient != null) {
	    			httpclient.close();
	    		}
	    	}
	    	return null;
    	}
    	
        @Override
        protected void onPostExecute(String jsonString) {
        	
        	// A null result skips both parsing and onDataComplete, leaving arChanCodes null.
        	if (jsonString == null) {
        		return;
        	} else {
                try {
                    // Records are separated by "~" and fields by "^", and the code is field index
                    // 1. For example, "x^AB1~y^CD2" adds AB1 and then CD2. A record with fewer
                    // than two fields throws, which ends the loop and keeps the codes added before
                    // it.
                    String[] sRecs = jsonString.split("~");
                    String[] sChanDetail;
                    for (int i=0; i<sRecs.length; i++) {
                        sChanDetail = sRecs[i].split("\\^");
                        mChanCodes.add(sChanDetail[1]);
                    }
                } catch (Exception e) {
                    // Data parsing error
                }

        	}
        	onDataComplete();
        }
    } 

    /**
     * Array form of the downloaded codes, used by GetArrayPos and passed to the player and the
     * detail screen.
     */
    public void onDataComplete() {
        arChanCodes = new String[mChanCodes.size()];
        mChanCodes.toArray(arChanCodes);
    }

    // Get position of ChanCode in array, -1 if not found
    private int GetArrayPos(String[] list, String sVal) {
        // Matching ignores case. A null list, or a null entry reached before a match, throws and
        // is caught, which gives -1 just as no match does.
        try {
            for (int i = 0; i < list.length; i++) {
                if (list[i].equalsIgnoreCase(sVal)) {
                    return i;
                }
            }
        } catch (Exception e) {
            //  Invalid array
        }
        return -1;
    }
}
