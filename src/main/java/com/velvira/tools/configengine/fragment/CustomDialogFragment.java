/*
 * Shows the same engine popup as its parent but builds the whole dialog from the engine's custom
 * layout. The title and message go into views of that layout, and the button rows reuse the
 * parent's list setup with the custom row layout, so a tapped row reaches the delegate the same
 * way.
 */
package com.velvira.tools.configengine.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvira.tools.configengine.definitions.TMCAlertDefine;

import java.util.ArrayList;
import java.util.Map;

/**
 * Popup of the engine drawn with its own layout: the title and message inside the content, and the button rows
 * from the custom list item layout.
 */
public class CustomDialogFragment extends DefaultDialogFragment {

	/**
	 * Uses the parent's createArguments, so the Bundle keys match the ones onCreateDialog and
	 * setupButtonList read back.
	 */
	public static CustomDialogFragment newInstance(String title, String message, ArrayList<Map<String, String>> buttons) {
		CustomDialogFragment fragment = new CustomDialogFragment();
		fragment.setArguments(createArguments(title, message, buttons));
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getActivity()).inflate(TMCAlertDefine.kCustomDialogLayout, null);
		((TextView) content.findViewById(TMCAlertDefine.kCustomDialogTitle)).setText(getArguments().getString(TMCAlertDefine.kNotificationTitle));
		((TextView) content.findViewById(TMCAlertDefine.kCustomDialogMessage)).setText(getArguments().getString(TMCAlertDefine.kNotificationMessage));
		// Passes the custom row layout and its title view id, so each row shows one button label.
		setupButtonList((ListView) content.findViewById(TMCAlertDefine.kCustomDialogList), TMCAlertDefine.kCustomDialogListItemLayout,
				TMCAlertDefine.kCustomDialogListItemTitle);

		// The dialog gets no title of its own because the title is already part of the inflated
		// content.
		return new AlertDialog.Builder(getActivity()).setView(content).create();
	}
}
