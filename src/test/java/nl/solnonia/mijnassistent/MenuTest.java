/*
 * Robolectric tests for MainActivity's side menu and its notification panel, run through AppHost
 * against the WithBackend server. Helpers open the menu from the current fragment, fetch extra
 * options by index and read boldness from StyleSpans, because the bold item marks the current
 * screen. The tests cover browser history and back-button handling, the exit toast, tablet extra
 * options that shift the menu indices, rerunning the splash after leaving the app, and the message
 * panel's icon, padding and queued callbacks.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity.TMCMessageType;
import com.velvira.tmc_notificationpanel.model.MessageModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.solnonia.mijnassistent.fragments.AboutFragment;
import nl.solnonia.mijnassistent.fragments.BrowserFragment;
import nl.solnonia.mijnassistent.fragments.NewClientFragment;
import nl.solnonia.mijnassistent.fragments.PRAFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends WithBackend {

	private static void openMenu(MainActivity main) {
		// The menu opens from an image inside the current fragment's view, so a fragment must
		// already be shown.
		main.currentFragment.getView().findViewById(R.id.imageview_menu_open).performClick();
	}

	private static View extraOption(MainActivity main, int index) {
		return ((ViewGroup) main.findViewById(R.id.menu_extra_options_layout)).getChildAt(index);
	}

	/**
	 * An item counts as bold when its text is Spanned and carries at least one StyleSpan over its
	 * whole length. Plain String text never counts.
	 */
	private static boolean bold(View item) {
		CharSequence text = ((TextView) item).getText();
		return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0;
	}

	@Test
	public void extraOptionOpensInTheBrowserAndBackStepsThroughItsHistoryThenHomeThenExits() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		MainActivity main = host.top(MainActivity.class);

		openMenu(main);
		// One step lets the menu's opening run before the test checks isMenuShowing.
		host.step();
		assertTrue(main.isMenuShowing());
		List<String> texts = host.shownTexts();
		// Finds "Winkels zoeken" among the shown texts and expects the next three menu labels to
		// follow it in this order.
		int shops = texts.indexOf("Winkels zoeken");
		assertEquals(Arrays.asList("Winkels zoeken", "Reistips", "Veelgestelde vragen", "Checklist"), texts.subList(shops, shops + 4));

		extraOption(main, 0).performClick();
		host.step();
		assertTrue(StartTest.shows(host, BrowserFragment.TAG));
		assertFalse(main.isMenuShowing());
		// Choosing an extra option makes that option bold and clears the bold from the PRA item.
		assertTrue(bold(extraOption(main, 0)));
		assertFalse(bold(main.findViewById(R.id.menu_pra)));
		WebView webView = main.getBrowserFragment().getWebviewBrowser();
		ShadowWebView shadowWebView = shadowOf(webView);
		// The page URL is built on the backend's base URL, so the browser loads from the backend.
		assertEquals(backend.getBaseUrl() + "/pages/reistips.html", shadowWebView.getLastLoadedUrl());

		// The page loads (its history is cleared), then the user follows a link
		shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
		// Two history entries give the WebView a page to go back to.
		shadowWebView.pushEntryToHistory(backend.getBaseUrl() + "/pages/reistips.html");
		shadowWebView.pushEntryToHistory(backend.getBaseUrl() + "/pages/faq.html");

		// The first back goes back once in the web history and stays in the browser. The second
		// back returns to NewClientFragment, and PRA turns bold again.
		host.back();
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertTrue(StartTest.shows(host, BrowserFragment.TAG));
		host.back();
		assertTrue(StartTest.shows(host, NewClientFragment.TAG));
		assertTrue(bold(main.findViewById(R.id.menu_pra)));

		host.back();
		// Back at home only shows the exit toast and keeps the activity. The next back, while the
		// toast shows, finishes it, so no activity is left on top.
		assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == main);
		host.back();
		assertNull(host.top());
	}

	@Test
	public void backClosesAnOpenMenuGoesHomeWhileANewPageLoadsAndExitsOnlyWhileTheToastShows() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		MainActivity main = host.top(MainActivity.class);

		openMenu(main);
		// With the menu open, back only closes the menu. Calling closeSideMenu on a closed menu
		// leaves it closed.
		host.back();
		assertFalse(main.isMenuShowing());
		main.closeSideMenu();
		assertFalse(main.isMenuShowing());
		assertTrue(StartTest.shows(host, NewClientFragment.TAG));

		openMenu(main);
		extraOption(main, 0).performClick();
		host.step();
		WebView webView = main.getBrowserFragment().getWebviewBrowser();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).pushEntryToHistory(backend.getBaseUrl() + "/pages/reistips.html");
		shadowOf(webView).pushEntryToHistory(backend.getBaseUrl() + "/pages/faq.html");
		openMenu(main);
		// Switching to a second extra option after the first page built up history: back then goes
		// home without any goBack (0 invocations).
		extraOption(main, 1).performClick();
		host.step();
		host.back();
		assertEquals(0, shadowOf(webView).getGoBackInvocations());
		assertTrue(StartTest.shows(host, NewClientFragment.TAG));

		host.back();
		// Idling 4 seconds lets the exit toast lapse, so the next back shows the toast again
		// instead of finishing the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		host.back();
		assertTrue(host.top() == main && !main.isFinishing());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		MainActivity main = host.top(MainActivity.class);

		openMenu(main);
		main.findViewById(R.id.menu_about).performClick();
		host.step();
		assertTrue(StartTest.shows(host, AboutFragment.TAG));
		List<String> texts = host.shownTexts();
		// The assertion message carries the whole list of shown texts, to help on failure.
		assertTrue(texts.toString(), texts.contains("Mijn Assistent") && texts.contains("1.0"));
	}

	private static List<String> boldItems(MainActivity main) {
		// Collects the five fixed menu items first and then every extra option in layout order,
		// and returns the text of each one that is bold.
		List<View> items = new ArrayList<View>(Arrays.asList(main.findViewById(R.id.menu_pra), main.findViewById(R.id.menu_shopsLocator),
				main.findViewById(R.id.menu_checklist), main.findViewById(R.id.menu_my_data), main.findViewById(R.id.menu_about)));
		ViewGroup extras = (ViewGroup) main.findViewById(R.id.menu_extra_options_layout);
		for (int index = 0; index < extras.getChildCount(); index++) {
			items.add(extras.getChildAt(index));
		}
		List<String> bold = new ArrayList<String>();
		for (View item : items) {
			if (bold(item)) {
				bold.add(((TextView) item).getText().toString());
			}
		}
		return bold;
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void menuIndicesFollowTheTabletsExtraOptions() throws Exception {
		// Reads the stub config and inserts "Winkelroute" as the first tablet extra option, so
		// that the tablet's extra options list gains one entry.
		backend.setConfig(new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), StandardCharsets.UTF_8)
				.replace("\"tabletExtraOptions\": [", "\"tabletExtraOptions\": [{\"title\": \"Winkelroute\", \"url\": \"${base}/pages/faq.html\"},"));
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		MainActivity main = host.top(MainActivity.class);
		// Under the sw600dp qualifier the menu shows 3 extra options, including the inserted one.
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.menu_extra_options_layout)).getChildCount());

		// Clicking index 2 must bold only "Veelgestelde vragen", so the selected index has to
		// count the added tablet option. Checklist and About then each leave only their own item
		// bold.
		extraOption(main, 2).performClick();
		assertEquals(Arrays.asList("Veelgestelde vragen"), boldItems(main));
		main.findViewById(R.id.menu_checklist).performClick();
		assertEquals(Arrays.asList("Checklist"), boldItems(main));
		main.findViewById(R.id.menu_about).performClick();
		assertEquals(Arrays.asList("Over deze app"), boldItems(main));
	}

	@Test
	public void leavingTheAppShowsTheLoadingPageOnReturnButItsOwnSwitchesDoNot() throws Exception {
		// A registered client makes the start land on PRAFragment instead of NewClientFragment.
		AppHost.registerClient(backend, "a@example.nl", "1012AB");
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, PRAFragment.TAG));
		MainActivity main = host.top(MainActivity.class);

		main.currentFragment.getView().findViewById(R.id.pra_messages_relativeLayout).performClick();
		host.step();
		assertTrue(host.top() instanceof MessagesActivity);
		host.back();
		assertTrue(host.top() == main);
		// Opening and closing MessagesActivity stays inside the app, so the splash has been
		// launched only once so far.
		assertEquals(1, Collections.frequency(host.launched, ".SplashActivity"));

		host.leaveAndReturn();
		host.runUntil(() -> host.top() == main);
		// The splash ran again as the loading page: it reran the config and closed, without a new MainActivity
		assertEquals(2, Collections.frequency(host.launched, ".SplashActivity"));
		assertEquals(2, backend.getRequestCount("GET", "/config"));
		assertEquals(1, Collections.frequency(host.launched, ".MainActivity"));
	}

	/** Shows the message in the panel and waits until the panel shows it laid out; returns its text view. */
	private static TextView show(MainActivity main, MessageModel message) {
		main.showMessage(message);
		TextView text = (TextView) main.findViewById(com.velvira.tmc_notificationpanel.R.id.messageView_Text_TextView);
		// Idles in 100 ms steps, at most 100 times (10 seconds of clock), until the text is shown,
		// matches the message and needs no further layout. The assert after the loop catches a
		// timeout.
		for (int wait = 0; wait < 100 && !(text.isShown() && text.getText().toString().equals(message.getText()) && !text.isLayoutRequested()); wait++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(message.getText(), text.getText().toString());
		return text;
	}

	@Test
	public void anErrorAfterAWarningShowsItsIcon() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		MainActivity main = host.top(MainActivity.class);

		show(main, new MessageModel("", "Let op", TMCMessageType.TMCMessageTypeWarning));
		View icon = main.findViewById(com.velvira.tmc_notificationpanel.R.id.messageView_Icon_ImageView);
		// A warning hides the icon. An error shown after it must make the icon visible again.
		assertEquals(View.GONE, icon.getVisibility());
		show(main, new MessageModel("", "Fout", TMCMessageType.TMCMessageTypeError));
		assertEquals(View.VISIBLE, icon.getVisibility());
	}

	@Test
	public void thePanelShowsItsTextWithinItsPaddingWithAndWithoutATitle() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		MainActivity main = host.top(MainActivity.class);

		// Four cases: no title or "Let op", each with a one-line and a two-line text.
		for (String title : new String[] { "", "Let op" }) {
			for (String line : new String[] { "Fout", "Fout\nop twee regels" }) {
				TextView text = show(main, new MessageModel(title, line, TMCMessageType.TMCMessageTypeError));
				View panel = text;
				// Walks up from the text to the view directly under the decor view and uses it as
				// the panel.
				while (panel.getParent() != main.getWindow().getDecorView()) {
					panel = (View) panel.getParent();
				}
				int[] panelAt = new int[2];
				int[] textAt = new int[2];
				panel.getLocationInWindow(panelAt);
				text.getLocationInWindow(textAt);
				// The text's top offset inside the panel must lie within the panel's top padding
				// and its height minus its bottom padding.
				int top = textAt[1] - panelAt[1];
				assertTrue(title + line + ": " + top, top >= panel.getPaddingTop());
				assertTrue(title + line + ": " + top, top + text.getHeight() <= panel.getHeight() - panel.getPaddingBottom());
			}
		}
	}

	@Test
	public void eachQueuedMessageReportsToItsOwnCallbackWhenItHasSlidAway() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		MainActivity main = host.top(MainActivity.class);

		List<String> finished = new ArrayList<String>();
		// The second message is queued while the first is shown. Each callback must fire once, in
		// order, with its own message.
		main.showMessage(new MessageModel("", "Eerste", TMCMessageType.TMCMessageTypeSucces), message -> finished.add("1 " + message.getText()));
		View text = main.findViewById(com.velvira.tmc_notificationpanel.R.id.messageView_Text_TextView);
		host.runUntil(() -> text.isShown());
		main.showMessage(new MessageModel("", "Tweede", TMCMessageType.TMCMessageTypeSucces), message -> finished.add("2 " + message.getText()));
		host.runUntil(() -> finished.size() == 2);
		assertEquals(Arrays.asList("1 Eerste", "2 Tweede"), finished);
	}
}
