/*
 * Stand-in for a device clock that moves, for Robolectric runs (the start and the tests):
 * Robolectric's clock stands still, and OpenGLRenderer.setCamera busy-waits on
 * SystemClock.elapsedRealtime(). Each read moves the clock on by 1 ms.
 */
package telteVo.STLView2;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class MovingClock extends ShadowPausedSystemClock {

	@Implementation
	protected static long elapsedRealtime() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		return ShadowPausedSystemClock.elapsedRealtime();
	}
}
