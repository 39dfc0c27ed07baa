/*
 * Plays a past programme of a channel from a chosen replay timestamp, either locally in a
 * VideoView or on a cast device, through an HLS playlist URL built from the channel code, the
 * device token and that timestamp. onResume takes the programme details from the launch intent on
 * the first run, or from PrefStore afterwards, then starts local playback and fires the
 * programme-info download, whose result fills the info panels and issues any cast load. Pause,
 * play and scrub all reload the stream: they work out the time watched from the StreamBegan and
 * PauseBegan times, add any scrub offset to the timestamp, and request the stream again from
 * there. The fields mirror PrefStore keys such as CastInProgress, PlaybackCast, NowPaused,
 * TimeStamp, StreamBegan and PauseBegan, so each change is written to both. The cast session
 * listener is added in onResume and removed in onPause.
 */
package uk.co.miratra.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Acts as the completion, error and click listener for its own video view and control buttons, so
 * those callbacks all land in the methods below.
 */
public class IboxPlaybackAct extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener, View.OnClickListener {
	public static final String TAG = "iboxPlaybackAct";
	public VideoView mVideoView = null;
	private ProgInfoDownloader mProgInfoDownloader;
	private final ImageDownloader mDownload = new ImageDownloader();

	/**
	 * The control strip: ShowVCR shows it, and vcrRunnable hides it again after a delay during
	 * local playback.
	 */
	LinearLayout vcrLL;
	ImageButton btnDown2, btnDown15, btnDown30, btnPause, btnPlay, btnUp2, btnUp15, btnUp30;
	/**
	 * sTimeStamp holds the replay point as ddMMyyyyHHmm text and is rewritten by every pause,
	 * resume and scrub; sDevToken is filled by GetToken and goes into every stream URL.
	 */
	private String sChanCode, sTimeStamp, sProgName, sProgDesc, sDisplayTime, sChanName, sDayName,
	       sChanIconURL, sDevToken = null;

	private CastContext mCastContext;
	/**
	 * mPlayBackCast is only read from PrefStore here and sends playback to the cast device;
	 * mCastInProgress becomes true once a load has been sent; mFirstTimeCalled stays true until
	 * the intent extras have been read, or the screen is rebuilt from saved state.
	 */
	private boolean mPlayBackCast = false, mCastInProgress = false, mNowPaused = false, mFirstTimeCalled = true;
	/**
	 * Wall-clock times: when the current stream started playing and when it was paused. PauseBegan
	 * minus StreamBegan (or now minus StreamBegan) is how far into the replay the viewer has got.
	 */
	Calendar calStreamBegan, calPauseBegan;
	private PlaybackLocation mLocation;
	private CastSession mCastSession;
	private SessionManagerListener<CastSession> mSessionManagerListener;
	private CastStateListener mCastStateListener;
	private Toast toast;

	/**
	 * Together these hide the control strip after a delay; ShowVCR drops any pending post before
	 * it schedules a new one.
	 */
	Handler vcrHandler;
	Runnable vcrRunnable;

	public enum PlaybackLocation {
		LOCAL,
		REMOTE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();

		// A saved state means this is a rebuilt screen whose intent extras were already read, so
		// onResume takes the PrefStore path instead.
		if (savedInstanceState != null) {
			mFirstTimeCalled = false;
		}

		// Gets its custom view in ProgInfoDownloader.onPostExecute; until then it has no layout.
		toast = new Toast(context);

		// The listener must exist before onResume registers it with the session manager.
		setupCastListener();
		mCastContext = CastContext.getSharedInstance(this);
		mCastContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
		mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

		// When no session is connected, the stored cast flags are cleared so onResume won't treat
		// a stale cast as live; NowPaused is reset only on a first creation, so a rebuilt screen
		// keeps its paused state.
		if (mCastSession != null && mCastSession.isConnected()) {
			updatePlaybackLocation(PlaybackLocation.REMOTE);
		} else {
			updatePlaybackLocation(PlaybackLocation.LOCAL);

			final PrefStore rcCastStore = new PrefStore(context);
			rcCastStore.PutBoolean("CastInProgress", false);
			rcCastStore.PutBoolean("PlaybackCast", false);
			if (mFirstTimeCalled) {
				rcCastStore.PutBoolean("NowPaused", false);
			}
		}

