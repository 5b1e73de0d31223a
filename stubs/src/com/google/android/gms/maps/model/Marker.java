// Stand-in for Google Play services' Marker (not served by any registry): a marker kept by the
// stand-in GoogleMap, with the id the map gave it.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final String mId;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;
	private final boolean mFlat;

	public Marker(String id, MarkerOptions options)
	{
		mId = id;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
		mFlat = options.mFlat;
	}

	public String getId()
	{
		return mId;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSnippet()
	{
		return mSnippet;
	}

	/**
	 * The icon the marker was given, or null for the default pin; for tests.
	 */
	public BitmapDescriptor getIcon()
	{
		return mIcon;
	}

	public boolean isFlat()
	{
		return mFlat;
	}
}
