package nl.solnonia.mijnassistent.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.velvira.framework.analytics.TMCAnalytics;
import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import nl.solnonia.mijnassistent.AppointmentActivity;
import nl.solnonia.mijnassistent.SolnoNiaApplication;
import nl.solnonia.mijnassistent.MessagesActivity;
import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.manager.AssistantManager;
import nl.solnonia.mijnassistent.manager.CampaignManager;
import nl.solnonia.mijnassistent.manager.MessageManager;
import nl.solnonia.mijnassistent.manager.SessionManager;
import nl.solnonia.mijnassistent.model.AssistantModel;
import nl.solnonia.mijnassistent.model.BalloonCampaignModel;
import nl.solnonia.mijnassistent.model.BaseCampaignModel;
import nl.solnonia.mijnassistent.model.CampaignModel;
import nl.solnonia.mijnassistent.model.ClientModel;
import nl.solnonia.mijnassistent.model.MessageModel;

/**
 * Shows the assistant, the campaign buttons and the messages badge, and observes the message,
 * campaign and assistant managers. Manager notifications may arrive off the main thread, so every
 * view change is posted with runOnUiThread.
 */
public class PRAFragment extends SolnoNiaFragment implements Observer  {

	final public static String TAG = PRAFragment.class.getSimpleName();
	/**
	 * Period of the loading-text timer in milliseconds. With four dot states, one full cycle takes
	 * 4 × 300 = 1200 ms.
	 */
	final private int kTimerExecutionTime = 300;

	private TextView mButtonCall;
	private TextView mButtonAppointment;
	private TextView mButtonEmail;
	private TextView mTextviewAssitanceName;
	private ImageView mImageviewAssistant;
	private ImageView mImageviewCampaign;
	private ImageView mImageviewBalloonCampaign;
	private AssistantModel mCurrentAssistant;

	private View mViewPRAMessagesButton;
	private TextView mTextViewPRAMessagesBadge;
	private Animation mAnimationBadge;

	private RelativeLayout.LayoutParams mLayoutParamsBadgeBig,
	mLayoutParamsBadgeSmall;
	
