/*
 * Holds one guide entry as six strings, set by the constructor in the order code, channel, times,
 * name, description, date-time. getAsBundle copies them into a new Bundle keyed by the field
 * names.
 */
package uk.co.miratra.mobile;

import android.os.Bundle;

public class EpgProg {
  public EpgProg( String pCode, String pChan, 
      String pTime, String pName, String pDesc, String pDateTime ) {
    code = pCode;
    chanName = pChan;
    times = pTime;
    progName = pName;
    progDetails = pDesc;
    progDateTime = pDateTime;
  }
  
  public Bundle getAsBundle() {
    Bundle mBundle = new Bundle();
    mBundle.putString("code", code);
    mBundle.putString("chanName", chanName);
    mBundle.putString("times", times);
    mBundle.putString("progName", progName);
    mBundle.putString("progDetails", progDetails);
    mBundle.putString("progDateTime", progDateTime);
    return mBundle;
  }

  public String code;
  public String chanName;
  public String times;
  public String progName;
  public String progDetails;
  public String progDateTime; 
}
