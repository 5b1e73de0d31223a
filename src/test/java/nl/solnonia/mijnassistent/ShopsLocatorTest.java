/*
 * Tests the shop locator map and the shop detail on phone and tablet layouts against the test
 * backend. setUp registers a dialer activity so that a tel: dial intent resolves.
 * startWithTheShopListDownloaded starts the app for a registered client and waits until the
 * assistant is known and the shop list manager has notified once. The tests read markers and the
 * camera position from the map of the SupportMapFragment. They simulate a location and drive
 * info-window and marker clicks through the map's own listeners.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.solnonia.mijnassistent.fragments.PRAFragment;
import nl.solnonia.mijnassistent.fragments.ShopsLocatorFragment;
import nl.solnonia.mijnassistent.manager.AssistantManager;
import nl.solnonia.mijnassistent.manager.ShopListManager;
import nl.solnonia.mijnassistent.model.ShopModel;
import nl.solnonia.mijnassistent.views.ShopLocatorDetailView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShopsLocatorTest extends WithBackend {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// A dialer is installed
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("dialer", "dialer.Dial"));
		// ACTION_DIAL with CATEGORY_DEFAULT and the tel scheme is what an implicit dial intent
		// needs to resolve to the added activity.
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		dial.addDataScheme("tel");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("dialer", "dialer.Dial"), dial);
	}

	private static GoogleMap map(MainActivity activity) {
		// Map of the fragment with id mapview; only valid once the locator screen is shown.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	/**
	 * Starts the app for a client whose assistant works at shop 97, until the assistant is known and the shop list
	 * has been downloaded.
	 */
	private AppHost startWithTheShopListDownloaded() throws Exception {
		AtomicInteger downloads = new AtomicInteger();
		// The observer is added before the start, so the first shop list notification is counted.
		ShopListManager.getSharedInstance(context).addObserver((observable, data) -> downloads.incrementAndGet());
		AppHost.registerClient(backend, "a@example.nl", "1012AB");
		AppHost host = AppHost.startApp();
		// Needs PRAFragment, the assistant info and exactly one shop list notification at the same
		// check.
		host.runUntil(() -> StartTest.shows(host, PRAFragment.TAG) && AssistantManager.getSharedInstance(context).getAssistantInfo() != null
				&& downloads.get() == 1);
		return host;
	}

	@Test
	public void mapShowsTheShopsAndAShopsDetailDialsIt() throws Exception {
		// Read relative to the working directory the tests run in.
		String shops = new String(Files.readAllBytes(Paths.get("stubs/data/shops.json")), StandardCharsets.UTF_8);
		// lastIndexOf(']') cuts off the array's closing bracket, a shop 999 at latitude and
		// longitude 0 is appended after a comma, and the bracket is added back.
		backend.setShops(shops.substring(0, shops.lastIndexOf(']')) + ",{\"shopNumber\": \"999\", \"address\": \"Webwinkel\", \"latitude\": 0, \"longitude\": 0}]");
		AppHost host = startWithTheShopListDownloaded();
		MainActivity main = host.top(MainActivity.class);

		main.findViewById(R.id.menu_shopsLocator).performClick();
		host.runUntil(() -> StartTest.shows(host, ShopsLocatorFragment.TAG));

		List<Marker> markers = map(main).getMarkers();
		// The first marker uses the pin drawable and the second the other-stores pin.
		assertEquals(4, markers.size());
		Marker praMarker = markers.get(0);
		assertEquals(R.drawable.pin, praMarker.getIcon().getResourceId());
		assertEquals(R.drawable.winkel_pin_otherstores, markers.get(1).getIcon().getResourceId());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.0);
		here.setLongitude(4.5);
		// Simulated position; after step the camera target must be its midpoint with 52.3686,
		// 4.8914, that is (52.0 + 52.3686) / 2 = 52.1843 and (4.5 + 4.8914) / 2 = 4.6957.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		host.step();
		assertEquals((52.0 + 52.3686) / 2, map(main).getCameraPosition().target.latitude, 1e-6);
		assertEquals((4.5 + 4.8914) / 2, map(main).getCameraPosition().target.longitude, 1e-6);

		// On a phone, an info-window click on the first marker opens ShopLocatorDetailActivity.
		map(main).getOnInfoWindowClickListener().onInfoWindowClick(praMarker);
		host.step();
		assertTrue(host.top() instanceof ShopLocatorDetailActivity);
		List<String> texts = host.shownTexts();
		assertTrue(texts.toString(), texts.contains("Kalverstraat 120"));
		// Opening hours come as one text with a line per group of days.
		assertTrue(texts.toString(), texts.contains("ma 13:00-18:00\ndi-vr 9:30-18:00\nza 10:00-17:00"));
		TextView call = (TextView) host.top().findViewById(R.id.store_locator_detail_button_call);
		assertEquals("Bel 020-5550197", call.getText().toString());
		call.performClick();
		host.step();
		// The dial intent must carry the same number the call button shows.
		assertEquals(Intent.ACTION_DIAL, host.outsideIntents.get(0).getAction());
		assertEquals(Uri.parse("tel:020-5550197"), host.outsideIntents.get(0).getData());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletMarksTheAssistantsShopOnceKnownAndShowsATappedShopInPlace() throws Exception {
		AppHost host = startWithTheShopListDownloaded();
		MainActivity main = host.top(MainActivity.class);
		AssistantManager assistantManager = AssistantManager.getSharedInstance(context);
		AtomicInteger assistantUpdates = new AtomicInteger();
		// Observer added after the start, so only updates caused by this test are counted.
		assistantManager.addObserver((observable, data) -> assistantUpdates.incrementAndGet());
		// The assistant is not known yet when the map opens
		assistantManager.setAssistantInfo(null);

		main.findViewById(R.id.menu_shopsLocator).performClick();
		host.runUntil(() -> StartTest.shows(host, ShopsLocatorFragment.TAG));
		GoogleMap map = map(main);
		assertEquals(4, map.getMarkers().size());
		// With no assistant, all four markers exist and even the first has the other-stores pin.
		assertEquals(R.drawable.winkel_pin_otherstores, map.getMarkers().get(0).getIcon().getResourceId());

		// Loads the assistant again; the wait passes once the first marker has turned into the
		// pin.
		assistantManager.refreshAssistantInfo();
		// The test's observer hears the update before the map's does
		host.runUntil(() -> map.getMarkers().get(0).getIcon().getResourceId() == R.drawable.pin);
		// Exactly one update so far, the one this refresh caused.
		assertEquals(1, assistantUpdates.get());
		Marker praMarker = map.getMarkers().get(0);

		// Once the assistant's shop is marked, a later assistant update leaves the map as the user moved it
		LatLng utrecht = new LatLng(52.09, 5.12);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(utrecht, 12));
		assistantManager.refreshAssistantInfo();
		// Waits for the second update, then steps so the map's own handling also runs before the
		// camera is checked.
		host.runUntil(() -> assistantUpdates.get() == 2);
		host.step();
		assertEquals(utrecht, map.getCameraPosition().target);

		// The assistant's shop moves aside for the detail view
		map.getOnMarkerClickListener().onMarkerClick(praMarker);
		host.step();
		// A greater longitude puts the camera target east of the marker.
		assertTrue(map.getCameraPosition().target.longitude > praMarker.getPosition().longitude);
		assertTrue(host.shownTexts().contains("Kalverstraat 120"));

		// The fourth marker's shop has no phone, so the detail must show the no-phone call text.
		map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(3));
		host.step();
		List<String> texts = host.shownTexts();
		assertTrue(texts.toString(), texts.contains("Herestraat 12") && texts.contains(context.getString(R.string.shop_locator_detail_call_to_shop_no_phone)));
	}

	@Test
	public void aShopWithoutOpeningTimesShowsNoneOfTheShopBefore() throws Exception {
		AppHost host = startWithTheShopListDownloaded();
		ShopLocatorDetailView detail = new ShopLocatorDetailView(host.top());
		detail.setShop(ShopListManager.getSharedInstance(context).getShopWithID("97"));
		// A shop with opening times is set first, then shop 999 without; the view must clear the
		// earlier shop's hours rather than keep them.
		detail.setShop(new ShopModel(new JSONObject("{\"shopNumber\": \"999\", \"address\": \"Webwinkel\", \"latitude\": 0, \"longitude\": 0}")));
		assertEquals("", ((TextView) detail.findViewById(R.id.opening_hours_info_textview)).getText().toString());
	}
}
