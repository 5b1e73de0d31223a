/*
 * Robolectric tests of the framework's utilities, each standing alone. They cover a list written
 * to app storage and read back, addresses ordered by distance to a point, and plist values
 * flattened from a pull parser. They also cover the toast helper's static calls before and after
 * its layout properties exist, the screen utility letting a destroyed activity be collected, and
 * the configured Apache HTTP client reaching a local server. The toast test clears the helper's
 * static fields by reflection so each call starts with no instance. The HTTP test reads the
 * server's requests back in the order they were sent.
 */
package com.velvira.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.location.Address;
import android.util.Xml;
import android.widget.TextView;
import android.widget.Toast;

import com.velvira.configengine.R;
import com.velvira.framework.managers.LocalServer;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class FrameworkUtilsTest {

	/**
	 * Application context from Robolectric; ObjectUtils writes and reads its files through it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aListWrittenByObjectUtilsIsReadBackInOrder() throws Exception {
		ArrayList<String> shops = new ArrayList<String>(Arrays.asList("Utrecht", "Zwolle", "Breda"));

		ObjectUtils.writeToFile(context, shops, "shops.dat");

		// The list comes back equal, so in the same order; the silent variant gives an empty list
		// for a name never written instead of throwing.
		assertEquals(shops, ObjectUtils.<String>readFromFile(context, "shops.dat"));
		assertEquals(Collections.emptyList(), ObjectUtils.<String>readFromFileSilent(context, "missing.dat"));
	}

	@Test
	public void addressesAreSortedByDistanceToThePoint() {
		List<Address> addresses = new ArrayList<Address>();
		// From the reference point (52.37, 4.9) the latitude and longitude gaps are (0.83, 1.66),
		// (0.28, 0.22) and (0.45, 0.42), so nearest first is 52.09, 51.92, 53.2.
		for (double[] point : new double[][] { { 53.2, 6.56 }, { 52.09, 5.12 }, { 51.92, 4.48 } }) {
			Address address = new Address(Locale.getDefault());
			address.setLatitude(point[0]);
			address.setLongitude(point[1]);
			addresses.add(address);
		}

		Collections.sort(addresses, new DistanceComparator(52.37, 4.9));

		assertEquals(Arrays.asList(52.09, 51.92, 53.2), Arrays.asList(addresses.get(0).getLatitude(), addresses.get(1).getLatitude(),
				addresses.get(2).getLatitude()));
	}

	@Test
	public void aPlistsValuesComeInOrderWithoutItsKeys() throws Exception {
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new StringReader("<plist version=\"1.0\"><dict><key>title</key><string>Hallo</string><key>list</key>"
				+ "<array><string>a</string><integer>2</integer></array><key>inner</key><dict><key>x</key><true/></dict></dict></plist>"));
		// the parser a compiled res/xml file gives
		XmlResourceParser resourceParser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { XmlResourceParser.class }, (proxy, method, arguments) -> method.invoke(xml, arguments));

		// The proxy forwards every XmlResourceParser call to the plain pull parser, so the string
		// is read as a resource would be; only the text of string and integer elements comes out,
		// in document order, while keys and the true element add nothing.
		assertEquals(Arrays.asList("Hallo", "a", "2"), new PlistParser().getEventsFromAnXML(resourceParser));
	}

	/**
	 * Sets the static fields mCurrentInstance and properties to null, with a null receiver as they
	 * are static, so the next static call meets no instance and no properties.
	 */
	private static void forgetToastHelper() throws Exception {
		for (String name : new String[] { "mCurrentInstance", "properties" }) {
			Field field = ToastHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Text of the TextView with this id inside the toast's custom view.
	 */
	private static String text(Toast toast, int id) {
		return ((TextView) toast.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void theStaticToastCallsWorkBeforeAnyInstanceAndShowTheSetLayout() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int title = nl.solnonia.mijnassistent.R.string.app_name;
		int saved = nl.solnonia.mijnassistent.R.string.general_ok;
		forgetToastHelper();
		ToastHelper.showToastWithParameters(title, "Opgeslagen", activity);
		forgetToastHelper();
		ToastHelper.showToastWithParameters(title, saved, activity);
		// With nothing configured, both overloads (string message and resource id) return without
		// throwing and show no toast.
		assertNull(ShadowToast.getLatestToast());

		// The calls above left properties non-null again; these entries name the layout to
		// inflate, its root and the views for title and message.
		ToastHelper.properties.put("layout", R.layout.tmcengine_toast_default);
		ToastHelper.properties.put("root", R.id.toast_default_layout_root);
		ToastHelper.properties.put("titleId", R.id.toast_default_title);
		ToastHelper.properties.put("descriptionId", R.id.toast_default_message);
		ToastHelper.showToastWithParameters(title, saved, activity);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(activity.getString(title), text(toast, R.id.toast_default_title));
		assertEquals(activity.getString(saved), text(toast, R.id.toast_default_message));
		assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
		// The string overload puts its text straight into the message view.
		ToastHelper.showToastWithParameters(title, "Opgeslagen", activity);
		assertEquals("Opgeslagen", text(ShadowToast.getLatestToast(), R.id.toast_default_message));
	}

	@Test
	public void theScreenUtilKeepsNoDestroyedActivity() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		ScreenUtil.getSharedScreenUtilInstance(controller.get());
		WeakReference<Activity> activity = new WeakReference<Activity>(controller.get());
		// Once the controller is dropped only the weak reference is left, so the activity can be
		// collected unless the shared ScreenUtil still reaches it.
		controller.pause().stop().destroy();
		controller = null;
		// System.gc is only a request, so it is tried up to 20 times, stopping as soon as the
		// activity is gone.
		for (int i = 0; i < 20 && activity.get() != null; i++) {
			System.gc();
		}

		assertNull(activity.get());
	}

	@Test
	public void theConfiguredApacheRequestsReachTheServer() throws Exception {
		LocalServer server = new LocalServer(false);

		// The body holds a non-ASCII character, so the body the server decodes shows whether it
		// was encoded and sent as given.
		HttpHelper.createConfiguredHTTPClient().execute(HttpHelper.createConfiguredHTTPPost("<a>Zo\u00eb</a>", server.url("/soap")));
		LocalServer.Request post = server.next();
		HttpHelper.createConfiguredHTTPClient().execute(HttpHelper.createconfiguredHTTPGet(server.url("/list")));
		LocalServer.Request get = server.next();

		assertEquals("POST /soap <a>Zo\u00eb</a>", post.method + " " + post.uri + " " + post.body);
		// startsWith lets a charset follow the text/xml type.
		assertTrue(post.headers.getFirst("Content-Type").startsWith("text/xml"));
		assertEquals("GET /list text/xml", get.method + " " + get.uri + " " + get.headers.getFirst("Content-Type"));
		// The server is stopped only when every assertion above passed.
		server.stop();
	}
}
