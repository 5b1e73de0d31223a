/*
 * Shows alert dialogs and toasts described by a parameter map, then reports the button the user
 * picks to registered observers. showDialog stores the "buttons" list in a shared field and
 * dispatches by popup type. On Honeycomb and newer, dialogs go through a dialog fragment. On older
 * versions they are an AlertDialog built from an inflated layout that holds a list of button
 * labels. A row click, or in test mode a preset answer looked up by title, ends in
 * setChangedAndNotifyObservers, which passes the chosen button map to each observer.
 */
package com.velvira.tools.configengine.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvira.configengine.R;
import com.velvira.tools.configengine.definitions.TMCAlertDefine;
import com.velvira.tools.configengine.fragment.CustomDialogFragment;
import com.velvira.tools.configengine.fragment.DefaultDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class TMCNotificationManager extends Observable{
	
	/**
	 * Created on the first getInstance call and kept in this static field, so every caller shares
	 * one button list and one current dialog.
	 */
	private static TMCNotificationManager mInstance;
	/**
	 * Last AlertDialog shown through the pre-Honeycomb path. It is assigned on the UI thread, and
	 * may be assigned later than the showDialog call returns.
	 */
	private AlertDialog mCurrentDialog;
	private ArrayList<Map<String, String>> mButtonsParams;
	/**
	 * Maps a dialog title to the index of the button to simulate in test mode. It stays null until
	 * setTestAnswers is called.
	 */
	private Map<String, Integer> mAlertAnswers;
	
	private TMCNotificationManager() {
		super();
	}
	
	public static TMCNotificationManager getInstance(){
		if (mInstance == null){
			mInstance = new TMCNotificationManager();
		}
		return mInstance;
	}
	
	/**
	 * Set the answers of the alerts that will be simulated.
	 * @param alertAnswers the simulated answer for the popup
	 */
	public void setTestAnswers(Map<String, Integer> alertAnswers) {
		mAlertAnswers = alertAnswers;
	}
	
	/**
	 * Show a popup 
	 * @param context the current context from an activity
	 * @param params the parameters for the popup
	 * @param notificationType the type of the popup
	 */
	public void showDialog(Context context, Map<String, Object> params, TMCAlertDefine.TMCNotificationManagerPopupType notificationType){
		// Expects "title" and "message" as Strings and "buttons" as a list of maps whose "label"
		// entries name the buttons. A value of another type makes the cast throw
		// ClassCastException.
		String title = (String) params.get("title");
		String message = (String) params.get("message");
		// Kept in a field because test answers are resolved by index into this list. A legacy
		// dialog's click listener keeps its own copy, as a later showDialog call replaces it.
		mButtonsParams = (ArrayList) params.get("buttons");
		// A popup type with no matching case shows nothing, but the button list above has still
		// been replaced.
		switch (notificationType) {
			case TMCDefaultDialog:
				showDefaultDialog(context, title, message);
				break;
			case TMCCustomDialog:
				showCustomDialog(context, title, message);
				break;
			case TMCToast:
				showToast(context, title, message);
				break;
		}
	}
	
	/**
	 * Get the button that was pressed by the user and notify the observers.
	 */
	public void setChangedAndNotifyObservers(Map<String, String> button) {
		// Observable.notifyObservers only calls observers when the changed flag is set, so
		// setChanged must come first; notifying clears the flag again.
		setChanged();
		notifyObservers(button);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showDefaultDialog(Context context, String title, String message){
		// In test mode no UI is built; the answer is resolved at once from mAlertAnswers.
		if (!TMCAlertDefine.kTest) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// The context must be an Activity, or this cast throws. With setCancelable(false),
				// back presses and outside touches do not close the dialog, so it closes only
				// through its buttons.
				FragmentManager fm = ((Activity) context).getFragmentManager();
		        DefaultDialogFragment dFragment = DefaultDialogFragment.newInstance(title, message, mButtonsParams);
		        dFragment.setDelegate(this);
		        dFragment.setCancelable(false);
		        dFragment.show(fm, "DialogFragment");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setCancelable(false);
		        
		        LayoutInflater factory = LayoutInflater.from(context);
		        View content = factory.inflate(R.layout.tmcengine_dialog_default, null);

		        // Labels are added in button order, so a row position equals the index of its
		        // button map, which AlertClickListener relies on.
		        List<String> listButtons = new ArrayList<String>(mButtonsParams.size());
		        for (Map<String, String> buttonParams : mButtonsParams) {
		        	listButtons.add(buttonParams.get("label"));
				}
		        
		        ListView lvOptions = (ListView) content.findViewById(R.id.dialog_default_list);
		        lvOptions.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, listButtons));
		        final AlertClickListener clickListener = new AlertClickListener();
		        lvOptions.setOnItemClickListener(clickListener);
		        
		        TextView tvMessage = (TextView) content.findViewById(R.id.dialog_default_message);
		        tvMessage.setText(message);
		        
		        builder.setView(content);
		        
		        // The dialog must be created and shown on the main thread. Callers on other
		        // threads have the work posted through runOnUiThread, which again requires an
		        // Activity context.
		        if (Looper.myLooper() == Looper.getMainLooper()) {
		            // The chained assignment hands the listener the same dialog it will dismiss on
		            // click.
		            mCurrentDialog = clickListener.mDialog = builder.create();
		            mCurrentDialog.show();
		        } else {
		            ((Activity) context).runOnUiThread(new Runnable() {

		                public void run() {
		                    mCurrentDialog = clickListener.mDialog = builder.create();
		                    mCurrentDialog.show();
		                }

		            });

		        }
			}
		} else {
			// The fallback map with a null "action" stands for a title with no preset answer. For
			// example, answers {"Update": 1} with buttons [{label: Later}, {label: Now}] send the
			// {label: Now} map; any other title sends {action: null}.
			Map<String, String> button = new HashMap<String, String>();
			button.put("action", null);

			// setTestAnswers must have been called first. An index outside the button list throws
			// IndexOutOfBoundsException.
			if (mAlertAnswers.get(title) != null) {
				int whichButton = mAlertAnswers.get(title);
				button = mButtonsParams.get(whichButton);
			}
			setChangedAndNotifyObservers(button);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showCustomDialog(Context context, String title, String message){
		if (!TMCAlertDefine.kTest) {
			// Same flow as showDefaultDialog, except the fragment is shown through an explicit
			// transaction.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				FragmentManager fm = ((Activity) context).getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				CustomDialogFragment dFragment = CustomDialogFragment.newInstance(title, message, mButtonsParams);
				dFragment.setDelegate(this);
				dFragment.setCancelable(false);
				dFragment.show(ft, "DialogFragment");
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);

				LayoutInflater factory = LayoutInflater.from(context);
				// Unlike the default dialog, the layout, list, item, title and message ids all
				// come from TMCAlertDefine, and the title is shown as well as the message.
				View content = factory.inflate(TMCAlertDefine.kCustomDialogLayout, null);
				ArrayList<String> listButtons = new ArrayList<String>(mButtonsParams.size());
		        for (Map<String, String> buttonParams : mButtonsParams) {
		        	listButtons.add(buttonParams.get("label"));
				}
				ListView lvOptions = (ListView) content.findViewById(TMCAlertDefine.kCustomDialogList);
				lvOptions.setAdapter(new DialogCustomListAdapter(context, TMCAlertDefine.kCustomDialogListItemLayout, listButtons));
				final AlertClickListener clickListener = new AlertClickListener();
				lvOptions.setOnItemClickListener(clickListener);

				TextView tvTitle = (TextView) content.findViewById(TMCAlertDefine.kCustomDialogTitle);
				tvTitle.setText(title);
				TextView tvMessage = (TextView) content.findViewById(TMCAlertDefine.kCustomDialogMessage);
				tvMessage.setText(message);
				builder.setView(content);

				if (Looper.myLooper() == Looper.getMainLooper()) {
					mCurrentDialog = clickListener.mDialog = builder.create();
					mCurrentDialog.show();
				} else {
					((Activity) context).runOnUiThread(new Runnable() {

						public void run() {
							mCurrentDialog = clickListener.mDialog = builder.create();
							mCurrentDialog.show();
						}

					});

				}
			}
		} else {
			// Test mode resolves the answer exactly as showDefaultDialog does.
			Map<String, String> button = new HashMap<String, String>();
			button.put("action", null);

			if (mAlertAnswers.get(title) != null) {
				int whichButton = mAlertAnswers.get(title);
				button = mButtonsParams.get(whichButton);
			}
			setChangedAndNotifyObservers(button);
		}
	}
	
	/**
	 * Shows a short toast centred vertically, built from a layout holding the title and message.
	 * Toasts take no buttons, so observers are never notified from here.
	 */
	private void showToast(Context context, String title, String message){
		LayoutInflater factory = LayoutInflater.from(context);

        View v = factory.inflate(R.layout.tmcengine_toast_default, null);
        
        TextView tvTitle = (TextView) v.findViewById(R.id.toast_default_title);
        tvTitle.setText(title);
        
        TextView tvMessage = (TextView) v.findViewById(R.id.toast_default_message);
        tvMessage.setText(message);
        
        // The toast is tied to the application context, while its view is inflated from the
        // context passed in.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        // In test mode the toast is still built but never shown.
        if (!TMCAlertDefine.kTest)
        	toast.show();
	}
	
	/**
     * Adapter for the Custom Dialog list
     */
    private class DialogCustomListAdapter extends ArrayAdapter<String> {

        private Context mContext;

        public DialogCustomListAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        /**
         * Reuses a recycled row view when one is offered and inflates the item layout only
         * otherwise. It then writes the label at this position into the row's title view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater viewInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = viewInflater.inflate(TMCAlertDefine.kCustomDialogListItemLayout, null);
            }

            String buttonText = getItem(position);
            TextView title = (TextView) view.findViewById(TMCAlertDefine.kCustomDialogListItemTitle);
            title.setText(buttonText);

            return view;
        }

    }
      
    /**
     * Handles a row click in a legacy dialog: it maps the row to its button, closes the dialog,
     * then notifies observers.
     */
    private class AlertClickListener implements AdapterView.OnItemClickListener {

		// The buttons and the dialog of this listener's own dialog, as a newer one replaces the fields.
		private final ArrayList<Map<String, String>> mButtons = mButtonsParams;
		private AlertDialog mDialog;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position is the clicked row. Rows were added in the order of mButtons, so
			// the position maps back to that button's parameter map.
			Map<String, String> button = mButtons.get(position);
			// The dialog is dismissed before observers run, so they never see it still open.
			if (mDialog != null) {
	        	mDialog.dismiss();
	        }
			setChangedAndNotifyObservers(button);
		}
    	
    }
}
