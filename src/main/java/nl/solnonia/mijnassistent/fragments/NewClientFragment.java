/*
 * Registers a new client from an email address and postal code. The submit listener locks the
 * inputs, normalises the postal code and, 100 ms later, asks the shared RegisterManager to
 * register. That manager is observed from view creation onward. Its notification hides the loading
 * layout. On success with a non-empty session token, it saves a ClientModel, refreshes the main
 * activity's no-client-data screen and observes SessionManager for one session check. Focus
 * listeners hide the central layout and lock the menu while an input has focus, and the two hidden
 * fields undo this. Observer work that touches views is posted with runOnUiThread, so it runs on
 * the main thread whichever thread notifies.
 */
package nl.solnonia.mijnassistent.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity.TMCMessageType;
import com.velvira.tmc_notificationpanel.model.MessageModel;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.MainActivity;
import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.manager.RegisterManager;
import nl.solnonia.mijnassistent.manager.SessionManager;
import nl.solnonia.mijnassistent.model.ClientModel;

public class NewClientFragment extends SolnoNiaFragment implements Observer {
	
	private	RelativeLayout	relativeLayoutCentral;
	private	TextView		textviewSubmit;
	private	EditText		editTextMail;
	private	EditText		editTextPostalCode;
	/**
	 * The two hidden fields act as focus targets: gaining or losing their focus restores the
	 * central layout and menu and hides the keyboard. backWasPressedAtActivity moves focus to
	 * editTextEmpty2 for this reason.
	 */
	private	EditText		editTextEmpty1;
	private	EditText		editTextEmpty2;
    private ImageView 		imageviewMenuOpen;

	/**
	 * The shared RegisterManager is observed from onCreateView until onDestroy. update tells its
	 * notifications apart from SessionManager's by comparing against this reference.
	 */
	private	RegisterManager	usingRegisterManager;
	
