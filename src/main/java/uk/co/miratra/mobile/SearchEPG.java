/*
 * Searches programme listings as the user types and lets them act on a chosen result. Each edit of
 * the search box cancels any running download and, for text longer than two characters, starts a
 * background HTTP GET. The reply is parsed into the shared result list, after which onDataComplete
 * refreshes the list and the detail fields. A long press offers a reminder for programmes not yet
 * started, or a replay for ones already started when a login token is stored. A cast session
 * listener, attached only between onResume and onPause, records whether replay goes to a cast
 * device or stays local.
 */
package uk.co.miratra.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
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

public class SearchEPG extends AppCompatActivity implements TextWatcher {
	/**
	 * Shared with SearchAdapter; it is only cleared and refilled, never reassigned, which keeps
	 * the adapter showing the current entries.
	 */
	ArrayList<ProgTime> mResults = new ArrayList<ProgTime>();
	EditText mEditSearch;
	/**
	 * Created on the first non-empty result and reused afterwards.
	 */
	SearchAdapter mAdapt = null;
	/**
	 * The search in flight, kept so that a later edit can cancel it.
	 */
	private EpgSearchDownloader mSearchDownloader;
	public static final int MENU_CANCEL = 4;
	public static final int MENU_REMIND = 5;
	public static final int MENU_PLAYBACK = 6;
	/**
	 * Index into mResults of the row last tapped or long-pressed; the menu actions and the
	 * start-time checks all read it.
	 */
	int iLastProgClicked;

	// cast stuff:
	public enum PlaybackLocation {
		LOCAL, REMOTE
	}

	private CastStateListener mCastStateListener;
	private SessionManagerListener<CastSession> mSessionManagerListener;
	private CastSession mCastSession;
	private CastContext mCastContext;

	/**
	 * Read by PlayVideo to decide whether playback is recorded as cast or local.
	 */
	private PlaybackLocation mLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener must exist before onResume registers it with the session manager.
		setupCastListener();

