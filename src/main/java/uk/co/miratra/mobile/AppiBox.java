/*
 * Sets up process-wide state once, when the application starts. It configures the shared Universal
 * Image Loader singleton with display and cache options. It then opens the reminder database and
 * purges rows whose start time is more than a day old.
 */
package uk.co.miratra.mobile;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class AppiBox extends Application {

    @Override
    public void onCreate() {

        super.onCreate();

        // Create global configuration and initialize ImageLoader with this configuration
        File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());

        // Default display options: a stub drawable shows while an image loads, and images are
        // cached in both memory and on disk. Decoding subsamples by powers of two and keeps full
        // 32-bit ARGB colour.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.channel_0)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Three download threads run at one below normal priority (NORM_PRIORITY 5 minus 1 gives
        // 4) and take tasks first in, first out. The memory cache is capped at 2 * 1024 * 1024 =
        // 2,097,152 bytes. The disk cache has no size limit and names its files by URL hash code.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new URLConnectionImageDownloader())
                .defaultDisplayImageOptions(options)
                .build();

        // Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);

        // Purge stale reminders at start
        try {
            // Create database or open if already exists
            DataLayer myDataLayer = new DataLayer(getApplicationContext());

            // dbOpen must come before DeleteOldRows, because the delete runs on the database
            // handle that dbOpen sets.
            myDataLayer.dbOpen();

            // Deletes reminders whose StartTime is earlier than now minus 86,400,000 ms, which is
            // 24 hours.
            myDataLayer.DeleteOldRows();

            // Any exception in these database steps is caught and ignored, so app startup
            // continues without the purge.
            myDataLayer.dbClose();

        } catch (Exception e) {
            // Just ignore it
        }


        }



}