	public static final String TAG = NewClientFragment.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_newclient, container, false);
		
		this.textviewSubmit			= (TextView) v.findViewById(R.id.textview_submit);
		this.editTextMail			= (EditText) v.findViewById(R.id.edittext_email);
		this.editTextPostalCode		= (EditText) v.findViewById(R.id.edittext_postalcode);
		this.editTextEmpty1			= (EditText) v.findViewById(R.id.edittext_hidden1);
		this.editTextEmpty2			= (EditText) v.findViewById(R.id.edittext_hidden2);
		this.relativeLayoutCentral	= (RelativeLayout) v.findViewById(R.id.relativelayout_central);
		
		this.imageviewMenuOpen		= (ImageView) v.findViewById(R.id.imageview_menu_open);
		this.imageviewMenuOpen.setOnClickListener(new SolnoNiaFragment.OpenMenuOnClickListener());
		
		this.editTextMail.setOnFocusChangeListener(new NewClientFocusChangeListener());
		this.editTextPostalCode.setOnFocusChangeListener(new NewClientFocusChangeListener());
		
		this.editTextEmpty1.setOnFocusChangeListener(new EmptyEditTextFocusChangeListener());
		this.editTextEmpty2.setOnFocusChangeListener(new EmptyEditTextFocusChangeListener());
		
		this.textviewSubmit.setOnClickListener(new SubmitOnClickListener());
		
		this.usingRegisterManager = RegisterManager.getSharedInstance(this.getActivity());;
		// java.util.Observable skips an observer already registered, so a recreated view does not
		// register this fragment twice.
		this.usingRegisterManager.addObserver(this);
		
		return v;
	}

	@Override
	public String getTAG() {
		return TAG;
	}

	/**
	 * Deregister as an observer, also of a session check still running
	 */
	@Override
	public void onDestroy() {
		this.usingRegisterManager.deleteObserver(this);
		// Calling deleteObserver for an observer that is not registered does nothing, so this is
		// harmless when no session check was started.
		SessionManager.getSharedInstance(this.getActivity()).deleteObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Undoes what NewClientFocusChangeListener sets. Moving focus to the hidden field also fires
	 * EmptyEditTextFocusChangeListener, which hides the keyboard as well.
	 */
	public void backWasPressedAtActivity() {
		this.enableDragging(true);
		this.imageviewMenuOpen.setEnabled(true);
		this.relativeLayoutCentral.setVisibility(View.VISIBLE);
		this.editTextEmpty2.requestFocus();
	}
	
	private class EmptyEditTextFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			enableDragging(true);
			imageviewMenuOpen.setEnabled(true);
			relativeLayoutCentral.setVisibility(View.VISIBLE);
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		
	}
	
	private class NewClientFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// Acts only on gaining focus. Moving focus from one input to the other keeps the
			// layout hidden; only a hidden field or a back press brings it back.
			if (hasFocus) {
				enableDragging(false);
				imageviewMenuOpen.setEnabled(false);
				relativeLayoutCentral.setVisibility(View.INVISIBLE);
			}
			
		}
		
	}
	
	private class SubmitOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// The loading layout is looked up in the activity, not in this fragment's view. update
			// sets it back to GONE once the register manager reports.
			NewClientFragment.this.getActivity().findViewById(R.id.new_client_loading_layout).setVisibility(View.VISIBLE);
			
			// The inputs and button stay disabled until enableSubmitAtMainThread runs, either
			// after an error or after the session check. This keeps a second request from starting
			// while one is pending.
			editTextMail.setEnabled(false);
			editTextPostalCode.setEnabled(false);
			v.setEnabled(false);
			
			final String enteredEmail = editTextMail.getText().toString();
			
			// Spaces are removed and the text is upper-cased, so " 1234 ab" becomes "1234AB". It
			// is written back into the field because handleRegisterManagerResponse later reads the
			// postal code from the field, not from this local.
			final String enteredPostalCode = editTextPostalCode.getText().toString().replaceAll(" ", "").toUpperCase(Locale.getDefault());
			editTextPostalCode.setText(enteredPostalCode);
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// postDelayed runs the Runnable on the main thread 100 ms after the click, with the
			// email and postal code captured at click time.
			v.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					enableDragging(false);
					usingRegisterManager.registerNewUser(enteredEmail, enteredPostalCode);	
				}
				
			}, 100);
			
			
		}
		
	}

	/**
	 * Observer for the RegisterManager and the SessionManager
	 */
	@Override
	public void update(Observable observable, Object data) {
		
		// RegisterManager is matched by identity with the field, SessionManager by type.
		if (usingRegisterManager == observable) {
			// If the registermanager is finished, hide the loading screen.
			if (canUseGetActivity()) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Make sure the menu's are enabled again.
						enableDragging(true);
						
						getActivity().findViewById(R.id.new_client_loading_layout).setVisibility(View.GONE);
					}
				});
			}
			

			// Runs on the notifying thread, outside the runOnUiThread block above, so its view
			// updates are posted separately.
			handleRegisterManagerResponse(usingRegisterManager);
		} else if (observable instanceof SessionManager) {
			// The session observer is one-shot. It is removed on the first SessionManager
			// notification, so later session events reach this fragment only after another
			// successful registration.
			SessionManager.getSharedInstance(this.getActivity()).deleteObserver(this);
			enableSubmitAtMainThread();
			
			handleSessionManagerFinished();
		}
		
	}
	
	/**
	 * Handle when the register mananger is done. Then with the ServerMessage of the RegisterManager, show feedback to the user. When RegisterManagerState = SUCCES, it sends a sessiontoken to the SessionManager.
	 * @param registerManager the RegisterMananger.
	 */
	private void handleRegisterManagerResponse(RegisterManager registerManager) {
		// Only the ERROR and SUCCEED states are handled; any other state does nothing here.
		switch (this.usingRegisterManager.getState()) {
			case REGISTER_MANAGER_ERROR:
				showErrorWithMessageAtMainThread(this.usingRegisterManager.getServerMessage(), TMCMessageType.TMCMessageTypeError);
				enableSubmitAtMainThread();
				break;
			case REGISTER_MANAGER_SUCCEED:
				// A success without a session token, or with an empty one, is handled like an
				// error: the server message is shown and the inputs are re-enabled.
				if (this.usingRegisterManager.getSessionToken() != null && !this.usingRegisterManager.getSessionToken().equalsIgnoreCase("")) {
					// Make a new clientmodel with the email and postalcode.
					ClientModel clientModel = new ClientModel();
					// The email doubles as the client ID. Both values come from the disabled
					// fields, which hold the text as it was submitted.
					clientModel.setID(this.editTextMail.getText().toString());
					clientModel.setEmail(this.editTextMail.getText().toString());
					clientModel.setPostalCode(this.editTextPostalCode.getText().toString());
					
					// Save the client data.
					ClientModel.saveClientModelObject(clientModel, this.getActivity());
					
					// Update the noclientdata screen.
					if (canUseGetActivity()) {
						// The host must be a MainActivity for this cast.
						MainActivity activity = (MainActivity) getActivity();
						activity.updateNoClientDataScreen();
					}
					
					// Observe the sessionmanager for feedback from the server.
	    			SessionManager.getSharedInstance(this.getActivity()).addObserver(this);
	    			// Send the sessiontoken to the sessionmanager.
	    			SessionManager.getSharedInstance(getActivity()).checkNewSession(registerManager.getSessionToken());
				} else {
					showErrorWithMessageAtMainThread(this.usingRegisterManager.getServerMessage(), TMCMessageType.TMCMessageTypeError);
					enableSubmitAtMainThread();
				}
				break;
		}
	}
	
	/**
	 * When the sessionmanager gives feedback to the user.
	 */
	private void handleSessionManagerFinished() {
		if (canUseGetActivity()) {
			switch (SessionManager.getSharedInstance(getActivity()).getState()) {
				// Only the non-verified state gives feedback. It shows the verification-mail text
				// as a success message; other states show nothing.
				case SESSION_MANAGER_NONVERIFIED:
					showErrorWithMessageAtMainThread(getResources().getString(R.string._registration_view_verification_mail_sent), TMCMessageType.TMCMessageTypeSucces);
					break;
			}
		}
	}
	
	/**
	 * Show an message at the mainthread.
	 * @param message String. The message that will be shown.
	 * @param messageType TMCMessageType. The messagetype, success, error, info
	 */
	private void showErrorWithMessageAtMainThread(final String message, final TMCMessageType messageType) {
		// When canUseGetActivity is false the message is dropped without being shown.
		if (canUseGetActivity()) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showErrorWithMessage(message, messageType);
				}
			});
		}
	}
	
	/**
	 * Enable the input fields and the submit button at the mainthread
	 */
	private void enableSubmitAtMainThread() {
		// The only path that re-enables the inputs locked by the submit listener.
		if (canUseGetActivity()) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					editTextMail.setEnabled(true);
					editTextPostalCode.setEnabled(true);
					textviewSubmit.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * A null or empty server message falls back to the generic error text. The host activity must
	 * be a SolnoNiaBaseActivity.
	 */
	private void showErrorWithMessage(String message, TMCMessageType messageType) {
		String messageToShow = message;
		
		if (messageToShow == null || messageToShow.equalsIgnoreCase("")) {
			messageToShow = this.getActivity().getResources().getString(R.string.new_client_generic_error_message);
		}
		
		SolnoNiaBaseActivity solnoNiaActivity = (SolnoNiaBaseActivity) getActivity();
		solnoNiaActivity.showMessage(new MessageModel("", messageToShow, messageType));
	}

}
