// Stand-in for Google Play services' BitmapDescriptor (not served by any registry): names the
// drawable resource of a marker icon; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	private final int mResourceId;

	BitmapDescriptor(int resourceId)
	{
		mResourceId = resourceId;
	}

	/**
	 * The drawable resource this icon was made from; for tests.
	 */
	public int getResourceId()
	{
		return mResourceId;
	}
}
