/*
 * Shows the stored client's email address, with buttons to register a different address or to
 * resend the verification email. updateScreen builds the info text from the saved ClientModel.
 * SessionManager is observed from view creation until onDestroy. update acts only while
 * isWaitingForEmailReSend is set by the resend button, so session notifications caused elsewhere
 * are ignored. The register button hands control to MainActivity, which switches to
 * NewClientFragment.
 */
package nl.solnonia.mijnassistent.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity.TMCMessageType;
import com.velvira.tmc_notificationpanel.model.MessageModel;

import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.MainActivity;
import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.manager.SessionManager;
import nl.solnonia.mijnassistent.manager.SessionManager.ReSendVerificationEmailState;
import nl.solnonia.mijnassistent.model.ClientModel;

/**
 * The suppression covers Html.fromHtml(String), the single-argument form used in updateScreen.
 */
@SuppressWarnings("deprecation")
public class NoClientDataFragment extends SolnoNiaFragment implements Observer {

    private TextView mTextViewContentInfo;
    private TextView mTextViewRegisterNewEmail;
    private TextView mTextViewResendVerification;

    // So it only handles the response from the sessionmanager from the right screen
    private boolean isWaitingForEmailReSend;

    public static final String TAG = NoClientDataFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_no_client_data, container, false);

        ImageView imageviewMenuOpen = (ImageView) v.findViewById(R.id.imageview_menu_open);
        imageviewMenuOpen.setOnClickListener(new SolnoNiaFragment.OpenMenuOnClickListener());

        mTextViewContentInfo = (TextView) v.findViewById(R.id.textview_content_info);

        mTextViewRegisterNewEmail = (TextView) v.findViewById(R.id.no_client_data_button_register_new_email);
        mTextViewRegisterNewEmail.setOnClickListener(new RegisterNewEmailClickListener());

        mTextViewResendVerification = (TextView) v.findViewById(R.id.no_client_data_button_resend_verification);
        mTextViewResendVerification.setOnClickListener(new ResendVerificationClickListener());

        updateScreen();

        // Observing starts after updateScreen, and the observer is removed in onDestroy.
        SessionManager.getSharedInstance(getActivity()).addObserver(this);

        return v;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Deregister as an observer
     */
    @Override
    public void onDestroy() {
        SessionManager.getSharedInstance(getActivity()).deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {

        if (observable instanceof SessionManager) {
            // Resend email after button resend was pressed
            if (this.isWaitingForEmailReSend) {
                // The flag is cleared first, so one press handles a single notification. Later
                // notifications are ignored until the button is pressed again.
                this.isWaitingForEmailReSend = false;

                SessionManager sessionManager = SessionManager.getSharedInstance(getActivity());

                // If the resend state matches none of the three cases, the empty message goes on
                // with the error type. showErrorWithMessage here has no fallback text for that
                // case.
                String message = "";
                TMCMessageType messageType = TMCMessageType.TMCMessageTypeError;
                if (sessionManager.getReSendEmailState() == ReSendVerificationEmailState.RE_SEND_EMAIL_ERROR) {
                    message = getResources().getString(R.string.no_client_data_screen_email_resend_failed);
                    messageType = TMCMessageType.TMCMessageTypeError;
                }
                else if (sessionManager.getReSendEmailState() == ReSendVerificationEmailState.RE_SEND_EMAIL_RESPONSE_SESSION_EXPIRED) {
                    message = getResources().getString(R.string.generic_session_expired);
                    messageType = TMCMessageType.TMCMessageTypeError;
                }
                else if (sessionManager.getReSendEmailState() == ReSendVerificationEmailState.RE_SEND_EMAIL_SUCCESS) {
                    message = getResources().getString(R.string.no_client_data_screen_email_resend);
                    messageType = TMCMessageType.TMCMessageTypeSucces;
                }
                showErrorWithMessageAtMainThread(message, messageType);
            }
        }
    }

    /**
     * Without a saved client the text is empty. Otherwise the email sits between the start and end
     * resource strings, and the combined string is parsed as HTML.
     */
    public void updateScreen() {
        if (canUseGetActivity()) {
            // Update the content info according to the current client data
            ClientModel client = ClientModel.loadClientModelObject(getActivity());

            String strInfo = "";
            if (client != null) {
                strInfo = getResources().getString(R.string.no_client_data_screen_textview_desription_start) +
                        client.getEmail() +
                        getResources().getString(R.string.no_client_data_screen_textview_desription_end);
            }

            mTextViewContentInfo.setText(Html.fromHtml(strInfo));
        }
    }

    private void showErrorWithMessage(String message, TMCMessageType messageType) {
        // The host must be a SolnoNiaBaseActivity for this cast.
        SolnoNiaBaseActivity solnoNiaActivity = (SolnoNiaBaseActivity) getActivity();
        solnoNiaActivity.showMessage(new MessageModel("", message, messageType));
    }

    /**
     * Show an message at the main thread.
     *
     * @param message String. The message that will be shown.
     * @param messageType TMCMessageType. The messagetype, success, error, info
     */
    private void showErrorWithMessageAtMainThread(final String message, final TMCMessageType messageType) {
        // When canUseGetActivity is false the message is dropped.
        if (canUseGetActivity()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showErrorWithMessage(message, messageType);
                }
            });
        }
    }

    private class RegisterNewEmailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The host must be a MainActivity. The app-already-started flag is set to false before
            // switching to the NewClientFragment instance the activity returns.
            MainActivity activity = (MainActivity) getActivity();
            activity.setAppAlreadyStarted(false);
            activity.switchToFragmentWithDissolveAnimation(activity.getNewClientFragment(), NewClientFragment.TAG);
        }
    }

    private class ResendVerificationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Set before the request goes out, as its response may arrive on the connection's thread
            // before the call returns here.
            isWaitingForEmailReSend = true;
            // Pressing again before a response only sets the flag again. The first notification
            // clears it, so only one message is shown.
            SessionManager.getSharedInstance(getActivity()).resendSessionVerificationEmail();
        }
    }

}
