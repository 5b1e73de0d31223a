/*
 * Shows the client's name, phone number and email from the stored ClientModel. It reloads them on
 * every resume and whenever ClientManager notifies its observers. EditMyInfoActivity opens when
 * the user taps edit, or on a notification when no user-entered data is stored and the manager is
 * not loading.
 */
package nl.solnonia.mijnassistent.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.EditMyInfoActivity;
import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.manager.ClientManager;
import nl.solnonia.mijnassistent.model.ClientModel;

public class MyDataFragment extends SolnoNiaFragment implements Observer {

	public static final String TAG = MyDataFragment.class.getSimpleName();
	
	private EditText mEditTextClientName;
	private EditText mEditTextClientPhone;
	private TextView mTextViewEmail;
  private ImageView mImageViewMenu;
  
  private ClientManager mClientManager;
  private ClientModel mClientModel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_mydata, container, false);

		mEditTextClientName = (EditText) v.findViewById(R.id.my_data_edittext_name);
		mEditTextClientPhone = (EditText) v.findViewById(R.id.my_data_edittext_phone);
		mTextViewEmail = (TextView) v.findViewById(R.id.my_data_textview_email);
		
		v.findViewById(R.id.my_data_edit_textview).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivitySkipBackgroundCheck(new Intent(getActivity(), EditMyInfoActivity.class));
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		mImageViewMenu = (ImageView) v.findViewById(R.id.my_data_menu_imageview);
		mImageViewMenu.setOnClickListener(new OpenMenuOnClickListener());
    
    // The observer is added before the request, so the notification that follows is received. It
    // is removed again in onDestroy().
    mClientManager = ClientManager.getSharedInstance(getActivity());
    mClientManager.addObserver(this);
    mClientManager.getNewClientInformation(false);
		
		return v;
	}

  @Override
  public void onDestroy() {
    mClientManager.deleteObserver(this);
    super.onDestroy();
  }

  @Override
	public void onResume() {
		super.onResume();

    // Reloading from storage on every resume shows edits made in EditMyInfoActivity on return.
    mClientModel = ClientModel.loadClientModelObject(getActivity());
    updateScreen();
	}
	
	@Override
	public String getTAG() {
		return TAG;
	}

	/**
	 * Joins the non-empty name parts with spaces and adds "Dhr. " or "Mevr. " by gender. For
	 * example, man with first, infix and last gives "Dhr. first infix last". A null model leaves
	 * the fields as they are.
	 */
	private void updateScreen() {
		if (mClientModel != null) {
			String strClientName = "";
			if (mClientModel.getFirstName() != null && mClientModel.getFirstName().length() > 0) {
				strClientName = strClientName.concat(mClientModel.getFirstName()).concat(" ");
			}
			if (mClientModel.getInfix() != null && mClientModel.getInfix().length() > 0) {
				strClientName = strClientName.concat(mClientModel.getInfix()).concat(" ");
			}
			if (mClientModel.getLastName() != null && mClientModel.getLastName().length() > 0) {
				strClientName = strClientName.concat(mClientModel.getLastName());
			}
			if (strClientName.length() > 0) {
				String strFinalName = strClientName;
				if (mClientModel.getGender() != null) {
					if (mClientModel.getGender().equalsIgnoreCase(SolnoNiaDefine.kSolnoNiaGenderMan)) {
						strFinalName = "Dhr. ".concat(strClientName);
					} else if (mClientModel.getGender().equalsIgnoreCase(SolnoNiaDefine.kSolnoNiaGenderWoman)) {
						strFinalName = "Mevr. ".concat(strClientName);
					}
				}
				mEditTextClientName.setText(strFinalName);
			} else{
				mEditTextClientName.setText("");
			}
			if (mClientModel.getPhoneNumber() != null && mClientModel.getPhoneNumber().length() > 0) {
				mEditTextClientPhone.setText(mClientModel.getPhoneNumber());
			} else {
				mEditTextClientPhone.setText("");
			}
			if (mClientModel.getEmail() != null && mClientModel.getEmail().length() > 0) {
				mTextViewEmail.setText(mClientModel.getEmail());
			} else {
				mTextViewEmail.setText("");
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		
		// Nothing happens once the fragment is detached or the activity is finishing. The screen
		// update is passed to runOnUiThread so the views are changed on the main thread.
		if (observable instanceof ClientManager && canUseGetActivity() == true) {
      mClientModel = ClientModel.loadClientModelObject(getActivity());
      // The isLoading() check keeps the editor from opening while client data is still being
      // fetched.
      if ((mClientModel == null || mClientModel.hasUserEnteredData() == false)
          && ClientManager.getSharedInstance(getActivity()).isLoading() == false) {
				startActivitySkipBackgroundCheck(new Intent(getActivity(), EditMyInfoActivity.class));
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			
			getActivity().runOnUiThread(new UpdateUIRunnable());
		}
		
	}
	
	private class UpdateUIRunnable implements Runnable {
		@Override
		public void run() {
			updateScreen();
		}
	}
	
}
