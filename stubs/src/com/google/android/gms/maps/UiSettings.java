// Stand-in for Google Play services' UiSettings (not served by any registry): keeps the map's
// control and gesture switches.
package com.google.android.gms.maps;

public final class UiSettings
{
	private boolean mMyLocationButtonEnabled = true;
	private boolean mCompassEnabled = true;
	private boolean mZoomControlsEnabled = true;
	private boolean mAllGesturesEnabled = true;

	UiSettings()
	{
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		mMyLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled)
	{
		mCompassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		mZoomControlsEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled)
	{
		mAllGesturesEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled()
	{
		return mMyLocationButtonEnabled;
	}

	public boolean isCompassEnabled()
	{
		return mCompassEnabled;
	}

	public boolean isZoomControlsEnabled()
	{
		return mZoomControlsEnabled;
	}

	/**
	 * Whether the last setAllGesturesEnabled call enabled them; for tests.
	 */
	public boolean isAllGesturesEnabled()
	{
		return mAllGesturesEnabled;
	}
}
