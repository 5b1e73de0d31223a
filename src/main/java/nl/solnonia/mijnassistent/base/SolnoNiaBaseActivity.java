package nl.solnonia.mijnassistent.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity;

import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.BrowserFragmentActivity;
import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.SplashActivity;
import nl.solnonia.mijnassistent.manager.CampaignManager;
import nl.solnonia.mijnassistent.manager.ClientManager;
import nl.solnonia.mijnassistent.model.BaseCampaignModel;

/**
 * Base of every screen of the app. It shows messages in the notification panel, opens campaigns in the in-app
 * browser and notices when the user leaves the app and comes back: the splash screen then reloads the config and
 * the session as a loading page.
 */
public abstract class SolnoNiaBaseActivity extends TMCNotificationBaseActivity implements Observer {

	/**
	 * Set before the app switches between its own activities, so that the next leave is not taken for the user
	 * leaving the app. The leave clears it.
	 */
	public static boolean skipBackgroundCheck = false;
	/**
	 * Set when the user left the app; the next resumed screen then shows the loading page.
	 */
	private static boolean wentToBackground = false;
	private static Bitmap backgroundBitmap;

	@Override
	protected void onResume() {
		super.onResume();
		ClientManager.getSharedInstance(this).addObserver(this);
		CampaignManager.getSharedInstance(this).addObserver(this);

		if (wentToBackground) {
			wentToBackground = false;
			Intent loadingIntent = new Intent(this, SplashActivity.class);
			loadingIntent.putExtra("loading", true);
			startActivitySkipBackgroundCheck(loadingIntent);
		}
	}

	@Override
	protected void onPause() {
		ClientManager.getSharedInstance(this).deleteObserver(this);
		CampaignManager.getSharedInstance(this).deleteObserver(this);
		super.onPause();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (skipBackgroundCheck) {
			skipBackgroundCheck = false;
		} else {
			wentToBackground = true;
		}
	}

	public void startActivitySkipBackgroundCheck(Intent intent) {
		skipBackgroundCheck = true;
		startActivity(intent);
	}

	/**
	 * New campaigns may bring one that starts by itself. Client updates need nothing here; the screens that show
	 * the client handle them.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof CampaignManager) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					openBrowser(CampaignManager.getSharedInstance(SolnoNiaBaseActivity.this).getActiveBaseCampaign(), false);
				}
			});
		}
	}

	/**
	 * Opens the campaign in the in-app browser.
	 * 
	 * @param campaign the campaign, or null for none
	 * @param userAction true when the user chose the campaign; otherwise it opens only when it starts by itself and
	 *            no campaign opened by itself in the last hour
	 */
	public void openBrowser(BaseCampaignModel campaign, boolean userAction) {
		if (campaign == null || isFinishing()) {
			return;
		}
		if (!userAction) {
			if (!campaign.isCampaignAutostart() || !CampaignManager.campaignCanBeShown()) {
				return;
			}
			CampaignManager.registerCampaignShownTime();
		}
		Intent browserIntent = new Intent(this, BrowserFragmentActivity.class);
		browserIntent.putExtra(BaseCampaignModel.CAMPAIGN_BUNDLE_KEY, campaign);
		startActivitySkipBackgroundCheck(browserIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * @return the image every screen shows as its background.
	 */
	public Bitmap getCurrentBackgroundBitmap() {
		if (backgroundBitmap == null) {
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		}
		return backgroundBitmap;
	}

	/**
	 * Hides the loading overlay of the screens that have one.
	 */
	protected void hideBlockingLoadingSpinner() {
		View loadingLayout = findViewById(R.id.new_client_loading_layout);
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
	}
}
