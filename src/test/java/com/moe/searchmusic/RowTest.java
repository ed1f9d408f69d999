/*
 * Tests the per-row play and download buttons against the stub server. The helpers find a row's
 * button among the laid-out children and compare icons by their resource id. They register a fake
 * 1 s track with Robolectric's media player, so playback can be driven by the looper clock. For
 * downloads, the tests read the dialog's list, click an entry, then compare the saved files with
 * the bytes the server sends and check notification 1.
 */
package com.moe.searchmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RowTest extends WithMusicApi {
	ImageView button(int row, int id) {
		// getChildAt counts only laid-out rows, hence the offset. A row scrolled out of view has
		// no child, and findViewById on null throws.
		return result.getChildAt(row - result.getFirstVisiblePosition()).findViewById(id);
	}

	int icon(ImageView view) {
		// Gives the resource the drawable was made from, so the icons are compared by R.drawable
		// id, not by pixels.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	void waitForPlaying(int row) {
		String url = ((MusicInfo) result.getAdapter().getItem(row)).listenUrl;
		// Both checks are needed because player is the shadow of the latest MediaPlayer. Matching
		// the row's URL keeps a player still busy with another row from passing.
		waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED && player.getDataSource().equals(DataSource.toDataSource(url)));
	}

	/** Gives Robolectric's player a 1 s track for the row's ListenUrl, so that it can play it. */
	void playable(int row) {
		// MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((MusicInfo) result.getAdapter().getItem(row)).listenUrl),
			new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void playButtonPlaysPausesAndHandsOverToAnotherRow() {
		search("周杰伦");
		playable(0);
		playable(1);
		ImageView first = button(0, R.id.play), second = button(1, R.id.play);
		// Step 1: the first row shows pause while playing. Step 2: tapping the second row returns
		// the first to play. Step 3: tapping it again pauses. Step 4: tapping again resumes until
		// the track ends.
		first.performClick();
		waitForPlaying(0);
		assertEquals(R.drawable.img_imageview_soundsearch_result_pause_normal, icon(first));

		second.performClick();
		waitForPlaying(1);
		assertEquals(R.drawable.img_imageview_soundsearch_result_play_normal, icon(first));
		assertEquals(R.drawable.img_imageview_soundsearch_result_pause_normal, icon(second));

		second.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(R.drawable.img_imageview_soundsearch_result_play_normal, icon(second));

		second.performClick();
		waitForPlaying(1);
		// Moves the looper clock forward by the track's full 1000 ms, so the shadow player reaches
		// completion and the icon goes back to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		assertEquals(R.drawable.img_imageview_soundsearch_result_play_normal, icon(second));
	}

	@Test
	public void aPauseTappedWhilePreparingKeepsTheSongFromStarting() throws Exception {
		search("周杰伦");
		playable(0);
		ImageView first = button(0, R.id.play);
		first.performClick();
		// The second tap comes before the asynchronous prepare has finished. The sleep and idle
		// then let the prepared callback arrive, and the test checks that it does not start
		// playback.
		first.performClick();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(R.drawable.img_imageview_soundsearch_result_play_normal, icon(first));
	}

	/** Taps the row's download button and returns the labels the dialog lists. */
	Set<String> openDownloads(int row) {
		button(row, R.id.down).performClick();
		ListAdapter labels = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.downloadlistview)).getAdapter();
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < labels.getCount(); i++)
			shown.add(labels.getItem(i).toString());
		return shown;
	}

	void pick(String label) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.downloadlistview);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(label))
				list.getAdapter().getView(i, null, list).performClick();
	}

	static byte[] fetch(String url) throws Exception {
		// The stub reads the proxy properties set in WithMusicApi.start, so this request reaches
		// the stub server too.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadSavesTheChosenQualityAndNotifiesWhenDone() throws Exception {
		search("周杰伦");
		MusicInfo song = (MusicInfo) result.getAdapter().getItem(0);
		// The first row is 晴天, whose default-source entry carries Flac, Sq, Hq, Lq and Listen
		// URLs. The result is a set, so order and duplicates don't matter.
		assertEquals(Set.of("无损音质", "高保真音质", "标准音质", "压缩音质", "试听音质"), openDownloads(0));
		pick("无损音质");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		openDownloads(0);
		pick("标准音质");

		// Files are named artist-title. The extension follows the quality: .flac for 无损 and .mp3
		// for 标准 (fetched from hqUrl).
		File flac = new File(Environment.getExternalStorageDirectory(), "MoeMusic/周杰伦-晴天.flac");
		File mp3 = new File(Environment.getExternalStorageDirectory(), "MoeMusic/周杰伦-晴天.mp3");
		byte[] flacBytes = fetch(song.flacUrl), mp3Bytes = fetch(song.hqUrl);
		// Waits for both files before running the main looper.
		for (int i = 0; i < 500 && (flac.length() < flacBytes.length || mp3.length() < mp3Bytes.length); i++)
			Thread.sleep(20);
		// Even once both files are full, the tasks still have to finish and post to the main
		// thread, so this extra wait comes before the idle that lets the notification through.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(flacBytes, Files.readAllBytes(flac.toPath()));
		assertArrayEquals(mp3Bytes, Files.readAllBytes(mp3.toPath()));
		assertEquals("下载完成", notice(Notification.EXTRA_TITLE).toString());
	}

	/** A field of notification 1, such as its title. */
	CharSequence notice(String key) {
		// getNotification gives null when nothing was posted under id 1, and the next line then
		// throws.
		Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return shown.extras.getCharSequence(key);
	}

	@Test
	public void aBadAddressEndsItsDownloadAndTheCountHoldsPastTwentyDownloads() {
		search("周杰伦");
		((MusicInfo) result.getAdapter().getItem(0)).lqUrl = "no address";
		// The pool keeps its 20 core threads, so the 21st download runs on one of them.
		for (int i = 0; i < 20; i++) {
			openDownloads(0);
			pick("压缩音质");
			waitFor(() -> "下载完成".equals(String.valueOf(notice(Notification.EXTRA_TITLE))));
		}
		openDownloads(0);
		pick("标准音质");
		// After 20 failed tasks the count reads 1. So each failure lowered the count, and the new
		// task is the only one counted.
		assertEquals("当前任务数1", notice(Notification.EXTRA_TEXT).toString());
	}
}
