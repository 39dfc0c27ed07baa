/*
 * Lets the user pick favourite channels. On creation a background fetch returns records split by
 * '~', each a name and a code split by '^'. These fill three parallel lists (names, codes,
 * favourite flags) and a multiple-choice list of names. Favourites saved in the FaveChanList
 * preference, a comma-separated list of codes, are then checked on screen. Each tap toggles that
 * channel's code in the preference and its flag in mFaves, committing at once. GetFaveChans must
 * run before sFaveChans or GetFavesArray is used, because it reloads sFaveChans from preferences.
 */
package uk.co.miratra.mobile;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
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

public class FavesEdit extends ListActivity {
  
  private static final String LOG_TAG = "FavesEdit";
  
  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mJSONDownloader = new JSONDownloader();
    // The null second argument means no cookie header is sent.
    mJSONDownloader.execute("http://www.tvlistings.example/rayon/GtvGetChanCodes.aspx?m=a",null);
  }
  
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {

    // The position indexes mChanCodes, which lines up with the shown names because both are filled
    // from the same records.
    String sSel = mChanCodes.get(position);
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
    boolean bIsSet = ((CheckedTextView) v).isChecked();
    
    // A saved, non-empty list leads to removing or adding the code; otherwise a new list is
    // created. This call also refreshes sFaveChans.
    if( GetFaveChans() ) {
      
      if( mFaves.get(position) ) {
        // Remove from mFaves & Save
        if( sFaveChans.contains(",") ) {
          // Rebuilds the list without the tapped code, using an exact-case match: A,B,C with B
          // tapped becomes A,C. The first flag places commas only between entries.
          String[] nch = GetFavesArray();
          boolean first = true;
          StringBuilder newFaves = new StringBuilder();
          for( int i=0; i<nch.length; i++ ) {
            if( !sSel.equals(nch[i]) ) {
              if( !first ) newFaves.append(",");
              newFaves.append(nch[i]);
              first = false;
            }
          }
          
          sFaveChans = newFaves.toString();
          prefs.edit().putString("FaveChanList",sFaveChans).commit();
          mFaves.set(position, false);
        } else {
          // A list with no comma holds one code, so removing it drops the key, and GetFaveChans
          // then returns false.
          sFaveChans = "";
          prefs.edit().remove("FaveChanList").commit();
          mFaves.set(position, false);
        }
      } else {
        // NOT in mFaves then Add to mFaves & Save
        sFaveChans = sFaveChans + "," + sSel;
        // The code is appended: A with C tapped becomes A,C.
        prefs.edit().putString("FaveChanList",sFaveChans).commit();
        mFaves.set(position, true);
      }
      
    } else {
      // Store mFaves Prefs for first time
      sFaveChans = sSel;
      // With no list saved, the tapped code becomes the whole list.
      prefs.edit().putString("FaveChanList",sFaveChans).commit();
      mFaves.set(position, true);
    }
    
     
    super.onListItemClick(l, v, position, id);
  }
  
  
  /**
   * Called once the records are parsed, even if parsing stopped early. Saved codes are matched
   * against mChanCodes ignoring case, and each match is checked and flagged; a saved code missing
   * from the fetched list is skipped.
   */
  public void onDataComplete() {
    String[] sArNames = new String[mChanNames.size()];
    mChanNames.toArray(sArNames);
    ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(
      this,android.R.layout.simple_list_item_multiple_choice,sArNames);
    
    ListView lv = getListView();
    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);   
    setListAdapter(mArrayAdapter);
    
    if( GetFaveChans() ) {
      String fc[] = GetFavesArray();
      String cc[] = new String[mChanCodes.size()];
      mChanCodes.toArray(cc);
      for( int i=0; i<fc.length; i++ ) {
        int iPos = GetArrayPos(cc,fc[i]);
        if( iPos >= 0 ) {
          lv.setItemChecked(iPos, true);
          mFaves.set(iPos, true);
        }
      }
    }
  }


  //---------------------------------------------------------------------------------
  private int GetArrayPos(String[] sArray, String sItem) {
    // Returns the index of the first match ignoring case, or -1 when there is none.
    for( int i=0; i<sArray.length; i++ ) {
      if( sArray[i].equalsIgnoreCase(sItem) ) {
        return i;
      }
    }
    
    return -1;
  }
  
  
  private String[] GetFavesArray() {
    
    // A,B gives two codes, a non-empty string with no comma gives one, and an empty string gives
    // none.
    if( sFaveChans.contains(",") ) {
      return sFaveChans.split(",");
    }
    
    if( sFaveChans.length() > 0 ) {
      String[] s = new String[1];
      s[0] = sFaveChans;
      return s;
    }
    
    return new String[0];
  }
  
  
  //---------------------------------------------------------------------------------
  private boolean GetFaveChans() {
    
    // Returns true only when the key exists and holds a non-empty string; sFaveChans is set
    // whenever the key exists.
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
  
  
  //---------------------------------------------------------------------------------
  private class JSONDownloader extends AsyncTask<String,Void,String> {

    private String mUrl;

    /**
     * Same fetch as the guide screen's downloader: body lines are joined without line breaks, and
     * the result is null on a non-200 status, a missing body or any exception.
     */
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
            while( (line = in.readLine() ) != null ) {
              sb.append(line);
            }
            return sb.toString();
          }
          finally {
            if( inputStream != null ) {
              inputStream.close();
            }
            entity.consumeContent();
          }
        }
      }
      catch( IOException e ) {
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

    @Override
    protected void onPostExecute( String results ) {

      // A failed fetch returns before onDataComplete, so no adapter is set and the list stays
      // empty.
      if( results==null ) {
        return;
      }
      
      try {
        // Records are separated by '~', fields by '^'
        String[] s0 = results.split("~");
        for( int i=0;i<s0.length;i++ ) {
          // Each record is name then code. A record with fewer than two fields throws and stops
          // parsing; records already added stay. The code is added first, so such a record adds
          // nothing and the three lists stay in step.
          String[] s1 = s0[i].split("\\^");
          mChanCodes.add(s1[1]);
          mChanNames.add(s1[0]);
          mFaves.add(false);
        }
      }
      catch( Exception e ) {
        //Failed to process json / update UI
      }
      
      onDataComplete();
    }
  }
  
  private JSONDownloader mJSONDownloader;
  
  public ArrayList<String> mChanNames = new ArrayList<String>();
  public ArrayList<String> mChanCodes = new ArrayList<String>();
  /**
   * One flag per channel, index-aligned with mChanCodes and mChanNames.
   */
  public ArrayList<Boolean> mFaves = new ArrayList<Boolean>();
  
  private String sFaveChans;

}
