// Stand-in for Google Analytics v3's MapBuilder (not served by any registry): builds the field map
// of an app-view or event hit ("&t" hit type, "&ec"/"&ea"/"&el"/"&ev" event fields).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder
{
	private final Map<String, String> mMap = new HashMap<String, String>();

	private MapBuilder set(String key, String value)
	{
		if (value != null)
			mMap.put(key, value);
		return this;
	}

	public static MapBuilder createAppView()
	{
		return new MapBuilder().set("&t", "appview");
	}

	/**
	 * Label and value may be null; a null field is left out.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value != null ? value.toString() : null);
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(mMap);
	}
}
