package nl.solnonia.mijnassistent;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity;
import com.velvira.tmc_notificationpanel.model.MessageModel;

import java.util.Date;
import java.util.Observable;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.manager.ClientUpdateManager;
import nl.solnonia.mijnassistent.model.ClientModel;

/**
 * This activity is responsible for editing and sending the changed client data.
 */
public class EditMyInfoActivity extends SolnoNiaBaseActivity implements TextView.OnEditorActionListener,
		View.OnClickListener {

	/**
	 * First name field
	 */
	private EditText editTextFirstName;
	/**
	 * Prepositions field
	 */
	private EditText editTextInfix;
	/**
	 * Last name field
	 */
	private EditText editTextLastName;
	/**
	 * Phone number field
	 */
	private EditText editTextPhone;
	/**
	 * Male gender button.
	 */
	private Button buttonMale;
	/**
	 * Female gender button.
	 */
	private Button buttonFemale;

	/**
	 * This method is called when the activity is created. In this method we
	 * initiate the fields and button listeners. We also add an editor action
	 * listener to enable the user to send with the keyboard send action.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_my_info);
		editTextFirstName = (EditText) findViewById(R.id.edit_my_data_firstname_edittext);
		editTextInfix = (EditText) findViewById(R.id.edit_my_data_Infix_edittext);
		editTextLastName = (EditText) findViewById(R.id.edit_my_data_lastname_edittext);
		editTextPhone = (EditText) findViewById(R.id.edit_my_data_phone_edittext);
		buttonMale = (Button) findViewById(R.id.edit_my_data_genderMale_button);
		buttonFemale = (Button) findViewById(R.id.edit_my_data_genderFemale_button);

		buttonMale.setOnClickListener(this);
		buttonFemale.setOnClickListener(this);

		// Male is the default selection. initializeViews may switch it to female.
		buttonMale.setSelected(true);

		// Enable user to send via action listener on the keyboard.
		editTextPhone.setOnEditorActionListener(this);

		// This must run after the click listeners are set, because the female selection goes
		// through performClick and onClick.
		initializeViews();
	}

	/**
	 * Overriding finish method to use animations when finishing this activity.
	 */
	@Override
	public void finish() {
		// When hiding this view, we need to make sure we also remove the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Any view's window token identifies the window. The keyboard is hidden before the
	    // activity finishes.
	    imm.hideSoftInputFromWindow(findViewById(R.id.edit_my_data_firstname_edittext).getWindowToken(), 0);
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * OnClick method for closing the activity.
	 * 
	 * @param v
	 */
	public void cancelPressed(View v) {
		finish();
	}

	/**
	 * Upon clicking the send button, we will collect all the data from the
	 * views and send it to the ClientUpdateManager. The ClientUpdateManager is responsible
	 * for handling the data.
	 * 
	 * @param v
	 */
	public void sendPressed(final View v) {
		// Go into the loading mode
		findViewById(R.id.edit_my_data_loading_layout).setVisibility(View.VISIBLE);

		// Add current activity as update listener.
		ClientUpdateManager.getSharedInstance(this).addObserver(this);

		// Gender is taken from the button state: male when selected, otherwise woman.
		ClientUpdateManager.getSharedInstance(this).updateClientInfo(editTextFirstName.getText().toString(),
				editTextInfix.getText().toString(), editTextLastName.getText().toString(),
				editTextPhone.getText().toString(),
				(buttonMale.isSelected()) ? SolnoNiaDefine.kSolnoNiaGenderMan : SolnoNiaDefine.kSolnoNiaGenderWoman);
	}

	/**
	 * When the user presses the "send" button on the keyboard, we still want to
	 * perform the click action on "send".
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false lets the IME's default handling still run after sendPressed.
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			this.sendPressed(v);
		}
		return handled;
	}

	/**
	 * Defines what happens when click on one of the two buttons. Only one of
	 * the two buttons can be selected at once.
	 */
	@Override
	public void onClick(View v) {
		// Select the clicked button and deselect the other one.
		if (v == buttonMale) {
			// Any view other than the male button is treated as the female button. This keeps
			// exactly one of the two selected.
			buttonMale.setSelected(true);
			buttonFemale.setSelected(false);
		}
		else {
			buttonFemale.setSelected(true);
			buttonMale.setSelected(false);
		}
	}

	/**
	 * This method is called when an update is available from the ClientUpdateManager. On success we
	 * store the data and go back to the previous activity. If error, we
	 * show an error message with some more information.
	 */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		// We need to update as soon as possible, but not when the activity is going to be finished.
		if (!isFinishing() && observable instanceof ClientUpdateManager) {
			// Observer callbacks may arrive off the main thread, so all view work is posted to the
			// UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checking the state of the update manager.
					if (ClientUpdateManager.getSharedInstance(EditMyInfoActivity.this).getState() == ClientUpdateManager.ClientUpdateManagerState.CLIENTUPDATE_MANAGER_SUCCESS) {
						// Getting client object, a new one when none is stored yet
						ClientModel clientModel = ClientModel.loadClientModelObject(EditMyInfoActivity.this);
						if (clientModel == null) {
							clientModel = new ClientModel();
						}
						// Updating models fields
						clientModel.setFirstName(editTextFirstName.getText().toString());
						// The local model is written only after the server reports success. The
						// stored data therefore never gets ahead of the server.
						clientModel.setInfix(editTextInfix.getText().toString());
						clientModel.setLastName(editTextLastName.getText().toString());
						clientModel.setPhoneNumber(editTextPhone.getText().toString());
						clientModel.setGender((buttonMale.isSelected()) ? SolnoNiaDefine.kSolnoNiaGenderMan
								: SolnoNiaDefine.kSolnoNiaGenderWoman);
						// States the data changed date
						clientModel.setUpdated(new Date());

						// Store the model locally.
						ClientModel.saveClientModelObject(clientModel, EditMyInfoActivity.this);

						// Return to the previous activity
						finish();
					}
					else {
						String messageToShow;
						// An empty server message falls back to the generic failure text.
						if (!ClientUpdateManager.getSharedInstance(EditMyInfoActivity.this).getLastServerMessage()
								.equalsIgnoreCase("")) {
							messageToShow = ClientUpdateManager.getSharedInstance(EditMyInfoActivity.this)
									.getLastServerMessage();
						}
						else {
							messageToShow = getString(R.string.edit_my_data_sending_failed);
						}

						showMessage(new MessageModel(null, messageToShow,
								TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeError));
					}

					// The loading overlay is removed after both success and failure.
					findViewById(R.id.edit_my_data_loading_layout).setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Here all the views are given information from the stored client object.
	 */
	private void initializeViews() {
		// Add the data that is already provided to the textfields.
		ClientModel clientModel = ClientModel.loadClientModelObject(this);
		if (clientModel != null) {
			if (clientModel.getFirstName() != null)
				editTextFirstName.setText(clientModel.getFirstName());
			if (clientModel.getInfix() != null)
				editTextInfix.setText(clientModel.getInfix());
			if (clientModel.getLastName() != null)
				editTextLastName.setText(clientModel.getLastName());
			if (clientModel.getPhoneNumber() != null)
				editTextPhone.setText(clientModel.getPhoneNumber());
			if (clientModel.getGender() != null)
				if (clientModel.getGender().equalsIgnoreCase(SolnoNiaDefine.kSolnoNiaGenderWoman)) {
					// Only the woman value changes the selection. Any other stored gender keeps
					// the male default.
					buttonFemale.performClick();
				}
		}
	}

}
