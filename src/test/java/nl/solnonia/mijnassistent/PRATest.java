/*
 * Tests the assistant screen against the test backend: the assistant's name and photo, the call,
 * mail and appointment buttons, the campaign icon and browser, an autostart campaign, and retrying
 * a failed assistant load. startWithAssistant registers and verifies kEmail, starts the app and
 * waits for the assistant's name. praView looks views up inside the PRAFragment of MainActivity.
 * Intents that leave the app are read from the end of host.outsideIntents. startUntilRetry starts
 * the app with the backend stopped, then assigns a newly started backend to the inherited field.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import nl.solnonia.mijnassistent.fragments.PRAFragment;
import nl.solnonia.mijnassistent.manager.AssistantManager;
import nl.solnonia.mijnassistent.manager.CampaignManager;
import nl.solnonia.mijnassistent.manager.MessageManager;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PRATest extends WithBackend {

	private static final String kEmail = "anna@example.nl";

	/** Starts the app for a verified client and waits for its assistant's name. */
	private AppHost startWithAssistant() throws Exception {
		AppHost.registerClient(backend, kEmail, "1012AB");
		backend.verify(kEmail);
		AppHost host = AppHost.startApp();
		// Waiting for the name as well as the fragment makes sure the assistant's data has arrived
		// before a test taps a button.
		host.runUntil(() -> StartTest.shows(host, PRAFragment.TAG) && host.shownTexts().contains("Sanne de Wit"));
		return host;
	}

	private static View praView(AppHost host, int id) {
		// Looks only inside the fragment's own view; host.top() must be a MainActivity or the cast
		// fails.
		return ((MainActivity) host.top()).getPRAFragment().getView().findViewById(id);
	}

	@Test
	public void showsTheAssistantWithPhotoFromTheBackend() throws Exception {
		AppHost host = startWithAssistant();
		android.widget.ImageView photo = (android.widget.ImageView) praView(host, R.id.pra_imageview_assistant);
		// The photo counts as loaded once the drawable's class has the simple name
		// PicassoDrawable.
		host.runUntil(() -> photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
	}

	@Test
	public void callDialsTheAssistantsNumber() throws Exception {
		AppHost host = startWithAssistant();
		praView(host, R.id.pra_button_call).performClick();
		// step lets the click's work run before the intent list is read.
		host.step();

		// The last outside intent is the one this click sent.
		Intent dial = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// A dial intent carries the assistant's number as a tel: URI.
		assertEquals("tel:020-5550117", dial.getDataString());
	}

	@Test
	public void mailOffersAChooserWithAddressSubjectAndBody() throws Exception {
		AppHost host = startWithAssistant();
		praView(host, R.id.pra_button_email).performClick();
		host.step();

		Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("sanne.dewit@example.nl", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(host.top().getString(R.string.pra_screen_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Sanne de Wit"));
	}

	@Test
	public void appointmentOpensTheBookingPageWithTheClientsDetails() throws Exception {
		AppHost.registerClient(backend, kEmail, "1012AB");
		backend.verify(kEmail);
		// Details are set at the backend before the app starts, so the client model the app loads
		// has a last name.
		backend.setClientDetails(kEmail, "Anna", "de", "Vries", "+31612345678", "V");
		AppHost host = startWithAssistant();
		// Waits until the stored model exists and reports user-entered data; without that, the tap
		// takes the path the next test covers.
		host.runUntil(() -> ClientModel.loadClientModelObject(host.top()) != null && ClientModel.loadClientModelObject(host.top()).hasUserEnteredData());
		praView(host, R.id.pra_button_appointment).performClick();
		host.runUntil(() -> host.top() instanceof AppointmentActivity);

		String url = shadowOf((WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl();
		// The URL must start with the backend's appointment path and the fixed filter parameters;
		// url as the message shows it on failure.
		assertTrue(url, url.startsWith(backend.getBaseUrl() + "/appointment?src=app&ftr.7.FacilityFilter.Reference=97&ftr.8.FacilityFilter.Reference=17"));
		// Gender V becomes Title=mevr, and +31612345678 becomes 0031612345678, the leading +
		// written as 00.
		assertTrue(url, url.contains("Title=mevr") && url.contains("Firstname=Anna") && url.contains("Middlename=de")
				&& url.contains("Lastname=Vries") && url.contains("Telephone=0031612345678"));
	}

	@Test
	public void appointmentWithoutLastNameShowsTheNoUserDataMessage() throws Exception {
		AppHost host = startWithAssistant();
		// Only waits for the model to exist: with no details at the backend it has no last name,
		// so the tap must show the no-data message and keep MainActivity on top.
		host.runUntil(() -> ClientModel.loadClientModelObject(host.top()) != null);
		praView(host, R.id.pra_button_appointment).performClick();
		host.step();

		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.shownTexts().contains(host.top().getString(R.string.pra_screen_cannot_access_to_appointment_no_user_data_message)));
	}

	/** Taps the campaign icon and returns the browser's WebView. */
	private static WebView openCampaign(AppHost host) {
		View icon = praView(host, R.id.imageview_campaign);
		// The icon is tapped only once it is visible, which happens after the campaign has been
		// loaded.
		host.runUntil(() -> icon.getVisibility() == View.VISIBLE);
		icon.performClick();
		host.runUntil(() -> host.top() instanceof BrowserFragmentActivity);
		return (WebView) host.top().findViewById(R.id.browser_webview);
	}

	@Test
	public void campaignIconOpensTheCampaignInTheBrowser() throws Exception {
		WebView webView = openCampaign(startWithAssistant());

		assertEquals(backend.getBaseUrl() + "/pages/zomeractie.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void browserGoesBackThroughItsPagesAndShowsErrors() throws Exception {
		AppHost host = startWithAssistant();
		WebView webView = openCampaign(host);
		// The browser's loading layout shows while the first page loads.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.browser_loading_layout).getVisibility());
		// Robolectric's WebView keeps no history by itself: the pages are entered as the engine would
		shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).pushEntryToHistory(backend.getBaseUrl() + "/pages/faq.html");
		// The link to the second page fails; back shows the first one again
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "", backend.getBaseUrl() + "/pages/faq.html");
		assertEquals(View.GONE, host.top().findViewById(R.id.browser_loading_layout).getVisibility());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.browser_error_layout).getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		// The first back, with history present, keeps the browser, hides the error and shows the
		// web view again; the second back closes the browser.
		host.back();
		assertTrue(host.top() instanceof BrowserFragmentActivity);
		assertEquals(View.GONE, host.top().findViewById(R.id.browser_error_layout).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		host.back();
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void autostartCampaignOpensOnceAnHour() throws Exception {
		// A single campaign marked autostart, whose start and end range includes the present, with
		// no balloon campaigns.
		backend.setCampaigns("{\"phones\":{\"balloon_campaigns\":[],\"campaigns\":[{\"campaign-rank\":1,\"campaign-url\":\"${base}/pages/zomeractie.html\","
				+ "\"campaign-autostart\":\"true\",\"campaign-startdate\":\"01-01-2015 00:00 +0100\",\"campaign-enddate\":\"31-12-2099 23:59 +0100\"}]}}");
		AppHost.registerClient(backend, kEmail, "1012AB");
		AppHost host = AppHost.startApp();
		// The browser must open without the client being verified and without a tap.
		host.runUntil(() -> host.top() instanceof BrowserFragmentActivity);
		host.back();
		// step lets MainActivity resume after back before the checks.
		host.step();

		assertTrue(host.top() instanceof MainActivity);
		// The browser must have been launched exactly once, so returning to MainActivity did not
		// start the campaign again.
		assertEquals(1, Collections.frequency(host.launched, ".BrowserFragmentActivity"));
	}

	/** Starts the app without the stand-in until the assistant's name offers a retry, then starts the stand-in. */
	private AppHost startUntilRetry() throws Exception {
		// A verified session stored by an earlier run, whose assistant was never loaded
		AppHost.registerClient(backend, kEmail, "1012AB");
		// Marks the stored session verified without a verification at the backend, so the app
		// starts as a verified client.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SessionStatusKey", "SESSION_MANAGER_VERIFIED").commit();
		// Stopped before the start so the assistant load fails and the name shows the retry text.
		backend.stop();
		AppHost host = AppHost.startApp();
		String retry = RuntimeEnvironment.getApplication().getString(R.string.pra_screen_error_loading_PRA_assistance_name);
		host.runUntil(() -> StartTest.shows(host, PRAFragment.TAG) && host.shownTexts().contains(retry));
		// A new backend is assigned to the inherited field; the rest of the test uses it.
		backend = Backend.start();
		return host;
	}

	@Test
	public void failedAssistantLoadMakesTheNameTapToRetry() throws Exception {
		AppHost host = startUntilRetry();
		// The stand-in keeps its clients in memory only, so the one started again learns the client anew
		AppHost.registerClient(backend, kEmail, "1012AB");
		backend.verify(kEmail);
		// Tapping the name starts another load, which now reaches the new backend.
		praView(host, R.id.pra_textview_assistant_name).performClick();
		host.runUntil(() -> host.shownTexts().contains("Sanne de Wit"));
	}

	@Test
	public void closedScreenStopsItsLoadingTextAndLeavesTheManagers() throws Exception {
		AppHost host = startUntilRetry();
		PRAFragment pra = ((MainActivity) host.top()).getPRAFragment();
		// Private timer field read by reflection, after the tap that starts the loading text.
		Field timer = PRAFragment.class.getDeclaredField("mCurrentTimer");
		timer.setAccessible(true);
		Timer loading;
		// The stand-in holds its answer, so the loading text still runs when the screen closes
		synchronized (backend) {
			praView(host, R.id.pra_textview_assistant_name).performClick();
			// Taken right after the tap, while the load is still waiting on the backend.
			loading = (Timer) timer.get(pra);
			host.top().finish();
			// The screen is finished and the looper stepped while the backend is still held, so
			// the load is still pending when the screen closes.
			host.step();
		}
		// A cancelled timer takes no new task
		assertThrows(IllegalStateException.class, () -> loading.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		// Each of the three shared managers must have no observers left once the screen has
		// closed.
		assertEquals(0, MessageManager.getSharedInstance(RuntimeEnvironment.getApplication()).countObservers());
		assertEquals(0, CampaignManager.getSharedInstance(RuntimeEnvironment.getApplication()).countObservers());
		assertEquals(0, AssistantManager.getSharedInstance(RuntimeEnvironment.getApplication()).countObservers());
	}
}