        setContentView(R.layout.player_playback);
		vcrLL = (LinearLayout) findViewById(R.id.vcrOuter);
		vcrHandler = new Handler();
		// Removing callbacks inside the runnable also drops any other pending copy, so the strip
		// is hidden once.
		vcrRunnable = new Runnable() {
			@Override
			public void run() {
				vcrLL.setVisibility(View.GONE);
				vcrHandler.removeCallbacks(vcrRunnable);
			}
		};

		btnDown2 = (ImageButton) findViewById(R.id.btnDown2);
		btnDown15 = (ImageButton) findViewById(R.id.btnDown15);
		btnDown30 = (ImageButton) findViewById(R.id.btnDown30);
		btnPause = (ImageButton) findViewById(R.id.btnPause);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnUp2 = (ImageButton) findViewById(R.id.btnUp2);
		btnUp15 = (ImageButton) findViewById(R.id.btnUp15);
		btnUp30 = (ImageButton) findViewById(R.id.btnUp30);

		// Every control button goes through onClick, which switches on the view id.
		btnDown2.setOnClickListener(this);
		btnDown15.setOnClickListener(this);
		btnDown30.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnUp2.setOnClickListener(this);
		btnUp15.setOnClickListener(this);
		btnUp30.setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void setupCastListener() {
		// Turns session events into two outcomes: a started or resumed session switches to remote,
		// while an ended or failed one switches to local, clears the cast flags and closes the
		// screen. Transitional events are ignored.
		mSessionManagerListener = new SessionManagerListener<CastSession>() {

			@Override
			public void onSessionEnded(CastSession session, int error) {
				onApplicationDisconnected();
			}

			@Override
			public void onSessionResumed(CastSession session, boolean wasSuspended) {
				onApplicationConnected(session);
			}

			@Override
			public void onSessionResumeFailed(CastSession session, int error) {
				onApplicationDisconnected();
			}

			@Override
			public void onSessionStarted(CastSession session, String sessionId) {
				onApplicationConnected(session);
			}

			@Override
			public void onSessionStartFailed(CastSession session, int error) {
				onApplicationDisconnected();
			}

			@Override
			public void onSessionStarting(CastSession session) {
			}

			@Override
			public void onSessionEnding(CastSession session) { }

			@Override
			public void onSessionResuming(CastSession session, String sessionId) { }

			@Override
			public void onSessionSuspended(CastSession session, int reason) { }

			private void onApplicationConnected(CastSession castSession) {
				mCastSession = castSession;
				updatePlaybackLocation(PlaybackLocation.REMOTE);
			}

			// The flags are cleared before finish so any later onResume reading PrefStore sees no
			// cast running.
			private void onApplicationDisconnected() {
				updatePlaybackLocation(PlaybackLocation.LOCAL);
				final PrefStore rcCastStore = new PrefStore(getApplicationContext());
				rcCastStore.PutBoolean("CastInProgress", false);
				rcCastStore.PutBoolean("PlaybackCast", false);

				finish();
			}

		};
	}

	private void updatePlaybackLocation(PlaybackLocation location) {
		mLocation = location;
	}

	/**
	 * Sends the current replay point to the cast receiver as a live HLS stream. It returns early
	 * without a token, session or media client, or when a load is already in progress, so callers
	 * that want a reload must clear mCastInProgress first.
	 */
	private void playToCastDevice() {
		String fullTitle = sDisplayTime + "  " + sProgName;
		if (!GetToken()) {
			return;
		}
		if (mCastSession == null) {
			return;
		}
		final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
		if (remoteMediaClient == null) {
			return;
		}
		if (mCastInProgress) {
			return;
		}

		String sURL = makeChanURL();

		MediaMetadata rcMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

		rcMetaData.putString(MediaMetadata.KEY_TITLE, fullTitle);

		// With no icon from the programme-info download, the receiver gets a fixed logo image.
		if (sChanIconURL == null) {
			sChanIconURL = "http://www.tv-portal.example/images/Logo.png";
		}

		rcMetaData.addImage(new WebImage(Uri.parse(sChanIconURL)));

		MediaInfo mediaInfo = new MediaInfo.Builder(sURL)
				.setStreamType(MediaInfo.STREAM_TYPE_LIVE)
				.setContentType("application/x-mpegURL")
				.setMetadata(rcMetaData)
				.build();

		// Set before load so a second call, for example from a later onPostExecute, returns at the
		// guard and does not reload.
		mCastInProgress = true;
		final PrefStore rcCastStore = new PrefStore(getApplicationContext());
		rcCastStore.PutBoolean("CastInProgress", true);
		rcCastStore.PutString("CastOrigin", "PLAYBACK");

		remoteMediaClient.load(mediaInfo);
		// Stamped when the load is requested rather than when the receiver starts playing, so time
		// spent buffering on the receiver counts as watched in later pause and scrub sums.
		calStreamBegan = Calendar.getInstance();
		rcCastStore.PutCalendar("StreamBegan", calStreamBegan);
	}

