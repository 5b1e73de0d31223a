/*
 * Shows a fixed layout and, on every start, sends a local "EmptyActivityPrepared" broadcast
 * through TMCEngineBroadcastHelper, passing itself as both context and argument. It then finishes
 * itself when a local "TMCEngineFinished" or "TMCEngineBlocked" broadcast arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.velvira.tools.configengine.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velvira.configengine.R;
import com.velvira.tools.configengine.utils.TMCEngineBroadcastHelper;

import java.io.Serializable;

public class TMCEmptyActivity extends Activity implements Serializable {

	private TMCEngineFinishedReceiver engineFinishedReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tmcengine_activity_empty);

		engineFinishedReceiver = new TMCEngineFinishedReceiver();

		LocalBroadcastManager.getInstance(this).registerReceiver(engineFinishedReceiver,
				new IntentFilter("com.velvira.configengine.TMCEngineFinished"));
		
		// The same receiver instance serves a second action, and the single unregisterReceiver
		// call in onDestroy removes it from both filters.
		LocalBroadcastManager.getInstance(this).registerReceiver(engineFinishedReceiver,
				new IntentFilter("com.velvira.configengine.TMCEngineBlocked"));
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(engineFinishedReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally empty: no instance state is saved
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on the main thread, so runOnUiThread runs this at once, and the broadcast
		// goes out on each start, restarts included.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TMCEngineBroadcastHelper.sendTMCEngineBroadcast(TMCEmptyActivity.this, "com.velvira.configengine.EmptyActivityPrepared",
						TMCEmptyActivity.this);		
			}
		});
	}

	private class TMCEngineFinishedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The isFinishing check keeps finish from being called a second time when both actions
			// arrive.
			if (intent != null && intent.getAction().equalsIgnoreCase("com.velvira.configengine.TMCEngineFinished")
					&& !TMCEmptyActivity.this.isFinishing()) {
				TMCEmptyActivity.this.finish();
			} else if(intent != null && intent.getAction().equalsIgnoreCase("com.velvira.configengine.TMCEngineBlocked")
					&& !TMCEmptyActivity.this.isFinishing()){
				TMCEmptyActivity.this.finish();
			}
		}
	}
}
