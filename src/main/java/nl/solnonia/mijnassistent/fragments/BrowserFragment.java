/*
 * Shows a web page with JavaScript on, a title bar, a loading overlay and an error view. A page
 * asked for before the view exists is kept in mUrl and mTitle, and onCreateView loads it. A later
 * request loads at once. Each new page drops the history of the page before it once it has loaded.
 * Load errors hide the web view and show the error view, and goBrowserBack undoes that.
 */
package nl.solnonia.mijnassistent.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.interfaces.SideMenuTogglableInterface;
import nl.solnonia.mijnassistent.model.BaseCampaignModel;

/**
 * In-app browser: shows a web page of the config's menu, a campaign or a link of a message.
 */
public class BrowserFragment extends SolnoNiaFragment {

	public static final String TAG = BrowserFragment.class.getSimpleName();

	/**
	 * What the browser shows.
	 */
	public enum BrowserType {
		BROWSER_TYPE_IN_APP_WEBSITE, BROWSER_TYPE_CAMPAIGN, BROWSER_TYPE_MESSAGE_URL
	}

	private WebView mWebView;
	private TextView mTitleTextView;
	private View mLoadingView;
	private View mErrorView;
	/**
	 * The page asked for, kept until the view exists.
	 */
	private String mUrl;
	private String mTitle;
	/**
	 * True while a newly asked page loads: the history of the page before it is dropped once it has loaded, so
	 * back does not return into the old site.
	 */
	private boolean mClearBrowserHistory;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_browser, container, false);

		View imageviewMenuOpen = v.findViewById(R.id.imageview_menu_open);
		// Hosts that can't toggle a side menu get no menu button.
		if (getActivity() instanceof SideMenuTogglableInterface) {
			imageviewMenuOpen.setOnClickListener(new SolnoNiaFragment.OpenMenuOnClickListener());
		} else {
			imageviewMenuOpen.setVisibility(View.GONE);
		}

		mTitleTextView = (TextView) v.findViewById(R.id.browser_title_textview);
		mLoadingView = v.findViewById(R.id.browser_loading_layout);
		mErrorView = v.findViewById(R.id.browser_error_layout);
		mWebView = (WebView) v.findViewById(R.id.browser_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new BrowserWebViewClient());

		// Loads the page asked for through refreshInAppWebsite before the view was built.
		if (mUrl != null) {
			loadPage();
		}
		return v;
	}

	@Override
	public String getTAG() {
		return TAG;
	}

	public WebView getWebviewBrowser() {
		return mWebView;
	}

	/**
	 * Shows the web view again, because onReceivedError hid it, then steps back one page.
	 */
	public void goBrowserBack() {
		mErrorView.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.goBack();
	}

	/**
	 * True from a page request until its first page has finished loading.
	 */
	public boolean isClearBrowserHistory() {
		return mClearBrowserHistory;
	}

	public void refreshInAppWebsite(String url, String title) {
		refreshInAppWebsite(url, title, BrowserType.BROWSER_TYPE_IN_APP_WEBSITE);
	}

	/**
	 * Without a view yet, only the url and title are stored, and onCreateView loads them later.
	 */
	public void refreshInAppWebsite(String url, String title, BrowserType type) {
		mUrl = url;
		mTitle = title;
		if (mWebView != null) {
			loadPage();
		}
	}

	public void refreshCampaignInfo(BaseCampaignModel campaign) {
		refreshInAppWebsite(campaign.getCampaignUrl(), campaign.getCampaignTitle(), BrowserType.BROWSER_TYPE_CAMPAIGN);
	}

	private void loadPage() {
		// The flag is set before loadUrl, so the first onPageFinished of this load clears the
		// history that led to it.
		mClearBrowserHistory = true;
		mTitleTextView.setText(mTitle);
		mLoadingView.setVisibility(View.VISIBLE);
		mErrorView.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(mUrl);
	}

	private class BrowserWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Clears only once per request. Links followed afterwards build new history that back
			// can use.
			if (mClearBrowserHistory) {
				view.clearHistory();
				mClearBrowserHistory = false;
			}
			mLoadingView.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Hides both the loading overlay and the page, so only the error view is left visible.
			super.onReceivedError(view, errorCode, description, failingUrl);
			mLoadingView.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			mErrorView.setVisibility(View.VISIBLE);
		}
	}
}