		mCastContext = CastContext.getSharedInstance(SearchEPG.this);
		mCastContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this,
				savedInstanceState);

		// Get the current CastSession.
		mCastSession = mCastContext.getSessionManager()
				.getCurrentCastSession();

		// Determine whether a cast session is already connected
		if (mCastSession != null && mCastSession.isConnected()) {
			updatePlaybackLocation(PlaybackLocation.REMOTE);
		} else {
			updatePlaybackLocation(PlaybackLocation.LOCAL);
		}

		setContentView(R.layout.search);
		mEditSearch = (EditText) findViewById(R.id.editSearch);
		mEditSearch.addTextChangedListener(this);
	}

	private void setupCastListener() {
		// Sessions that start or resume switch playback to the cast device, and ended or failed
		// ones switch it back to local; the transitional callbacks change nothing.
		mSessionManagerListener = new SessionManagerListener<CastSession>() {

			@Override
			public void onSessionEnded(CastSession session, int error) {
				onApplicationDisconnected();
			}

			@Override
			public void onSessionResumed(CastSession session,
										 boolean wasSuspended) {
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
			}
		};
	}

	@Override
	protected void onResume() {

		// Registered here and removed in onPause, so session events only update this screen while
		// it is in the foreground.
		mCastContext.getSessionManager().addSessionManagerListener(
				mSessionManagerListener, CastSession.class);

		// A session may have connected or ended on another screen while this one was paused.
		mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
		if (mCastSession != null && mCastSession.isConnected()) {
			updatePlaybackLocation(PlaybackLocation.REMOTE);
		} else {
			updatePlaybackLocation(PlaybackLocation.LOCAL);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCastContext.getSessionManager().removeSessionManagerListener(
				mSessionManagerListener, CastSession.class);
	}

	private void updatePlaybackLocation(PlaybackLocation location) {
		mLocation = location;
	}

	/**
	 * Called after every parsed search reply. Registers the context menu and reinstalls the click
	 * listener each time. Empty results clear the details and show a toast. The first non-empty
	 * set creates the adapter; later sets only notify it and fill the details from the first row.
	 */
	private void onDataComplete() {
		ListView lv = (ListView) findViewById(R.id.listSearch);
		registerForContextMenu(lv);
		if (mResults == null || mResults.size() == 0) {
			if (mAdapt != null)
				mAdapt.notifyDataSetChanged();
			emptyDetailsFields();// if query changed then clear boxes
			Toast.makeText(getApplicationContext(), "Nothing Found!",
					Toast.LENGTH_SHORT).show();
		} else {
			if (mAdapt == null) {
				mAdapt = new SearchAdapter(this);
				lv.setAdapter(mAdapt);
				lv.setVerticalScrollBarEnabled(false);
			} else {
				mAdapt.notifyDataSetChanged();
				selectFirstItem();// if query changed then repopulate boxes
			}
		}
		// Tapping a row fills the three detail fields from that entry and remembers it as the last
		// one clicked.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
				iLastProgClicked = i;

				TextView txtTimeChan = (TextView) SearchEPG.this
						.findViewById(R.id.txtSearchProgTimeChan);
				txtTimeChan.setText(mResults.get(i).dayName + "  "
						+ mResults.get(i).GetDisplayTime() + "      "
						+ mResults.get(i).chanName);
				TextView txtProgName = (TextView) SearchEPG.this
						.findViewById(R.id.txtSearchProgName);
				txtProgName.setText(mResults.get(i).progName);
				TextView txtProgDesc = (TextView) SearchEPG.this
						.findViewById(R.id.txtSearchProgDesc);
				txtProgDesc.setText(mResults.get(i).progDesc);
			}
		});
	}

	/**
	 * Callers must ensure mResults has at least one entry, since index 0 is read directly.
	 */
	private void selectFirstItem() {
		TextView txtTimeChan = (TextView) this
				.findViewById(R.id.txtSearchProgTimeChan);
		txtTimeChan.setText(mResults.get(0).dayName + "  "
				+ mResults.get(0).GetDisplayTime() + "      "
				+ mResults.get(0).chanName);
		TextView txtProgName = (TextView) this
				.findViewById(R.id.txtSearchProgName);
		txtProgName.setText(mResults.get(0).progName);
		TextView txtProgDesc = (TextView) this
				.findViewById(R.id.txtSearchProgDesc);
		txtProgDesc.setText(mResults.get(0).progDesc);
	}

	private void emptyDetailsFields() {
		TextView txtTimeChan = (TextView) this
				.findViewById(R.id.txtSearchProgTimeChan);
		txtTimeChan.setText("");
		TextView txtProgName = (TextView) this
				.findViewById(R.id.txtSearchProgName);
		txtProgName.setText("");
		TextView txtProgDesc = (TextView) this
				.findViewById(R.id.txtSearchProgDesc);
		txtProgDesc.setText("");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads the whole box rather than the edited part, so the query always matches the current
		// text.
		String sQuery = mEditSearch.getText().toString();
		// A search still under way is for text that has changed since: its result is dropped
		if (mSearchDownloader != null) {
			mSearchDownloader.cancel(true);
		}

		// Two characters or fewer empties the list and details and sends no request.
		if (sQuery == null || sQuery.length() <= 2) {
			// if too little entered then clear
			if (sQuery != null && sQuery.length() <= 2) {
				// now clear everything:
				mResults.clear();
				if (mAdapt != null) {
					mAdapt.notifyDataSetChanged();
				}
				emptyDetailsFields();
			}
			return;
		}
		String getURL;
		try {
			// Encodes spaces and symbols for the query string; for example, "news at ten" becomes
			// "news+at+ten".
			sQuery = URLEncoder.encode(sQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(getApplicationContext(), "Error Prevented Search",
					Toast.LENGTH_SHORT).show();
			return;
		}

		getURL = "http://www.tvguide.example/rayon/GtvDoEpgLookupV02.aspx?q=" + sQuery;
		mSearchDownloader = new EpgSearchDownloader();
		// The second argument is the optional cookie header, and null sends none.
		mSearchDownloader.execute(getURL, null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// Remembers the long-pressed row so the menu actions act on it.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		iLastProgClicked = acmi.position;
		// True when the programme began more than five minutes ago; the menu then offers replay,
		// if a login token exists, instead of a reminder. An unparsable start time gives false, so
		// a reminder is offered.
		boolean bLive = !CheckIfLiveTvReqd();

		if (bLive == false)
			menu.add(0, MENU_REMIND, 0, "Remind me to watch this");
		if (TokenExists() && bLive == true) {
			menu.add(0, MENU_PLAYBACK, 0, "Replay This Programme");
		}
		// Cancel has no case in onContextItemSelected and falls through to the default handling.
		menu.add(0, MENU_CANCEL, 0, "Cancel");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (MENU_REMIND):
				SaveReminder();
				return true;
			case MENU_PLAYBACK:
				PlayVideo();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Opens the playback screen for the last clicked entry, but only when a login token is stored
	 * and the programme started more than five minutes ago. It passes the channel code, a compact
	 * start timestamp and the display fields as extras.
	 */
	private void PlayVideo() {
		if (!TokenExists()) {
			Toast.makeText(getApplicationContext(),
					"Unable to play programme, because you are not logged in.",
					Toast.LENGTH_LONG).show();
		} else {
			final StringBuilder timeStampStr = new StringBuilder();
			boolean bLive = CheckIfLiveTvReqd(timeStampStr);
			if (bLive == true)
				Toast.makeText(
						getApplicationContext(),
						"Unable to play programme, please try again later.",
						Toast.LENGTH_LONG).show();
			else {

				PrefStore prefstore = new PrefStore(getApplicationContext());
				// Records the destination in preferences; casting also sets CastInProgress to
				// false.
				if (mLocation == PlaybackLocation.LOCAL) {
					prefstore.PutBoolean("PlaybackCast", false);
				} else {
					// record whether video is played locally or on cast
					prefstore.PutBoolean("PlaybackCast", true);
					prefstore.PutBoolean("CastInProgress", false);
				}

				// Starts the playback screen by its action string, not by class.
				Intent ip = new Intent("uk.co.miratra.mobile.IboxPlaybackAct");
				Bundle boc = new Bundle();
				boc.putString("chancode",
						mResults.get(iLastProgClicked).chanCode);
				boc.putString("timestamp", timeStampStr.toString());

				boc.putString("displaytime",
						mResults.get(iLastProgClicked).GetDisplayTime());
				boc.putString("progname",
						mResults.get(iLastProgClicked).progName);
				boc.putString("progdesc",
						mResults.get(iLastProgClicked).progDesc);
				boc.putString("channame",
						mResults.get(iLastProgClicked).chanName);
				boc.putString("dayname",
						mResults.get(iLastProgClicked).dayName);

				ip.putExtras(boc);
				startActivity(ip);
			}
		}
	}

	/**
	 * Parses the entry's dd-MMM-yyyy date and HH:mm begin time and appends the start as
	 * ddMMyyyyHHmm to timeStampStr. It returns false only when the start is earlier than five
	 * minutes ago. For example, a 21:00 start with the clock at 21:04 compares 20:59, which is not
	 * later, so it returns true; at 21:06 it compares 21:01, so it returns false. An unparsable
	 * time returns true and appends nothing.
	 */
	private boolean CheckIfLiveTvReqd(StringBuilder timeStampStr) {
		String sDate = mResults.get(iLastProgClicked).dateBegin;
		String sTime = mResults.get(iLastProgClicked).beginTime;
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);

		Calendar calc = Calendar.getInstance();
		Date dtWhen = null;
		try {
			calc.setTime(sdf.parse(sDate + " " + sTime));
			dtWhen = calc.getTime();
		} catch (ParseException e) {
			return true;
		}
		Date dtNow = Calendar.getInstance().getTime();

		timeStampStr.append(new SimpleDateFormat("ddMMyyyyHHmm")
				.format(dtWhen));

		dtNow.setTime(dtNow.getTime() - (5 * 60 * 1000));// 5 min contingency
		if (dtNow.getTime() > dtWhen.getTime())
			return false;
		else
			return true;

	}

	/**
	 * Applies the same five-minute test as the overload above, without building a timestamp.
	 */
	private boolean CheckIfLiveTvReqd() {

		String sDate = mResults.get(iLastProgClicked).dateBegin;
		String sTime = mResults.get(iLastProgClicked).beginTime;
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);

		Calendar calc = Calendar.getInstance();
		Date dtWhen = null;
		try {
			calc.setTime(sdf.parse(sDate + " " + sTime));
			dtWhen = calc.getTime();
		} catch (ParseException e) {
			return true;
		}
		Date dtNow = Calendar.getInstance().getTime();

		dtNow.setTime(dtNow.getTime() - (5 * 60 * 1000));// 5 min contingency

		if (dtNow.getTime() > dtWhen.getTime()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds the reminder time from the entry's date and its HH:mm begin time; for example,
	 * "21:30" gives hour 21 and minute 30, with seconds and milliseconds cleared. The reminder is
	 * stored only if that time is not already past.
	 */
	private void SaveReminder() {
		String sBeginTm = mResults.get(iLastProgClicked).beginTime;
		String sTmParts[] = sBeginTm.split(":");
		String sDate = mResults.get(iLastProgClicked).dateBegin;
		Date dt = StringToDate(sDate);
		if (dt == null) {
			Toast.makeText(getApplicationContext(), "An error occured. Reminder was not created.",
					Toast.LENGTH_LONG).show();
			return;
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sTmParts[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(sTmParts[1]));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long when = cal.getTimeInMillis();

		Date d = new Date();
		long now = d.getTime();
		if (when < now) {
			Toast.makeText(getApplicationContext(),
					"You can only set reminders for programmes that did not started yet.",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				DataLayer db = new DataLayer(this);
				db.dbOpen();
				db.CreateReminder(mResults.get(iLastProgClicked).chanCode,
						mResults.get(iLastProgClicked).chanName,
						mResults.get(iLastProgClicked).progName, when);
				db.dbClose();
				// Alarm scheduling follows the insert, so it runs with the new reminder already
				// stored.
				WakefulIntentService.scheduleAlarms(new RemindListener(), this,
						false);
				Toast.makeText(getApplicationContext(), "Reminder Created",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"An error occured. Reminder was not created.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns null instead of throwing when the text does not match dd-MMM-yyyy, which
	 * SaveReminder reports as an error.
	 */
	private Date StringToDate(String sDt) {
		Date dt;
		DateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		try {
			dt = df.parse(sDt);
		} catch (ParseException e) {
			dt = null;
		}
		return dt;

	}

	/**
	 * A stored TokenAC counts only when it is non-empty.
	 */
	private boolean TokenExists() {
		SharedPreferences pref;
		pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (pref.contains("TokenAC") == false) {
			return false;
		}
		String sToken = pref.getString("TokenAC", "");
		if (sToken.length() < 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fetches the search reply off the main thread; the parameters are the URL and an optional
	 * cookie header.
	 */
	private class EpgSearchDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;

		@Override
		protected String doInBackground(String... params) {
			AndroidHttpClient client = AndroidHttpClient
					.newInstance("Android Google-TV");
			mUrl = params[0];
			HttpGet request;
			try {
				request = new HttpGet(mUrl);
			} catch (Exception e) {
				return null;
			}
			if (params.length > 1) {
				String s = params[1];
				if (s != null) {
					request.setHeader("cookie", s);
				}
			}

			try {
				HttpResponse response = client.execute(request);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream in = null;
					try {
						in = entity.getContent();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(in));
						String line = null;
						StringBuilder data = new StringBuilder();
						while ((line = br.readLine()) != null) {
							data.append(line);
						}
						in.close();
						client.close();
						return data.toString();
					} finally {
						if (in != null) {
							in.close();
						}
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				request.abort();
			} catch (IllegalStateException e) {
				request.abort();
			} catch (Exception e) {
				request.abort();
			} finally {
				if (client != null)
					client.close();
				client = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(
				String result) {
			// A reply without any ^ is treated as having no results and clears the list.
			if (result != null && result.contains("^")) {
				// A malformed record ends parsing, and the records added before it stay in the
				// list.
				try {
					if (mResults != null && mResults.size() > 0)
						mResults.clear();
					// Records are separated by ~ and fields by ^. Each record needs at least eight
					// fields, passed to ProgTime in the order 4, 5, 0, 1, 6, 7, 2, 3.
					String sEpgList[] = result.split("~");
					for (int iEpgList = 0; iEpgList < sEpgList.length; iEpgList++) {
						String sEpgItem[] = sEpgList[iEpgList].split("\\^");
						ProgTime gpt = new ProgTime(
								sEpgItem[4], sEpgItem[5],
								sEpgItem[0], sEpgItem[1],
								sEpgItem[6],
								sEpgItem[7], sEpgItem[2], sEpgItem[3]);
						mResults.add(gpt);
					}

				} catch (Exception e) {
					// exit and leave results existing
				}
			} else {
				// clean up if
				// there are no results
				if (mResults != null)
					mResults.clear();
			}

			// Runs for every delivered reply, including empty and failed ones, so the list and
			// details always follow mResults.
			onDataComplete();

		}

	}
}
