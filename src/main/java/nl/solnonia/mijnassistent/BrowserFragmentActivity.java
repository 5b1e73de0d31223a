package nl.solnonia.mijnassistent;

import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.fragments.BrowserFragment;
import nl.solnonia.mijnassistent.model.BaseCampaignModel;

/**
 * This activity is the browser that will be launched when clicking on a link in the app. The webview lives in a
 * separate fragment.
 */
public class BrowserFragmentActivity extends SolnoNiaBaseActivity {
	/**
	 * Bundle key for the message URL to show.
	 */
	public static String MESSAGE_URL_BUNDLE_KEY = "message_url_bundle_key";
	/**
	 * Key that will be used when saving the URL variable if needed.
	 */
	private static final String kBROWSER_SAVED_URL_KEY = "kbrowser_saved_url_key";
	/**
	 * Key that will be used when saving and restoring the campaign variable.
	 */
	private static final String kBROWSER_SAVED_CAMPAIGN_KEY = "kbrowser_saved_campaign_key";
	/**
	 * Fragment instance that will hold all the webview related stuff. 
	 */
	private BrowserFragment mWebviewBrowser;
	/**
	 * URL to show.
	 */
	private String messagesUrlToShow;
	/**
	 * Campaign to show.
	 */
	private BaseCampaignModel campaignToShow;

	/**
	 * Standard onCreate method that will be called upon creation of the activity but also on orientation change.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get previously saved values
		if (savedInstanceState != null) {
			messagesUrlToShow = savedInstanceState.getString(kBROWSER_SAVED_URL_KEY);
			if (savedInstanceState.containsKey(kBROWSER_SAVED_CAMPAIGN_KEY)) {
				Serializable object = savedInstanceState.getSerializable(kBROWSER_SAVED_CAMPAIGN_KEY);
				// A restored value of any other type is ignored, and campaignToShow keeps its
				// current value.
				if (object != null && object instanceof BaseCampaignModel) {
					campaignToShow = (BaseCampaignModel) object;
				}
			}
		}

		// Data from the intent overrides the saved values.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Either a campaign or a message URL is shown.
			if (bundle.containsKey(BaseCampaignModel.CAMPAIGN_BUNDLE_KEY)) {
				// A campaign wins when both keys are present. Intent extras survive recreation, so
				// they override the restored values on every onCreate.
				campaignToShow = (BaseCampaignModel) bundle.getSerializable(BaseCampaignModel.CAMPAIGN_BUNDLE_KEY);
				messagesUrlToShow = null;
			}
			else if (bundle.containsKey(MESSAGE_URL_BUNDLE_KEY)) {
				messagesUrlToShow = bundle.getString(MESSAGE_URL_BUNDLE_KEY);
				campaignToShow = null;
			}
		}

		// Setup View (require fragment)
		setContentView(R.layout.activity_browser);
		// The fragment is declared in the layout, so it can only be found after setContentView.
		// refreshInfo in onResume depends on it being set here.
		mWebviewBrowser = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_browser);
	}

	/**
	 * This method will be called when the activity is resumed. We want to refresh the webview information.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshInfo();
	}

	/**
	 * This method intercepts the back button press on android. In this method we make sure the webview can handle the
	 * back press.
	 */
	@Override
	public void onBackPressed() {
		// Back first walks the page history inside the WebView. The activity closes only when
		// there is no history left.
		if (mWebviewBrowser != null && mWebviewBrowser.getWebviewBrowser().canGoBack())
			mWebviewBrowser.goBrowserBack();
		else
			super.onBackPressed();
	}

	/**
	 * Overriding finish method to use animations when finishing this activity.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * This method is called when the instance is saved. This method will save the url variable so it can be restored.
	 * But it will also save the campaign object.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(kBROWSER_SAVED_URL_KEY, messagesUrlToShow);
		// Either value may be null. The restore path in onCreate handles a null campaign.
		savedInstanceState.putSerializable(kBROWSER_SAVED_CAMPAIGN_KEY, campaignToShow);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * OnClickListener for closing the activity.
	 * 
	 * @param v
	 */
	public void cancelPressed(View v) {
		finish();
	}

	/**
	 * This method will check which url or campaign url is supposed to show, and will reload the page with the correct
	 * URL.
	 */
	private void refreshInfo() {
		if (campaignToShow != null) {
			mWebviewBrowser.refreshCampaignInfo(campaignToShow);
		}
		else if (messagesUrlToShow != null) {
			// When both fields are null, nothing is loaded and the fragment keeps its current
			// content.
			mWebviewBrowser.refreshInAppWebsite(messagesUrlToShow, "",
					BrowserFragment.BrowserType.BROWSER_TYPE_MESSAGE_URL);
		}
	}
}
