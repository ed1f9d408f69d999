/*
 * Tests searching against the stub server: by button, by keyboard action and by Enter. It also
 * checks blank and unmatched keywords, paging on scroll, and how Json.getJson parses song arrays.
 * Each test reads the list through rows(), so the comparisons use only what the rows show.
 */
package com.moe.searchmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends WithMusicApi {
	/**
	 * The exact toast text the app shows when a page comes back empty.
	 */
	static final String NO_MORE = "没有更多的内容了喵(^･ｪ･^)";

	@Test
	public void searchButtonListsTheSongsOfTheChosenSource() {
		((Spinner) activity.findViewById(R.id.source)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		search("周杰伦");
		// The default source lists 晴天 at 04:29, so a length of 04:30 proves the chosen source
		// reached the request.
		assertEquals(List.of("晴天/周杰伦/04:30"), rows());
	}

	@Test
	public void keyboardSearchActionAndEnterSearchToo() {
		EditText key = activity.findViewById(R.id.keyword);
		shadowOf(activity).setCurrentFocus(key);
		key.setText("王菲");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows().size() == 1);
		// 红豆 has an empty length, so its time view is hidden and rows() leaves the third field
		// blank.
		assertEquals(List.of("红豆/王菲/"), rows());

		key.setText("陈奕迅");
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> rows().contains("十年/陈奕迅/03:25"));
		// Checking the size shows that a new search replaces the list rather than appending to it.
		assertEquals(1, rows().size());
	}

	@Test
	public void emptyKeywordSendsNothingAndNoMatchShowsAToast() throws Exception {
		search("  ");
		// A blank keyword never shows the progress bar. The sleep and idle give any stray reply
		// time to arrive before the test checks that no rows or toast appeared.
		assertEquals(View.GONE, activity.findViewById(R.id.mainProgressBar).getVisibility());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows().size());
		assertNull(ShadowToast.getLatestToast());

		search("没有这首歌");
		// With no match the server answers an object rather than an array, getJson gives nothing,
		// and the app shows the no-more toast.
		assertEquals(NO_MORE, ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows().size());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPageUntilThereIsNone() {
		search("周杰伦");
		List<String> first = new ArrayList<String>(rows());
		// The server pages by 10, and 周杰伦 matches 12 songs in the default source. So page 2 holds
		// two songs, and page 3 is empty.
		assertEquals(10, first.size());
		// Selecting the last row triggers loading of the next page.
		result.setSelection(9);
		waitFor(() -> rows().size() == 12);
		assertEquals(first, rows().subList(0, 10));
		assertEquals(List.of("东风破/周杰伦/05:13", "蒲公英的约定/周杰伦/04:07"), rows().subList(10, 12));

		result.setSelection(11);
		waitFor(() -> NO_MORE.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows().size());
	}

	@Test
	public void jsonLeavesMissingKeysEmptyAndSkipsWhatIsNoObjectOrNoArray() {
		// The 7 is no object and is skipped, so two songs come out. Keys a song lacks become empty
		// strings, not null.
		List<MusicInfo> songs = Json.getJson("[{\"SongName\":\"晴天\",\"ListenUrl\":\"u\"},7,{\"Artist\":\"王菲\"}]");
		assertEquals(2, songs.size());
		assertEquals("晴天", songs.get(0).title);
		assertEquals("u", songs.get(0).listenUrl);
		assertEquals("", songs.get(0).artist);
		assertEquals("王菲", songs.get(1).artist);
		assertEquals("", songs.get(1).length);
		// A body that is not JSON gives an empty list instead of throwing.
		assertEquals(0, Json.getJson("<html>502 Bad Gateway</html>").size());
	}
}
