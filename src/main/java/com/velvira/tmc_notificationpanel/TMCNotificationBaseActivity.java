package com.velvira.tmc_notificationpanel;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvira.tmc_notificationpanel.model.MessageModel;

import java.util.ArrayList;

/**
 * TMCNotificationBaseActivity
 * 
 * Activity base class that shows queued messages in a panel sliding in at
 * the top of the window.
 */
public abstract class TMCNotificationBaseActivity extends FragmentActivity {

	// #### Variables ####
	protected TMCMessageCallback callbackObject;

	/**
	 * Set while either slide animation runs, so hideMessage cannot start slideUp in the middle of
	 * an animation.
	 */
	private boolean isAnimating = false;

	private TextView myMessageViewText, myMessageViewTitle;
	private ImageView myMessageViewIcon;
	private View myMessageView;
	
	private Animation slideDown;
	private Animation slideUp;
	
	private int paddingLeftInPx;
	private int paddingTopInPx;
	private int paddingRightInPx;
	private int paddingBottomInPx;

	private final Handler messageHandler = new Handler();
	private Runnable messageDismissRunnable;

	/**
	 * Messages waiting to be shown, oldest first. A message is removed from here when it goes on
	 * screen and is tracked as currentlyDisplayingMessage until slideUp ends.
	 */
	private ArrayList<MessageModel> messageList = new ArrayList<MessageModel>();
	/** The callbacks of the queued messages, in the same order as messageList. */
	private ArrayList<TMCMessageCallback> callbackList = new ArrayList<TMCMessageCallback>();
	private MessageModel currentlyDisplayingMessage = null;

	// #### MessageType ###
	public enum TMCMessageType {
		TMCMessageTypeError, TMCMessageTypeSucces, TMCMessageTypeWarning
	}
	
	
	// #### MessageCallback Interface ###
	public interface TMCMessageCallback {
		public void showingMessageFinished(MessageModel finishedMessage);
	}


	/**
	 * Returns the layout id (R.layout.*) of the layout used for the message
	 * view.
	 */
	protected int getMessageViewLayoutID() {
		return R.layout.message_view;
	}

	/**
	 * Returns the resource id (R.drawable.*) of the image that will be used in
	 * case of an error.
	 */
	protected int getMessageErrorIconID() {
		return R.drawable.notification_background_error_icon;
	}

	/**
	 * Returns the resource id (R.drawable.*) of the image that will be used in
	 * case of a success message.
	 */
	protected int getMessageSuccessIconID() {
		return R.drawable.notification_background_success_icon;
	}

	/**
	 * Returns the resource id (R.drawable.*) of the background that will be
	 * used in case of an error.
	 */
	protected int getMessageErrorBackgroundID() {
		return R.drawable.notification_background_error;
	}

	/**
	 * Returns the resource id (R.drawable.*) of the background that will be
	 * used in case of a success message.
	 */
	protected int getMessageSuccessBackgroundID() {
		return R.drawable.notification_background_success;
	}



