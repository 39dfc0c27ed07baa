/*
 * Turns the search activity's result list into list rows, each showing day and start time, channel
 * and programme name, and shares that very list so in-place changes show up once the activity
 * notifies the adapter.
 */
package uk.co.miratra.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	private final LayoutInflater mInflator;
	private ArrayList<ProgTime> mResults;
	/**
	 * Holds the activity's list object itself, so the activity must refill that list in place
	 * rather than replace it.
	 */
	public SearchAdapter(SearchEPG epg) {
		super();
		mInflator = epg.getLayoutInflater();
		mResults = epg.mResults;
	}

	@Override
	public int getCount() {
		return mResults.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = (LinearLayout) convertView;

		if (view == null) {// lets inflate it
			view = (LinearLayout) mInflator.inflate(R.layout.search_row, null);
		}
		// The row layout must hold three TextViews in this order: date and time, channel,
		// programme.
		String dateTimeStr = mResults.get(position).dayName
				+ "  "
				+ mResults.get(position).GetDisplayTime();
		((TextView) view.getChildAt(0)).setText(dateTimeStr);
		((TextView) view.getChildAt(1)).setText(mResults.get(position).chanName);
		((TextView) view.getChildAt(2)).setText(mResults.get(position).progName);

		return view;
	}
}
