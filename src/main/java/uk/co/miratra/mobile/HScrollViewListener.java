/*
 * Callback for a horizontally scrolling view, receiving its new and previous scroll offsets.
 */
package uk.co.miratra.mobile;

public interface HScrollViewListener {
   void onScrollChanged(ObservableHScrollView scrollView,
           int x, int y, int oldx, int oldy);
}