	/**
	 * Has three paths once a token is present: an active cast restores everything from PrefStore;
	 * a first run reads the intent extras, stores them and starts local playback; a later run
	 * restores from PrefStore and restarts a lost local view. It then syncs the pause and play
	 * buttons, starts the info download, registers the cast listener and rechecks the session.
	 */
	@Override
	protected void onResume() {
		PrefStore rcCastStore = new PrefStore(getApplicationContext());
		mCastInProgress = rcCastStore.GetBoolean("CastInProgress");
		mPlayBackCast = rcCastStore.GetBoolean("PlaybackCast");
		mNowPaused = rcCastStore.GetBoolean("NowPaused");
		// Besides the check, GetToken fills sDevToken, which makeChanURL needs before any URL is
		// built.
		if (GetToken()) {
			if (mCastInProgress) {
				sChanCode = rcCastStore.GetString("ChanCode");
				sTimeStamp = rcCastStore.GetString("TimeStamp");
				sDisplayTime = rcCastStore.GetString("DisplayTime");
				sProgName = rcCastStore.GetString("ProgName");
				sProgDesc = rcCastStore.GetString("ProgDesc");
				sChanName = rcCastStore.GetString("ChanName");
				sDayName = rcCastStore.GetString("DayName");
				calStreamBegan = rcCastStore.GetCalendar("StreamBegan");
				calPauseBegan = rcCastStore.GetCalendar("PauseBegan");
			} else {
				if (mFirstTimeCalled) {
					try {
						// If the extras are missing, this throws and the activity finishes without playing.
						Bundle extras = getIntent().getExtras();
						sChanCode = extras.getString("chancode");
						sTimeStamp = extras.getString("timestamp");
						sDisplayTime = extras.getString("displaytime");
						sProgName = extras.getString("progname");
						sProgDesc = extras.getString("progdesc");
						sChanName = extras.getString("channame");
						sDayName = extras.getString("dayname");
					} catch (Exception e) {
						Toast.makeText(this, "Something went wrong. Please restart app and try again.", Toast.LENGTH_LONG).show();
						finish();
						// Activity requires super.onResume on every path, including this early
						// return.
						super.onResume();
						return;
					}

					// Stored so a rebuilt screen, a later resume and the cast path can all rebuild
					// the URL without the intent.
					rcCastStore.PutString("ChanCode", sChanCode);
					rcCastStore.PutString("TimeStamp", sTimeStamp);
					rcCastStore.PutString("DisplayTime", sDisplayTime);
					rcCastStore.PutString("ProgName", sProgName);
					rcCastStore.PutString("ProgDesc", sProgDesc);
					rcCastStore.PutString("ChanName", sChanName);
					rcCastStore.PutString("DayName", sDayName);
					mNowPaused = false;
					rcCastStore.PutBoolean("NowPaused", mNowPaused);

					// With PlaybackCast set, no local player starts here; the cast load comes from
					// onPostExecute after MakeTheToast.
					if (!mPlayBackCast) {
						String sURL = makeChanURL();
						final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
						mVideoView = (VideoView) findViewById(R.id.PlaybackVideoview);
						mVideoView.setOnCompletionListener(this);
						mVideoView.setOnErrorListener(this);
						mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								// StreamBegan is stamped only when the player is ready, so local
								// buffering isn't counted as watched; if a pause arrived
								// meanwhile, the stream is never started.
								if (!mNowPaused) {
									calStreamBegan = Calendar.getInstance();
									new PrefStore(getApplicationContext()).PutCalendar("StreamBegan", calStreamBegan);

									spinnerView.setVisibility(View.INVISIBLE);
									mVideoView.start();
								}
							}
						});

						mVideoView.setVideoURI(Uri.parse(sURL));
						mVideoView.requestFocus();
					} else {
						((ProgressBar) findViewById(R.id.PlaybackSpinner)).setVisibility(View.INVISIBLE);
					}
					// Later resumes carry on from what PrefStore holds, as pause and scrub keep it.
					mFirstTimeCalled = false;
				} else {
					sChanCode = rcCastStore.GetString("ChanCode");
					sDisplayTime = rcCastStore.GetString("DisplayTime");
					sProgName = rcCastStore.GetString("ProgName");
					sProgDesc = rcCastStore.GetString("ProgDesc");
					sChanName = rcCastStore.GetString("ChanName");
					sDayName = rcCastStore.GetString("DayName");

					sTimeStamp = rcCastStore.GetString("TimeStamp");
					calStreamBegan = rcCastStore.GetCalendar("StreamBegan");
					calPauseBegan = rcCastStore.GetCalendar("PauseBegan");
					// A recreated screen has a new video view with nothing in it: local playback
					// goes on from where it had got to, as if paused now and resumed.
					if (!mPlayBackCast && !mNowPaused && mVideoView == null) {
						// Treating now as the pause moment makes resumeIfPaused advance the
						// timestamp by the time played: a 20:00 replay point that had run 5
						// minutes reloads from 20:05.
						calPauseBegan = Calendar.getInstance();
						resumeIfPaused();
					}
				}
			}

