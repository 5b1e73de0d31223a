// Stand-in for Google Play services' Projection (not served by any registry): a plain linear
// mapping between degrees and view pixels around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * 256 * 2^zoom pixels stand for 360 degrees on both axes; bearing and tilt are ignored.
 */
public final class Projection
{
	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height)
	{
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	private double pixelsPerDegree()
	{
		return 256 * Math.pow(2, mCamera.zoom) / 360;
	}

	public Point toScreenLocation(LatLng location)
	{
		double scale = pixelsPerDegree();
		int x = (int) Math.round(mWidth / 2.0 + (location.longitude - mCamera.target.longitude) * scale);
		int y = (int) Math.round(mHeight / 2.0 - (location.latitude - mCamera.target.latitude) * scale);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point)
	{
		double scale = pixelsPerDegree();
		double longitude = mCamera.target.longitude + (point.x - mWidth / 2.0) / scale;
		double latitude = mCamera.target.latitude - (point.y - mHeight / 2.0) / scale;
		return new LatLng(latitude, longitude);
	}
}