	// #### Lifecycle ####
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		messageHandler.removeCallbacks(messageDismissRunnable);
		super.onDestroy();
	}

	

	// #### Show/Hide Message Panel ####
	public void showMessage(final MessageModel newMessage) {
		showMessage(newMessage, null);
	}

	/**
	 * The callback is queued with its message and hears only of that message. The one-argument
	 * form queues a message without a callback.
	 */
	public void showMessage(final MessageModel newMessage,
			final TMCMessageCallback callbackObject) {
		// add new message to queue, with its callback
		if (newMessage != null && !messageList.contains(newMessage)
				&& !newMessage.equals(currentlyDisplayingMessage)) {
			messageList.add(newMessage);
			callbackList.add(callbackObject);
		}

		// check if message is already displayed or activity is closing
		if (isFinishing() || messageList.size() <= 0
				|| myMessageView != null
				&& myMessageView.getVisibility() == View.VISIBLE
				|| getWindow().getDecorView() == null) {
			// While the panel is visible, the new message only waits in the queue. The slideUp end
			// handler shows it later by calling showMessage(null).
			return;
		}

		// get next message
		final MessageModel messageToShow = messageList.remove(0);
		this.callbackObject = callbackList.remove(0);

		// remember the message that is shown now
		currentlyDisplayingMessage = messageToShow;

		// initialize message view if needed
		initViewsIfNecessary();

		// set type specific background and icon
		switch (messageToShow.getMessageType()) {
		case TMCMessageTypeError:
			if (myMessageViewIcon != null) {
				myMessageViewIcon.setImageResource(getMessageErrorIconID());
				myMessageViewIcon.setVisibility(View.VISIBLE);
			}
			myMessageView.setBackgroundResource(getMessageErrorBackgroundID());
			break;
		case TMCMessageTypeSucces:
			if (myMessageViewIcon != null) {
				myMessageViewIcon.setImageResource(getMessageSuccessIconID());
				myMessageViewIcon.setVisibility(View.VISIBLE);
			}
			myMessageView
					.setBackgroundResource(getMessageSuccessBackgroundID());
			break;
		case TMCMessageTypeWarning:
			if (myMessageViewIcon != null) {
				myMessageViewIcon.setVisibility(View.GONE);
			}
			myMessageView.setBackgroundColor(Color.RED);
			break;

		default:
			if (myMessageViewIcon != null) {
				myMessageViewIcon.setVisibility(View.GONE);
			}
			break;
		}

		// correct padding
		myMessageView.setPadding(paddingLeftInPx, paddingTopInPx,
				paddingRightInPx, paddingBottomInPx);

		// Stays 0 when there is no title view or the title is empty, so only the text length
		// counts toward the delay.
		int titleLength = 0;
		
		// set text and show animation
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myMessageViewText.getLayoutParams();
		if (myMessageViewTitle != null) {
			if(messageToShow.getTitle() != null && !messageToShow.getTitle().equalsIgnoreCase("")){
				//title != null
				myMessageViewTitle.setText(messageToShow.getTitle());
				myMessageViewTitle.setVisibility(View.VISIBLE);
				// Passing 0 removes CENTER_VERTICAL, so the text sits below the title instead of
				// centred.
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				titleLength = messageToShow.getTitle().length();
			} else{
				//title == null
				myMessageViewTitle.setVisibility(View.GONE);
				params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);	
			}
		}
		
		myMessageViewText.setLayoutParams(params);
		myMessageViewText.setText(messageToShow.getText());
		myMessageView.startAnimation(slideDown);

		// schedule view to be hidden, longer texts stay visible longer
		long delay = (messageToShow.getText().length() + titleLength) * 50 + 350;
		messageDismissRunnable = new Runnable() {

			@Override
			public void run() {
				hideMessage();
			}
		};
		messageHandler.postDelayed(messageDismissRunnable, delay);
	}

	private void initViewsIfNecessary() {
		// init animation if necessary
		if (slideDown == null) {
			slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
			slideDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The view becomes visible when the animation starts, not before, so the panel
					// is never seen before sliding in.
					myMessageView.setVisibility(View.VISIBLE);
					myMessageView.setClickable(true);
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
				}
			});
		}

		if (slideUp == null) {
			slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
			slideUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Order matters here. The view is hidden first, then the callback gets the
					// finished message, then the current message is cleared, and only then is the
					// next queued message shown.
					myMessageView.setVisibility(View.GONE);
					myMessageView.setClickable(false);
					if (callbackObject != null) {
						callbackObject
								.showingMessageFinished(currentlyDisplayingMessage);
					}
					currentlyDisplayingMessage = null;
					isAnimating = false;
					showMessage(null);
				}
			});

		}

		// init message view if necessary
		if (myMessageView == null) {

			// Inflated with no parent and added straight to the decor view, so it covers the
			// activity content at the top of the window.
			myMessageView = getLayoutInflater().inflate(
					getMessageViewLayoutID(), null, false);
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			decor.addView(myMessageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// add 20dp in pixels to the top padding
			float scale = getResources().getDisplayMetrics().density;
			paddingLeftInPx = myMessageView.getPaddingLeft();
			// Adds 20dp converted to pixels, rounded by adding 0.5f. At density 2.0 this adds
			// 40px. It is computed once, so reapplying it in showMessage never adds up.
			paddingTopInPx = myMessageView.getPaddingTop()
					+ (int) (20 * scale + 0.5f);
			paddingRightInPx = myMessageView.getPaddingRight();
			paddingBottomInPx = myMessageView.getPaddingBottom();

			myMessageView.setVisibility(View.GONE);

			// If this id field does not exist at runtime the icon stays null. Every use of it
			// checks for null.
			try {
				myMessageViewIcon = (ImageView) myMessageView
						.findViewById(R.id.messageView_Icon_ImageView);
			} catch (NoSuchFieldError e) {
				// no icon view defined in layout
			}

			try {
				myMessageViewTitle = (TextView) myMessageView
						.findViewById(R.id.messageView_Title_TextView);
			} catch (NoSuchFieldError e) {
				// no title view defined in layout
			}

			// The text view is required. Its result is used without a null check.
			myMessageViewText = (TextView) myMessageView
					.findViewById(R.id.messageView_Text_TextView);

			// set onclick listener for notification on click
			myMessageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideMessage();
				}
			});
		}
	}

	private void hideMessage() {
		// Runs only when no animation is active. It removes the pending auto-dismiss so that a tap
		// and the timer cannot both start slideUp.
		if ((!hasWindowFocus()
				|| myMessageView.getVisibility() == View.VISIBLE)
				&& !isAnimating) {
			messageHandler.removeCallbacks(messageDismissRunnable);
			myMessageView.startAnimation(slideUp);
		}
	}

}
