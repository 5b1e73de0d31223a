/*
 * Loads the campaign list from the configured campaigns URL and picks the first campaign of a
 * given type that is active now. refreshCampaignsArray sends a signed GET request, and
 * connectionFinishedWithString fills the shared list from the "tablets" or "phones" block that
 * fits the device. Every callback clears the loading flag and notifies observers, whether or not
 * the list changed. Static helpers separately store and check when a campaign was last shown,
 * limiting display to once per hour.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.velvira.framework.managers.ConnectionManager;
import com.velvira.framework.managers.DataManager;
import com.velvira.tools.configengine.engine.TMCEngine;
import com.velvira.tools.configengine.manager.AuthenticationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.model.BalloonCampaignModel;
import nl.solnonia.mijnassistent.model.BaseCampaignModel;
import nl.solnonia.mijnassistent.model.CampaignModel;
import nl.solnonia.mijnassistent.utils.AndroidDeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignManager extends DataManager {

	private boolean loading;

	private Context mContext;
	
	/**
	 * Created lazily by getListOfCampaigns; read it through that getter so it is never null.
	 */
	private List<BaseCampaignModel> mListOfCampaigns;
	
	private static CampaignManager sharedInstance = null;
	private static String kLastAdvertisementShownKey = "LastAdvertisementShownKey";
	/**
	 * 60 × 60 × 1000 = 3,600,000 milliseconds.
	 */
	private static long kTimeIntervalToShowAdAgain = 60 * 60 * 1000; // 1 hour, keep this as long
	
	private static int kCampaignServiceTag = 187;
	
	private CampaignManager(Context aContext){
		super();
		loading = false;
		mContext = aContext.getApplicationContext();
	}
	
	public static synchronized CampaignManager getSharedInstance(Context externalContext){
		if(sharedInstance == null) {
			sharedInstance = new CampaignManager(externalContext);
		}
		return sharedInstance;
	}
	
	/**
	 * True only when app settings are loaded and their "urls" map holds a campaignsURL.
	 */
	public boolean canOperate() {
		Map<String, Object> mapWithAppspecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
		if( mapWithAppspecifics != null ) {

			Map<String, String> urlsMap = (Map<String, String>) mapWithAppspecifics.get("urls");
			String campaignUrl = urlsMap.get("campaignsURL");

			if (campaignUrl != null ) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}
	
	public static boolean campaignCanBeShown() {
		SharedPreferences solnoNiaManagerSharedPrefs = PreferenceManager.getDefaultSharedPreferences(SolnoNiaApplication.getContext());
		// The default of 0 means a campaign can be shown on first run, because now − 0 exceeds the
		// interval.
		Long lastTimeAnAdvertisementHasBeenShown = solnoNiaManagerSharedPrefs.getLong(kLastAdvertisementShownKey, 0);
		
		// For example, a campaign shown 30 minutes ago gives 1,800,000, which is not above
		// 3,600,000, so the result is false.
		if ( lastTimeAnAdvertisementHasBeenShown == null || new Date().getTime() - lastTimeAnAdvertisementHasBeenShown > kTimeIntervalToShowAdAgain) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Meant to be called when a campaign is displayed, so that campaignCanBeShown waits the
	 * interval.
	 */
	public static void registerCampaignShownTime() {
		SharedPreferences solnoNiaManagerSharedPrefs = PreferenceManager.getDefaultSharedPreferences(SolnoNiaApplication.getContext());
		SharedPreferences.Editor solnoNiaManagerSharedPrefsEditor = solnoNiaManagerSharedPrefs.edit();
		solnoNiaManagerSharedPrefsEditor.putLong(kLastAdvertisementShownKey, new Date().getTime());
		solnoNiaManagerSharedPrefsEditor.commit();
	}
	
	/**
	 * Unlike AssistantManager there is no in-flight guard; without a URL nothing is sent, loading
	 * stays as it was and no one is notified.
	 */
	public void refreshCampaignsArray() {
		
		Map<String, Object> mapWithAppspecifics = TMCEngine.getSharedInstance(mContext).getAppspecificsInfo();
		if( mapWithAppspecifics != null ) {

			Map<String, String> urlsMap = (Map<String, String>) mapWithAppspecifics.get("urls");
			String campaignUrl = urlsMap.get("campaignsURL");

			if (campaignUrl != null ) {
				
				AuthenticationManager.getSharedAuthenticationManager(mContext).setPrivateSecretKey("YOUR_XAUTH_SECRET_KEY");
				String stringTimeStamp = AuthenticationManager.getSharedAuthenticationManager(mContext).getTimeStamp();
				String stringRandom = AuthenticationManager.getSharedAuthenticationManager(mContext).generateRandomUUID();
				// The hash is computed over the exact URL that is then requested.
				String stringHash = AuthenticationManager.getSharedAuthenticationManager(mContext).getHashForGetRequest(SolnoNiaDefine.XAID, stringRandom, stringTimeStamp, campaignUrl);
				
				HashMap<String, String> dictToSendParametersInHeader = new HashMap<String, String>();
				dictToSendParametersInHeader.put("xauth_xaid", SolnoNiaDefine.XAID);
				dictToSendParametersInHeader.put("xauth_random", stringRandom);
				dictToSendParametersInHeader.put("xauth_timestamp",stringTimeStamp);
				dictToSendParametersInHeader.put("xauth_hash",stringHash);
				loading = true;
				ConnectionManager.getInstance().executeGETRequest(campaignUrl, dictToSendParametersInHeader, this, kCampaignServiceTag);
			}
		}
	}
	
	/**
	 * Scans in list order and returns the first campaign that is an instance of the class and
	 * active now, or null.
	 */
	private BaseCampaignModel getFirstActiveCampaign( Class campaignClass )
	{
		Date currentDate = new Date();

		BaseCampaignModel firstActiveCampaign  = null;
		
		for ( BaseCampaignModel possibleActiveCampaign : this.getListOfCampaigns() )
		{
			if ( campaignClass.isInstance(possibleActiveCampaign) )
			{
				if (possibleActiveCampaign.isActiveForDate(currentDate))
				{
					firstActiveCampaign = possibleActiveCampaign;
					break;
				}
			}
		}
		return firstActiveCampaign;
	}
	

	@Override
	protected void connectionFinishedWithString(String stringResponse, int tag) {

		ArrayList<BaseCampaignModel> listOfTemporaryCampaings = new ArrayList<BaseCampaignModel>();

		try {	
			JSONObject jsonObject = new JSONObject(stringResponse);

			// If the device's block is missing, getJSONObject throws and the stored list is left
			// unchanged.
			if (AndroidDeviceUtils.isTablet(mContext)) {
				jsonObject = jsonObject.getJSONObject("tablets");
			} else {
				jsonObject = jsonObject.getJSONObject("phones");
			}

			if (jsonObject.has("balloon_campaigns")) {

				JSONArray jsonArrayOfCampaigns = jsonObject.getJSONArray("balloon_campaigns");

				for (int i = 0; i < jsonArrayOfCampaigns.length(); i++) {

					JSONObject campaignJSONObject = jsonArrayOfCampaigns.getJSONObject(i);

					BalloonCampaignModel campaign = new BalloonCampaignModel(campaignJSONObject);

					listOfTemporaryCampaings.add(campaign);
				}
				// The stored list is replaced here when "balloon_campaigns" is present; the
				// "campaigns" block below then appends, and otherwise replaces it.
				this.getListOfCampaigns().clear();
				// Sorting relies on the campaign models' natural ordering.
				Collections.sort(listOfTemporaryCampaings);
				this.getListOfCampaigns().addAll(listOfTemporaryCampaings);

			}

			if (jsonObject.has("campaigns")) {
				// The temporary list still holds the balloon items, already copied into the stored
				// list, so it is emptied for reuse.
				listOfTemporaryCampaings.clear();

				JSONArray jsonArrayOfCampaigns = jsonObject.getJSONArray("campaigns");
				for (int i = 0; i < jsonArrayOfCampaigns.length(); i++) {
					JSONObject campaignJSONObject = jsonArrayOfCampaigns.getJSONObject(i);

					CampaignModel campaign = new CampaignModel(campaignJSONObject);

					listOfTemporaryCampaings.add(campaign);
				}
				// Each group is sorted on its own, so the stored list is sorted balloons followed
				// by sorted regular campaigns, and getActiveBaseCampaign prefers an active balloon
				// campaign.
				Collections.sort(listOfTemporaryCampaings);
				if (!jsonObject.has("balloon_campaigns")) {
					this.getListOfCampaigns().clear();
				}
				this.getListOfCampaigns().addAll(listOfTemporaryCampaings);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached on parse errors as well, so observers hear about every completed response.
		loading = false;
		this.setChanged();
		this.notifyObservers();
	}

	@Override
	protected void connectionFinishedWithImage(Bitmap imageResponse, int tag) {
		// Non-string and failed responses keep the previous list and only notify.
		loading = false;
		this.setChanged();
		this.notifyObservers();
	}

	@Override
	protected void connectionFinishedWithData(byte[] dataResponse, int tag) {
		loading = false;
		this.setChanged();
		this.notifyObservers();
	}

	@Override
	protected void connectionFailed(ConnectionManager.ConnectionErrors eError, int tag) {
		loading = false;
		this.setChanged();
		this.notifyObservers();
	}

	public List<BaseCampaignModel> getListOfCampaigns() {
		if (mListOfCampaigns == null)
		{
			mListOfCampaigns = new ArrayList<BaseCampaignModel>();			
		}
		return mListOfCampaigns;
	}
	
	public CampaignModel getActiveCampaign() {
		// The cast holds because getFirstActiveCampaign returns only instances of the class passed
		// in, or null.
		return (CampaignModel) getFirstActiveCampaign(CampaignModel.class);
	}
	
	public BaseCampaignModel getActiveBaseCampaign() {
		// BaseCampaignModel matches every entry, so this is the first active campaign of either
		// kind.
		return getFirstActiveCampaign(BaseCampaignModel.class);
	}
	
	public BalloonCampaignModel getActiveBalloonCampaign() {
		return (BalloonCampaignModel) getFirstActiveCampaign(BalloonCampaignModel.class);
	}
	
	public boolean isLoading() {
		return loading;
	}
}
