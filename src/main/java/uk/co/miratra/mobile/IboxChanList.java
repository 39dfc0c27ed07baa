/*
 * Shows the channel grid. A logged-in user can play a channel from the saved "ChansList" package
 * on the device or on a Cast device; other channels open an upgrade dialog. Channel data and the
 * onDataComplete callback come from the DataActivity base, and onResume sets sDataURL for it. Cast
 * session and state listeners keep mLocation at LOCAL or REMOTE. Each grid click reads mLocation
 * to choose between starting the player activity with the playable codes and loading the stream on
 * the receiver.
 */
package uk.co.miratra.mobile;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.net.URI;
import java.util.ArrayList;

public class IboxChanList extends DataActivity {

	public static final String	TAG = "IboxChanList";
    public static final int MENU_SEARCH = 2;
    public static final int MENU_EXIT = 3;
	
	public String[]			mCategories = null;
	
	/**
	 * Set only by GetToken and then placed in the cast stream URL.
	 */
	private String 				sDevToken = null;
	/**
	 * Channel codes the user may play; a click on any other channel opens the upgrade dialog.
	 */
	private ArrayList<String> 	chansInPackage = new ArrayList<String>();
	
	GridAdapter 	myAdapter;	
	
	private MenuItem mediaRouteMenuItem;
	private IntroductoryOverlay mIntroductoryOverlay;
	private CastSession mCastSession;
	private CastContext mCastContext;
	/**
	 * Read on each grid click: REMOTE sends playback to the Cast session, and LOCAL starts the
	 * player activity.
	 */
	private PlaybackLocation mLocation;
	private SessionManagerListener<CastSession> mSessionManagerListener;
	private CastStateListener mCastStateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState); 
        
        setContentView(R.layout.style1);
		PrefStore pStore = new PrefStore(getApplicationContext());
		String mainList = pStore.GetString("ChansList");		
		chansInPackage = Configuration.getChanPackArray(mainList);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setTitle("TV Channels");
        
    	setupCastListener();
        // The overlay is offered whenever Cast devices are available, but showIntroductoryOverlay
        // does nothing until the menu's cast button exists.
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay();
                }
            }
        };
    	mCastContext = CastContext.getSharedInstance(this);
        mCastContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // A session that is already connected when the activity is created makes the starting
        // location REMOTE.
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }       
	}
	
	private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                // The end callback and both failure callbacks fall back to local playback, a start
                // or resume switches to remote with the new session, and the remaining callbacks
                // do nothing.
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
            public void onSessionStarting(CastSession session) {}

            @Override
            public void onSessionEnding(CastSession session) {}

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {}

            @Override
            public void onSessionSuspended(CastSession session, int reason) {}

            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            }

            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                PrefStore prefStore = new PrefStore(getApplicationContext());
                // Both cast flags in shared preferences are reset to false whenever the session is
                // lost.
                prefStore.PutBoolean("CastInProgress", false);
                prefStore.PutBoolean("PlaybackCast", false);
            }
        };
    }
	
    private void showIntroductoryOverlay() {
        // Any overlay still held is removed before a new one may be built, so at most one is kept.
        if (mIntroductoryOverlay != null) {
        	mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            // The overlay is built in a later message on this thread's looper, not inside the
            // state callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            IboxChanList.this, mediaRouteMenuItem)
                            .setTitleText("Introducing Cast")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                        	// Clearing the field lets the next call skip remove().
                                        	mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }
    
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }
	
    /**
     * The session listener is removed in onPause, so the location is recomputed here from the
     * current session. The data URL is assigned before super.onResume() runs.
     */
    @Override
    protected void onResume() {
    	sDataURL = "http://www.tvservice.example/rayon/GtvGetChanListV02.aspx?m=a";
    	// The listener is added here and removed in onPause, so session changes are tracked only
    	// while the activity is resumed; the lookup below covers changes made while it was paused.
    	mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        mCastContext.addCastStateListener(mCastStateListener);
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }
    
    @Override
    public void onDataComplete() {

		GridView gridView = (GridView) findViewById(R.id.gridView1);

		// The adapter is created once, and later refreshes only notify it, since it already shares
		// mChans.
		if(myAdapter == null) {
			myAdapter = new GridAdapter(this);		
			gridView.setAdapter(myAdapter);
			gridView.setVerticalScrollBarEnabled(false);
		} else {
			myAdapter.notifyDataSetChanged();
		}

		// The click listener is set again on each refresh and replaces the previous one.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
         		
				// Login is judged only by a non-empty "TokenAC" preference.
				if(!TokenExists()) { 
					Toast.makeText(getApplicationContext(), "You cannot play this channel, because you are not logged in." , Toast.LENGTH_LONG).show();
					return;
				}

				String chanCode = mChans.get(position).code;

				Boolean bPlay = chansInPackage.contains(chanCode);
				if (bPlay) {
					if (mLocation == PlaybackLocation.LOCAL) {
						// Collect the playable channels and find the clicked one's index among them
						String[] codeList = new String[chansInPackage.size()];
						// Example: grid codes A, B, C, D with package {B, D} give codeList {B, D},
						// and clicking D sets seekTo to 1. The array is sized by the package, so
						// package codes missing from the grid leave null entries at its end.
						int seekTo = 0;
						int intPos = 0;
						for (int i = 0; i < mChans.size(); i++) {
							Video video = mChans.get(i);
							String tcode = video.code;
							if (chansInPackage.contains(tcode)) {
								codeList[intPos] = video.code;
								if (chanCode.equalsIgnoreCase(tcode)) { seekTo = intPos; }
								intPos += 1;
							}
						}
						// The player activity receives the playable codes in grid order and the
						// index of the clicked one.
						Intent playChan = new Intent("uk.co.miratra.mobile.IboxPlayerAct");
						Bundle bChanList = new Bundle();
						bChanList.putInt("position", seekTo);
						bChanList.putStringArray("chans", codeList);
						playChan.putExtras(bChanList);
						startActivity(playChan);
					}
					else {
						// Returns without doing anything when there is no token, session or media
						// client.
						playToCastDevice(chanCode);
					}
				} else {
					// Channels outside the package can't be played here, and an upgrade dialog is
					// shown instead.
					FragmentManager fm = getFragmentManager();
					UpgradeOnPlayDialogFragment upgradeDialog = new UpgradeOnPlayDialogFragment();
					upgradeDialog.show(fm, "upgrade");
	    		}
			}
		});
    }

	private void playToCastDevice(String chanCode) {
		// Loads sDevToken as a side effect, and without a non-empty token nothing is sent.
		if(!GetToken()) { return; }
		
		if (mCastSession == null) { return; }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) { return; }

        PrefStore pStore = new PrefStore(getApplicationContext());
		// Records in preferences that this cast was started from the channel list.
		pStore.PutString("CastOrigin", "CHANLIST");
		
		String sCode = null, sProg = null;
		URI sIcon = null;

		// Matching ignores case, and if a code appears more than once the last match supplies the
		// icon and title.
		for (int i = 0; i < mChans.size(); i++) {
			Video video = mChans.get(i);
			String tcode = video.code;
			if (chanCode.equalsIgnoreCase(tcode)) {
				sIcon = video.icon;
				sProg = video.nowInfo;
				sCode = tcode;
			}
		}	
		
		// The channel code and the token go into the path of the HLS playlist URL handed to the
		// receiver.
		String request = "https://www.tvservice.example/rayon/variantAND/" + sCode + "/" + sDevToken + "/var.m3u8";
		
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, sProg);
        movieMetadata.addImage(new WebImage(Uri.parse(sIcon.toString())));
                    		
		// The stream is sent as live HLS, with the channel's current programme text as title and
		// its icon as image.
		remoteMediaClient.load(
				new MediaInfo.Builder(request)
				.setStreamType(MediaInfo.STREAM_TYPE_LIVE)
				.setContentType("application/x-mpegURL")
				.setMetadata(movieMetadata)				
				.build());
	}
	
	/**
	 * Makes the same check as TokenExists, but also keeps the token for the cast stream URL.
	 */
	private boolean GetToken() {
	
		SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		if(!myPreferences.contains("TokenAC")) { return false; }
		
		sDevToken = myPreferences.getString("TokenAC", "");
		
		return (sDevToken.length() >= 1);
	}
	
	private boolean TokenExists() {
	
		SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		if(!myPreferences.contains("TokenAC")) { return false; }
		
		String sToken = myPreferences.getString("TokenAC", "");
		
		return (sToken.length() >= 1);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chanlist, menu);
        // The overlay is anchored to this menu item, so no overlay is shown before the menu is
        // created.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu, R.id.media_route_menu_item);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.menu_chanlist_search:
    		startActivity(new Intent("uk.co.miratra.mobile.SearchEPG"));
    		return true;
    	case R.id.menu_chanlist_exit:
    		finish();
    		return true;
    	default: 
    		return super.onOptionsItemSelected(item);
    	}
    }
	
	public void selectCategory(String catname) {
	}
	
	/**
	 * LOCAL plays in the on-device player activity, and REMOTE loads the stream through the
	 * current Cast session.
	 */
	public enum PlaybackLocation { LOCAL, REMOTE }
}
