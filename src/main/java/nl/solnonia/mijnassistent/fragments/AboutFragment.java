/*
 * Shows the About screen, with a button that opens the side menu and the app's version text from
 * DeviceHelper.
 */
package nl.solnonia.mijnassistent.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvira.framework.utils.DeviceHelper;

import nl.solnonia.mijnassistent.R;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends SolnoNiaFragment {

	public static final String TAG = AboutFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);

		ImageView imageviewMenuOpen = (ImageView) v.findViewById(R.id.imageview_menu_open);
		// A tap on the menu image opens the side menu through the shared listener of
		// SolnoNiaFragment.
		imageviewMenuOpen.setOnClickListener(new SolnoNiaFragment.OpenMenuOnClickListener());

		((TextView) v.findViewById(R.id.about_version_textview)).setText(DeviceHelper.getAppVersion(getActivity()));

		return v;
	}

	@Override
	public String getTAG() {
		// Returns the class's simple name, as kept in TAG.
		return TAG;
	}
}
