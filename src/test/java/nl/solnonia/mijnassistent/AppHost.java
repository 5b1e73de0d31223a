package nl.solnonia.mijnassistent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.backend.Backend;

/**
 * The app's host in tests: it does the activity manager's part. It launches the app's activities from the intents
 * the app starts (a singleTop one on top takes the intent itself), pauses and stops the one below (a translucent one
 * on top only pauses it), destroys finished ones and resumes the one then on top, and keeps the intents meant for
 * other apps. Between steps it runs the main looper, and its clock goes on, while the app's own threads wait for the
 * backend stand-in.
 */
public class AppHost {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Boolean> stopped = new ArrayList<Boolean>();
	public final List<Intent> outsideIntents = new ArrayList<Intent>();
	public final List<String> launched = new ArrayList<String>();

	/**
	 * Starts the app as the launcher does.
	 */
	public static AppHost startApp() {
		AppHost host = new AppHost();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class)));
		return host;
	}

	/**
	 * Forgets the app's singletons and flags and starts the application again, as a new process would; files and
	 * preferences stay.
	 */
	public static void newProcess() throws Exception {
		String[] classes = { "nl.solnonia.mijnassistent.manager.AssistantManager", "nl.solnonia.mijnassistent.manager.CampaignManager",
				"nl.solnonia.mijnassistent.manager.ClientManager", "nl.solnonia.mijnassistent.manager.ClientUpdateManager",
				"nl.solnonia.mijnassistent.manager.MessageManager", "nl.solnonia.mijnassistent.manager.PushRegistrationManager",
				"nl.solnonia.mijnassistent.manager.RegisterManager", "nl.solnonia.mijnassistent.manager.SessionManager",
				"nl.solnonia.mijnassistent.manager.ShopListManager", "com.velvira.tools.configengine.engine.TMCEngine",
				"com.velvira.tools.configengine.manager.TMCNotificationManager", "com.velvira.framework.analytics.TMCAnalytics",
				// Its dispatcher's pending delivery would wait for the clock of the test before
				"com.squareup.picasso.Picasso" };
		for (String name : classes) {
			Class<?> cls = Class.forName(name);
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity.skipBackgroundCheck = false;
		Field wentToBackground = nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity.class.getDeclaredField("wentToBackground");
		wentToBackground.setAccessible(true);
		wentToBackground.set(null, false);
		SolnoNiaApplication.SHOULD_SHOW_PLAY_MESSAGES = true;
		RuntimeEnvironment.getApplication().onCreate();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		return cls.cast(top());
	}

	/**
	 * Launches an activity of the app, or keeps an intent meant for another app.
	 */
	public void launch(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			outsideIntents.add(intent);
			return;
		}
		// Finished activities above the bottom one close first (an activity's setup can finish it), so the one
		// below is the one that started this
		closeFinished(1);
		int below = stack.size() - 1;
		// A singleTop activity on top takes the intent itself
		if (below >= 0 && component.equals(top().getComponentName()) && launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TOP) {
			stack.get(below).newIntent(intent);
			return;
		}
		if (below >= 0) {
			// The app started it, so the one below hears that the user leaves it
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) == 0) {
				stack.get(below).userLeaving();
			}
			stack.get(below).pause();
		}
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		stack.add(controller);
		stopped.add(false);
		launched.add(component.getShortClassName());
		controller.setup();
		if (below >= 0 && !isTranslucent(controller.get()) && !stopped.get(below)) {
			stack.get(below).stop();
			stopped.set(below, true);
		}
	}

	private static int launchMode(ComponentName component) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean isTranslucent(Activity activity) {
		TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		boolean translucent = attributes.getBoolean(0, false);
		attributes.recycle();
		return translucent;
	}

	/**
	 * Leaves the app as the Home key does, then comes back to it.
	 */
	public void leaveAndReturn() {
		stack.get(stack.size() - 1).userLeaving();
		coverAndReturn();
	}

	/**
	 * Another app's screen (such as the browser a link opened) covers the app, then the user comes back to it.
	 */
	public void coverAndReturn() {
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
		controller.pause().stop();
		controller.restart().start().resume();
		step();
	}

	/**
	 * Presses back on the activity on top.
	 */
	public void back() {
		top().onBackPressed();
		step();
	}

	/**
	 * One round of the activity manager: runs the main looper's due tasks one by one, and after each launches
	 * what the app started and closes what it finished.
	 */
	public void step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		do {
			if (!looper.isIdle()) {
				looper.runOneTask();
			}
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				launch(next);
			}
			closeFinished(0);
		} while (!looper.isIdle());
	}

	private void closeFinished(int lowest) {
		for (int index = stack.size() - 1; index >= lowest; index--) {
			ActivityController<? extends Activity> controller = stack.get(index);
			if (controller.get().isFinishing()) {
				boolean wasTop = index == stack.size() - 1;
				if (wasTop) {
					controller.pause();
				}
				if (!stopped.get(index)) {
					controller.stop();
				}
				controller.destroy();
				stack.remove(index);
				stopped.remove(index);
				if (wasTop && !stack.isEmpty()) {
					int top = stack.size() - 1;
					if (stopped.get(top)) {
						stack.get(top).restart().start();
						stopped.set(top, false);
					}
					stack.get(top).resume();
				}
			}
		}
	}

	/**
	 * Steps until the condition holds, while the app's threads get their answers and the app's clock goes on as
	 * the wait's does (the main looper moves it only while it draws, and delayed work on the app's threads waits
	 * for it).
	 */
	public void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The app did not get there; on top: " + top() + (top() == null ? "" : " showing " + shownTexts()));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		}
	}

	/**
	 * @return the texts the screen on top shows.
	 */
	public List<String> shownTexts() {
		List<String> texts = new ArrayList<String>();
		collectTexts(top().getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				collectTexts(((ViewGroup) view).getChildAt(index), texts);
			}
		}
	}

	/**
	 * Registers a client at the backend the way the app does, and stores its session as the app's last known
	 * one.
	 */
	public static String registerClient(Backend backend, String email, String postcode) throws Exception {
		String body = SolnoNiaDefine.kRegisterPostDataStruture.replaceFirst("%@", email).replaceFirst("%@", postcode)
				.replaceFirst("%@", "Test Device").replaceFirst("%@", "");
		AuthenticationManager authentication = AuthenticationManager.getSharedAuthenticationManager(null);
		authentication.setPrivateSecretKey("YOUR_PRIVATE_SECRET_KEY");
		String timestamp = authentication.getTimeStamp();
		String random = authentication.generateRandomUUID();
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + "/api/Session").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("xauth_xaid", SolnoNiaDefine.XAID);
		connection.setRequestProperty("xauth_random", random);
		connection.setRequestProperty("xauth_timestamp", timestamp);
		connection.setRequestProperty("xauth_hash", authentication.getHashForPostRequest(SolnoNiaDefine.XAID, random, timestamp, body));
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		String sessionID = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("SessionID");
		in.close();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SessionKey", sessionID).commit();
		return sessionID;
	}
}
