/*
 * Stand-in for the log reader of the IDE that built the app. On a device that IDE reads the
 * app's log through it; here there is no IDE, so onContext does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String ide) {
	}
}
