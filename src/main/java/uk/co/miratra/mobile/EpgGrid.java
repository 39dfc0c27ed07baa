/*
 * Shows a scrollable TV programme grid one day at a time and lets the user change day, inspect a
 * programme, play it live or from the archive, cast it, or set a reminder. onCreate shows a
 * loading layout and requests the channel icon list. EpgIconDownloader's result fills mIcons and
 * calls OnIconDataComplete, which builds the icon column and requests the day's programmes.
 * EpgDayDownloader parses those into mProgs, and onDataComplete draws the bars and swaps in
 * mLLroot. Day changes keep the built layout and only redraw the programme rows. iLastProgClicked,
 * an index into mProgs set by focus, click or long press, is the shared selection that the play,
 * cast and reminder paths read.
 */
package uk.co.miratra.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Acts as the focus, click and horizontal-scroll listener for the views it builds itself, so each
 * callback dispatches on the view's tag or identity.
 */
public class EpgGrid extends AppCompatActivity implements View.OnFocusChangeListener,View.OnClickListener,HScrollViewListener {
	
	/**
	 * Array copy of mChanCodes made in onDataComplete; PlayVideo searches it for the selected
	 * programme's channel and hands it to the local player.
	 */
	String[] arChanCodes;
	/**
	 * Item ids shared by the options menu and the long-press context menu; MENU_REMIND appears in
	 * both, and both handlers act on the same selected programme.
	 */
	public static final int MENU_SEARCH = 2;
	public static final int MENU_EXIT = 3;
	public static final int MENU_PLAY = 4;
	public static final int MENU_REMIND = 5;
	public static final int MENU_MAINPLAY = 6;
	public static final int MENU_CAST_CONTROLS = 7;
	
	//Server URLs
	private final String mstrGrabICONS = "http://www.epgservice.example/rayon/GtvGetIconList.aspx";
	private final String mstrGrabEPGLIST = "http://www.epgservice.example/rayon/GtvGetEpgDay.aspx?offset=";
	
	String TAG = "EpgGrid";
	private Toast toast;
	private int miLineHeight; //dyanmic variable depending on screen density
    private int miRulerHeight;
    /**
     * Pixels per minute of airtime: a half-hour ruler cell is 30 × 7 = 210 px and a 60-minute
     * programme bar is 420 px, so bars line up with the ruler.
     */
    private int miMinuteMultiplier=7;
    private int miRulerFontSize=14;
    private int miProgBarFontSize=16;
    private ObservableHScrollView msvHorizRule = null;
	private ObservableHScrollView msvHoriz = null;
	ScrollView msvVert = null;
	boolean mbFirstFocus = false; //track if first focus has happened or not (will be set in layout listener)
	/**
	 * Index into mProgs of the selected programme; -1 until a bar is focused, clicked or
	 * long-pressed.
	 */
	int iLastProgClicked = -1;
	/**
	 * Day offset from today, used in the EPG request, the header label and every date calculation;
	 * GotoNextDay and GotoPrevDay keep it between -7 and 5.
	 */
	private int mCurrentDay = 0;
	/**
	 * Size of the last vertical jump that was undone; the large start value matches no real jump,
	 * so the first large jump is always undone.
	 */
	private int iScrollTracker = 999999;
    /**
     * Programmes of the shown day in server order, grouped by channel; each bar's tag is its index
     * here.
     */
    private ArrayList<ProgTime> mProgs = new ArrayList<ProgTime>();
    /**
     * Icon URLs in server order; icon c is drawn in row c of the left column.
     */
    private ArrayList<String> mIcons = new ArrayList<String>();
    ArrayList<String> mChanCodes = new ArrayList<String>();
    private LinearLayout mLLroot;
    private LinearLayout mLLchanDiv;
    private LinearLayout mLLchanIcons;
    private LinearLayout mLLchanRows;
    private final ImageDownloader mDownload = new ImageDownloader();
    private String sDevToken = null; 
    
    private ArrayList<String> chansInPackage = new ArrayList<String>();
    /**
     * True means no channel filter is sent; false appends the codes from chansInPackage to both
     * requests.
     */
    private boolean OnTopPackage = true;
    private boolean uiLoading = true;
    
