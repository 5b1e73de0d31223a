/*
 * Holds the parsed top-level configuration as five section maps plus a default language, filled in
 * one pass by hydrateConfigModel. Each section is copied from the input map under its own key and
 * tagged with a "subEngineId" entry naming that key. A section missing from the input stays null,
 * which is what the matching has method reports. hasBeenHydrated turns true after any hydration,
 * even one given a null map.
 */
package com.velvira.tools.configengine.model;

import com.velvira.tools.configengine.utils.TMCHashMap;

import java.util.HashMap;
import java.util.Map;

public class TMCConfigModel {

	private boolean hasBeenHydrated = false;
	
	private Map<String, Object> mMapWithAppspecifics;
	private Map<String, Object> mMapWithForceUpdate;
	private Map<String, Object> mMapWithStartupMessage;
	private Map<String, Object> mMapWithRatingConfiguration;
	private Map<String, Object> mMapWithCookiesConfiguration;
	private String mDefaultLanguage;
	
	/**
	 * Every section is read again on each call, so a second hydration replaces all earlier values,
	 * including a language set through setDefaultLanguage.
	 */
	public void hydrateConfigModel(TMCHashMap unparsedDict){
		mMapWithAppspecifics = getAppspecificFromMap(unparsedDict);
		mMapWithForceUpdate = getForceUpdateFromMap(unparsedDict);
		mMapWithStartupMessage = getStartupMessageFromMap(unparsedDict);
		mMapWithRatingConfiguration = getRatingInfoFromMap(unparsedDict);
		mMapWithCookiesConfiguration = getCookiesInfoFromMap(unparsedDict);
		mDefaultLanguage = getDefaultLanguageFromMap(unparsedDict);
		// This is set even when unparsedDict is null and every section came back null.
		hasBeenHydrated = true;
	}
	
	public boolean hasAppspecifics(){
		return mMapWithAppspecifics != null;
	}
	
	public boolean hasForceUpdate(){
		return mMapWithForceUpdate != null;
	}
	
	public boolean hasStartupMessage(){
		return mMapWithStartupMessage != null;
	}
	
	public boolean hasRatingConfiguratino(){
		return mMapWithRatingConfiguration != null;
	}
	
	public boolean hasCookiesConfiguration(){
		return mMapWithCookiesConfiguration != null;
	}

	public boolean hasBeenHydrated() {
		return hasBeenHydrated;
	}
	
	/******************************************************************/
	/*--------------------- HYDRATION SECTION ------------------------*/
	/******************************************************************/

	private Map<String, Object> getAppspecificFromMap(TMCHashMap unparsedDict) {
		Map<String, Object> appspecificConfiguration = genericSectionHydraterForTarget(unparsedDict, "appSpecifics");
		setSubengineIdIfPossible(appspecificConfiguration, "appSpecifics");
		return appspecificConfiguration;
	}
	
	private Map<String, Object> getForceUpdateFromMap(TMCHashMap unparsedDict) {
		Map<String, Object> forceUpdateConfiguration = genericSectionHydraterForTarget(unparsedDict, "forcedUpdate");
		setSubengineIdIfPossible(forceUpdateConfiguration, "forcedUpdate");
		return forceUpdateConfiguration;
	}
	
	private Map<String, Object> getStartupMessageFromMap(TMCHashMap unparsedDict) {
		Map<String, Object> startupMessageConfiguration = genericSectionHydraterForTarget(unparsedDict, "startupMessage");
		setSubengineIdIfPossible(startupMessageConfiguration, "startupMessage");
		return startupMessageConfiguration;
	}
	
	private Map<String, Object> getRatingInfoFromMap(TMCHashMap unparsedDict) {
		Map<String, Object> ratingConfiguration = genericSectionHydraterForTarget(unparsedDict, "rating");
		setSubengineIdIfPossible(ratingConfiguration, "rating");
		return ratingConfiguration;
	}
	
	private Map<String, Object> getCookiesInfoFromMap(TMCHashMap unparsedDict) {
		// The cookies configuration is read from the "installation" key and tagged with that name.
		Map<String, Object> cookiesConfiguration = genericSectionHydraterForTarget(unparsedDict, "installation");
		setSubengineIdIfPossible(cookiesConfiguration, "installation");
		return cookiesConfiguration;
	}
	
	private String getDefaultLanguageFromMap(TMCHashMap unparsedDict) {
		// The value is cast to String, so a non-String "defaultLanguage" throws
		// ClassCastException.
		return unparsedDict != null ? (String) unparsedDict.get("defaultLanguage") : null;
	}
	
	/**
	 * Returns a shallow copy of the section stored under the key, or null when the input or the
	 * section is absent. The copy lets setSubengineIdIfPossible add its entry without changing the
	 * input map, but nested values are still shared with it.
	 */
	private Map<String, Object> genericSectionHydraterForTarget(TMCHashMap unparsedDict, String tmcSubengineKey){
		Map<String, Object> mapToReturn = null;
		if (unparsedDict != null) {
			Map<String, Object> mapForKey = (Map<String, Object>) unparsedDict.get(tmcSubengineKey);
			if (mapForKey != null){
				mapToReturn = new HashMap<String, Object>();
				mapToReturn.putAll(mapForKey);
			}
		}
		return mapToReturn;
	}

	/**
	 * For example, {"rating": {"days": 3}} yields the rating map {"days": 3, "subEngineId":
	 * "rating"}. A null section is left as null.
	 */
	private void setSubengineIdIfPossible(Map<String, Object> mapToUpdate, String subengineID) {
		if (mapToUpdate != null)
			mapToUpdate.put("subEngineId", subengineID);
	}
	
	/******************************************************************/
	/*------------------ GETTER FOR HYDRATED VALUES ------------------*/
	/******************************************************************/
	
	public Map<String, Object> getMapWithAppspecifics(){
		return mMapWithAppspecifics;
	}
	
	public Map<String, Object> getMapWithForceUpdate(){
		return mMapWithForceUpdate;
	}
	
	public Map<String, Object> getMapWithStartupMessage(){
		return mMapWithStartupMessage;
	}
	
	public Map<String, Object> getMapWithRatingConfiguration(){
		return mMapWithRatingConfiguration;
	}
	
	public Map<String, Object> getMapWithCookiesConfiguration(){
		return mMapWithCookiesConfiguration;
	}

	public String getDefaultLanguage(){
		return mDefaultLanguage;
	}
	
	/**
	 * Replaces the hydrated default language until the next hydration overwrites it.
	 */
	public void setDefaultLanguage(String defaultLangauge){
		mDefaultLanguage = defaultLangauge;
	}
	
}
