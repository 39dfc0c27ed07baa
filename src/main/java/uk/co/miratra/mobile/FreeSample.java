/*
 * Plays one fixed HLS stream in a VideoView and closes the activity when playback ends or fails,
 * or when a media or channel key is pressed. onCreate wires the listeners before setting the URI,
 * so the prepared callback can hide the spinner and start playback. onError returns false, so an
 * error goes on to onCompletion, which finishes the activity.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

public class FreeSample extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	public static final String	TAG = "FreeSample";
	public VideoView 	mVideoView = null;		

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player); 
        String sURL = makeChanURL();
        mVideoView = (VideoView) findViewById(R.id.myvideoview);

        final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.my_spinner);
        
        // Playback starts only once the stream is prepared, and until then the spinner stays
        // visible.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				  spinnerView.setVisibility(ProgressBar.INVISIBLE);
				  mVideoView.start();
			  	}
	    });
	    mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.requestFocus();
	    mVideoView.setVideoURI(Uri.parse(sURL));
        
	    Toast.makeText(getApplicationContext(), "This sample channel will play for a few minutes, and then stop.", Toast.LENGTH_LONG).show();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
   		switch (keyCode) {
	        case KeyEvent.KEYCODE_MEDIA_STOP:
	        case KeyEvent.KEYCODE_MEDIA_NEXT:
	        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	        case KeyEvent.KEYCODE_MEDIA_REWIND:
	        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	        case KeyEvent.KEYCODE_CHANNEL_UP:
	        case KeyEvent.KEYCODE_CHANNEL_DOWN: {
	        	// Playback is stopped only if it is running, but each of these keys closes the
	        	// player and is reported as handled.
	        	if (mVideoView.isPlaying()) { mVideoView.stopPlayback(); }
	        	this.finish(); return true;
	        }
	        // Other keys keep the activity's default handling.
	        default: { return super.onKeyDown(keyCode, event); }
	    }  
    }
	
	@Override
	public void onCompletion(MediaPlayer arg0) {
		mVideoView = null;
		this.finish();
	}
	
	@Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	// onError returns true if you can handle the error yourself
    	// if you want onCompletion to be called, you must return false
    	return false;    	
    }

	public boolean IsTablet() {
		
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Dividing by density turns pixels into density-independent units. E.g. 1920 px at density
        // 2.0 gives 960, which reaches 700, so the device counts as a tablet; either dimension at
        // 700 or more is enough.
        int width = (int) (metrics.widthPixels/metrics.density);
        int height = (int) (metrics.heightPixels/metrics.density);
        if(width >= 700 || height >= 700) {
        	return true;
        }
        else { return false; }
    }
    
	private String makeChanURL() {

		return "https://www.tvservice.example/rayon/FreeSampleAndVar/var.m3u8";
	}
}
