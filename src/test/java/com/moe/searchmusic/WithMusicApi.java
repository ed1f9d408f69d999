/*
 * Provides the shared setup for the tests that talk to a server. Before each test it starts the
 * stub music API on a free port, routes HTTP through it with the proxy properties, records each
 * MediaPlayer shadow, and builds MainActivity. Its helpers drive a search, poll a condition while
 * running the main looper, and read the result list as strings.
 */
package com.moe.searchmusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.MusicApi;

/** Starts the stub music API, points the app at it through the proxy settings, and starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithMusicApi {
	HttpServer server;
	MainActivity activity;
	ListView result;
	/**
	 * This is the shadow of the most recently created MediaPlayer, replaced by the create listener
	 * on every new player.
	 */
	ShadowMediaPlayer player;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the server address.
		server = MusicApi.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Must be set before the activity is built, so that every player the app creates is
		// captured.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		activity = Robolectric.setupActivity(MainActivity.class);
		result = activity.findViewById(R.id.result);
	}

	@After
	public void stop() {
		server.stop(0);
		// The properties are system-wide, so clearing them keeps the next test from being routed
		// to a server that has stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Types the keyword, taps the search button and waits for the answer. */
	void search(String keyword) {
		EditText key = activity.findViewById(R.id.keyword);
		key.setText(keyword);
		shadowOf(activity).setCurrentFocus(key);
		activity.findViewById(R.id.search).performClick();
		waitFor(() -> activity.findViewById(R.id.mainProgressBar).getVisibility() == View.GONE);
	}

	static void waitFor(BooleanSupplier done) {
		// Each pass sleeps 20 ms so background threads can run, then idles the main looper to
		// deliver what they posted. 500 passes give about 10 s before the final assertion fails
		// the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being silently swallowed.
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The rows as "title/artist/time", the time left out where it is hidden. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < result.getAdapter().getCount(); i++) {
			// A null convertView builds a new row for every position, so rows that are off screen
			// are read too, unlike with getChildAt.
			View row = result.getAdapter().getView(i, null, result);
			TextView time = row.findViewById(R.id.time);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + "/" + ((TextView) row.findViewById(R.id.artist)).getText()
				+ "/" + (time.getVisibility() == View.VISIBLE ? time.getText() : ""));
		}
		return rows;
	}
}
