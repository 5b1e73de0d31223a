// Stand-in for Google Play services' SupportMapFragment (not served by any registry): a support-v4
// Fragment whose view is a plain View and which holds one stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment
{
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = new View(inflater.getContext());
		getMap().setView(view);
		return view;
	}

	/**
	 * The fragment's map, made on the first call and kept for the fragment's life.
	 */
	public GoogleMap getMap()
	{
		if (mMap == null)
		{
			mMap = new GoogleMap();
			mMap.setView(getView());
		}
		return mMap;
	}
}