    //Cast Framework Activity Vars
    private MenuItem mediaRouteMenuItem;
    private IntroductoryOverlay mIntroductoryOverlay;
    private CastContext mCastContext;
    private CastSession mCastSession;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }
    /**
     * LOCAL or REMOTE, kept in step with the cast session by the listener and onResume; PlayVideo
     * reads it to choose the local player or the cast device.
     */
    private PlaybackLocation mLocation;
    private CastStateListener mCastStateListener;

    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
       	setContentView(R.layout.epg_loading);
    	
       	//Update channels in list from local list
    	PrefStore mPStore = new PrefStore(getApplicationContext());
    	// OnTopPackage keeps its default of true unless the flag is stored and the stored channel
    	// list is non-empty.
    	String mainList = mPStore.GetString("ChansList");
    	if(mPStore.KeyExists("OnTopPackage")){
    		if(mainList.length() > 0){
    			OnTopPackage = mPStore.GetBoolean("OnTopPackage");
    		}
    	}
    	chansInPackage = Configuration.getChanPackArray(mainList);
    	
    	// 45 dp rows and a 33 dp ruler; at a density of 2.0 these become 90 px and 66 px.
    	miLineHeight = DipToPx(45);
    	miRulerHeight = DipToPx(33);
    	ActionBar bar = getSupportActionBar();
    	bar.setDisplayShowHomeEnabled(false);
    	bar.setTitle("Channel Guide");
    	
    	//Setup Cast listener
    	setupCastListener();
        // Any state other than no devices means a cast device is reachable, so the intro overlay
        // is offered.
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
        // Picks up a session that was already connected, so playback goes to the cast device from
        // the first selection.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
    	
       	toast = Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_LONG);
       	toast.show();
       	// The toast was shown once above; fireLongToast repeats it so LOADING stays visible while
       	// the downloads run.
       	fireLongToast();
       	// Builds the header, ruler and empty icon column now; the loading layout stays on screen
       	// until onDataComplete swaps in mLLroot.
       	MakeLayoutPreChanIcons();
       	
       	String chanList = "";
       	StringBuilder build = new StringBuilder();
       	if(!OnTopPackage){
			for(int c=0; c<chansInPackage.size(); c++){
				if(c>0){build.append(",");}
				build.append(chansInPackage.get(c));
			}
			// Here chans is the only query parameter, hence "?"; the day URL already carries
			// offset and joins the filter with "&".
			chanList = "?chans=" + build.toString();
       	}
       	new EpgIconDownloader().execute(mstrGrabICONS+chanList,null);
    }
    
    private void setupCastListener() {
        // Every ending or failed event maps to LOCAL and every start or resume to REMOTE; the
        // in-between events need no action.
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

            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                // Clears the stored cast flags, so onCreateOptionsMenu stops adding the
                // cast-controls item.
                PrefStore mPStore = new PrefStore(getApplicationContext());
                mPStore.PutBoolean("CastInProgress", false);
                mPStore.PutBoolean("PlaybackCast",false);
            }
        };
    }
    
    private void showIntroductoryOverlay() {
        // Removes an overlay that is still showing, so at most one is attached.
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            //We need to access the MediaRouteButton after it has been measured.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // setSingleTime makes the library show this overlay only once; the dismiss
                    // listener drops the reference so a later call starts from null.
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            EpgGrid.this, mediaRouteMenuItem)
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
    
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }
    /**
     * Sends the selected programme's channel to the cast receiver as a live HLS stream, then opens
     * the channel list after five seconds. It returns silently, with nothing loaded, when there is
     * no token, no cast session or no remote client.
     */
    private void playLiveTvToCastDevice(String chanIcon) {
    	String title = mProgs.get(iLastProgClicked).GetDisplayTime() + " " + mProgs.get(iLastProgClicked).progName;
    	String mChanCode = mProgs.get(iLastProgClicked).chanCode;
		//Get Token
    	if(GetToken()==false){return;}
		//Get current CastSession obj
		if(mCastSession==null){return;}
		//Get RemoteMediaClient from CastSession
		RemoteMediaClient remClient = mCastSession.getRemoteMediaClient();
		if(remClient==null){return;}
		
		//LOAD MEDIA INFO OBJECT
		String mPlayUrl = 
    			"https://www.epgservice.example/rayon/variantAND/" + 
				mChanCode + "/" + sDevToken + "/var.m3u8";
		// The icon URL passed by PlayVideo becomes the receiver's artwork; the title joins the
		// display time and the programme name.
		MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		metaData.putString(MediaMetadata.KEY_TITLE, title);
		metaData.addImage(new WebImage(Uri.parse(chanIcon)));
		
		MediaInfo imediaInfo = new MediaInfo.Builder(mPlayUrl)
        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
        .setContentType("application/x-mpegURL")
        .setMetadata(metaData)
        .build();
		
		//Write cast data to local storage
		PrefStore mData = new PrefStore(getApplicationContext());
		// Stored for other activities to read; this class only writes it.
		mData.PutString("CastOrigin", "CHANLIST");
		
		//Load media
		remClient.load(imediaInfo);
		
		//REDIRECT TO NEW ACTIVITY
	    //NICE LITTLE DELAY
	    Handler mHandler = new Handler();
	    // Nothing waits on remClient.load, so the activity opens after 5000 ms whatever the
	    // outcome of the load.
	    mHandler.postDelayed(new Runnable() {
			  public void run() { 
				Intent iCastAct = new Intent("uk.co.miratra.mobile.IboxChanList");
		        startActivity(iCastAct);
			  }
	    }, 5000);  
	}

	/**
	 * Like TokenExists, but also keeps the token in sDevToken for the stream URL; a missing key or
	 * an empty value gives false.
	 */
	private boolean GetToken(){
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if(settings.contains("TokenAC") == false){ return false; }
		sDevToken = settings.getString("TokenAC", "");
		if(sDevToken.length() >= 1){ return true; }
		return false;
    }
    
    /**
     * Final step of every day download that returns a body. On the first call it replaces the
     * loading layout; on later day changes mLLroot is already shown and only its rows change.
     */
    private void onDataComplete(){
       	this.arChanCodes = new String[this.mChanCodes.size()];
       	this.mChanCodes.toArray(this.arChanCodes);
       	// Clears the rows of an earlier download, when the day changed again before it finished.
       	mLLchanRows.removeAllViews();
		MakeLayoutProgBars();
		setContentView(this.mLLroot);
    }
    
    /**
     * Runs after the icon list arrives. The icon column and the horizontal row container must
     * exist before EpgDayDownloader's result draws into mLLchanRows, which is why the day request
     * is started only here.
     */
    private void OnIconDataComplete(){
       	MakeLayoutChanIcons();
       	MakeLayoutPostChanIcons();
       	
       	String chanList = "";
       	StringBuilder build = new StringBuilder();
       	if(!OnTopPackage){
			for(int c=0; c<chansInPackage.size(); c++){
				if(c>0){build.append(",");}
				build.append(chansInPackage.get(c));
			}
			chanList = "&chans=" + build.toString();
       	}
       	
       	// mCurrentDay is still 0 on first load, so the first grid shows today.
       	new EpgDayDownloader().execute(mstrGrabEPGLIST+Integer.toString(mCurrentDay) +
   				chanList, null);
    }
    
    /* ============================== EPG ICON LAYOUT ================================ */
    
    private void MakeLayoutPreChanIcons(){
    	// Labels for the 48 half-hour ruler cells, taken alternately from these two arrays.
    	String[] mStartTimes00 = {"00:00","01:00","02:00","03:00","04:00","05:00","06:00",
				"07:00","08:00","09:00","10:00","11:00","12:00","13:00","14:00","15:00",
				"16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00"};
		String[] mStartTimes30 = {"00:30","01:30","02:30","03:30","04:30","05:30","06:30",
				"07:30","08:30","09:30","10:30","11:30","12:30","13:30","14:30","15:30",
				"16:30","17:30","18:30","19:30","20:30","21:30","22:30","23:30"};

		// mLLroot stays off screen until onDataComplete but is fully built here, so later steps
		// only add children.
		mLLroot = new LinearLayout(this);
		mLLroot.setOrientation(LinearLayout.VERTICAL);
		//add a listener to root layout (waiting for Button ID=1002 to be drawn)
		ViewTreeObserver vto = mLLroot.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

			@SuppressWarnings("deprecation")
			@Override 
			public void onGlobalLayout(){ 
				//This will be called multiple times while the layout changes
				if(mbFirstFocus==false){
					// Focuses Next Day once per load; the day-change methods clear mbFirstFocus,
					// so focus returns here after each redraw.
					Button firstBut = (Button) findViewById(1002);
					firstBut.requestFocus();
					mbFirstFocus = true;
				}
			} 
		});
		LinearLayout.LayoutParams rootLayoutParam = 
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mLLroot.setLayoutParams(rootLayoutParam);
		//--------------- Row 1 (Headers)
		LinearLayout mLL = new LinearLayout(this);
		mLL.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams mLLParamRow1 = 
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		mLL.setLayoutParams(mLLParamRow1);
		mLLroot.addView(mLL);
		//add new sub Row for buttons
		LinearLayout mLLButtRow = new LinearLayout(this);
		mLLButtRow.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mLLParamButts = 
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mLLButtRow.setLayoutParams(mLLParamButts);
		mLL.addView(mLLButtRow);
		//add a programme headers row next to buttons
		TextView ProgHeader = new TextView(this);
		ProgHeader.setId(1001);
		ProgHeader.setText("Today");
		ProgHeader.setSingleLine(true);
		ProgHeader.setTextSize(20);
		ProgHeader.setPadding(0, 20, 0, 20);
		ProgHeader.setTextColor(Color.parseColor("#e8d282"));
		ProgHeader.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    LinearLayout.LayoutParams paramStatus = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	    ProgHeader.setLayoutParams(paramStatus);
	    mLLButtRow.addView(ProgHeader);
	    //add next day and prev day buttons
		Button btnNextDay = new Button(this);
		btnNextDay.setFocusable(true);
		btnNextDay.setTextColor(Color.parseColor("#e8a882"));
		btnNextDay.setOnClickListener(this);
		btnNextDay.setText("Next Day >>");
		// onClick tests the tag, not the id; the tag compares as the string "1002".
		btnNextDay.setTag(1002);
		btnNextDay.setId(1002);  		
		LinearLayout.LayoutParams butParams =
				new LinearLayout.LayoutParams(DipToPx(150), LayoutParams.WRAP_CONTENT);
        mLLButtRow.addView(btnNextDay,butParams);
		Button btnPrevDay = new Button(this);
		btnPrevDay.setFocusable(true);
		btnPrevDay.setTextColor(Color.parseColor("#e8a882"));
		btnPrevDay.setText("<< Prev Day");
		btnPrevDay.setOnClickListener(this);
		// Tag 1003 routes clicks to GotoPrevDay.
		btnPrevDay.setTag(1003);
		btnPrevDay.setId(1003);  		
        mLLButtRow.addView(btnPrevDay,butParams);
        //scrollview detail
        ScrollView chanDetSV = new ScrollView(this);
        // Id 7777 is looked up in onFocusChange to scroll the details back to the top for each new
        // programme.
        chanDetSV.setId(7777);
        chanDetSV.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        mLL.addView(chanDetSV);
        //linearlayout for textviews
        LinearLayout mLLProgDet = new LinearLayout(this);
        mLLProgDet.setOrientation(LinearLayout.VERTICAL);
        mLLProgDet.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        chanDetSV.addView(mLLProgDet);
        //add the prog details
        TextView ProgDetail = new TextView(this);
        // Ids 2001 to 2003 hold the programme name, the time with the channel, and the
        // description; onFocusChange fills them and ClearHeader resets them.
        ProgDetail.setId(2001);
        ProgDetail.setText("Programme Guide");
        ProgDetail.setPadding(10, 20, 10, 5);
        ProgDetail.setTextColor(Color.parseColor("#b0673b"));
        ProgDetail.setTextSize(20);
	    LinearLayout.LayoutParams paramPHol = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	    ProgDetail.setLayoutParams(paramPHol);
	    mLLProgDet.addView(ProgDetail);
	    //progdet2
        TextView ProgDetail2 = new TextView(this);
        ProgDetail2.setId(2002);
        ProgDetail2.setText("");
        ProgDetail2.setPadding(10, 4, 10, 5);
        ProgDetail2.setTextColor(Color.parseColor("#e8d282"));
        ProgDetail2.setTextSize(15);
        ProgDetail2.setLayoutParams(paramPHol);
	    mLLProgDet.addView(ProgDetail2);
	    //progdet3
        TextView ProgDetail3 = new TextView(this);
        ProgDetail3.setId(2003);
        ProgDetail3.setText("");
        ProgDetail3.setPadding(10, 5, 10, 1);
        ProgDetail3.setTextColor(Color.parseColor("#cfcfcf"));
        ProgDetail3.setTextSize(15);
        ProgDetail3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	    mLLProgDet.addView(ProgDetail3);
		
		//--------------- Row 2
		LinearLayout mLLRow2 = new LinearLayout(this);
		mLLRow2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams mLLParamRow2 = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mLLRow2.setLayoutParams(mLLParamRow2);
		mLLroot.addView(mLLRow2);
		
		//empty spacer above the channel icon column
		int iIconWidth = Math.round(86 * ((float)miLineHeight/66));
		ImageView emp = new ImageView(this);
		emp.setScaleType(ScaleType.FIT_XY);
		emp.setImageDrawable(getResources().getDrawable(R.drawable.empty));
		mLLRow2.addView(emp,iIconWidth,miRulerHeight);
		
		// Ruler scroller; this activity listens to it so its offset is copied onto msvHoriz.
		msvHorizRule = new ObservableHScrollView(this,miMinuteMultiplier);
		msvHorizRule.setScrollViewListener(this);
		msvHorizRule.setHorizontalScrollBarEnabled(false);
		LinearLayout.LayoutParams svParamRouler = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		msvHorizRule.setLayoutParams(svParamRouler);
		mLLRow2.addView(msvHorizRule);
		
		//add new sub Row for rolling ruller
		LinearLayout mLLRowRuler = new LinearLayout(this);
		mLLRowRuler.setOrientation(LinearLayout.HORIZONTAL);
		mLLRowRuler.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		msvHorizRule.addView(mLLRowRuler);
		
		//add the ruller butts
		for(int c=0; c<24; c++){
			int mTmpWidth = (30*miMinuteMultiplier);
			Button btnTimeSlot = new Button(this);
			btnTimeSlot.setSingleLine(true);
			btnTimeSlot.setWidth(mTmpWidth);
			btnTimeSlot.setMaxWidth(mTmpWidth);
			btnTimeSlot.setMinimumWidth(5);
			btnTimeSlot.setHeight(miRulerHeight);
			btnTimeSlot.setMinimumHeight(miRulerHeight);
			btnTimeSlot.setLines(1);
			btnTimeSlot.setMaxHeight(miRulerHeight);
			btnTimeSlot.setPadding(0, 0, 0, 0);
			// Not focusable, so D-pad navigation skips the ruler.
			btnTimeSlot.setFocusable(false);
			btnTimeSlot.setTextSize(miRulerFontSize);
			btnTimeSlot.setText(" " + mStartTimes00[c]);
			btnTimeSlot.setGravity(Gravity.CENTER_VERTICAL);
			btnTimeSlot.setTextColor(Color.parseColor("#e8d282"));
			btnTimeSlot.setBackgroundDrawable(getResources().getDrawable(R.drawable.ruler_hour));
			mLLRowRuler.addView(btnTimeSlot);
			//add a 30 min mark
			Button btnTimeHalf = new Button(this);
			btnTimeHalf.setSingleLine(true);
			btnTimeHalf.setWidth(mTmpWidth);
			btnTimeHalf.setMaxWidth(mTmpWidth);
			btnTimeHalf.setMinimumWidth(5);
			btnTimeHalf.setHeight(miRulerHeight);
			btnTimeHalf.setMinimumHeight(miRulerHeight);
			btnTimeHalf.setLines(1);
			btnTimeHalf.setMaxHeight(miRulerHeight);
			btnTimeHalf.setPadding(0, 0, 0, 0);
			btnTimeHalf.setFocusable(false);
			btnTimeHalf.setTextSize(miRulerFontSize);
			btnTimeHalf.setText(" " + mStartTimes30[c]);
			btnTimeHalf.setGravity(Gravity.CENTER_VERTICAL);
			btnTimeHalf.setTextColor(Color.parseColor("#e8d282"));
			btnTimeHalf.setBackgroundDrawable(getResources().getDrawable(R.drawable.ruler_halfhour));
			mLLRowRuler.addView(btnTimeHalf);
		}
		
		//--------------- Row 3
		//Main scrollview for "main" body of EPG (child of mLLroot)
		msvVert = new ScrollView(this){
			@Override
	    	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
	    		super.onScrollChanged(x, y, oldx, oldy);
	    		int iDiff = Math.abs(y-oldy);
	    		if((iDiff>500) && (iDiff!=iScrollTracker)){
	    			iScrollTracker = iDiff;
	    			//prevent this code firing a second time off duplicate scroll y mouse
	    			//update the scrollview again to set back to the same value (skips processing)
	    			msvVert.scrollTo(oldx, oldy); 
	    		}
	        }
	    };
	    LinearLayout.LayoutParams msvParamVert = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		msvVert.setLayoutParams(msvParamVert);
		mLLroot.addView(msvVert);
		//add new sub Row for chan icon detail
		mLLchanDiv = new LinearLayout(this);
		mLLchanDiv.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rootChanRowLayoutParam = 
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mLLchanDiv.setLayoutParams(rootChanRowLayoutParam);
		msvVert.addView(mLLchanDiv);
		
		//add new sub Row for chan icon detail
		mLLchanIcons = new LinearLayout(this);
		mLLchanIcons.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rootChanIcoLayoutParam = 
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mLLchanIcons.setLayoutParams(rootChanIcoLayoutParam);
		mLLchanDiv.addView(mLLchanIcons);
    }

    /**
     * Adds one fixed-size image per icon URL, and ImageDownloader fills each image. A failure is
     * logged and skips only that icon, which moves the later icons up a row.
     */
    private void MakeLayoutChanIcons(){
    	
    	//Layout for Channel Icons (LHS)
    	int iIconWidth = Math.round(86 * ((float)miLineHeight/66));
    	for(int c=0; c<mIcons.size(); c++){
    		try{
				ImageView channLogo = new ImageView(this);
				channLogo.setScaleType(ScaleType.FIT_XY);
				mDownload.download(mIcons.get(c), channLogo);
				//add to row
				mLLchanIcons.addView(channLogo,iIconWidth,miLineHeight);
    		}
    		catch(Exception ex){
    			Log.w(TAG, "Error adding chan icons: " + ex.toString());
    		}
    	}    	
    }
    
    /**
     * Programme rows sit in a second horizontal scroller beside the fixed icon column, so the
     * icons stay visible while the rows scroll sideways.
     */
    private void MakeLayoutPostChanIcons(){
    	msvHoriz = new ObservableHScrollView(this,miMinuteMultiplier);
		msvHoriz.setScrollViewListener(this);
	   	LinearLayout.LayoutParams svParamRows = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
	   	msvHoriz.setLayoutParams(svParamRows);
	   	mLLchanDiv.addView(msvHoriz);
	   
	   	//LinearLayout for Rows (RHS), child of "msvHoriz"
		mLLchanRows = new LinearLayout(this);
		mLLchanRows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rootRowsLayoutParam = 
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mLLchanRows.setLayoutParams(rootRowsLayoutParam);
		msvHoriz.addView(mLLchanRows);
    }
    
    /**
     * Draws one horizontal row per run of equal channel codes in mProgs and one bar per programme.
     * Rows match icons only by position, so the day data must list channels in the same order as
     * the icon list.
     */
    private void MakeLayoutProgBars(){
    	
    	LinearLayout mLL = null;
    	int mTmpWidth=0;
    	String mLastChanCode = "";
	    Button btnProgramBar;
	    
	    //for each programme
    	for(int c=0; c<mProgs.size();c++){
    		//test for new chan row
    		if(!mLastChanCode.equals(mProgs.get(c).chanCode)){
    			//make new row
    			mLL = new LinearLayout(this);
    			mLL.setOrientation(LinearLayout.HORIZONTAL);
    			LinearLayout.LayoutParams mLLParam = 
    				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    			mLL.setLayoutParams(mLLParam);
    			mLLchanRows.addView(mLL);
    			mLastChanCode = mProgs.get(c).chanCode;
    		}  
    		//get button width
    		mTmpWidth = (mProgs.get(c).GetBarLengthMins() * this.miMinuteMultiplier);
    		//Make new button
			btnProgramBar = new Button(this);
			btnProgramBar.setSingleLine(true);
			btnProgramBar.setWidth(mTmpWidth);
			btnProgramBar.setMaxWidth(mTmpWidth);
			btnProgramBar.setMinimumWidth(5);
			btnProgramBar.setEllipsize(TruncateAt.END);
			btnProgramBar.setHeight(this.miLineHeight);
			btnProgramBar.setMinimumHeight(this.miLineHeight);
			btnProgramBar.setLines(1);
			btnProgramBar.setMaxHeight(this.miLineHeight);
			btnProgramBar.setPadding(0, 0, 0, 0);
			btnProgramBar.setFocusable(true);
			btnProgramBar.setFocusableInTouchMode(true);
			btnProgramBar.setTextSize(miProgBarFontSize);
			btnProgramBar.setText(" " + mProgs.get(c).progName);
			btnProgramBar.setGravity(Gravity.CENTER_VERTICAL);
			// The tag is the mProgs index that focus, click and long press read back.
			btnProgramBar.setTag(c);
			btnProgramBar.setId(5000+c);
			btnProgramBar.setTextColor(Color.parseColor("#cfcfcf"));
			btnProgramBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sel_epg_bar));
			// Focus updates the details panel, click selects, and the registered context menu
			// handles long press.
			btnProgramBar.setOnFocusChangeListener(this);
			btnProgramBar.setOnClickListener(this);
			//attach long click listener
			this.registerForContextMenu(btnProgramBar);
			//Add to current row in layout
			mLL.addView(btnProgramBar);
    	}
    }
    
    private void GotoNextDay(){

    	// From offset 4 this moves to 5; at 5 or more the toast refuses, so 5 is the furthest day.
    	if(mCurrentDay>4){
			Toast.makeText(getApplicationContext(), "Unable to move forward. Further days are not available.", Toast.LENGTH_LONG).show();
		}
		else{
			mCurrentDay=mCurrentDay+1;
			//REDRAW EPG HERE
			//Clear existing rows (only the programme rows).
			mLLchanRows.removeAllViews();
			//Update day at top of prog bar list
	        TextView ProgHeader = (TextView) findViewById(1001);
			// The header changes before the download; if the response is null the new day name
			// stays above an empty grid.
			ProgHeader.setText(GetDayName());
			ClearHeader();
			mbFirstFocus = false;
			Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_LONG).show();
			
			String chanList = "";
	       	StringBuilder build = new StringBuilder();
	       	if(!OnTopPackage){
				for(int c=0; c<chansInPackage.size(); c++){
					if(c>0){build.append(",");}
					build.append(chansInPackage.get(c));
				}
				chanList = "&chans=" + build.toString();
	       	}
			
			//Download new programme data, this should re-draw at the end of async task
			new EpgDayDownloader().execute(mstrGrabEPGLIST+Integer.toString(mCurrentDay) + 
					chanList, null);
		}
    }
    
    private void GotoPrevDay(){
    	// Mirror of GotoNextDay: the check only stops offsets below -6, so from -6 one more step
    	// reaches -7, the lowest offset.
    	if(mCurrentDay<-6){
			Toast.makeText(getApplicationContext(), "Unable to move backward. Previous days are not available.", Toast.LENGTH_LONG).show();
		}
    	else{
    		mCurrentDay=mCurrentDay-1;
    		//REDRAW EPG HERE
			//Clear existing rows (only the programme rows).
			mLLchanRows.removeAllViews();
			//Update day at top of prog bar list
	        TextView ProgHeader = (TextView) findViewById(1001);
			ProgHeader.setText(GetDayName());
			ClearHeader();
			mbFirstFocus = false;
			Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_LONG).show();
			
			String chanList = "";
	       	StringBuilder build = new StringBuilder();
	       	if(!OnTopPackage){
				for(int c=0; c<chansInPackage.size(); c++){
					if(c>0){build.append(",");}
					build.append(chansInPackage.get(c));
				}
				chanList = "&chans=" + build.toString();
	       	}
			
			new EpgDayDownloader().execute(mstrGrabEPGLIST+Integer.toString(mCurrentDay) +
					chanList, null);
    	}
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {       
			// Next, fast-forward and channel up go forward a day; previous, rewind and channel
			// down go back; other keys get the default handling.
			switch (keyCode)  
	        {
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	        		GotoNextDay();
					return true;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
	        		GotoPrevDay();
					return true;
				case KeyEvent.KEYCODE_CHANNEL_UP:
					GotoNextDay();
					return true;
				case KeyEvent.KEYCODE_CHANNEL_DOWN:
					GotoPrevDay();
					return true;
			    default:
			    	return super.onKeyDown(keyCode, event);
	        }
    }
    
    /**
     * Restores the detail panel to its initial text, so a programme from the previous day is not
     * left showing after a day change.
     */
    private void ClearHeader(){
    	TextView ProgDetail = (TextView) findViewById(2001);
	    ProgDetail.setText("Programme Guide");
	    TextView ProgDetail2 = (TextView) findViewById(2002);
	    ProgDetail2.setText("");
	    TextView ProgDetail3 = (TextView) findViewById(2003);
	    ProgDetail3.setText("");
    }
    
    /**
     * Near days get names and the others get the English weekday relative to today: offset 3 gives
     * "Next " plus the weekday three days ahead, and offset -4 gives "Last " plus the weekday four
     * days back.
     */
    private String GetDayName(){
    	if(mCurrentDay==0){return "Today";}
    	if(mCurrentDay==1){return "Tomorrow";}
    	if(mCurrentDay==-1){return "Yesterday";}
		Date curDate = new Date();
		Calendar c = GregorianCalendar.getInstance(); 
	    c.setTime(curDate);
	    c.add(Calendar.DATE,mCurrentDay);
	    String weekDayName = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(c.getTime());
		if(mCurrentDay<0){
			return "Last " + weekDayName;
		}
		return "Next " + weekDayName;
	}
    
    /**
     * Converts dp to whole pixels for this screen; for example, 45 dp at density 2.0 gives 90 px.
     */
    private int DipToPx(int size){
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, r.getDisplayMetrics()));
    }
    
    @Override
    protected void onResume() {
    	// Listeners are added here and removed in onPause, so cast events reach the activity only
    	// while it is in the foreground.
    	mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        // A session may have connected or ended on another screen while this one was paused.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        //Add the cast state listener to the cast context.
        mCastContext.addCastStateListener(mCastStateListener);
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }
    
    /**
     * On focus, records the bar's tag as the selection, fills the three detail fields from mProgs
     * and marks the bar selected; losing focus unmarks it. Only programme bars register this
     * listener.
     */
    public void onFocusChange(View v, boolean hasFocus) {
    	if(hasFocus == true){
	    	Button mButt = (Button) v;
	    	String stag = mButt.getTag().toString();
	    	try {
				iLastProgClicked = Integer.parseInt(stag);
			} catch (NumberFormatException e) {
				iLastProgClicked = -1;
			}
	    	
	    	int i = Integer.parseInt(mButt.getTag().toString());
	    	TextView ProgDetail = (TextView) findViewById(2001);
		    ProgDetail.setText(mProgs.get(i).progName);
		    
		    TextView ProgDetail2 = (TextView) findViewById(2002);
		    ProgDetail2.setText(mProgs.get(i).GetDisplayTime() + "      " + mProgs.get(i).chanName);
		    TextView ProgDetail3 = (TextView) findViewById(2003);
		    ProgDetail3.setText(mProgs.get(i).progDesc);
		    //highlight the current button
		    mButt.setSelected(true);
		    ScrollView sv = (ScrollView) findViewById(7777);
		    sv.scrollTo(0, 0);
	    } else{
	    	//invert back to default on loss of focus
	    	v.setSelected(false);
	    }
	}
	
	/**
	 * Day buttons carry Integer tags 1002 and 1003. Any other tag is a bar's mProgs index and only
	 * becomes the selection; playback is left to the menus.
	 */
	public void onClick(View v) {
		String stag = v.getTag().toString();
		if(stag.equals("1002"))
        {
    		GotoNextDay();
        } 
		else if(stag.equals("1003"))
        {
			GotoPrevDay();
        } else{
	    	iLastProgClicked = Integer.parseInt(stag);
        }
    }
	
	/**
	 * Copies the horizontal offset between the programme rows and the ruler, so the time labels
	 * stay above the bars whichever view is scrolled.
	 */
	public void onScrollChanged(ObservableHScrollView scrollView,int x, int y, int oldx, int oldy) {
	    if(scrollView == this.msvHoriz){
	        msvHorizRule.scrollTo(x, y);
	    } else if(scrollView == this.msvHorizRule){
	        msvHoriz.scrollTo(x, y);
	    }
	}
    
   
    //CAST MENU FOR MAIN ACTIONBAR MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.epg, menu);
        // Register the MediaRouteMenuItem.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        // Added in code after the inflated menu; cast controls appear only if the stored flag
        // shows a cast in progress when the menu is built.
        menu.add(0, MENU_MAINPLAY, 0, "Play This Channel");
    	menu.add(0, MENU_SEARCH, 0, "Programme Search");
	    menu.add(0, MENU_REMIND, 0, "Remind Me To Watch This");
	      
	    PrefStore mPStore = new PrefStore(getApplicationContext());
	    boolean inProgress = mPStore.GetBoolean("CastInProgress");
	    if(inProgress == true){ //Add cast controls menu item if playback is occurring
	      	menu.add(0, MENU_CAST_CONTROLS, 0, "Open Cast Controls");
	    }
	    menu.add(0, MENU_EXIT, 0, "Return To Menu");
	    return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
        	case MENU_SEARCH:
				Intent i = new Intent("uk.co.miratra.mobile.SearchEPG");
		        startActivity(i);
		        return true;
			case MENU_CAST_CONTROLS:
				// The flag is read again because a cast running when the menu was built may have
				// ended since.
				PrefStore mPStore = new PrefStore(getApplicationContext());
			    boolean inProgress = mPStore.GetBoolean("CastInProgress");
			    if(inProgress == true){
			    	Intent iCastAct = new Intent("uk.co.miratra.mobile.IboxPlaybackAct");
			        startActivity(iCastAct);
			        return true;
			    }
			    //no cast in progress: nothing to open
			    return true;
			case MENU_REMIND:
				// -1, the initial value, means nothing selected.
				if(iLastProgClicked>=0){
					SaveReminder();
				}
				else{
					Toast.makeText(getApplicationContext(), "Please select a programme first!", Toast.LENGTH_LONG).show();	
				}
				return true;
			case MENU_MAINPLAY:
				// A selection is required because PlayVideo reads mProgs at iLastProgClicked.
				if(iLastProgClicked>=0){
					PlayVideo();
				}
				else{
					Toast.makeText(getApplicationContext(), "Please select a programme first!", Toast.LENGTH_LONG).show();	
				}
				return true; 
	        case MENU_EXIT:
	            this.finish();
	            return true;
	    }

        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Long press selects the pressed bar first, so the menu acts on it and not on the last
		// focused bar.
		String stag = v.getTag().toString();	    	
    	iLastProgClicked = Integer.parseInt(stag);
    		    
	    // Live when the start is no earlier than five minutes ago; reminders are offered only in
	    // the live case.
	    if(CheckIfLiveTvReqd()){
			menu.add(0, MENU_PLAY, 0, "Play This Channel");
		    menu.add(0, MENU_REMIND, 0, "Remind Me To Watch This");
	    }
	    else{
	    	//past programme: replay only
	    	menu.add(0, MENU_PLAY, 0, "Replay This Programme");
	    }
	    // Cancel gets the default item id, which onContextItemSelected does not match, so it falls
	    // through to the superclass.
	    menu.add("Cancel");
	    super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem choice){
		switch(choice.getItemId()){
			case MENU_PLAY:
				PlayVideo();
				return true;
			case MENU_REMIND:
				SaveReminder();
				return true;
		}
		return super.onContextItemSelected(choice);
	}
    
    /**
     * Plays the selected programme. Live programmes go to the local player with the channel list,
     * or to the cast device when mLocation is REMOTE, with the icon at the channel's position as
     * artwork. Past programmes go to the playback activity with a start timestamp. A stored token
     * is required.
     */
    private void PlayVideo(){   	
    	if(TokenExists()==false){	
    		Toast.makeText(getApplicationContext(), "Unable to play channel, because you are not logged in.", Toast.LENGTH_LONG).show(); 
    		return;
    	}
    	//Get chan position in arChanCodes
    	int mPos = GetArrayPos(this.arChanCodes, this.mProgs.get(iLastProgClicked).chanCode);
    	StringBuilder sbud = new StringBuilder();
    	// This overload also writes the start time into sbud; only the archive branch uses that
    	// text.
    	if(CheckIfLiveTvReqd(sbud)){ 
    		//check Google Cast connection status, play in cast if connected
        	if(mLocation == PlaybackLocation.LOCAL){ 
        		//USE LOCAL PLAYBACK
        		Intent iPlayVid = new Intent("uk.co.miratra.mobile.IboxPlayerAct");
    	    	Bundle b = new Bundle();
    			// With a known position the player gets every channel and a starting index;
    			// otherwise it gets a one-channel list.
    			if(mPos>=0){
    				//play channel you selected
    		    	b.putInt("position", mPos); 
    		    	b.putStringArray("chans", this.arChanCodes);
    			} else
    			{
    				//Play array of 1, if it doesnt exist in chanlist
    				b.putInt("position", 0); 
    		    	b.putStringArray("chans", new String[]{this.mProgs.get(iLastProgClicked).chanCode});
    			}
    	    	iPlayVid.putExtras(b);
    	    	startActivity(iPlayVid);
        	} else{
        		// USE CAST PLAYBACK
        		playLiveTvToCastDevice(this.mIcons.get(mPos));
        	}
    	}
    	else{
    		//USE CACHE
    		//check Google Cast connection status, play in cast if connected
    		PrefStore mPStore = new PrefStore(getApplicationContext());
        	// PlaybackCast is true only while a cast session is connected, and in that case
        	// CastInProgress is reset before the playback activity starts.
        	if(mLocation==PlaybackLocation.LOCAL){ 
        		//reset
            	mPStore.PutBoolean("PlaybackCast",false);
            } else{
            	//change Cast Origin
            	mPStore.PutBoolean("PlaybackCast",true);
            	mPStore.PutBoolean("CastInProgress",false);
            }
            // USE ACT2 (IBOXPLAYBACKACT)
    	    //REDIRECT TO SECONDARY ACTIVITY
    	    Intent iCastAct = new Intent("uk.co.miratra.mobile.IboxPlaybackAct");
    		Bundle b = new Bundle();
			// The extras carry what the playback activity displays, including the day name derived
			// from mCurrentDay.
			b.putString("chancode",this.arChanCodes[mPos]);
			b.putString("timestamp",sbud.toString());
			b.putString("displaytime" ,this.mProgs.get(iLastProgClicked).GetDisplayTime());
			b.putString("progname" ,this.mProgs.get(iLastProgClicked).progName);
			b.putString("progdesc" ,this.mProgs.get(iLastProgClicked).progDesc);
			b.putString("channame" ,this.mProgs.get(iLastProgClicked).chanName);
			b.putString("dayname" , GetDayName());
			iCastAct.putExtras(b);
    	    startActivity(iCastAct);
    	}
    }
    
    /**
     * The programme start, taken as HH:mm from beginTime on the viewed day, counts as live if it
     * is no earlier than five minutes ago. Example at 20:00 today: a 19:57 start is live (19:55 ≤
     * 19:57) and a 19:50 start is archive; any start on a later day is live.
     */
    private boolean CheckIfLiveTvReqd(){
    	Calendar c = Calendar.getInstance(); 
	    //now from device clock + days offset
        c.add(Calendar.DATE, this.mCurrentDay);
		//get the time of the clicked prog
		String strHour = this.mProgs.get(iLastProgClicked).beginTime.substring(0, 2);
		int iMyHour = Integer.parseInt(strHour);
    	//minutes bit
    	String strMins = this.mProgs.get(iLastProgClicked).beginTime.substring(3, 5);
    	int iMyMins = Integer.parseInt(strMins);
    	//now combine date + time
        Calendar calBegin = Calendar.getInstance();
		calBegin.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), iMyHour, iMyMins,0);
		Date dateToPlay = calBegin.getTime(); 
		Date now = Calendar.getInstance().getTime();
		//check less 5 mins (300,000 MS)
		now = new Date(now.getTime() - 300000);
		if(now.getTime() <= dateToPlay.getTime()){
			//live tv is required
			return true;
		}
		//else archive required
    	return false;
    }
    
    /**
     * Same test as the no-argument version; it also appends the start as twelve digits: day,
     * month, four-digit year, hour, minute.
     */
    private boolean CheckIfLiveTvReqd(StringBuilder sbudReturn){
    	Calendar c = Calendar.getInstance(); 
	    //now from device clock + days offset
        c.add(Calendar.DATE, this.mCurrentDay);
		//get the time of the clicked prog
		String strHour = this.mProgs.get(iLastProgClicked).beginTime.substring(0, 2);
		int iMyHour = Integer.parseInt(strHour);
    	//minutes bit
    	String strMins = this.mProgs.get(iLastProgClicked).beginTime.substring(3, 5);
    	int iMyMins = Integer.parseInt(strMins);
    	//now combine date + time
        Calendar calBegin = Calendar.getInstance();
		calBegin.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), iMyHour, iMyMins,0);
		Date dateToPlay = calBegin.getTime(); 
		Date now = Calendar.getInstance().getTime();
		//check less 5 mins (300,000 MS)
		now = new Date(now.getTime() - 300000);
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmm");
		sbudReturn.append(formatter.format(dateToPlay));
		if(now.getTime() <= dateToPlay.getTime()){
			return true;
		}
    	return false;
    }
    
    /**
     * Stores a reminder for the selected programme and reschedules the alarms. Unlike the live
     * check there is no five-minute grace, so a programme that started one minute ago is refused.
     * Example: offset 1 and a 09:30 start give tomorrow at 09:30 local time.
     */
    private void SaveReminder(){
    	long dateToPlay = 0;
    	String[] parts = this.mProgs.get(iLastProgClicked).beginTime.split(":");
        Calendar calBegin = new GregorianCalendar();
    	calBegin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calBegin.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calBegin.set(Calendar.SECOND, 0);
        calBegin.set(Calendar.MILLISECOND, 0);
        //adjust date for current day being viewed
        calBegin.add(Calendar.DATE, mCurrentDay);
        dateToPlay = calBegin.getTimeInMillis();
    	
        //check user has NOT selected a past programme  
        Calendar c = new GregorianCalendar();
        
        if(dateToPlay < c.getTimeInMillis()){
        	Toast.makeText(getApplicationContext(), "Sorry, you can only set reminders for programmes that have not yet started.", Toast.LENGTH_LONG).show();
        	return;
        }
        //add reminder
        try{
	        // Any failure while opening, writing or scheduling lands in the catch and shows the
	        // error toast.
	        DataLayer mDatalayer = new DataLayer(this);	        
	      	mDatalayer.dbOpen();
	      	mDatalayer.CreateReminder(this.mProgs.get(iLastProgClicked).chanCode,
		  			this.mProgs.get(iLastProgClicked).chanName,
		  			this.mProgs.get(iLastProgClicked).progName,
		  			dateToPlay);
	      	mDatalayer.dbClose();
	      	
	      	//reschedule ALL upcoming reminders here
        	WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);
	      	
	      	Toast.makeText(getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();
        } catch(Exception ex){
        	Toast.makeText(getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Case-insensitive linear search that returns the first match or -1; a null array or a null
     * element throws inside the try and also gives -1.
     */
    private int GetArrayPos(String[] args, String searchFor){
		  try
		  {
			int i=0;
			while (i<args.length)
			{
			  if (args[i].equalsIgnoreCase(searchFor)){
				  return i;
			  }
			  i++;
			}
			return -1;
		  }
		  catch(Exception ex)
		  {
			return -1;
		  }
	  }
    
    /**
     * Checks only that a non-empty token is stored; PlayVideo refuses to play without one.
     */
    private boolean TokenExists(){
    	//Read prefs 
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	if(settings.contains("TokenAC") == false){ return false; }
		String sTemp = settings.getString("TokenAC", "");
		if(sTemp.length() >= 1){ return true; }
		return false;
    }
    
    /**
     * Shows the toast three more times, 1850 ms apart, from a background thread; any exception
     * ends the loop quietly.
     */
    private void fireLongToast() //fires long toast (from short toast)
    {
       Thread t = new Thread() {
      @Override
      public void run() {
        int count = 0;
        try {
          while (count < 3) {
        	toast.show();
            sleep(1850);
            count++;
          }
        } catch (Exception e) {
        }
      }
    };
    t.start();
   }
    
    /**
     * Fetches the icon list as one string, with the body's lines joined without separators. The
     * second parameter is sent as a cookie header when it is not null; this class passes null.
     */
    private class EpgIconDownloader extends AsyncTask<String,Void, String> { 
		  
    	private String mUrl;
		
		@Override
		protected String doInBackground(String... params) {

			String result = null;
			
			// A new client for each request, closed in the finally block on every path.
			final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");         
			mUrl = params[0];
	        final HttpGet get = new HttpGet(mUrl);
	        if(params.length > 1){
	        	String mCookies = params[1];
		        if (mCookies != null) {
		        	get.setHeader("cookie", mCookies);
				}
	        }
	        try {
	            HttpResponse response = client.execute(get);
	            int statusCode = response.getStatusLine().getStatusCode();
	            // Only status 200 with a body yields text; any other status, a missing body or any
	            // exception gives null.
	            if (statusCode == HttpStatus.SC_OK) {
	            	HttpEntity entity = response.getEntity();
	            	if (entity != null) {
	            		InputStream inputStream = null;
	            		try {
	                    	inputStream = entity.getContent();
                    		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
							StringBuilder total = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
							    total.append(line);
							}
							result = total.toString();
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
							entity.consumeContent();
						}
	                }
	                else{ return null; }
	            }
	            else{ return null; }
	            return result;
	        } catch (IOException e) {
	            get.abort();
	        } catch (IllegalStateException e) {
	        	get.abort();
	        } catch (Exception e) {
	        	get.abort();
	        } finally {
	            if ((client != null)) {
	                client.close();
	            }
	        }
	        return null;
		}
		
		@Override 
		protected void onPostExecute(String result) {
			// A null or "~"-free result ends the chain here: OnIconDataComplete never runs, no day
			// data is requested and the loading layout stays.
			if(result != null){
				if(result.contains("~")){
					//expecting result of ICON URLs, separated by "~";  
					try{
						String[] split = result.split("~");
						for(int c=0; c<split.length; c++){
							mIcons.add(split[c]);
						}
						OnIconDataComplete();
					} catch(Exception ex){	
					}
				}
			}
		}
    }
    
    /**
     * Same download steps as EpgIconDownloader, here for one day's programmes; a task starts on
     * first load and on every day change.
     */
    private class EpgDayDownloader extends AsyncTask<String,Void, String> { 
		  
    	private String mUrl;
		
		@Override
		protected String doInBackground(String... params) {

			String result = null;
			
			final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");         
			mUrl = params[0];
	        final HttpGet get = new HttpGet(mUrl);
	        if(params.length > 1){
	        	String mCookies = params[1];
		        if (mCookies != null) {
		        	get.setHeader("cookie", mCookies);
				}
	        }
	        try {
	            HttpResponse response = client.execute(get);
	            int statusCode = response.getStatusLine().getStatusCode();
	            if (statusCode == HttpStatus.SC_OK) {
	            	HttpEntity entity = response.getEntity();
	            	if (entity != null) {
	            		InputStream inputStream = null;
	            		try {
	                    	inputStream = entity.getContent();
                    		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
							StringBuilder total = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
							    total.append(line);
							}
							result = total.toString();
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
							entity.consumeContent();
						}
	                }
	                else{ return null; }
	            }
	            else{ return null; }
	            return result;
	        } catch (IOException e) {
	            get.abort();
	        } catch (IllegalStateException e) {
	        	get.abort();
	        } catch (Exception e) {
	        	get.abort();
	        } finally {
	            if ((client != null)) {
	                client.close();
	            }
	        }
	        return null;
		}
		
		/**
		 * Response format: records separated by "~", fields by "^". The fields are chanCode,
		 * chanName, beginTime, endTime, progName, progDesc and the padding minutes for ProgTime. A
		 * null result leaves the loading layout in place. A body without "^" builds the grid from
		 * whatever mProgs already holds.
		 */
		@Override 
		protected void onPostExecute(String result) {
			if(result == null){ return; }
			
			//check core webinfo exists in returned string
			if(result.contains("^")==false){ 
				onDataComplete();
				return; 
			}
				
			try{
				// Both lists are rebuilt from this response alone.
				if(mProgs.size() > 0){ mProgs.clear(); }
				mChanCodes.clear();
				String[] split = result.split("~");
				String[] split2;
				//prog values
				String mBeginTime,mEndTime,mChanCode,mChanName, mProgName, mProgDesc;
				boolean bNewRow = false;
				String mLastChanCode = "";
				for(int c=0; c<split.length; c++){
					bNewRow = false;
					split2 = split[c].split("\\^");
					// Codes are compared only with the previous record, so a channel's records
					// must be contiguous; a channel split into two runs gets two entries and two
					// rows.
					if(!mLastChanCode.equals(split2[0])){
						bNewRow = true;
						mLastChanCode = split2[0];
						//add new chancode to temp array
						mChanCodes.add(split2[0]);
					}
					mChanCode = split2[0];
					mChanName = split2[1];
					mBeginTime = split2[2];
					mEndTime = split2[3];
					mProgName = split2[4];
					mProgDesc = split2[5];
					//add programmes into obj
					ProgTime tmpProg = new ProgTime(mBeginTime, mEndTime, mChanCode, mChanName, mProgName, mProgDesc, Integer.parseInt(split2[6]), bNewRow);
					mProgs.add(tmpProg);
				}
				
			}
			catch(Exception ex){
			}
			// Also reached after a parse failure, so a partial day is still drawn.
			onDataComplete();
		}  
    }

}
