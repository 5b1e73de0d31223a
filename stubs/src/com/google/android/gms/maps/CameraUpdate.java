// Stand-in for Google Play services' CameraUpdate (not served by any registry): a change of camera
// position, applied by the stand-in GoogleMap to its current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate
{
	CameraUpdate()
	{
	}

	/**
	 * The camera position after this update, from the current one and the map view's size in
	 * pixels (0 before layout).
	 */
	abstract CameraPosition apply(CameraPosition current, int width, int height);
}