			// While paused nothing is loading, so the spinner is hidden along with the pause
			// button.
			if (mNowPaused) {
				btnPause.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
				((ProgressBar) findViewById(R.id.PlaybackSpinner)).setVisibility(View.INVISIBLE);
			} else {
				btnPause.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.GONE);
			}

			// Runs on every resume with a token; when already casting, playToCastDevice's guard
			// keeps the follow-up cast call from reloading.
			MakeTheToast(sChanCode);
		} else {
			Toast.makeText(getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG).show();
		}

		// Paired with the removal in onPause; the current session is read again below because
		// events that arrived while this screen was paused weren't delivered to it.
		mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);

		// A session may have connected or ended on another screen while this one was paused.
		mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
		if (mCastSession != null && mCastSession.isConnected()) {
			updatePlaybackLocation(PlaybackLocation.REMOTE);
		} else {
			updatePlaybackLocation(PlaybackLocation.LOCAL);
		}

		// No local player is in use while casting, so the spinner would otherwise stay up.
		if (mCastInProgress) {
			((ProgressBar) findViewById(R.id.PlaybackSpinner)).setVisibility(View.INVISIBLE);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here until the next onResume, this screen gets no session events.
		mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Select, space, enter and menu show the controls; next, fast-forward and channel up skip
		// forward 2 minutes; previous, rewind and channel down go back 2; stop halts local
		// playback and closes the screen.
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MENU:
				ShowVCR();
				return true;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_CHANNEL_UP:
				scrubVideo(2);
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				scrubVideo(-2);
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				if (mVideoView != null && mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, keyEvent);
		}
	}

	/**
	 * Starts the background download of channel info for this code; the null second argument means
	 * no cookie header is sent. The result is handled in onPostExecute on the UI thread.
	 */
	private void MakeTheToast(String sChanCode) {
		mProgInfoDownloader = new ProgInfoDownloader();
		String sConvURL = "https://www.tv-portal.example/rayon/GtvGetOneChan.aspx?chan=" + sChanCode;
		mProgInfoDownloader.execute(sConvURL, null);
	}

	/**
	 * Every button hides the control strip first. Pause on a cast pauses the receiver, records
	 * PauseBegan and NowPaused, and shows the strip again; pause locally stops the player
	 * outright, so play has to reload from a later timestamp.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnPause:
				vcrLL.setVisibility(View.GONE);
				btnPause.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
				if (mCastInProgress) {
					final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
					if (remoteMediaClient == null) return;
					remoteMediaClient.pause();
					calPauseBegan = Calendar.getInstance();
					PrefStore livePauseStore = new PrefStore(getApplicationContext());
					livePauseStore.PutCalendar("PauseBegan", calPauseBegan);
					livePauseStore.PutBoolean("NowPaused", true);
					vcrLL.setVisibility(View.VISIBLE);
				} else {
					if (mVideoView != null && mVideoView.isPlaying()) {
						// stopPlayback releases the stream, which is why resumeIfPaused sets a new
						// URI instead of calling start.
						mVideoView.stopPlayback();
						calPauseBegan = Calendar.getInstance();
						PrefStore livePauseStore = new PrefStore(getApplicationContext());
						livePauseStore.PutCalendar("PauseBegan", calPauseBegan);
						livePauseStore.PutBoolean("NowPaused", true);
					}
				}
				break;
			case R.id.btnPlay:
				vcrLL.setVisibility(View.GONE);
				btnPause.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.GONE);
				// Cleared before the reload so the onPrepared listeners will start the new stream.
				mNowPaused = false;
				resumeIfPaused();
				break;
			// Each skip button reloads the stream shifted by its signed number of minutes.
			case R.id.btnDown2:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(-2);
				break;
			case R.id.btnDown15:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(-15);
				break;
			case R.id.btnDown30:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(-30);
				break;
			case R.id.btnUp2:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(2);
				break;
			case R.id.btnUp15:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(15);
				break;
			case R.id.btnUp30:
				vcrLL.setVisibility(View.GONE);
				scrubVideo(30);
				break;
			default:
				break;
		}
	}

	/**
	 * Moves the replay point on by PauseBegan minus StreamBegan and reloads from there. Example:
	 * timestamp 20:00, stream began at 20:10, paused at 20:17:40, which gives 7 minutes 40 seconds
	 * and a new timestamp of 20:07, since the format keeps whole minutes only. An unparseable
	 * timestamp returns without a reload; a missing time shows a toast and returns.
	 */
	private void resumeIfPaused() {
		final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
		Calendar calReplayPoint = Calendar.getInstance();

		try {
			calReplayPoint.setTime(sdf.parse(sTimeStamp));
		} catch (ParseException e) {
			return;
		}

		long millsPauseBegan, millsStreamBegan, millsDiff;

		try {
			millsPauseBegan = calPauseBegan.getTimeInMillis();
			millsStreamBegan = calStreamBegan.getTimeInMillis();
		} catch (Exception e) {
			Toast.makeText(this, "Something went wrong. Please restart app and try again.", Toast.LENGTH_LONG).show();
			return;
		}
		millsDiff = millsPauseBegan - millsStreamBegan;
		// An int holds about 24.8 days of milliseconds, so any real gap fits.
		int iDiff = (int) millsDiff;

		// Move the replay point on by the time watched before pausing
		calReplayPoint.add(Calendar.MILLISECOND, iDiff);

		sTimeStamp = sdf.format(calReplayPoint.getTime());
		final PrefStore rcCastStore = new PrefStore(getApplicationContext());
		rcCastStore.PutString("TimeStamp", sTimeStamp);
        String sURL = makeChanURL();

		// CastInProgress is cleared so playToCastDevice passes its guard and sends a fresh load;
		// the strip is shown and, during a cast, no hide is scheduled.
		if (mPlayBackCast) {
			mCastInProgress = false;
			rcCastStore.PutBoolean("CastInProgress", false);
			playToCastDevice();
			calStreamBegan = Calendar.getInstance();
			rcCastStore.PutCalendar("StreamBegan", calStreamBegan);
			vcrLL.setVisibility(View.VISIBLE);
		} else {
			final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
			spinnerView.setVisibility(View.VISIBLE);
			// The view is null after a rebuild or after onCompletion, and listeners are attached
			// only when it is looked up again.
			if (mVideoView == null) {
				mVideoView = (VideoView) findViewById(R.id.PlaybackVideoview);
				mVideoView.setOnCompletionListener(this);
				mVideoView.setOnErrorListener(this);
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						if (!mNowPaused) {
							calStreamBegan = Calendar.getInstance();
							new PrefStore(getApplicationContext()).PutCalendar("StreamBegan", calStreamBegan);
							spinnerView.setVisibility(View.INVISIBLE);
							mVideoView.start();
						}
					}
				});
			}
			// The old stream is stopped before the new URI is set.
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			mVideoView.setVideoURI(Uri.parse(sURL));
			mVideoView.requestFocus();
		}

		// Only the stored flag is cleared here; the play click clears the field itself.
		rcCastStore.PutBoolean("NowPaused", false);
	}

	/**
	 * New replay point = timestamp + time watched + offset. Example: timestamp 20:00, playing for
	 * 12 minutes, offset -15, which gives 20:00 + 12 - 15 = 19:57. The stream is then reloaded,
	 * and a toast names the direction.
	 */
	private void scrubVideo(int iMinutes) {
		// A skip always resumes playback, so the buttons switch to the playing state.
		if (btnPlay.getVisibility() == View.VISIBLE) {
			btnPlay.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
		}

		final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
		Calendar calReplayPoint = Calendar.getInstance();

		try {
			calReplayPoint.setTime(sdf.parse(sTimeStamp));
		} catch (ParseException e) {
			return;
		}

		final PrefStore rcCastStore = new PrefStore(getApplicationContext());
		long millsPause, millsStream, millsDiff, millsOverall;

		// Time already watched: up to the pause, or up to now
		if (rcCastStore.GetBoolean("NowPaused")) {
			millsPause = calPauseBegan.getTimeInMillis();
			millsStream = calStreamBegan.getTimeInMillis();
			millsDiff = millsPause - millsStream;
			millsOverall = millsDiff;
		} else {
			// While playing, watched time runs up to now rather than to a pause.
			millsPause = Calendar.getInstance().getTimeInMillis();
			// Nothing has been watched while the first stream is still buffering.
			millsStream = calStreamBegan != null ? calStreamBegan.getTimeInMillis() : millsPause;
			millsDiff = millsPause - millsStream;
			millsOverall = millsDiff;
		}

		// For ±30 minutes this is ±1,800,000 ms, well inside int range.
		long mills = 60 * iMinutes * 1000;
		millsOverall += mills;
		int iOverall = (int) millsOverall;

		calReplayPoint.add(Calendar.MILLISECOND, iOverall);

		sTimeStamp = sdf.format(calReplayPoint.getTime());
		rcCastStore.PutString("TimeStamp", sTimeStamp);
        String sURL = makeChanURL();

		if (mPlayBackCast) {
			mCastInProgress = false;
			rcCastStore.PutBoolean("CastInProgress", false);
			playToCastDevice();
			calStreamBegan = Calendar.getInstance();
			rcCastStore.PutCalendar("StreamBegan", calStreamBegan);
			vcrLL.setVisibility(View.VISIBLE);
		} else {
			final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.PlaybackSpinner);
			spinnerView.setVisibility(View.VISIBLE);
			if (mVideoView == null) {
				mVideoView = (VideoView) findViewById(R.id.PlaybackVideoview);
				mVideoView.setOnCompletionListener(this);
				mVideoView.setOnErrorListener(this);
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// This listener starts the stream without checking mNowPaused, since a
						// skip always leaves playback unpaused.
						calStreamBegan = Calendar.getInstance();
						new PrefStore(getApplicationContext()).PutCalendar("StreamBegan", calStreamBegan);
						spinnerView.setVisibility(View.INVISIBLE);
						mVideoView.start();
					}
				});
			}
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			mVideoView.setVideoURI(Uri.parse(sURL));
			mVideoView.requestFocus();
		}

		rcCastStore.PutBoolean("NowPaused", false);

		// The sign picks the direction and the magnitude is shown: -15 gives "Back 15 minutes", 2
		// gives "Forward 2 minutes"; only 1 uses the singular.
		int iMins = iMinutes;
		String sMins = " minute", sDirection = "Back ";
		if (iMinutes < 0) {
			iMins = iMins * -1;
		} else {
			sDirection = "Forward ";
		}
		if (iMins != 1) {
			sMins = " minutes";
		}

		String sToast = sDirection + Integer.toString(iMins) + sMins;
		Toast.makeText(getApplicationContext(), sToast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Calls show five times at 1850 ms intervals from a background thread to keep the custom toast
	 * up about 9 seconds; any exception ends the loop quietly.
	 */
	private void fireLongToast() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					int x = 0;
					while (x < 5) {
						toast.show();

						sleep(1850);
						x++;
					}
				} catch (Exception e) {
				}
			}
		};

		thread.start();
	}

	/**
	 * Callers must have set sDevToken through GetToken and sTimeStamp first; a null field is
	 * concatenated as the text "null".
	 */
	private String makeChanURL() {
		return "https://www.tv-portal.example/rayon/variantPBA/" + sChanCode + "/" + sDevToken + "/" + sTimeStamp + "/var.m3u8";
	}

	/**
	 * Returns true only when TokenAC is stored with at least one character, and stores it in
	 * sDevToken as a side effect.
	 */
	private boolean GetToken() {
		SharedPreferences AppPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (!AppPreferences.contains("TokenAC")) {
			return false;
		} else {
			sDevToken = AppPreferences.getString("TokenAC", "");
			return sDevToken.length() >= 1;
		}
	}

	/**
	 * Fetches the URL in params[0] with an optional cookie in params[1]. It returns the body with
	 * its lines joined without separators, or null on a non-200 status, a missing entity or any
	 * exception.
	 */
	private class ProgInfoDownloader extends AsyncTask<String, Void, String> {

		private String mUrl;

		@Override
		protected String doInBackground(String... params) {
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			mUrl = params[0];
			final HttpGet getRequest = new HttpGet(mUrl);

			if (params.length > 1) {
				String cookie = params[1];
				if (cookie != null) {
					getRequest.setHeader("cookie", cookie);
				}
			}
			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					return null;
				}
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						final StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
						inputStream.close();
						return sb.toString();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
			} catch (final IOException e) {
				getRequest.abort();
			} catch (final IllegalStateException e) {
				getRequest.abort();
			} catch (final Exception e) {
				getRequest.abort();
			} finally {
				if (client != null) {
					client.close();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread. A null reply, or one with no "~", leads only to the cast call.
		 * Otherwise the first field becomes the icon URL, and the toast layout and the on-screen
		 * panel both get the icon, day, title and description before the controls show and the
		 * cast loads. The cast call sits after sChanIconURL is set so the receiver's metadata
		 * carries that icon; an exception in the view setup also skips it.
		 */
		@Override
		protected void onPostExecute(String result) {
			// A reply with no "~" is ignored, so the fallback icon stays in use; a cast still loads.
			if (result != null && result.contains("~")) {
			} else {
				if (mPlayBackCast) {
					playToCastDevice();
				}
				return;
			}

			if (result == null) {
				return;
			}

			try {
				// The first "~"-separated field is the channel icon URL
				String[] sCurrProgSplit = result.split("~");
				sChanIconURL = sCurrProgSplit[0];

				View chanPlaybackLayout = getLayoutInflater().inflate(R.layout.chan_playback_toast, (ViewGroup)findViewById(R.id.toastOuter));

				final ImageView imageViewChanPlaybackLogo = (ImageView) chanPlaybackLayout.findViewById(R.id.toastThumb);
				ImageLoader.getInstance().displayImage(sChanIconURL, imageViewChanPlaybackLogo);
				final ImageView imageViewCommonLogo = (ImageView) findViewById(R.id.toastPlaybackThumb);
				ImageLoader.getInstance().displayImage(sChanIconURL, imageViewCommonLogo);

				((TextView) chanPlaybackLayout.findViewById(R.id.toastDayName)).setText(sDayName);
				((TextView) findViewById(R.id.toastPlaybackDayName)).setText(sDayName);

				((TextView) chanPlaybackLayout.findViewById(R.id.toastTitle)).setText(sDisplayTime + "  " + sProgName);
				((TextView) findViewById(R.id.toastPlaybackTitle)).setText(sDisplayTime + "  " + sProgName);
				((TextView) chanPlaybackLayout.findViewById(R.id.toastSubtitle)).setText(sProgDesc);
				((TextView) findViewById(R.id.toastPlaybackSubtitle)).setText(sProgDesc);

				// Places the toast at the bottom; fireLongToast is what shows it.
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.setView(chanPlaybackLayout);

				ShowVCR();
				if (mPlayBackCast) {
					playToCastDevice();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Counts as a tablet when either side reaches 700 dp: 1920x1080 px at density 2 is 960x540 dp,
	 * so true; 720x1280 at density 2 is 360x640, so false.
	 */
	public boolean IsTablet() {
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		int widthDp = (int)(m.widthPixels / m.density);
		int heightDp = (int)(m.heightPixels / m.density);

		if (widthDp >= 700 || heightDp >= 700) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returning false leaves error handling to the VideoView's default behaviour.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * When the replay reaches its end, the view reference is dropped and the screen closes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mVideoView = null;
		finish();
	}

	/**
	 * Cancels any pending hide before showing the strip; a new hide after 6 seconds is scheduled
	 * only when not casting, so during a cast the strip stays up.
	 */
	private void ShowVCR() {
		vcrHandler.removeCallbacks(vcrRunnable);
		vcrLL.setVisibility(View.VISIBLE);
		if (!mPlayBackCast) {
			vcrHandler.postDelayed(vcrRunnable, 6000);
		}
	}

	/**
	 * A far off-screen value marks that no touch start is recorded; they are reset after each
	 * lift.
	 */
	float fStartX = 1000000000;
	float fStartY = 1000000000;
	boolean bMoving = false;

	// A tap shows the controls; a mostly vertical swipe up closes local playback, a swipe down shows the controls
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Moves over 100 px mark a swipe. Example: down at (500,800), up at (520,300) gives dx 20
		// and dy 500, a mostly vertical upward swipe, which closes local playback unless a cast is
		// running; up at (520,1100) is downward and shows the controls. A mostly horizontal swipe
		// does nothing, and a move under 100 px is a tap that shows the controls.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			fStartX = ev.getX();
			fStartY = ev.getY();
			return true;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float fMovedX = ev.getX();
			float fMovedY = ev.getY();

			// Once set it stays set, so a finger that strays and comes back within 100 px of the
			// start does nothing at all, being neither swipe nor tap.
			if (GetDiff(fStartX, fMovedX) > 100 || GetDiff(fStartY, fMovedY) > 100) {
				bMoving = true;
			}
			return true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (bMoving) {
				float fFinishX = ev.getX();
				float fFinishY = ev.getY();
				if (GetDiff(fStartX, fFinishX) > 100 || GetDiff(fStartY, fFinishY) > 100) {
					if (fFinishX < fStartX) {
						if (GetDiff(fStartX, fFinishX) < GetDiff(fStartY, fFinishY)) {
							if (GetDiff(fStartY, fFinishY) > 100 && fFinishY < fStartY) {
								if (!mCastInProgress) {
									if (mVideoView != null && mVideoView.isPlaying()) {
										mVideoView.stopPlayback();
									}
									finish();
								}
							} else if (GetDiff(fStartY, fFinishY) > 100 && fFinishY > fStartY) {
								ShowVCR();
							}
						}
					} else if (fFinishX > fStartX) {
						if (GetDiff(fStartX, fFinishX) < GetDiff(fStartY, fFinishY)) {
							if (GetDiff(fStartY, fFinishY) > 100 && fFinishY < fStartY) {
								if (!mCastInProgress) {
									if (mVideoView != null && mVideoView.isPlaying()) {
										mVideoView.stopPlayback();
									}
									finish();
								}
							} else if (GetDiff(fStartY, fFinishY) > 100 && fFinishY > fStartY) {
								ShowVCR();
							}
						}
					} else {
						// With no horizontal movement at all, only the vertical direction decides.
						if (GetDiff(fStartY, fFinishY) > 100 && fFinishY < fStartY) {
							if (!mCastInProgress) {
								if (mVideoView != null && mVideoView.isPlaying()) {
									mVideoView.stopPlayback();
								}
								finish();
							}
						} else if (GetDiff(fStartY, fFinishY) > 100 && fFinishY > fStartY) {
							ShowVCR();
						}
					}
				}
			} else {
				ShowVCR();
			}
			// Cleared so the next gesture starts fresh.
			bMoving = false;
			fStartX = 1000000000;
			fStartY = 1000000000;
			return true;
		}
		// Any other action, such as a cancel, is left unhandled.
		return false;
	}

	/**
	 * Absolute difference of the two coordinates, used for every threshold check above.
	 */
	float GetDiff(float fStart, float fFinish) {
		return (fStart < fFinish ? fFinish - fStart: fStart - fFinish);
	}

}
