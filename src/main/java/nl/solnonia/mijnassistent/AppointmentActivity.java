package nl.solnonia.mijnassistent;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.velvira.framework.analytics.TMCAnalytics;
import com.velvira.tools.configengine.engine.TMCEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.ClientModel;

/**
 * This activity is the activity for the appointment module. It uses AppSpecifics to get the webview url.
 * It provides a WebViewClient to know when the content is loaded.
 */

public class AppointmentActivity extends SolnoNiaBaseActivity {
	/**
	 * Webview that contains the content
	 */
	private WebView webview;
	/**
	 * Webviewclient to register to.
	 */
	private AppointmentWebViewClient webViewClient;
	/**
	 * Imageview for refreshing the webpage.
	 */
	private ImageView imageviewRefresh;
	/**
	 * LinearLayout that will be shown when the page could not be loaded.
	 */
	private View linearlayoutErrorLoading;
	/**
	 * This method will be called when creating this activity. It will map the fields to the UI views.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment);

		webview = (WebView) findViewById(R.id.webview);
		imageviewRefresh = (ImageView) findViewById(R.id.appointment_refresh_imageview);
		linearlayoutErrorLoading = findViewById(R.id.linearlayout_error_loading);
		webViewClient = new AppointmentWebViewClient();
		imageviewRefresh.setOnClickListener(new RefreshOnClickListener());
		webview.setWebViewClient(webViewClient);
		webview.getSettings().setJavaScriptEnabled(true);
		// Transparent background with software rendering.
		webview.setBackgroundColor(Color.TRANSPARENT);

		// setLayerType exists only from API 11 (Honeycomb), so older devices skip it and keep the
		// default layer. Software rendering is used together with the transparent background set
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		TMCAnalytics analytics = TMCAnalytics.getInstance(this, SolnoNiaAnalyticsDefine.class);
		analytics.trackPageView("Afspraakmodule");
	}

	/**
	 * This method is called when the activity resumes. The WebView content is loaded each time the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadURL();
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
	 * OnClick method for closing the activity.
	 * 
	 * @param v
	 */
	public void cancelPressed(View v) {
		finish();
	}

