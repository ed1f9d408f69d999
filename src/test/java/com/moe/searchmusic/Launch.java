/*
 * Renders MainActivity under Robolectric's native graphics and saves a PNG of its window. When the
 * keyword property is set, the test first runs a search the same way WithMusicApi.search does: it
 * polls the progress bar while running the main looper, then draws the decor view into a bitmap.
 */
package com.moe.searchmusic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity, the launcher activity, and writes its window to target/screen.png.
 * With -Dkeyword=K it first searches for K, as a tap on the search button would.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		String keyword = System.getProperty("keyword");
		if (keyword != null) {
			EditText key = activity.findViewById(R.id.keyword);
			key.setText(keyword);
			shadowOf(activity).setCurrentFocus(key);
			activity.findViewById(R.id.search).performClick();
			// Polls up to 500 times, 20 ms apart, which is about 10 s. Each sleep lets the
			// background request run, and each idle delivers what it posted to the main thread. If
			// the bar is still showing after that, the screen is captured anyway.
			for (int i = 0; i < 500 && activity.findViewById(R.id.mainProgressBar).getVisibility() == View.VISIBLE; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
		// side is 0.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so Android ignores the quality argument of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
