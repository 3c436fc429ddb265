/*
 * Shadows SystemClock for Robolectric's paused looper mode, so that sleep blocks the calling
 * thread in real time through Thread.sleep.
 */
package com.ixveto.d120g.prod;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep waits as on a device; Robolectric's clock would only move on, and a loop that
 * sleeps between progress updates would then flood the main looper.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the flag, so it is set again for the caller to
			// see, and sleep returns early.
			Thread.currentThread().interrupt();
		}
	}
}
