/*
 * Fills each grid cell with a channel icon and now/next programme text taken from the Video list
 * of the owning activity. The constructor keeps a reference to the activity's mChans list, so
 * notifyDataSetChanged after that list changes shows the new content.
 */
package uk.co.miratra.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {

	private final LayoutInflater mInflator;	
	private ArrayList<Video>	mVideos;
	private final ImageDownloader mDownload = new ImageDownloader();
	
	public GridAdapter(DataActivity da) {
		mInflator = da.getLayoutInflater();
		mVideos = da.mChans;
	}

	@Override
	public int getCount() {
		return mVideos.size();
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
	public View getView(int position, View ConvV, ViewGroup parent) {
		
		// A recycled cell is reused as is, and the layout is inflated only when none is offered.
		// Child 0 must be the image and child 1 a layout holding four text views.
		LinearLayout ll = (LinearLayout) ConvV;
		   
	    if (ll == null) {
	        ll = (LinearLayout) mInflator.inflate(R.layout.cell,null);
	    }	    		    	    
	    
	    LinearLayout ll_text = (LinearLayout) ll.getChildAt(1);
	    ImageView m_image = (ImageView) ll.getChildAt(0);

	    ImageLoader.getInstance().displayImage(mVideos.get(position).icon.toString(), m_image);
		
		String progNow;
		String startNow;
		String progNext;
		String startNext;
		
		// Info strings start with an 11-character time prefix followed by a separator
		String m_info = mVideos.get(position).nowInfo;
		// Only strings longer than 12 characters are split, with the text starting at index 12.
		// E.g. "19:00-20:00 News" gives "19:00-20:00" and "News". A string of 12 characters or
		// fewer goes whole into the programme field with an empty time.
		if (m_info.length() > 12) {
			startNow = m_info.substring(0, 11);
			progNow = m_info.substring(12);
		} else {
			startNow = "";
			progNow = m_info;
		}
		String m_info2 = mVideos.get(position).nextInfo;
		if (m_info2.length() > 12) {
			startNext = m_info2.substring(0, 11);
			progNext = m_info2.substring(12);
		} else {
			startNext = "";
			progNext = m_info2;
		}
		((TextView) ll_text.getChildAt(0)).setText(startNow);
		((TextView) ll_text.getChildAt(1)).setText(progNow);
		((TextView) ll_text.getChildAt(2)).setText(startNext);
		((TextView) ll_text.getChildAt(3)).setText(progNext);
									   
	    return ll;		
	}
}
