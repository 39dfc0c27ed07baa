/*
 * Shows the user's favourite channels in a grid and plays a tapped channel either on the phone or
 * on a connected cast device. onResume reads the stored FaveChanList string and builds the list
 * query in sDataURL; when the data arrives, onDataComplete attaches or refreshes the grid adapter
 * and sets the click handler. The cast session listener and the cast state listener keep mLocation
 * at LOCAL or REMOTE, and the click handler reads it to choose the path. Cast listeners are added
 * in onResume only when favourites exist and are removed in onPause.
 */
package uk.co.miratra.mobile;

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
import android.widget.Button;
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

public class Favourites extends DataActivity {

	public static final String TAG = "IboxChanList";
	public static final int MENU_SEARCH = Menu.FIRST + 1;
	public static final int MENU_EXIT = Menu.FIRST + 2;
	public static final int MENU_FAVES = Menu.FIRST + 3;

    Button btnEditFaves;
	GridAdapter myAdapter;
	public String[] mCategories = null;
	String sFaveChans;
    private String sDevToken = null;
    /**
     * Channel codes read from the stored ChansList preference in onCreate; the click handler plays
     * only codes found here and offers the upgrade dialog for the rest.
     */
    private ArrayList<String> chansInPackage = new ArrayList<>();
    private CastContext mCastContext;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    /**
     * Current cast session, refreshed in onCreate, in onResume and whenever a session starts or
     * resumes; playToCastDevice takes its remote media client from here.
     */
    private CastSession mCastSession;
    private CastStateListener mCastStateListener;
    private IntroductoryOverlay mIntroductoryOverlay;
    private MenuItem mediaRouteMenuItem;
    /**
     * LOCAL or REMOTE; the click handler uses it to choose between opening the phone player and
     * loading the stream on the cast device.
     */
    private PlaybackLocation mLocation;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourites);

        //Extract channels in package, for use in OnItemClick event handler
        PrefStore prefStore=new PrefStore(getApplicationContext());
        String chans=prefStore.GetString("ChansList");
        chansInPackage=Configuration.getChanPackArray(chans);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("Favourite Channels");

        setupCastListener();
        // Any state other than no devices available, such as devices found or connected, triggers
        // the cast introduction overlay.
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
        // Picks up a session that is already connected, so the first tap casts instead of playing
        // locally.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && (mCastSession.isConnected())) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
    }

    private void setupCastListener() {
        // Session outcomes map to two paths: a started or resumed session makes playback remote,
        // and an ended or failed one falls back to local. The transitional callbacks need no
        // action.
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
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            }

            // Besides returning to local playback, this clears the two cast flags in the
            // preference store, so any reader of them sees no cast in progress.
            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                PrefStore prefStore=new PrefStore(getApplicationContext());
                prefStore.PutBoolean("CastInProgress", false);
                prefStore.PutBoolean("PlaybackCast", false);
            }
        };
    }

    private void showIntroductoryOverlay() {
        // Any overlay still on screen is removed first, so at most one exists at a time.
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        // The overlay points at the cast button from onCreateOptionsMenu; before the menu exists,
        // or while the button is hidden, nothing is shown.
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            // Posting defers building the overlay to a later turn of the main thread's message
            // loop instead of doing it inside the state callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // setSingleTime makes the library show the overlay only once, and the dismiss
                    // listener clears the field so a later call has nothing stale to remove.
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            Favourites.this, mediaRouteMenuItem)
                            .setTitleText("Introducing Cast")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }

    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }

    /**
     * Returns without feedback when there is no non-empty token, no session or no remote media
     * client. Otherwise it takes the tapped channel's title and icon from mChans and loads a live
     * HLS stream whose URL embeds the channel code and the token.
     */
    private void playToCastDevice(String sChan) {
        String sURL;
        MediaMetadata movieMetadata;
        URI uriImage = null;
        String sSub;
        int i;
        Video mMyChan;

        // A device token is needed for the stream URL
        if (!GetToken()) {
            return;
        }

        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        //Set return to FavesActivity flag
        PrefStore prefStore=new PrefStore(getApplicationContext());
        // Recorded before loading, so the cast flow can tell that playback started from this
        // favourites list.
        prefStore.PutString("CastOrigin", "FAVELIST");

        //Find channel
        String sChanCode = null;
        sSub = null;
        uriImage = null;
        // The loop has no break, so if several entries match (ignoring case) the last one's title,
        // icon and code are used. For example, sChan "abc" matching an entry with code "ABC" puts
        // "ABC" in the URL.
        for (i=0; i<mChans.size(); i++) {
            mMyChan = mChans.get(i);
            if (sChan.equalsIgnoreCase(mMyChan.code)) {
                sSub = mMyChan.nowInfo;
                uriImage = mMyChan.icon;
                sChanCode = mMyChan.code;
            }
        }

        // Create variant URL & extras
        sURL="https://www.tvservice.example/rayon/variantAND/" + sChanCode + "/" + sDevToken + "/var.m3u8";
        // The channel's now-playing text becomes the cast title and its icon becomes the artwork.
        movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, sSub);
        WebImage imgSub = new WebImage(Uri.parse(uriImage.toString()));
        movieMetadata.addImage(imgSub);

        // Load Cast Media
        remoteMediaClient.load(new MediaInfo.Builder(sURL)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegURL")
                .setMetadata(movieMetadata)
                .build());
    }

    /**
     * Same test as TokenExists, but it also keeps the token in sDevToken for the stream URL. A
     * stored empty string counts as no token.
     */
    private boolean GetToken() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPreferences.contains("TokenAC")) {
            return false;
        } else {
            sDevToken = sharedPreferences.getString("TokenAC", "");
            if (sDevToken.length() >= 1) {
                return true;
            } else {
                return false;
            }
        }
    }

	@Override
	protected void onResume() {
		
		//Fetch faves channel list
		if (GetFaveChans()) {
			// The stored favourites string is appended to the list query as it is.
			sDataURL="http://www.tvservice.example/rayon/GtvGetFavesList.aspx?list=" + sFaveChans;

            mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener,
                    CastSession.class);
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if (mCastSession != null && mCastSession.isConnected()) {
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            } else {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
            }
            mCastContext.addCastStateListener(mCastStateListener);
		} else {
			//Show blank gridview
			GridView gvFaves = (GridView) findViewById(R.id.gridViewFaves);
			gvFaves.setAdapter(new EmptyGridAdapter());
			sDataURL = "";
		}

        super.onResume();
	}

	@Override
	protected void onPause() {
        // Mirrors the two listener registrations made in onResume.
        mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener,
                CastSession.class);
	}
	
	/**
	 * True only when FaveChanList exists and is non-empty; as a side effect, it stores the value
	 * in sFaveChans for the query URL.
	 */
	private boolean GetFaveChans() {
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
		if (!sharedPreferences.contains("FaveChanList")) {
			return false;
		} else {
			sFaveChans = sharedPreferences.getString("FaveChanList", "");
		}
		if (sFaveChans.length() >= 1) {
			return true;
		} else {
			return false;
		}
	}
	
    /**
     * Runs when the favourites data has arrived. The adapter is created on the first call and
     * refreshed after that, or put back in place of the empty one that onResume shows.
     */
    @Override
    void onDataComplete() {
        GridView gvFaves = (GridView) findViewById(R.id.gridViewFaves);
        
        // Attach adapter to grid view, or refresh it
        if (myAdapter == null) {
            myAdapter = new GridAdapter(this);
            gvFaves.setAdapter(myAdapter);
            gvFaves.setVerticalScrollBarEnabled(false);
        } else if (gvFaves.getAdapter() != myAdapter) {
            gvFaves.setAdapter(myAdapter);
        } else {
            myAdapter.notifyDataSetChanged();
        }
        
        // Attach handler for clicks
        gvFaves.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Needs a non-empty stored token; without one, a toast says playback needs a
                // login.
                if (TokenExists()) {
                    String sCode = mChans.get(position).code;
                    if (chansInPackage.contains(sCode)) {
                        // Local play hands the player every package channel in grid order, so it
                        // can switch between them, plus the index of the tapped one within that
                        // list.
                        if (mLocation == PlaybackLocation.LOCAL) {
                            // Loop through mChans and compose array of chan codes in the package
                            String[] chansArray = new String[chansInPackage.size()];
                            String sTmp;
                            int i;
                            int iPosition = 0;
                            int j = 0;
                            // Walks mChans in grid order and keeps only package codes, using a
                            // case-sensitive test, while the tapped code is matched ignoring case.
                            // For example, grid codes A, B, C, D with package {A, C, D} and a tap
                            // on C give chansArray A, C, D, iPosition 1 and j 3.
                            for (i = 0; i < mChans.size(); i++) {
                                Video c = mChans.get(i);
                                sTmp = c.code;
                                if (chansInPackage.contains(sTmp)) {
                                    chansArray[j] = c.code;
                                    if (sCode.equalsIgnoreCase(sTmp)) {
                                        iPosition = j;
                                    }
                                    j++;
                                }
                            }

                            // Start player
                            String[] chansArrayTrimmed = new String[j];
                            for (i = 0; i < chansArrayTrimmed.length; i++) {
                                chansArrayTrimmed[i] = chansArray[i];
                            }
                            Intent intent = new Intent("uk.co.miratra.mobile.IboxPlayerAct");
                            Bundle extras = new Bundle();
                            extras.putInt("position", iPosition);
                            extras.putStringArray("chans", chansArrayTrimmed);
                            intent.putExtras(extras);
                            startActivity(intent);
                        } else {
                            playToCastDevice(sCode);
                        }
                    } else {
                        // Reached when the tapped channel is not in the package.
                        new UpgradeOnPlayDialogFragment().show(getFragmentManager(), "upgrade");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), 
                            "You cannot play this channel, because you are not logged in."
                            , Toast.LENGTH_LONG).show();
                }
        	}
        });
    }

    /**
     * Checks the same stored token as GetToken, but keeps it only in a local variable.
     */
    private boolean TokenExists() {
        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPreferences.contains("TokenAC")) {
            return false;
        } else {
            String sDevToken = sharedPreferences.getString("TokenAC", "");
            if (sDevToken.length() >= 1) {
                return true;
            } else {
                return false;
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.faves, menu);
        // Keeps the cast button item for showIntroductoryOverlay; overlay requests made before the
        // menu is built are skipped because this is still null.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                R.id.media_route_menu_item);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu click
        switch (item.getItemId()) {
        case R.id.menu_faves_edit:
            Intent mIntent = new Intent("uk.co.miratra.mobile.FavesEdit");  
            startActivity(mIntent);
            return true;
        case R.id.menu_faves_exit:
        	finish();
            return true;
        case R.id.menu_faves_search:
            mIntent = new Intent("uk.co.miratra.mobile.SearchEPG");
            startActivity(mIntent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }  	     
}
