package uk.co.miratra.mobile;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows an image from a URL in a view, through the ImageLoader that AppiBox sets up.
 */
public class ImageDownloader {

	public void download(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}
}
