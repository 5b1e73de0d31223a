/*
 * Tests the framework's base application, activity and fragment under Robolectric, with
 * LocalServer providing the remote config. App and Screen plug the test's LocalDefine and
 * KeyValueParser into the base classes, so the config URL and the parsing are the test's own. The
 * tests cover the app loading its bundled and then its remote config with one broadcast, an
 * activity reloading the config when the app returns from the background, and a fragment receiving
 * observer updates from another thread on the main thread.
 */
package com.velvira.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.velvira.framework.managers.ConfigurationManager;
import com.velvira.framework.managers.ConfigurationManagerTest.KeyValueParser;
import com.velvira.framework.managers.ConfigurationManagerTest.LocalDefine;
import com.velvira.framework.managers.LocalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import nl.solnonia.mijnassistent.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FrameworkModelTest {

	/** An app on the framework's base, shipped with a config.xml and served by the test's own server. */
	public static class App extends TMCApplication {
		static LocalServer server;

		/**
		 * Set in the constructor so both classes are in place before any lifecycle method runs.
		 */
		public App() {
			mDefineSubclass = LocalDefine.class;
			mConfigXMLParserSubclass = KeyValueParser.class;
		}

		@Override
		public void onCreate() {
			// The server, its reply and the bundled asset are prepared before super.onCreate, so
			// both config sources exist when the base class starts up.
			try {
				server = new LocalServer(false);
				server.answer("/config.aspx", 200, "text/xml", "<config><greeting>Hallo</greeting></config>".getBytes());
				LocalDefine.url = server.url("/config.aspx");
				// The bundled file has greeting Welkom and bundled ja, and the remote one only
				// greeting Hallo. The test expects Hallo with bundled still ja, so the remote
				// values are applied after the bundled ones and without clearing them.
				LocalServer.installAsset(this, "config.xml", "<config><greeting>Welkom</greeting><bundled>ja</bundled></config>".getBytes());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}

		@Override
		public void showNetworkUnreachableMessage() {
		}
	}

	public static class Screen extends TMCBaseFragmentActivity {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mDefineSubclass = LocalDefine.class;
			mConfigXMLParserClass = KeyValueParser.class;
		}

		@Override
		protected void onResume(boolean resumedFromBackground, long milliSecondsSinceLastTimeOnForeground) {
			calls.add("resume " + resumedFromBackground);
		}

		@Override
		protected void onPause(boolean goingToBackground) {
			calls.add("pause " + goingToBackground);
		}

		@Override
		public void mainThreadUpdate(Observable observable, Object data) {
			calls.add("update " + data);
		}
	}

	public static class Part extends TMCBaseFragment {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onSuccessUpdating(Object observable, Object data) {
			// Records the data and whether the callback ran on the main looper.
			calls.add(data + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
		}

		@Override
		public void onErrorUpdating(Observable observable) {
			calls.add("error");
		}
	}

	static class Source extends Observable {
		void send(Object data) {
			// setChanged is required first, or Observable notifies no observer.
			setChanged();
			notifyObservers(data);
		}
	}

	@Test
	@Config(application = App.class)
	public void applicationLoadsTheBundledThenTheRemoteConfigAndBroadcastsOnce() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();

		// The flag is set before the broadcast is sent, on the connection's thread
		new AppHost().runUntil(() -> TMCApplication.configDidFinishLoading() && !shadowOf(app).getBroadcastIntents().isEmpty());

		assertEquals("ja", ConfigurationManager.getStringForKey("bundled"));
		assertEquals("Hallo", ConfigurationManager.getStringForKey("greeting"));
		// FIRST_LOAD defaults to true when absent, so false shows the app wrote it during loading.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FIRST_LOAD", true));
		List<String> broadcasts = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			broadcasts.add(intent.getAction());
		}
		// Exactly one broadcast with action configLoaded is expected, though two config sources
		// were loaded.
		assertEquals(Collections.singletonList("configLoaded"), broadcasts);
		app.onTerminate();
		App.server.stop();
	}

	@Test
	public void activityReloadsTheConfigWhenTheAppComesBackFromTheBackground() throws Exception {
		LocalServer server = new LocalServer(false);
		server.answer("/config.aspx", 200, "text/xml", "<config><greeting>Hallo</greeting></config>".getBytes());
		LocalDefine.url = server.url("/config.aspx");
		// Resets the static background flag, which an earlier test may have left set.
		TMCApplication.setComesFromBackground(false);
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		RunningAppProcessInfo process = new RunningAppProcessInfo(context.getPackageName(), android.os.Process.myPid(), null);

		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		// Marked as cached while pausing, so the pause is seen as going to the background. Marked
		// as foreground on return, so the resume counts as coming back, which is what the reload
		// needs.
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(activityManager).setProcesses(Collections.singletonList(process));
		controller.pause().stop();
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(activityManager).setProcesses(Collections.singletonList(process));
		controller.restart().start().resume();
		Screen screen = controller.get();
		new AppHost().runUntil(() -> screen.calls.contains("update null"));

		// The first resume comes from setup and is not from the background. The reload's
		// notification carries null, giving "update null".
		assertEquals(Arrays.asList("resume false", "pause true", "resume true", "update null"), screen.calls);
		assertEquals("Hallo", ConfigurationManager.getStringForKey("greeting"));
		controller.pause();
		server.stop();
	}

	@Test
	public void fragmentTakesUpdatesOnTheMainThreadAsSuccessOrError() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Part part = new Part();
		activity.getSupportFragmentManager().beginTransaction().add(part, "part").commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		Source source = new Source();
		source.addObserver(part);

		// Both sends run on another thread. "shops" is expected as a success and null as an error,
		// each on the main thread once the looper is idled.
		Thread sender = new Thread(() -> {
			source.send("shops");
			source.send(null);
		});
		sender.start();
		sender.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("shops on main true", "error"), part.calls);
	}
}