	private OpenCampaignOnClickListener campaignClickListener = new OpenCampaignOnClickListener();
	private OpenCampaignOnClickListener balloonCampaignClickListener = new OpenCampaignOnClickListener();

	
	private Timer mCurrentTimer;
	private int mLoadingStepCounter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pra, container, false);

		mButtonCall = (TextView) v.findViewById(R.id.pra_button_call);
		mButtonAppointment = (TextView) v.findViewById(R.id.pra_button_appointment);
		mButtonEmail= (TextView) v.findViewById(R.id.pra_button_email);
		mTextviewAssitanceName = (TextView) v.findViewById(R.id.pra_textview_assistant_name);
		mImageviewAssistant = (ImageView) v.findViewById(R.id.pra_imageview_assistant);
		mImageviewCampaign = (ImageView) v.findViewById(R.id.imageview_campaign);
		mImageviewBalloonCampaign = (ImageView) v.findViewById(R.id.pra_imageview_balloon_campaign);
		
		mViewPRAMessagesButton = v.findViewById(R.id.pra_messages_relativeLayout);
		mTextViewPRAMessagesBadge = (TextView) v.findViewById(R.id.pra_messages_envelope_badge);
		// The small layout params come from the layout XML. The big ones copy their size and
		// placement rules and add a right margin for two-digit counts.
		mLayoutParamsBadgeSmall = (RelativeLayout.LayoutParams) mTextViewPRAMessagesBadge.getLayoutParams();
		mLayoutParamsBadgeBig = new RelativeLayout.LayoutParams(
				mLayoutParamsBadgeSmall.width, mLayoutParamsBadgeSmall.height);

		// getRules() is indexed by rule verb, so copying index by index keeps every anchor. A
		// value of 0 leaves that verb unset.
		int[] rules = mLayoutParamsBadgeSmall.getRules();
		for (int ruleKey = 0; ruleKey < rules.length; ruleKey++) {
			mLayoutParamsBadgeBig.addRule(ruleKey, rules[ruleKey]);
		}
		mLayoutParamsBadgeBig.setMargins(0, 0, (int) getResources().getDimension(R.dimen.PRA_messages_badge_big_margin), 0);

		ImageView imageviewMenuOpen = (ImageView) v.findViewById(R.id.imageview_menu_open);
		imageviewMenuOpen.setOnClickListener(new OpenMenuOnClickListener());

		mAnimationBadge = AnimationUtils.loadAnimation(getActivity(), R.anim.badge_grow);


		// Runs before the observers are registered, so the badge reflects the current messages
		// even if no notification follows.
		checkAndShowMessages();
		
		mButtonCall.setOnClickListener(new CallOnClickListener());
		mButtonAppointment.setOnClickListener(new AppointmentOnClickListener());
		mButtonEmail.setOnClickListener(new MailOnClickListener());
		mImageviewCampaign.setOnClickListener(campaignClickListener);
		mImageviewBalloonCampaign.setOnClickListener(balloonCampaignClickListener);
		
		mViewPRAMessagesButton.setOnClickListener(new OpenMessagesOnClickListener());
		
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without telephony cannot dial, so the call button is removed instead of
		// disabled.
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
			mButtonCall.setVisibility(View.GONE);
		}
		
		// Register observers
		MessageManager.getSharedInstance(getActivity()).addObserver(this);
		CampaignManager.getSharedInstance(getActivity()).addObserver(this);
		AssistantManager.getSharedInstance(getActivity()).addObserver(this);

		// Called after the observers are registered, so the result of this refresh reaches
		// update().
		refreshPRAInfo();

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Campaigns can change while the fragment is in the background, so the buttons are
		// re-checked on every resume.
		checkCampaignsButton();
	}

	@Override
	public void onDestroyView() {
		// Undoes the registration and the loading timer of onCreateView, which starts both again
		MessageManager.getSharedInstance(getActivity()).deleteObserver(this);
		CampaignManager.getSharedInstance(getActivity()).deleteObserver(this);
		AssistantManager.getSharedInstance(getActivity()).deleteObserver(this);
		if(mCurrentTimer != null){
			mCurrentTimer.cancel();
			mCurrentTimer = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public String getTAG() {
		return TAG;
	}

	private void refreshPRAInfo() {
		Log.d("refreshPRAInfo", "Refreshing PRA info from the server");
		// Show loading info if there's not a current assistant
		if(mCurrentAssistant == null){
			// Animation
			animateLoadingText();
			// UI
			disableUIForEmptyAssistant();
		}

		AssistantManager.getSharedInstance(getActivity()).refreshAssistantInfo();
	}



	private void disableUIForEmptyAssistant() {
		mButtonAppointment.setEnabled(false);
		mButtonCall.setEnabled(false);
		mButtonEmail.setEnabled(false);
	}
	
	private void enableButtons() {
		mButtonAppointment.setEnabled(true);
		mButtonCall.setEnabled(true);
		mButtonEmail.setEnabled(true);
	}

	private void refreshAssistantInterface() {

		// Stopping the timer keeps the loading dots from overwriting the final text. Clearing the
		// field also makes pending UpdatingTextRunnables skip their write and lets
		// animateLoadingText start a new timer.
		if(mCurrentTimer != null){
			mCurrentTimer.cancel();
			mCurrentTimer = null;
		}

		// Refresh the UI
		if(mCurrentAssistant == null){
			// No Asistant available
			mTextviewAssitanceName.setText(getActivity().getString(R.string.pra_screen_error_loading_PRA_assistance_name));
			// Without an assistant, the name label becomes a tap-to-retry control. It is cleared
			// again once an assistant arrives.
			mTextviewAssitanceName.setOnClickListener(new RefreshOnClickListener());
			
			disableUIForEmptyAssistant();
		}
		else{
			// Assistant not empty
			mTextviewAssitanceName.setOnClickListener(null);
			
			// Set the name
			mTextviewAssitanceName.setText(mCurrentAssistant.getName());

			// Set the buttons texts
			mButtonCall.setText(getActivity().getString(R.string.pra_screen_call)+" "+mCurrentAssistant.getName());
			mButtonEmail.setText(getActivity().getString(R.string.pra_screen_mail)+" "+mCurrentAssistant.getName());

			// Assistant picture
			Picasso.with(getActivity()).load(mCurrentAssistant.getImageURL()).resize(getResources().getDimensionPixelSize(R.dimen.PRA_assistant_picture_size), getResources().getDimensionPixelSize(R.dimen.PRA_assistant_picture_size)).centerCrop().placeholder(R.drawable.photo_loading).into(mImageviewAssistant, new Callback() {
				@Override
				public void onSuccess() {
					Log.d("Picasso" ,"Picasso succeed downloading image");
				}

				@Override
				public void onError() {
					Log.d("Picasso" ,"Picasso FAILED downloading image");
					// On a failed download the placeholder is set again, so no broken or stale
					// photo remains.
					mImageviewAssistant.setImageResource(R.drawable.photo_loading);
				}
			});

			
			enableButtons();
		}
	}
	
	private void checkCampaignsButton() {
		CampaignModel normalCampaignModel = CampaignManager.getSharedInstance(getActivity()).getActiveCampaign();
		BalloonCampaignModel balloonCampaignModel = CampaignManager.getSharedInstance(getActivity()).getActiveBalloonCampaign();
		
		// Campaign image button
		if(normalCampaignModel == null){
			mImageviewCampaign.setVisibility(View.GONE);
		}
		else{
			campaignClickListener.campaignToShow = normalCampaignModel;
			mImageviewCampaign.setVisibility(View.VISIBLE);
			
			// Icon
			String campaignIconString = normalCampaignModel.getCampaignIcon();
			Resources resources = getActivity().getResources();
			// The campaign icon names a drawable resource. getIdentifier returns 0 when no such
			// drawable exists, and a null name is mapped to "" so it also ends at the placeholder.
			int id = resources.getIdentifier((campaignIconString != null ? campaignIconString : ""), "drawable", getActivity().getPackageName());
			if(id != 0){
				mImageviewCampaign.setImageResource(id);
			}
			else{
				mImageviewCampaign.setImageResource(R.drawable.campaign_icon_placeholder);
			}
		}
		
		// Balloon image button
		if(mImageviewBalloonCampaign != null){
			if(balloonCampaignModel == null){
				mImageviewBalloonCampaign.setVisibility(View.GONE);
			}
			else{
				balloonCampaignClickListener.campaignToShow = balloonCampaignModel;
				// Stays hidden until the balloon image has loaded
				mImageviewBalloonCampaign.setVisibility(View.GONE);
				
				// Icon
				Picasso.with(getActivity()).load(balloonCampaignModel.getCampaignBalloonURL()).placeholder(null).into(mImageviewBalloonCampaign, new Callback() {
					@Override
					public void onSuccess() {
						// The callback can fire after the fragment has left its activity, so the
						// activity is checked before use.
						if(canUseGetActivity()){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mImageviewBalloonCampaign.setVisibility(View.VISIBLE);	
								}
							});
						}
					}

					@Override
					public void onError() {
						
					}
				});
			}
		}
	}

	private void checkAndShowMessages() {
		if(canUseGetActivity() && mTextViewPRAMessagesBadge != null){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					List<MessageModel> msgArray = MessageManager.getSharedInstance(getActivity()).getAllMessages();
					// A null or empty message list disables the messages button and hides the
					// badge.
					if (msgArray != null && msgArray.size() > 0) {
						mViewPRAMessagesButton.setEnabled(true);
						mViewPRAMessagesButton.setClickable(true);
						int amountOfUnreadMsg = MessageManager.getSharedInstance(getActivity()).getAmountOfUnreadMessages();
						if (amountOfUnreadMsg > 0) {
							String valueOfBadgeLabelBefore = mTextViewPRAMessagesBadge.getText().toString();

							mTextViewPRAMessagesBadge.setVisibility(View.VISIBLE);
							// Ten or more unread messages need two digits, so the wider badge and
							// its margin are used.
							if(amountOfUnreadMsg>=10){
								mTextViewPRAMessagesBadge.setBackgroundResource(R.drawable.badge_big);
								mTextViewPRAMessagesBadge.setLayoutParams(mLayoutParamsBadgeBig);
							}
							else{
								mTextViewPRAMessagesBadge.setBackgroundResource(R.drawable.badge);
								mTextViewPRAMessagesBadge.setLayoutParams(mLayoutParamsBadgeSmall);
							}

							// The count is capped. For example, 150 unread shows "99" and 7 unread
							// shows "7" on the small badge.
							if (amountOfUnreadMsg >= 99) {
								mTextViewPRAMessagesBadge.setText("" + 99);
							} else {
								mTextViewPRAMessagesBadge.setText("" + amountOfUnreadMsg);
							}

							// The grow animation only plays when the shown number changes, so
							// repeated notifications with the same count stay still.
							if (!mTextViewPRAMessagesBadge.getText().toString().equalsIgnoreCase(valueOfBadgeLabelBefore)) {
								mTextViewPRAMessagesBadge.startAnimation(mAnimationBadge);
							}

						}
						else {
							// The badge text is reset to the default, so the next positive count
							// differs from it and animates.
							mTextViewPRAMessagesBadge.setText(R.string.pra_messages_default_badge_amount);
							mTextViewPRAMessagesBadge.setVisibility(View.GONE);
						}

					} else {
						mViewPRAMessagesButton.setEnabled(false);
						mViewPRAMessagesButton.setClickable(false);
						mTextViewPRAMessagesBadge.setText(R.string.pra_messages_default_badge_amount);
						mTextViewPRAMessagesBadge.setVisibility(View.GONE);
					}

				}
			});
		}
	}

	private void animateLoadingText() {
		// Only one timer runs at a time. The counter restarts at 0, so the dots begin empty.
		if(mCurrentTimer == null){
			mLoadingStepCounter = 0;
			mCurrentTimer = new Timer();
			// Starts at once, then fires every 300 ms on the timer's own thread, which is why each
			// tick posts to the UI thread.
			mCurrentTimer.scheduleAtFixedRate(new UpdatingTextTimerTask(), 0, kTimerExecutionTime);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Dispatch by the class of the observed manager
		if (observable instanceof AssistantManager) {
			final  AssistantManager assistantManager = (AssistantManager) observable;
			handleAssistantManagerAtMainThread(assistantManager);
		} 
		else if (observable instanceof CampaignManager) {
			handleCampaignManagerAtMainThread();
		}
		else if (observable instanceof MessageManager) {
			checkAndShowMessages();
		}
		
	}

	private void handleAssistantManagerAtMainThread(final AssistantManager assistantManager) {
		if(canUseGetActivity())
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The error message is shown, but the assistant info is still read and the
					// interface still refreshed. A null result leads to the retry state.
					if(assistantManager.getState() == AssistantManager.AssistantManagerState.ASSISTANT_MANAGER_ERROR_NO_LOCAL){
						((SolnoNiaBaseActivity) getActivity()).showMessage(new com.velvira.tmc_notificationpanel.model.MessageModel("", getActivity().getResources().getString(R.string.pra_screen_error_loading_PRA), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeError));
					}

					mCurrentAssistant = assistantManager.getAssistantInfo();
					refreshAssistantInterface();
				}
			});
	}
	
	private void handleCampaignManagerAtMainThread() {		
		if(canUseGetActivity()){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					checkCampaignsButton();
				}
			});
		}
	}
	
	

	// Handler for the click events (buttons)

	private class CallOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// A missing or empty number gives a warning instead of opening the dialer.
			if(mCurrentAssistant != null && mCurrentAssistant.getPhoneNumber() != null && !mCurrentAssistant.getPhoneNumber().equalsIgnoreCase("")){
				TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class).trackEvent("PRA", "Bel PRA", "", "");
				
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + mCurrentAssistant.getPhoneNumber()));
				startActivitySkipBackgroundCheck(intent);
			}
			else{
				((SolnoNiaBaseActivity) getActivity()).showMessage(new com.velvira.tmc_notificationpanel.model.MessageModel("", getActivity().getResources().getString(R.string.pra_screen_cannot_call), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeWarning));
			}
		}
	}


	private class AppointmentOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The appointment screen opens only for a verified session whose client has entered
			// data. Every other session state gets the message below.
			switch (SessionManager.getSharedInstance(getActivity())
					.getState()) {
			case SESSION_MANAGER_VERIFIED:
			{
				ClientModel clientModel = ClientModel
						.loadClientModelObject(getActivity());
				if (clientModel == null || !clientModel.hasUserEnteredData()){
					((SolnoNiaBaseActivity) getActivity()).showMessage(new com.velvira.tmc_notificationpanel.model.MessageModel("", getActivity().getResources().getString(R.string.pra_screen_cannot_access_to_appointment_no_user_data_message), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeSucces));
				}
				else{
					TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class).trackEvent("PRA", "Maak afspraak met PRA", "", "");
					
					// User is Verified and have entered central data
					// Start Appointment Activity
					Intent intent = new Intent(getActivity(),
							AppointmentActivity.class);
					startActivitySkipBackgroundCheck(intent);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
			break;

			default:
				((SolnoNiaBaseActivity) getActivity()).showMessage(new com.velvira.tmc_notificationpanel.model.MessageModel("", getActivity().getResources().getString(R.string.pra_screen_cannot_access_to_appointment_message), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeSucces));
				break;
			}


		}
	}

	private class MailOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(mCurrentAssistant != null){
				TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class).trackEvent("PRA", "Stuur mail naar PRA", "", "");
				String bodyStructure = getActivity().getString(R.string.pra_screen_mail_body);
				// "%@" in the mail body template is replaced by the assistant's name.
				String body = bodyStructure.replace("%@", mCurrentAssistant.getName());
				String subject = getActivity().getResources().getString(R.string.pra_screen_mail_subject);
				String optionTitle = getActivity().getResources().getString(R.string.pra_screen_send_mail_option);
				String [] recipients = new String[]{mCurrentAssistant.getEmail(), ""};
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, recipients);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivitySkipBackgroundCheck(Intent.createChooser(intent, optionTitle));
			}
			else{
				((SolnoNiaBaseActivity) getActivity()).showMessage(new com.velvira.tmc_notificationpanel.model.MessageModel("", getActivity().getResources().getString(R.string.pra_screen_cannot_send_mail), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeWarning));

			}
		}
	}
	
	private class OpenCampaignOnClickListener implements View.OnClickListener{
		/**
		 * Assigned in checkCampaignsButton each time the matching campaign is shown.
		 */
		public BaseCampaignModel campaignToShow;
		
		@Override
		public void onClick(View v) {
			// openBrowser exists only on SolnoNiaBaseActivity, so other hosts ignore the click.
			if(getActivity() instanceof SolnoNiaBaseActivity){
				TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class).trackEvent("Campagnes", "Open reclame campagne", "", "");
				((SolnoNiaBaseActivity) getActivity()).openBrowser(campaignToShow, true);				
			}
		}
	}

	private class OpenMessagesOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(getActivity(), MessagesActivity.class);
			myIntent.putExtra(MessagesActivity.MESSAGES_OPENED_FROM_PRA_SCREEN_KEY, true);
			startActivitySkipBackgroundCheck(myIntent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private class RefreshOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Log.d("RefreshOnClickListener", "RefreshOnClickListener");
			
			refreshPRAInfo();
		}
	}

	private class UpdatingTextTimerTask extends TimerTask{

		@Override
		public void run() {
			// The current counter value is handed to the runnable before incrementing, so each
			// tick renders its own step even if ticks queue up.
			if(canUseGetActivity() && mCurrentTimer != null){
				getActivity().runOnUiThread(new UpdatingTextRunnable(mLoadingStepCounter));
				mLoadingStepCounter++;
			}
		}

	}

	private class UpdatingTextRunnable implements Runnable{
		private int repetition;

		public UpdatingTextRunnable(int repetition) {
			this.repetition = repetition;
		}

		@Override
		public void run() {
			// The timer may have been cancelled between posting and running. A cleared timer means
			// the real name is already shown.
			if(mCurrentTimer != null){
				StringBuffer str = new StringBuffer(getActivity().getString(R.string.pra_screen_loading_PRA_assistance_name));
				
				// Append 0 to 3 dots, cycling with each tick
				for ( int i = repetition % 4 ; i != 0 ; i-- ){
					str.append(".");
				}

				mTextviewAssitanceName.setText(str);
			}
		}

	}


}
