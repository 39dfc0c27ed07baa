/*
 * A horizontal scroll view that passes each scroll change on to an optional listener and, on its
 * first layout only, scrolls itself to the current time of day. The offset is minutes since
 * midnight times a pixels-per-minute value given to the constructor.
 */
package uk.co.miratra.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ObservableHScrollView extends HorizontalScrollView {
	private HScrollViewListener hScrollViewListener = null;
	/**
	 * Pixels per minute; only the two-argument constructor sets it, so the constructors used for
	 * XML inflation leave it 0 and the first-layout scroll lands at 0.
	 */
	private int miMinuteMultiplier;
	private boolean mbScrolledToNow = false;

	public ObservableHScrollView(Context context, int iMinuteMultiplier) {
	    super(context);
	    miMinuteMultiplier = iMinuteMultiplier;
	}

	public ObservableHScrollView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public ObservableHScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);    
	}

	public void setScrollViewListener(HScrollViewListener scrollViewListener) {
	    this.hScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
	    super.onScrollChanged(l, t, oldl, oldt);
	    if(hScrollViewListener != null) {
	        hScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
	    }
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) { 
	    super.onLayout(changed, l, t, r, b);
	    // Only the first layout scrolls; later ones keep where the user has scrolled to
	    if (mbScrolledToNow) return;
	    mbScrolledToNow = true;
	    
		// scroll to this time
	    Date date = new Date();
	    Calendar calDate = GregorianCalendar.getInstance();
	    calDate.setTime(date);
	    int iMinsToOffset = (calDate.get(Calendar.HOUR_OF_DAY) * 60) + calDate.get(Calendar.MINUTE);
	    // Starts the view 10 minutes before now: 14:30 gives 870, then 860, and a multiplier of 4
	    // scrolls to 3440 px; times up to 00:10 are left as they are, so the offset never goes
	    // negative.
	    if(iMinsToOffset > 10) iMinsToOffset = iMinsToOffset - 10;
	    int iPixelsOffset = (iMinsToOffset * miMinuteMultiplier);
	    scrollTo(iPixelsOffset,0);
	}
}
