/*
 * Shows one programme's channel, time, name and description from the launching intent's extras. It
 * then copies the position, channel list and date-time extras into the FragOneProg fragment's
 * fields.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class EpgOneProg extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.epg_one_frag);
    
    Bundle b = getIntent().getExtras();
    // Without extras the screen keeps the layout as inflated, and the fragment's fields are not
    // set.
    if( b==null ) {
      return;
    }
    
    TextView txtChanName = (TextView) findViewById(R.id.textSelProgChan);
    txtChanName.setText(b.getString("ChanName"));
    
    TextView txtProgTimes = (TextView) findViewById(R.id.textSelProgTime);
    txtProgTimes.setText(b.getString("ProgTime"));
    
    TextView txtProgName = (TextView) findViewById(R.id.textSelProgName);
    txtProgName.setText(b.getString("ProgName"));
   
    TextView txtProgDesc = (TextView) findViewById(R.id.textSelProgDesc);
    txtProgDesc.setText(b.getString("ProgDesc"));
    
    FragOneProg ff = 
      (FragOneProg) getFragmentManager().findFragmentById(R.id.fragOneProg);
    ff.iPosition = b.getInt("Position");
    ff.arChans = b.getStringArray("ChanList");
    ff.sProgDateTime = b.getString("ProgDateTime");
  }
}
