/*
 * Shows one message passed in the intent extra "messageKey". The date is shown only when the
 * message has one. The first web address found in the body is shown in a separate view, and
 * tapping it opens that address in BrowserFragmentActivity. Both the browser launch and the close
 * use the fade animations.
 */
package nl.solnonia.mijnassistent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.model.MessageModel;

/**
 * Shows one message of the assistant: subject, date and body. A link in the body opens in the in-app browser.
 */
public class MessageDetailActivity extends SolnoNiaBaseActivity {

	/**
	 * The first link found in the body. It stays null when the body has none, and the link view is
	 * then never set up.
	 */
	private String mLinkUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);

		MessageModel message = (MessageModel) getIntent().getSerializableExtra("messageKey");
		((TextView) findViewById(R.id.message_detail_subject_textview)).setText(message.getMessageSubject());
		// Without a date, the date view keeps whatever text the layout gives it.
		if (message.getMessageDate() != null) {
			((TextView) findViewById(R.id.message_detail_date_textview)).setText(new SimpleDateFormat("dd-MM-yyyy HH:mm",
					Locale.getDefault()).format(message.getMessageDate()));
		}
		((TextView) findViewById(R.id.message_detail_body_textview)).setText(message.getMessageBody());

		// A null body is matched as an empty string, so no link is found and the link view stays
		// as the layout sets it.
		Matcher linkMatcher = Patterns.WEB_URL.matcher(message.getMessageBody() == null ? "" : message.getMessageBody());
		// find() stops at the first match, so only the body's first link becomes tappable.
		if (linkMatcher.find()) {
			mLinkUrl = linkMatcher.group();
			TextView linkView = (TextView) findViewById(R.id.message_detail_link_textview);
			linkView.setText(mLinkUrl);
			linkView.setVisibility(View.VISIBLE);
			linkView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(MessageDetailActivity.this, BrowserFragmentActivity.class);
					browserIntent.putExtra(BrowserFragmentActivity.MESSAGE_URL_BUNDLE_KEY, mLinkUrl);
					// Starting through the base class sets its skip flag, so leaving this screen
					// for the browser is not taken as the user leaving the app.
					startActivitySkipBackgroundCheck(browserIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish() so the fade also applies when the screen is closed with back.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void cancelPressed(View v) {
		finish();
	}
}
