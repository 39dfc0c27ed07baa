/*
 * Gives each channel-grid screen a channel list fetched in the background. On every resume with a
 * non-empty sDataURL, ChanListDownloader reads the whole response body off the main thread. Its
 * onPostExecute then runs on the main thread, rebuilds mChans in place from the records and calls
 * the subclass's onDataComplete. A failed or unusable download leaves mChans as it was.
 */
package uk.co.miratra.mobile;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Base of the channel grids. On each resume it downloads sDataURL, when one is set, refills mChans
 * with one Video per "code^icon^now^next" record ("~" between records) and calls onDataComplete.
 */
public abstract class DataActivity extends AppCompatActivity {

	/**
	 * Empty by default, so a subclass that never sets it fetches nothing.
	 */
	String sDataURL = "";

	/**
	 * Refilled in place, because GridAdapter keeps this very list.
	 */
	public ArrayList<Video> mChans = new ArrayList<Video>();

	/**
	 * Called only after mChans has been rebuilt from a body holding at least one "^".
	 */
	abstract void onDataComplete();

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen refreshes the list.
		if (sDataURL != null && sDataURL.length() > 0) {
			new ChanListDownloader().execute(sDataURL);
		}
	}

	private class ChanListDownloader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			final HttpGet getRequest = new HttpGet(params[0]);
			try {
				HttpResponse response = client.execute(getRequest);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					return null;
				}
				InputStream inputStream = entity.getContent();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine drops line breaks, so records must be split by "~", not newlines.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					return sb.toString();
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
				// Any failure returns null, which onPostExecute ignores.
				getRequest.abort();
				return null;
			} finally {
				client.close();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null || !result.contains("^")) {
				return;
			}
			mChans.clear();
			for (String sRec : result.split("~")) {
				// The -1 limit keeps empty fields: "ONE^i.png^now^" gives four fields with an
				// empty next. An empty record, as after a final "~", gives one field and is
				// skipped.
				String[] sFields = sRec.split("\\^", -1);
				if (sFields.length >= 4) {
					mChans.add(new Video(sFields[0], URI.create(sFields[1]), sFields[2], sFields[3]));
				}
			}
			onDataComplete();
		}
	}
}
