package nl.solnonia.mijnassistent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velvira.framework.managers.ConnectionManager;
import com.velvira.tools.configengine.engine.TMCEngine;

import java.util.Observable;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.manager.CampaignManager;
import nl.solnonia.mijnassistent.manager.ClientManager;
import nl.solnonia.mijnassistent.manager.SessionManager;
import nl.solnonia.mijnassistent.manager.ShopListManager;

/**
 * Start-up screen. It checks Play services, waits for the config engine, then for the session
 * check, and then opens MainActivity. With the "loading" extra it just closes when done.
 */
public class SplashActivity extends SolnoNiaBaseActivity {

	private static final int SHORT_CONNECTION_TIMEOUT = 5000;
	
	private boolean sessionFinished =false;
	private boolean isPlayServiceCheckDone = false;
	private boolean mLoadingPage = false;
	
	private AlertDialog alertDialog;
	private Dialog playServicesDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Check if this activity should behave as loading page
		if(this.getIntent().getExtras() != null) {
			mLoadingPage = this.getIntent().getExtras().getBoolean("loading", false);
		}
		if(mLoadingPage) {
			Log.d("onUserLeaveHint", "Using splash screen as loading page");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Guarded by the flag, so the check and the engine start run once per visible period;
		// onStop clears the flag.
		if (!isPlayServiceCheckDone && !isFinishing()) checkGooglePlayServices();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dismissed on pause, so the OK and cancel handlers never run. The flow picks up again when
		// onResume repeats the check.
		if (alertDialog!=null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
		if (playServicesDialog!=null && playServicesDialog.isShowing()){
			playServicesDialog.dismiss();
		}
	}
	
	@Override
	protected void onStop() {
		// Stopping drops the engine and session observers. The next onResume runs the check again
		// and restarts the engine, which starts the session check again.
		TMCEngine.getSharedInstance(this).deleteObserver(this);
		SessionManager.getSharedInstance(this).deleteObserver(this);
		isPlayServiceCheckDone=false;
		super.onStop();
	}

	@Override
	public void update(Observable observable, Object data) {

		// data is cast to String for every TMCEngine notification, so only string payloads may be
		// sent by it.
		if(observable instanceof TMCEngine && ((String)data).equalsIgnoreCase("com.velvira.configengine.TMCEngineFinished"))
		{
			//TMCEngine finished
			TMCEngine.getSharedInstance(this).deleteObserver(this);
			
			// The short timeouts apply to both connect and read for every request after the config
			// download.
			ConnectionManager.setConnectTimeout(SHORT_CONNECTION_TIMEOUT);
	        ConnectionManager.setReadTimeout(SHORT_CONNECTION_TIMEOUT);
	        
	        Log.d("SOLNONIA-Config", "SolnoNia config finished downloading");
	        // Config values are dowloaded, now make sure we have up-to-date data of all the lists 
	        CampaignManager.getSharedInstance(this).refreshCampaignsArray();
	        ShopListManager.getSharedInstance(this).refreshShopList();
	        
			// Observe before starting the check, so a result that arrives right away is not
			// missed.
			SessionManager.getSharedInstance(this).addObserver(this);
			SessionManager.getSharedInstance(this).checkLastKnownSession();

		} else if (observable instanceof SessionManager){
			// Session check finished
			
			SessionManager.getSharedInstance(SplashActivity.this).deleteObserver(SplashActivity.this);
			
			sessionFinished = true;

			continueWithApplication();

		} else if (observable instanceof CampaignManager){
			// Do nothing

		} else if (observable instanceof ClientManager){
			//Let Base class handle this update 
			super.update(observable, data);
		} 
	}
	
	/**
	 * Continue to main activity
	 */
	private void continueWithApplication(){
		// Proceeds only after the session check has finished. isFinishing stops a second update
		// from starting MainActivity twice.
		if (sessionFinished && !isFinishing()){
			
			// Check if this activity should behave as loading page
			if(mLoadingPage) { 
				this.finish();
				
			} else { // it's the main splashscreen..
	
				// update may arrive off the UI thread, so the activity switch is posted to it.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// Go to Main Activity
						Intent myIntent = new Intent(SplashActivity.this, MainActivity.class);
						startActivitySkipBackgroundCheck(myIntent);
						SplashActivity.this.overridePendingTransition(0, R.anim.fade_out);
						SplashActivity.this.finish();
					}
				});
			}
		} 
	}

	/**
	 * check the availability of the google play service. -If it's not available an error is shown - Otherwise the app
	 * continue after config engine update
	 */
	private void checkGooglePlayServices() {
		
		// Skip the background check for the next activity switch
		SolnoNiaBaseActivity.skipBackgroundCheck = true;

		// Every path ends by observing and starting TMCEngine, either at once or when the user
		// closes a dialog.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result == ConnectionResult.SUCCESS) {
			// every thing is fine - continue with the app after config update
			SolnoNiaApplication.setPlayServiceIsAvailable(true);
			isPlayServiceCheckDone = true;
			TMCEngine.getSharedInstance(this).addObserver(this);
			TMCEngine.getSharedInstance(this).start();
		} else {
			// There is an error with the google play service. 
			// Mark the play service as unavailable
			SolnoNiaApplication.setPlayServiceIsAvailable(false);
			// SHOULD_SHOW_PLAY_MESSAGES is cleared as soon as a message is shown. A repeat check
			// after pause or stop then continues without a dialog.
			if (SolnoNiaApplication.SHOULD_SHOW_PLAY_MESSAGES == false)
			{
				// Don't show a message, just continue
				isPlayServiceCheckDone = true;
				TMCEngine.getSharedInstance(this).addObserver(this);
				TMCEngine.getSharedInstance(this).start();
			}
			else 
			{
				// Show a message.
				SolnoNiaApplication.SHOULD_SHOW_PLAY_MESSAGES = false;
				// Only these results get the Play services error dialog, which offers the user a
				// fix.
				if (result == ConnectionResult.SERVICE_MISSING ||
					result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
					result == ConnectionResult.SERVICE_DISABLED) 
				{
					// Show the play services error dialog, which lets the user fix the problem
					Dialog diaog = GooglePlayServicesUtil.getErrorDialog(result, this, 1);
					playServicesDialog = diaog;
					diaog.setCancelable(true);
					// Only cancelling continues the flow here. Any other way out leaves the flag
					// false, so the next onResume repeats the check.
					diaog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							isPlayServiceCheckDone = true;
							TMCEngine.getSharedInstance(SplashActivity.this).addObserver(SplashActivity.this);
							TMCEngine.getSharedInstance(SplashActivity.this).start();
						}
					});
					diaog.show();
				}		
				else if (result == ConnectionResult.SERVICE_INVALID){
					// in this case the user can fix the device's date in order to suppress this error
					alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(getString(R.string.splash_services_error_title));
					alertDialog.setMessage(getString(R.string.splash_services_error_date_text));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SolnoNiaApplication.setPlayServiceIsAvailable(false);
							isPlayServiceCheckDone = true;
							TMCEngine.getSharedInstance(SplashActivity.this).addObserver(SplashActivity.this);
							TMCEngine.getSharedInstance(SplashActivity.this).start();
						}
					});
					// Not cancelable, so OK is the only way to continue.
					alertDialog.setCancelable(false);
					alertDialog.show();
					
				} else {
					alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(getString(R.string.splash_services_error_title));
					alertDialog.setMessage(getString(R.string.splash_services_error_unkown_text));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SolnoNiaApplication.setPlayServiceIsAvailable(false);
							isPlayServiceCheckDone = true;
							TMCEngine.getSharedInstance(SplashActivity.this).addObserver(SplashActivity.this);
							TMCEngine.getSharedInstance(SplashActivity.this).start();
						}
					});
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
			}
		}
	}
}
