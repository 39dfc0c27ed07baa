/*
 * Builds guide list rows from the programme list held by a FragProgs fragment. It keeps a
 * reference to that list, so the row count follows the list's current size. Each row's name, times
 * and channel text views are found by child position.
 */
package uk.co.miratra.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EpgProgAdapter extends BaseAdapter {
  
  public EpgProgAdapter( FragProgs activity ) {
    mInflator = activity.getActivity().getLayoutInflater();
    mProgs = activity.mProgs;
  }

  @Override
  public int getCount() {
    return mProgs.size();
  }

  @Override
  public Object getItem(int position) {
    // No item object or stable id is provided; rows depend on position alone.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convert, ViewGroup parent) {
    LinearLayout row;
    TextView progName;
    LinearLayout subLayout;
    TextView progTimes;
    TextView chanName;
    
    row = (LinearLayout)convert;
    if( row==null ) {
      row = (LinearLayout)mInflator.inflate(R.layout.list_epg_progs, null);
    }
    
    // The row layout must have the name TextView at child 1 and a LinearLayout at child 0, holding
    // times at 0 and channel at 1. A list_epg_progs layout of another shape makes these casts
    // fail.
    progName = (TextView)row.getChildAt(1);
    progName.setText(mProgs.get(position).progName);
    subLayout = (LinearLayout)row.getChildAt(0);

    progTimes = (TextView)subLayout.getChildAt(0);
    progTimes.setText(mProgs.get(position).times);
    chanName = (TextView)subLayout.getChildAt(1);
    chanName.setText(mProgs.get(position).chanName);
   
    return row;
  }

  private ArrayList<EpgProg> mProgs;
  private final LayoutInflater mInflator;
}
