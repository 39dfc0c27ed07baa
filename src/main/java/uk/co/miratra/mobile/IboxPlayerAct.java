package uk.co.miratra.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class IboxPlayerAct extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String TAG = "iboxPlayerAct";
	private String sDevToken;
	public VideoView mVideoView = null;
	public String arChans[];
	public int iPosition;	

	private ProgInfoDownloader mProgInfoDownloader;
	private Toast toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = new Toast(getApplicationContext());
		setContentView(R.layout.player);

		// Without a token the video view is never set up, and mVideoView stays null.
		if (GetToken())		{

			// find position to play, and list of channels
			Bundle extras = getIntent().getExtras();
			iPosition = extras.getInt("position");
			arChans = extras.getStringArray("chans");

			// build URL and play
			String surl = makeChanURL();
			final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.my_spinner);
			mVideoView = (VideoView) findViewById(R.id.myvideoview);
			// listen for completion. Listen for files that won't play
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnErrorListener(this);
            // The spinner is hidden and playback started only once the stream is prepared. Channel
            // changes show the spinner again and rely on this listener to hide it.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                           spinnerView.setVisibility(View.INVISIBLE);
                           mVideoView.start();
                    }
           });	         
		    mVideoView.setVideoURI(Uri.parse(surl));
		    mVideoView.requestFocus();

			// display the channel banner
			MakeTheToast(arChans[iPosition]);

			
		} else{
			// no token
			Toast.makeText(getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG).show();			
		}
	}

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent event) {

		// Several remote keys share an action. Next, channel up and fast forward go up a channel.
		// Previous, rewind and channel down go down. Space, menu, center and enter show the
		// banner. Without a player (no token) only the default handling runs.
		if (mVideoView == null) return super.onKeyDown(iKeyCode, event);
		switch (iKeyCode) {

		case KeyEvent.KEYCODE_MEDIA_STOP:
			if (mVideoView.isPlaying())	mVideoView.stopPlayback();
			finish();
			return true; 

		case KeyEvent.KEYCODE_MEDIA_NEXT:
			GoUpAChan();
			return true;

		case KeyEvent.KEYCODE_CHANNEL_UP:
			GoUpAChan();
			return true;

		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			GoUpAChan();
			return true;
			
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			GoDownAChan();
			return true;

		case KeyEvent.KEYCODE_MEDIA_REWIND:
			GoDownAChan();
			return true;
			
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			GoDownAChan();
			return true;

		// Back goes to the default handling, which closes the activity.
		case KeyEvent.KEYCODE_BACK:
			return super.onKeyDown(iKeyCode, event);

		case KeyEvent.KEYCODE_SPACE:
			MakeTheToast(arChans[iPosition]);
			return true;
			
		case KeyEvent.KEYCODE_MENU:
			MakeTheToast(arChans[iPosition]);
			return true;

		case KeyEvent.KEYCODE_DPAD_CENTER:			
			MakeTheToast(arChans[iPosition]);
			return true;

		case KeyEvent.KEYCODE_ENTER:
			MakeTheToast(arChans[iPosition]);
			return true;

		}
		return super.onKeyDown(iKeyCode, event);
	}

	private void GoDownAChan(){

		// are we actually messing with chans ??
		if (arChans.length > 1) {
			
			// go down a channel
			if (0 >= iPosition)	{
				// From the first channel this wraps to the last, e.g. with 4 channels position 0
				// becomes 3. With a single channel nothing changes.
				iPosition = arChans.length - 1;			
			} else {
				iPosition -= 1;
			}

			// make the backdrop work. Build the url, switch it
			ProgressBar spinnerView = (ProgressBar) findViewById(R.id.my_spinner);
			spinnerView.setVisibility(View.VISIBLE);
			String surl = makeChanURL();		
		    // Stops the current stream before pointing the view at the new channel.
		    if (mVideoView.isPlaying()) mVideoView.stopPlayback();	
		    mVideoView.setVideoURI(Uri.parse(surl));
		    mVideoView.requestFocus();                
			
			// display the channel banner with info
			MakeTheToast(arChans[iPosition]);		

		}
	}


	private void GoUpAChan(){

		// are we actually messing with chans ??
		if (arChans.length > 1) {
			
			// go up a channel 
			if (iPosition + 1 >= arChans.length)	{
				// From the last channel this wraps to 0, e.g. with 4 channels position 3 becomes
				// 0.
				iPosition = 0;
			} else {
				iPosition += 1;
			}

			// make the backdrop work. Build the url, switch it
			ProgressBar spinnerView = (ProgressBar) findViewById(R.id.my_spinner);
			spinnerView.setVisibility(View.VISIBLE);
			String surl = makeChanURL();		
		    if (mVideoView.isPlaying()) mVideoView.stopPlayback();	
		    mVideoView.setVideoURI(Uri.parse(surl));
		    mVideoView.requestFocus();                
			
			// display the channel banner with info
			MakeTheToast(arChans[iPosition]);				
		}
	}

	// display the channel banner
	private void MakeTheToast(String sChan){
		mProgInfoDownloader = new ProgInfoDownloader();
		String surl = "http://www.tvservice.example/rayon/GtvGetOneChan.aspx?chan=";
		surl += sChan;
		// The null second parameter means no cookie header is sent. The channel name is appended
		// to the query unchanged.
		mProgInfoDownloader.execute(surl, null);			
	}
	
	// keep the toast on screen longer by showing it repeatedly in a loop
	private void fireLongToast() {
		// Five shows 1850 ms apart keep the banner up for about 9.25 seconds. The toast is shared,
		// so a newer banner replaces the older view.
		final int iLoops = 5;
		final int iDuration = 1850;
		Thread t = new Thread() {
			int count = 0;

			public void run() {
				while (true) {
					try {
						if (count < iLoops) {
							toast.show();
							sleep(iDuration);
							count++;
						} else {
							return;
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		t.start();
	}

	// make the url to play
	private String makeChanURL() {
		// E.g. channel "c1" and token "t1" give .../variantAND/c1/t1/var.m3u8.
		String surl = "https://www.tvservice.example/rayon/variantAND/";		
		surl += arChans[iPosition] + "/";
		surl += sDevToken + "/";
		surl += "var.m3u8";
		return surl;
	}
	
	// get the token : TokenAC 
	private boolean GetToken() {
		// Playback needs a non-empty "TokenAC" preference. A missing or empty value returns false.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.contains("TokenAC")) {
			sDevToken = sp.getString("TokenAC", ""); 
			if (1 <= sDevToken.length())	return true;
			else return false;
		} else {
			return false;
		}
	}	

	public void onCompletion(MediaPlayer mp) {
		// Clears the view reference and closes the activity when a stream ends, or after an error
		// that onError leaves unhandled.
		mVideoView = null;
		finish();
	}

	// is it a tablet ?
	public boolean IsTablet() {	
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		// Counts as a tablet when either side is at least 700 dp, e.g. 1280 px at density 1.5 is
		// about 853 dp.
		if (700 <= widthDp || 700 <= heightDp)
			return true;
		else
			return false;
	}

	// ======================== VERTICAL AND HORIZONTAL DRAGGING ===================================

	boolean bMoving = false;
	/**
	 * Sentinel far outside any screen coordinate. It is reset after each release, so a gesture
	 * measures from its own ACTION_DOWN.
	 */
	float fStartX = 1000000000;
	float fStartY = 1000000000;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// without a player (no token) there is nothing to drag
		if (mVideoView == null) return super.onTouchEvent(event);

		// store the X and Y for the start of the gesture
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			fStartX = event.getX();
			fStartY = event.getY();
			return true;
		}

		// if the move is far enough away, set Moving to true to prevent the toast working
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float fCurrX = event.getX();
			float fCurrY = event.getY();			
			// A drag counts as moving once it passes 100 pixels on either axis. Below that, the
			// release is treated as a tap.
			if (GetDiff(fStartX, fCurrX) > 100 || GetDiff(fStartY, fCurrY) > 100 ) {
				bMoving = true;
			}
			return true;
		}

		// if the distance is far enough, do the detect
		// only show toast if not moving. Otherwise unbelievable intrusion
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only a drag flagged during ACTION_MOVE is interpreted. If the finger comes back
			// within 100 pixels of the start before release, nothing happens.
			if (bMoving)	{
				float fCurrX = event.getX();
				float fCurrY = event.getY();			
				if (GetDiff(fStartX, fCurrX) > 100 || GetDiff(fStartY, fCurrY) > 100 ) {
					// Dragging left (x decreases) goes up a channel, and dragging right goes down.
					// When the horizontal and vertical distances are equal, the drag counts as
					// left-right. An up drag stops playback, and a down drag shows the banner.
					if (fCurrX < fStartX)	{
						if (GetDiff(fStartX, fCurrX) < GetDiff(fStartY, fCurrY)) {
							// up-down moving
							if (GetDiff(fStartY, fCurrY) > 100 && fCurrY < fStartY) {
								if (mVideoView.isPlaying()) mVideoView.stopPlayback();
								finish();
							}
							else if (GetDiff(fStartY, fCurrY) > 100 && fCurrY > fStartY) {
								MakeTheToast(arChans[iPosition]);
							}							
						} else	{
							// left-right moving
							GoUpAChan();
						}
					} else if (fCurrX > fStartX) {
						if (GetDiff(fStartX, fCurrX) < GetDiff(fStartY, fCurrY)) {
							// up-down moving
							if (GetDiff(fStartY, fCurrY) > 100 && fCurrY < fStartY) {
								if (mVideoView.isPlaying()) mVideoView.stopPlayback();
								finish();
							}
							else if (GetDiff(fStartY, fCurrY) > 100 && fCurrY > fStartY) {
								MakeTheToast(arChans[iPosition]);
							}							
						} else	{
							// left-right moving
							GoDownAChan();
						}
					} else {
						// stationary horizontally, must be up-down moving
						if (GetDiff(fStartY, fCurrY) > 100 && fCurrY < fStartY) {
							if (mVideoView.isPlaying()) mVideoView.stopPlayback();
							finish();
						}
						else if (GetDiff(fStartY, fCurrY) > 100 && fCurrY > fStartY) {
							MakeTheToast(arChans[iPosition]);
						}							
					}
				}
			} else	{
	    		// A tap that never moved 100 pixels shows the gesture help instead of acting.
	    		Toast.makeText(getApplicationContext(), "Drag LEFT/RIGHT to change channel.\n \nDrag UP to stop playback.\n \nDrag DOWN to see channel info.", Toast.LENGTH_LONG).show();
			}
			
			// anyway. done. clear all variables
			bMoving = false;
			fStartX = 1000000000;
			fStartY = 1000000000;
			return true;
		}
		return false;
	}

	// get difference between two coordinates of the gesture
	 float GetDiff(float fA, float fB) {
		float fResult;
		if (fA < fB)
			fResult = fB - fA;
		else
			fResult = fA - fB;
		return fResult;
	}

	 private final ImageDownloader mDownload = new ImageDownloader();

	 /**
	  * Returning false tells MediaPlayer the error was not handled, so it then calls onCompletion,
	  * which closes the player. A stream that won't play therefore ends the activity.
	  */
	 @Override
	    public boolean onError(MediaPlayer mp, int what, int extra) {
		 return false;
	 }
	 
	 // off to webby to get the data
		
	// Uses AsyncTask to create a task away from the main UI thread. This task
	// takes a URL to download the prog info string from the API, and fills an
	// image view and two text views of the channel banner.
	// AsyncTask<Params, Progress, Result>.
	private class ProgInfoDownloader extends AsyncTask<String, Void, String> {
	
		private String mUrl;
		
		@Override
		protected String doInBackground(String... params) {
			// Returns the body with its lines joined without separators, or null on any non-200
			// status or exception.
			final AndroidHttpClient client = AndroidHttpClient
					.newInstance("Android Google-TV");
			this.mUrl = params[0];
			final HttpGet getRequest = new HttpGet(this.mUrl);
			// send the cookie if one was given
			if (params.length > 1) {
				String cookieString = params[1];
				if (cookieString != null)
					getRequest.setHeader("cookie", cookieString);
			}
			try {
				final HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					return null;
				}
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream));
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						inputStream.close();
						client.close();
						return builder.toString();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				getRequest.abort();
			} catch (IllegalStateException e) {
				getRequest.abort();
			} catch (Exception e) {
				getRequest.abort();
			} finally {
				if (client != null) {
					client.close();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if (result != null) {
				if (result.contains("~"))	{
					// result is: logo url ~ title ~ description
					if (result == null) return;	
					
					// split the result, inflate the layout and assign
					try{
						// Expects "logo url ~ title ~ description". With fewer than three fields
						// the indexing throws, and the empty catch drops the banner without a
						// message.
						String arFields[] = result.split("~");

						// make the logo
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(R.layout.chan_toast, (ViewGroup) findViewById(R.id.toastOuter));
						ImageView toastLogo = (ImageView) layout.findViewById(R.id.toastThumb);
						ImageLoader.getInstance().displayImage(arFields[0], toastLogo);

						// 	Stash the name and description in the layout
						TextView toastEvName = (TextView) layout.findViewById(R.id.toastTitle);
						toastEvName.setText(arFields[1]);
						TextView toastEvDesc = (TextView) layout.findViewById(R.id.toastSubtitle);
						toastEvDesc.setText(arFields[2]);

						// fire it off
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.setView(layout);
						fireLongToast();
					} catch (Exception e) {
						
					}					
				}
			}
		}
	}
}
