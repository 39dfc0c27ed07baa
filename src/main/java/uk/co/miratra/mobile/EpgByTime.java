/*
 * Shows a programme guide: a slot chosen in the FragTimes fragment starts a background HTTP fetch,
 * and the reply, with records split by '~' and fields by '^', is parsed into mProgs and handed to
 * the FragProgs fragment. Three buttons set the mode. Clock asks by slot alone, heart adds the
 * favourite channel list saved in shared preferences, and antenna sends the selection as a
 * channel. The flags bFavesMode and bChanMode are set by clicks but read only when the next slot
 * arrives, so a mode change takes effect on the following selection. D-pad left and right keys
 * move focus between the buttons, the slot list and the programme list.
 */
package uk.co.miratra.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class EpgByTime extends Activity
  implements FragTimes.OnSlotSelectedListner,View.OnClickListener
{
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.epg_by_time);
    
    //Get handles to buttons and set defaults
    btnClock = (Button)findViewById(R.id.btnEpgClock);
    btnHeart = (Button)findViewById(R.id.btnEpgHeart);
    btnAntenna = (Button)findViewById(R.id.btnEpgAntenna);
    // Clock is the starting mode, which matches both flags being cleared below.
    btnClock.setActivated(true);
    
    //Make clock button default focus for instant use
    btnClock.requestFocus();
    
    //Set click handler
    btnClock.setOnClickListener(this);
    btnHeart.setOnClickListener(this);
    btnAntenna.setOnClickListener(this);
    
    // Neither flag set means time mode; populateProgArray tests bChanMode before bFavesMode.
    bFavesMode = false;
    bChanMode = false;
    
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setTitle("Channel Guide");
  }
  
  /**
   * Runs after every parsed reply, including one that empties the list, so FragProgs always
   * redraws from the current mProgs.
   */
  private void onDataComplete() {
    FragProgs ff = (FragProgs) getFragmentManager().findFragmentById(R.id.fragProgs);
    ff.populate(mProgs);
  }
  
  /**
   * Both fragments are looked up for every key press, so the layout must contain fragTimes and
   * fragProgs. Right from any of the three buttons enters the slot list at FragTimes' active
   * index. Right from the slot list enters the programme list at its current selection. Left from
   * the programme list returns to the slot list. Returning true consumes the key; any other key or
   * focus falls through to the default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) { 

    FragTimes ff = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
    FragProgs pp = (FragProgs) getFragmentManager().findFragmentById(R.id.fragProgs);
    ListView Slots = ff.getListView();
    ListView Progs = pp.getListView();
  
    if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) {

      if( (Slots!=null) && (Progs!=null) ) {
        if( (btnAntenna.isFocused()) || (btnClock.isFocused()) || (btnHeart.isFocused()) ) {
          Slots.setSelection(ff.ActiveItemIndex);
          Slots.requestFocus();
          return true;
        }
        if( Slots.isFocused() ) {
          Progs.setSelection(Progs.getSelectedItemPosition());
          Progs.requestFocus();
          return true;
        }
      }
    }

    if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) {
      
      if( (Slots!=null) && (Progs!=null) ) {
        if( Progs.isFocused() ) {
          Slots.setSelection(ff.ActiveItemIndex);
          Slots.requestFocus();
          return true;
        }
      }
    }
    return super.onKeyDown(keyCode,event);
  }
  
  /**
   * Exactly one button is left activated. Clock and heart rebuild the slot list with ReinitList,
   * unless the guide is in channel mode, where ModeToTimes switches the list back to times
   * instead.
   */
  public void onClick(View v) {

    switch( v.getId() ) {

      //------------------------------
      case R.id.btnEpgClock:
        btnAntenna.setActivated(false);
        btnHeart.setActivated(false);
        btnClock.setActivated(true);

        FragTimes ft = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
        if( bChanMode ) {
          bFavesMode = false;
          bChanMode = false;
          ft.ModeToTimes();
          break;
        }       

        bFavesMode = false;
        bChanMode = false;
        ft.ReinitList();
        break;

      //------------------------------
      case R.id.btnEpgHeart:
        // With no saved favourites the favourites editor opens instead, and the buttons and mode
        // flags stay as they were.
        if( !GetFaveChans() ) {
          startActivity(new Intent("uk.co.miratra.mobile.FavesEdit"));
          break;
        }
        
        btnAntenna.setActivated(false);
        btnHeart.setActivated(true);
        btnClock.setActivated(false);

        FragTimes tf = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
        if( bChanMode ) {
          bFavesMode = true;
          bChanMode = false;
          tf.ModeToTimes();
          break;
        }       

        bFavesMode = true;
        bChanMode = false;
        tf.ReinitList();
        break;

      //------------------------------
      case R.id.btnEpgAntenna:
        btnAntenna.setActivated(true);
        btnHeart.setActivated(false);
        btnClock.setActivated(false);

        // bFavesMode keeps its old value; it has no effect while bChanMode is set, because channel
        // mode is tested first when the query is built.
        bChanMode = true;
        FragTimes fs = (FragTimes) getFragmentManager().findFragmentById(R.id.fragTimes);
        fs.ModeToChan();
        break;
    }
 }

  
  /**
   * Callback from FragTimes. The slot string is used as a time slot, or as the channel value in
   * channel mode.
   */
  public void onSlotSelected(String slot) {
    
    populateProgArray(slot);
  }
  
  
  //---------------------------------------------------------------------------------
  private boolean GetFaveChans() {

    // Returns true only when the FaveChanList preference exists and is non-empty. As a side effect
    // it loads sFaveChans, which heart-mode queries later send.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
    if( !prefs.contains("FaveChanList") ) {
      return false;
    }

    sFaveChans = prefs.getString("FaveChanList","");

    if( sFaveChans.length() >= 1 ) {
      return true;
    }
    return false;
  }
  
  
  private void populateProgArray(String slot) {
    
    // Each value is URL-encoded, so a favourites list of A,B is sent as A%2CB.
    String encQuery;
    
    if( bChanMode ) {
      encQuery = "http://www.tvlistings.example/rayon/"
        + "GtvGetEpgChanV02.aspx?chan="
        + URLEncoder.encode(slot);
    }
    else if( bFavesMode ) {
      encQuery = "http://www.tvlistings.example/rayon/"
        + "GtvGetEpgSlotV02.aspx?m=a&slot="
        + URLEncoder.encode(slot) + "&chans="
        + URLEncoder.encode(sFaveChans);
    }
    else {
      encQuery = "http://www.tvlistings.example/rayon/"
        + "GtvGetEpgSlotV02.aspx?m=a&slot="
        + URLEncoder.encode(slot);
    }
    
    mJSONDownloader = new JSONDownloader();
    // The null second argument is read as the cookie, so no cookie header is sent. Each selection
    // starts a new task, and the field keeps only the latest one.
    mJSONDownloader.execute(encQuery,null);
  }
  
  
  /**
   * Fetches a URL off the UI thread and returns the body as one string. It returns null on a
   * non-200 status, a missing body or any exception. An optional second parameter is sent as a
   * cookie header.
   */
  private class JSONDownloader extends AsyncTask<String,Void,String> {
    
    private String mUrl;

    @Override
    protected String doInBackground(String... urls) {
      AndroidHttpClient client = 
        AndroidHttpClient.newInstance( "Android Google-TV" );
      mUrl = urls[0];
      final HttpGet getRequest = new HttpGet( mUrl );
      
      if( urls.length > 1 ) {
        String cookie = urls[1];
        if( cookie != null ) {
          getRequest.setHeader( "cookie", cookie );
        }
      }
      
      try {
        HttpResponse response = client.execute( getRequest );
        final int statusCode = 
          response.getStatusLine().getStatusCode();
        if( statusCode != HttpStatus.SC_OK ) {
          return null;
        }
        
        final HttpEntity entity = response.getEntity();
        if( entity != null ) {
          InputStream inputStream = null;
          try {
            inputStream = entity.getContent();
            final BufferedReader in = 
              new BufferedReader(new InputStreamReader( inputStream ));
            final StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so a body of two lines a and b comes back as ab; only
            // the '~' and '^' separators carry structure.
            while( (line = in.readLine() ) != null ) {
              sb.append(line);
            }
            return sb.toString();
          }
          finally {
            // This inner finally runs before the outer one, so the stream is closed and the entity
            // consumed before the client is closed.
            if( inputStream != null ) {
              inputStream.close();
            }
            entity.consumeContent();
          }
        }
      }
      catch( IOException e ) {
        // Aborting releases the connection, and execution then falls through to return null.
        getRequest.abort();
      }
      catch( IllegalStateException e ) {
        getRequest.abort();
      }
      catch( Exception e ) {
        getRequest.abort();
      }
      finally {
        if( client != null ) {
          client.close();
        }
      }
      return null;
    }

    /**
     * Runs on the UI thread. A null result from a failed fetch returns early, so the previous
     * programmes stay on screen.
     */
    @Override
    protected void onPostExecute( String results ) {       

      if( results==null ) {
        return;
      }
      
      // A reply with no records empties the list, so no earlier selection's programmes stay
      if (!results.contains("^")) {
        mProgs.clear();
        onDataComplete();
        return;
      }
      
      try {
        if( mProgs.size() > 0 ) {
          mProgs.clear();
        }
        
        // Records are separated by '~', fields by '^'
        String[] s0 = results.split("~");
        for( int i=0;i<s0.length;i++ ) {
          // Each record needs at least six fields, in constructor order: code, channel, times,
          // name, description, date-time. A shorter record throws and ends the loop; records added
          // before it stay and are still shown. A trailing '~' adds no empty record, because split
          // drops trailing empty strings.
          String[] s1 = s0[i].split("\\^");
          EpgProg p = new EpgProg(s1[0],s1[1],s1[2],s1[3],s1[4],s1[5]); 
          mProgs.add(p);
        }
      }
      catch( Exception e ) {
        //Failed to process json / update UI
      }
      
      onDataComplete();
    }
  }
  
  
  //---------------------------------------------
  // Create menu buttons
  public static final int MENU_SEARCH = Menu.FIRST + 1;
  public static final int MENU_EXIT = Menu.FIRST + 2;
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // These ids are the ones matched in onOptionsItemSelected.
    menu.add(0, MENU_SEARCH, 0, "Programme Search");
    menu.add(0, MENU_EXIT, 0, "Return To Menu");
    
    return super.onCreateOptionsMenu(menu);
  }
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    
    //Search EPG by name
    case MENU_SEARCH:
      startActivity(new Intent("uk.co.miratra.mobile.SearchEPG"));
      return true;
      
    //Return To Menu
    case MENU_EXIT:
      finish();
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  
  
  //---------------------------------------------------------------------------------
  private boolean bFavesMode;
  /**
   * Set by the antenna button and cleared by clock or heart.
   */
  private boolean bChanMode;
  
  /**
   * Comma-separated favourite channel codes, refreshed by each GetFaveChans call.
   */
  private String sFaveChans;
  
  private final String LOG_TAG = "TvEpgByTime";
  private JSONDownloader mJSONDownloader;
  
  /**
   * Cleared and refilled in place by each reply, then passed to FragProgs.populate.
   */
  public ArrayList<EpgProg> mProgs = new ArrayList<EpgProg>();
  
  Button btnClock;
  Button btnHeart;
  Button btnAntenna;
}
