/*
 * Reads the same five configuration sections as the config model, but reshapes each one for dialog
 * use instead of tagging it. Within a section, the "popupConfiguration" list is flattened into
 * entries keyed by each popup's language, and every other key is copied unchanged. Sections always
 * come back as maps, empty when absent, so after hydrateConfigModel every has method returns true.
 * Before the first hydration all fields are null and every has method returns false.
 */
package com.velvira.tools.configengine.model;

import com.velvira.tools.configengine.utils.TMCHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMCCustomDialog {

	private Map<String, Object> mapWithAppspecifics;
	private Map<String, Object> mapWithForceUpdate;
	private Map<String, Object> mapWithStartupMessage;
	private Map<String, Object> mapWithRatingConfiguration;
	private Map<String, Object> mapWithCookiesConfiguration;
	
	/**
	 * Each call rebuilds all five maps from scratch.
	 */
	public void hydrateConfigModel(TMCHashMap unparsedDict){
		mapWithAppspecifics = getAppspecificFromMap(unparsedDict);
		mapWithForceUpdate = getForceUpdateFromMap(unparsedDict);
		mapWithStartupMessage = getStartupMessageFromMap(unparsedDict);
		mapWithRatingConfiguration = getRatingInfoFromMap(unparsedDict);
		mapWithCookiesConfiguration = getCookiesInfoFromMap(unparsedDict);
	}
	
	public boolean hasAppspecifics(){
		return mapWithAppspecifics != null;
	}
	
	public boolean hasForceUpdate(){
		return mapWithForceUpdate != null;
	}
	
	public boolean hasStartupMessage(){
		return mapWithStartupMessage != null;
	}
	
	public boolean hasRatingConfiguratino(){
		return mapWithRatingConfiguration != null;
	}
	
	public boolean hasCookiesConfiguration(){
		return mapWithCookiesConfiguration != null;
	}
	
	/******************************************************************/
	/*--------------------- HYDRATION SECTION ------------------------*/
	/******************************************************************/

	private Map<String, Object> getAppspecificFromMap(TMCHashMap unparsedDict) {
		return genericSectionHydraterForTarget(unparsedDict, "appSpecifics");
	}
	
	private Map<String, Object> getForceUpdateFromMap(TMCHashMap unparsedDict) {
		return genericSectionHydraterForTarget(unparsedDict, "forcedUpdate");
	}
	
	private Map<String, Object> getStartupMessageFromMap(TMCHashMap unparsedDict) {
		return genericSectionHydraterForTarget(unparsedDict, "startupMessage");
	}
	
	private Map<String, Object> getRatingInfoFromMap(TMCHashMap unparsedDict) {
		return genericSectionHydraterForTarget(unparsedDict, "rating");
	}
	
	private Map<String, Object> getCookiesInfoFromMap(TMCHashMap unparsedDict) {
		return genericSectionHydraterForTarget(unparsedDict, "installation");
	}
	
	/**
	 * The key match is case-insensitive, so "PopupConfiguration" is flattened too. Each list entry
	 * must hold a String "language" and a map "content", or the casts throw.
	 */
	private Map<String, Object> genericSectionHydraterForTarget(TMCHashMap unparsedDict, String tmcKey){
		Map<String, Object> mapToReturn = new HashMap<String, Object>();
		if (unparsedDict != null) {
			Map<String, Object> mapForKey = (Map<String, Object>) unparsedDict.get(tmcKey);
			if (mapForKey != null){
				for (String unhandledKey : mapForKey.keySet()) {
					if (unhandledKey.equalsIgnoreCase("popupConfiguration")){
						List<Map<String, Object>> listOfPopUpConfigs = (List<Map<String, Object>>) mapForKey.get(unhandledKey);
						// For example, {"popupConfiguration": [{"language": "en", "content":
						// {...}}], "version": 2} becomes {"en": {...}, "version": 2}. A repeated
						// language, or a language equal to another key, keeps whichever put comes
						// last.
						for (Map<String, Object> popupConfig : listOfPopUpConfigs) {
							String language = (String) popupConfig.get("language");
							Map<String, Object> mapWithContentForLanguage = (Map<String, Object>) popupConfig.get("content");
							mapToReturn.put(language, mapWithContentForLanguage);
						}
					} else {
						// Values other than the popup list are copied by reference, not
						// deep-copied.
						mapToReturn.put(unhandledKey, mapForKey.get(unhandledKey));
					}
				}
			}
		}
		return mapToReturn;
	}
	
	/******************************************************************/
	/*------------------ GETTER FOR HYDRATED VALUES ------------------*/
	/******************************************************************/
	
	public Map<String, Object> getMapWithAppspecifics(){
		return mapWithAppspecifics;
	}
	
	public Map<String, Object> getMapWithForceUpdate(){
		return mapWithForceUpdate;
	}
	
	public Map<String, Object> getMapWithStartupMessage(){
		return mapWithStartupMessage;
	}
	
	public Map<String, Object> getMapWithRatingConfiguration(){
		return mapWithRatingConfiguration;
	}
	
	public Map<String, Object> getMapWithCookiesConfiguration(){
		return mapWithCookiesConfiguration;
	}
}
