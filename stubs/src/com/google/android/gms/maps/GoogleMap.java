// Stand-in for Google Play services' GoogleMap (not served by any registry): keeps markers, camera,
// listeners, ui settings, the my-location flag and the LocationSource in memory, draws nothing.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private int mNextMarkerId;
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private View mView;
	private boolean mMyLocationEnabled;
	private LocationSource mLocationSource;
	private Location mMyLocation;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapClickListener mOnMapClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	/**
	 * Receives the fixes of the location source while the my-location layer is on.
	 */
	private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location)
		{
			mMyLocation = location;
		}
	};

	GoogleMap()
	{
	}

	/**
	 * The view whose size the projection and bounds updates use.
	 */
	void setView(View view)
	{
		mView = view;
	}

	private int getWidth()
	{
		return mView != null ? mView.getWidth() : 0;
	}

	private int getHeight()
	{
		return mView != null ? mView.getHeight() : 0;
	}

	//============================ Markers ========================================================

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker("m" + mNextMarkerId++, options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear()
	{
		mMarkers.clear();
	}

	/**
	 * The markers on the map, in the order they were added; for tests.
	 */
	public List<Marker> getMarkers()
	{
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	//============================ Camera =========================================================

	public CameraPosition getCameraPosition()
	{
		return mCameraPosition;
	}

	public Projection getProjection()
	{
		return new Projection(mCameraPosition, getWidth(), getHeight());
	}

	public void moveCamera(CameraUpdate update)
	{
		mCameraPosition = update.apply(mCameraPosition, getWidth(), getHeight());
		if (mOnCameraChangeListener != null)
			mOnCameraChangeListener.onCameraChange(mCameraPosition);
	}

	/**
	 * Nothing is drawn, so the animation ends at once.
	 */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	/**
	 * Nothing is drawn, so the animation ends at once and the callback hears onFinish.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
	{
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	//============================ My location ====================================================

	/**
	 * Turning the layer on activates the location source; turning it off deactivates it.
	 */
	public void setMyLocationEnabled(boolean enabled)
	{
		if (enabled == mMyLocationEnabled)
			return;
		mMyLocationEnabled = enabled;
		if (mLocationSource != null)
		{
			if (enabled)
				mLocationSource.activate(mLocationListener);
			else
				mLocationSource.deactivate();
		}
	}

	public boolean isMyLocationEnabled()
	{
		return mMyLocationEnabled;
	}

	public void setLocationSource(LocationSource source)
	{
		if (mMyLocationEnabled && mLocationSource != null)
			mLocationSource.deactivate();
		mLocationSource = source;
		if (mMyLocationEnabled && mLocationSource != null)
			mLocationSource.activate(mLocationListener);
	}

	/**
	 * The location source set, or null; for tests.
	 */
	public LocationSource getLocationSource()
	{
		return mLocationSource;
	}

	/**
	 * The last fix the location source passed on, or null.
	 */
	public Location getMyLocation()
	{
		return mMyLocation;
	}

	//============================ Settings and listeners =========================================

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mOnMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		mOnCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mOnMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		mOnInfoWindowClickListener = listener;
	}

	/** The listener the app set, or null; for tests. */
	public OnMarkerClickListener getOnMarkerClickListener()
	{
		return mOnMarkerClickListener;
	}

	/** The listener the app set, or null; for tests. */
	public OnCameraChangeListener getOnCameraChangeListener()
	{
		return mOnCameraChangeListener;
	}

	/** The listener the app set, or null; for tests. */
	public OnMapClickListener getOnMapClickListener()
	{
		return mOnMapClickListener;
	}

	/** The listener the app set, or null; for tests. */
	public OnInfoWindowClickListener getOnInfoWindowClickListener()
	{
		return mOnInfoWindowClickListener;
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback
	{
		void onFinish();

		void onCancel();
	}
}
