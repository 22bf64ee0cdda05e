/*
 * Writes text to Android's verbose log under a fixed tag and prefix.
 */
package telteVo.STLView2;

import android.util.Log;

public class Logger {

	public static void Log(String text) {
		Log.v("XXX", "XXX " + text);
	}
}
