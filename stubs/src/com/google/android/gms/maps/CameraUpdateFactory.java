// Stand-in for Google Play services' CameraUpdateFactory (not served by any registry): makes the
// camera updates the stand-in GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private static final float kMinZoom = 2f;
	private static final float kMaxZoom = 21f;

	public static CameraUpdate newLatLng(final LatLng target)
	{
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height)
			{
				return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom)
	{
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height)
			{
				return new CameraPosition(target, zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position)
	{
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height)
			{
				return position;
			}
		};
	}

	/**
	 * Centres on the bounds, at the highest zoom at which they fit inside the view less the
	 * padding on each side, in the stand-in Projection's linear mapping. Before layout the zoom is
	 * kept.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding)
	{
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height)
			{
				float zoom = current.zoom;
				double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
				double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
				int usableWidth = width - 2 * padding;
				int usableHeight = height - 2 * padding;
				if (usableWidth > 0 && usableHeight > 0)
				{
					// Pixels per degree at zoom z are 256 * 2^z / 360.
					double degreesPerPixel = Math.max(spanLng / usableWidth, spanLat / usableHeight);
					zoom = kMaxZoom;
					if (degreesPerPixel > 0)
					{
						zoom = (float) (Math.log(360 / (256 * degreesPerPixel)) / Math.log(2));
						zoom = Math.max(kMinZoom, Math.min(kMaxZoom, zoom));
					}
				}
				return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
			}
		};
	}
}
