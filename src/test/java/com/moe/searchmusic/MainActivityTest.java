/*
 * Checks two things in MainActivity without a server: the source spinner lists the names from the
 * spingarr array and remembers its selection across activity instances, and a long press on the
 * search button opens an about dialog.
 */
package com.moe.searchmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startListsSourcesAndSelectsTheOnePickedLastTime() {
		MainActivity first = Robolectric.setupActivity(MainActivity.class);
		Spinner source = first.findViewById(R.id.source);
		String[] names = first.getResources().getStringArray(R.array.spingarr);
		assertEquals(names.length, source.getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], source.getItemAtPosition(i));
		assertEquals(0, source.getSelectedItemPosition());
		// The selection listener is delivered through the main looper, so it must be idled before
		// a new activity is built, or the choice would not be recorded yet.
		source.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();

		// A fresh activity in the same test starts on index 2, which shows the choice outlives the
		// first instance.
		Spinner again = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.source);
		assertEquals(2, again.getSelectedItemPosition());
	}

	@Test
	public void longPressOnSearchNamesTheDeveloper() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.search).performLongClick();
		// Takes the most recent dialog shown, which is the one the long press opened.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("开发者：张三", shadowOf(about).getMessage().toString());
	}
}
