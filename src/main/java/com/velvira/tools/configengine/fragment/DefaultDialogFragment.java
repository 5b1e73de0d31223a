/*
 * Shows an engine popup with a title, a message and a list with one row per button map.
 * newInstance stores the three values in the fragment's arguments. onCreateDialog reads them back
 * and calls setupButtonList. A row tap dismisses the popup and passes that row's map to the
 * delegate set with setDelegate, or to the shared TMCNotificationManager when no delegate was set.
 */
package com.velvira.tools.configengine.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvira.configengine.R;
import com.velvira.tools.configengine.definitions.TMCAlertDefine;
import com.velvira.tools.configengine.manager.TMCNotificationManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Popup of the engine: title, message and one row per button label. A tapped row dismisses the popup and hands
 * its button map to the delegate.
 */
public class DefaultDialogFragment extends DialogFragment {

	/**
	 * Stays null unless setDelegate was called.
	 */
	private TMCNotificationManager mDelegate;

	public static DefaultDialogFragment newInstance(String title, String message, ArrayList<Map<String, String>> buttons) {
		DefaultDialogFragment fragment = new DefaultDialogFragment();
		fragment.setArguments(createArguments(title, message, buttons));
		return fragment;
	}

	/**
	 * Keeps the values in the arguments Bundle rather than in fields, so they are still there when
	 * the framework recreates the fragment.
	 */
	protected static Bundle createArguments(String title, String message, ArrayList<Map<String, String>> buttons) {
		Bundle arguments = new Bundle();
		arguments.putString(TMCAlertDefine.kNotificationTitle, title);
		arguments.putString(TMCAlertDefine.kNotificationMessage, message);
		arguments.putSerializable(TMCAlertDefine.kNotificationButtons, buttons);
		return arguments;
	}

	public void setDelegate(TMCNotificationManager delegate) {
		mDelegate = delegate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.tmcengine_dialog_default, null);
		((TextView) content.findViewById(R.id.dialog_default_message)).setText(getArguments().getString(TMCAlertDefine.kNotificationMessage));
		// The platform's one-line row layout, with its text view holding each label.
		setupButtonList((ListView) content.findViewById(R.id.dialog_default_list), android.R.layout.simple_list_item_1, android.R.id.text1);

		// Unlike the custom popup, the title goes on the builder here rather than into the
		// content.
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(TMCAlertDefine.kNotificationTitle))
				.setView(content).create();
	}

	/**
	 * Builds the label list in the same order as the button maps, so a row's position is also the
	 * index of its map. For example, two maps labelled "OK" and "Annuleren" give two rows, and
	 * tapping row 1 hands on the second map.
	 */
	protected void setupButtonList(ListView listView, int rowLayout, int rowTitleId) {
		final ArrayList<Map<String, String>> buttons = (ArrayList<Map<String, String>>) getArguments().getSerializable(TMCAlertDefine.kNotificationButtons);
		ArrayList<String> labels = new ArrayList<String>(buttons.size());
		for (Map<String, String> button : buttons) {
			labels.add(button.get(TMCAlertDefine.kButtonLabel));
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), rowLayout, rowTitleId, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup closes before the observers are told which button was chosen.
				dismiss();
				// The delegate is not kept when the fragment is recreated; it is always the shared manager.
				TMCNotificationManager delegate = (mDelegate != null) ? mDelegate : TMCNotificationManager.getInstance();
				delegate.setChangedAndNotifyObservers(buttons.get(position));
			}
		});
	}
}