	/**
	 * This method is responsible for loading the webview URL. The user's information
	 * will be added to the url.
	 */
	private void loadURL() {
		// Show loading image in the webview. This loading image needs to be removed when done loading (only if no error
		// occurred).
		findViewById(R.id.appointment_loading_layout).setVisibility(View.VISIBLE);

		// Get specific information from app specifics.
		Map<String, Object> appspecific = TMCEngine.getSharedInstance(this).getAppspecificsInfo();
		if (appspecific != null) {
			// Get webview url
			@SuppressWarnings("unchecked")
			String urlString = ((Map<String, String>) appspecific.get("urls")).get("appointmentBaseURL");
			// Every parameter below is appended with '&', so appointmentBaseURL is expected to
			// already carry a query part. The "urls" map and its "appointmentBaseURL" entry are
			// read without a null check.
			StringBuffer urlBuffer = new StringBuffer(urlString);

			// Add client information to the url
			ClientModel clientModel = ClientModel.loadClientModelObject(this);
			if (clientModel != null) {

				if (clientModel.getShopID() != null)
					urlBuffer.append("&ftr.7.FacilityFilter.Reference=").append(clientModel.getShopID());
				if (clientModel.getAssistantID() != null)
					urlBuffer.append("&ftr.8.FacilityFilter.Reference=").append(clientModel.getAssistantID());

				if (clientModel.getGender() != null) {
					// Only the woman value, compared case-insensitively, gives the woman title.
					// Any other stored gender gives the man title. The title is lowercased with
					// the device locale before encoding.
					String s = (clientModel.getGender().equalsIgnoreCase(SolnoNiaDefine.kSolnoNiaGenderWoman)) ? SolnoNiaDefine.kSolnoNiaAppointmentGenderWoman
							: SolnoNiaDefine.kSolnoNiaAppointmentGenderMan;
					urlBuffer.append("&ftr.13.ContactDetailsFilter.Title=").append(
							encodeStringExceptionSafe(s.toLowerCase(Locale.getDefault())));
				}
				if (clientModel.getInitials() != null)
					urlBuffer.append("&ftr.13.ContactDetailsFilter.Initials=").append(
							encodeStringExceptionSafe(clientModel.getInitials()));
				if (clientModel.getFirstName() != null)
					urlBuffer.append("&ftr.13.ContactDetailsFilter.Firstname=").append(encodeStringExceptionSafe(clientModel.getFirstName()));
				if (clientModel.getInfix() != null)
					urlBuffer.append("&ftr.13.ContactDetailsFilter.Middlename=").append(
							encodeStringExceptionSafe(clientModel.getInfix()));
				if (clientModel.getLastName() != null)
					urlBuffer.append("&ftr.13.ContactDetailsFilter.Lastname=").append(encodeStringExceptionSafe(clientModel.getLastName()));
				if (clientModel.getEmail() != null)
					urlBuffer.append("&ftr.13.ContactDetailsFilter.EmailAddress=").append(
							encodeStringExceptionSafe(clientModel.getEmail()));
				// The first '+' of the phone number is replaced with '00'.
				if (clientModel.getPhoneNumber() != null) {
					// replaceFirst takes a regular expression, and a bare "+" is a quantifier, so
					// it is quoted. Only the first '+' changes: "+441234" becomes "00441234",
					// which is then URL-encoded.
					String phoneNumber = clientModel.getPhoneNumber().replaceFirst(Pattern.quote("+"), "00");
					urlBuffer.append("&ftr.13.ContactDetailsFilter.Telephone=").append(
							encodeStringExceptionSafe(phoneNumber));
				}
			}

			// Load cobbled url
			webview.loadUrl(urlBuffer.toString());
			webview.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			// No app specifics available, hide the loading view.
			findViewById(R.id.appointment_loading_layout).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * This method will encode a string in an utf-8 encoding.
	 * 
	 * @param stringToEncode
	 *            The string that has to be encoded in an safe exception mode.
	 * @return If no unsupported encoding exception occured, we will return the encoded string. Else it will return an
	 *         empty string.
	 */
	private String encodeStringExceptionSafe(String stringToEncode) {
		// If encoding fails, the value becomes empty but the key is still appended. URLEncoder
		// uses form encoding, so "van der" becomes "van+der" and "a@b" becomes "a%40b".
		String encodedurl = "";
		try {
			encodedurl = URLEncoder.encode(stringToEncode, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedurl;
	}

	/**
	 * This class handles the webview that is used for the appointment module. We want to know when an error occured
	 * so we can show the errorscreen.
	 */
	private class AppointmentWebViewClient extends WebViewClient {

		/**
		 * Boolean to know if a webview error is received
		 */
		private boolean errorReceived = false;

		/**
		 * This method is called when the webview failed to load (e.g. no internet connection)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d("AppointmentWebViewClient", "Error received");
			// The flag stays true across onResume reloads. Only the refresh button clears it, so
			// the WebView stays hidden until then.
			errorReceived = true;

			// We show a view that says that there is an error while communicating with the server.
			webview.loadUrl("about:blank");
			webview.setVisibility(View.GONE);
			linearlayoutErrorLoading.setVisibility(View.VISIBLE);
		}

		/**
		 * This method is called when the page is finished loading. When the page is loaded, we want to hide the
		 * loading view so the user can see the webview.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only show the webview if no error is received.
			findViewById(R.id.appointment_loading_layout).setVisibility(View.GONE);
			if (!errorReceived) {
				webview.setVisibility(View.VISIBLE);
				linearlayoutErrorLoading.setVisibility(View.INVISIBLE);

			}
			Log.d("AppointmentWebViewClient", "Page finished: " + url);
		}

		/**
		 * Setting the error received boolean.
		 * 
		 * @param errorReceived
		 *            The boolean that will be set to the errorReceived variable.
		 */
		public void setErrorReceived(boolean errorReceived) {
			this.errorReceived = errorReceived;
		}
	}

	/**
	 * This class handles what happens when the user clicks on the refresh button. We want to reload the webpage.
	 */
	private class RefreshOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.d("AppointmentWebViewClient", "Refreshing webpage");
			// The flag is cleared before reloading, so the next onPageFinished may show the
			// WebView again.
			webViewClient.setErrorReceived(false);
			loadURL();

		}

	}
}
