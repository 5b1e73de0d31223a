/*
 * Tests how CustomLocationManager picks the best last known location from the GPS and network
 * providers that Robolectric's shadow LocationManager reports, and how it passes later updates to
 * a listener. setUp clears the static locManager_ field by reflection, and each test ends with
 * cancel(), so no state set up by one test reaches the next.
 */
package com.velvira.framework.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomLocationManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		Field manager = CustomLocationManager.class.getDeclaredField("locManager_");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	/**
	 * Builds a fix dated secondsAgo before now, with the given accuracy radius in meters, where a
	 * smaller number is more accurate.
	 */
	private static Location fix(String provider, long secondsAgo, float accuracy) {
		Location location = new Location(provider);
		location.setTime(System.currentTimeMillis() - secondsAgo * 1000);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void theMoreAccurateOfTwoFreshLastLocationsWinsWhateverTheProviderOrder() {
		// Both fixes are at most 30 s old, and the test expects accuracy 20 to beat 40 even though
		// the other fix is 20 s newer. The second half swaps the providers to show that which
		// provider holds the better fix does not matter.
		List<Location> found = new ArrayList<Location>();

		Location accurate = fix(LocationManager.GPS_PROVIDER, 30, 20);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, accurate);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10, 40));
		CustomLocationManager.retrieveLastLocation(context, found::add);
		assertEquals(accurate, found.get(0));

		accurate = fix(LocationManager.NETWORK_PROVIDER, 30, 20);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 40));
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, accurate);
		assertEquals(accurate, CustomLocationManager.getBestLocationSoFar(context));
		CustomLocationManager.cancel();
	}

	@Test
	public void anUpdateAfterTheContextIsGoneStillReachesTheListener() {
		List<Location> found = new ArrayList<Location>();
		// Only a weak reference keeps the wrapper. Up to 20 collections run until it is gone, and
		// an update must still reach the listener after that.
		WeakReference<Context> screen = new WeakReference<Context>(new ContextWrapper(context));
		CustomLocationManager.retrieveLastLocation(screen.get(), found::add);
		for (int i = 0; i < 20 && screen.get() != null; i++) {
			System.gc();
		}

		Location update = fix(LocationManager.GPS_PROVIDER, 0, 30);
		shadowOf(locations).simulateLocation(update);
		// The update is delivered through the main looper, so it is idled before the listener's
		// last entry is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(update, found.get(found.size() - 1));
		CustomLocationManager.cancel();
	}
}
