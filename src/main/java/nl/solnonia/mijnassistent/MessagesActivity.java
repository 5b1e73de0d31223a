package nl.solnonia.mijnassistent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvira.framework.analytics.TMCAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.manager.MessageManager;
import nl.solnonia.mijnassistent.model.MessageModel;
import nl.solnonia.mijnassistent.views.MessageListItem;

/**
 * General message list activity for the PRA messaging system.
 */
public class MessagesActivity extends SolnoNiaBaseActivity implements Observer {
	
	private List<MessageModel> mListOfMessages;
	private MessageListAdapter mListAdapter;
	public static String MESSAGES_OPENED_FROM_PRA_SCREEN_KEY = "Berichten geopend van PRA scherm";
	public static String MESSAGES_OPENED_FROM_PUSH_NOTIFICATION_KEY = "Berichten geopend van push notificatie";
	private PullToRefreshListView mPullRefreshListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_messages);
		String fromWhereOpened = MESSAGES_OPENED_FROM_PUSH_NOTIFICATION_KEY;
		// Extract info from extras which where the main app starts up this activity
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Check if user was redirected from PRA screen
			Boolean wasRedirected = extras.getBoolean(MESSAGES_OPENED_FROM_PRA_SCREEN_KEY, false);
			if(wasRedirected) {
				fromWhereOpened = MESSAGES_OPENED_FROM_PRA_SCREEN_KEY;
			}
		}
	
		TMCAnalytics.getInstance(SolnoNiaApplication.getContext(),SolnoNiaAnalyticsDefine.class)
		.trackEvent("Berichten", "Open PRA berichten inbox", fromWhereOpened, "");		

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_messages);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new MessageListRefreshListener());
		// Set the refresh listener first, then show the refresh indicator straight away; the
		// indicator is hidden again below if the manager is not loading.
		mPullRefreshListView.setRefreshing();
		
		// The manager keeps messages oldest first; the adapter reverses the order so the newest
		// shows at the top. The adapter reads a copy: the manager changes its own list on the
		// connection's thread.
		mListOfMessages = new ArrayList<MessageModel>(MessageManager.getSharedInstance(this).getAllMessages());
		mPullRefreshListView.setOnItemClickListener(new MessageOnClickListener());
		mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(new RemoveItemOnItemLongClickListener());

		// Registered here and removed in onDestroy, so the list keeps updating while the activity
		// is in the background.
		MessageManager.getSharedInstance(this).addObserver(this);
		
		// If messageManager is downloading a new list, show listView refresh on current list
		if( MessageManager.getSharedInstance(this).isLoading() ) {
			mPullRefreshListView.setRefreshing();
		} else {
			// No loading in progress, so hide the loading icon in the listview
			mPullRefreshListView.onRefreshComplete();
		}

		// Created last, so the adapter only ever sees the list loaded above.
		mListAdapter = new MessageListAdapter();
		mPullRefreshListView.setAdapter(mListAdapter);
	}

	public void cancelPressed(View v) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reload on every return, because opening a message marks it as read while this screen is
		// hidden.
		mListOfMessages = new ArrayList<MessageModel>(MessageManager.getSharedInstance(this).getAllMessages());
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		MessageManager.getSharedInstance(this).deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * Adapter over the reversed message list. An empty or null list still yields one placeholder
	 * row, so getCount is never 0.
	 */
	private class MessageListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if(mListOfMessages != null && mListOfMessages.size() != 0)
				return mListOfMessages.size();
			else
				return 1;
		}

		@Override
		public Object getItem(int position) {
			if(mListOfMessages != null && mListOfMessages.size() != 0) {
				// Array is saved in temporal order, but for adapter we have to reverse it for displaying on listView
				int reversedIndexForNewestFirstList = mListOfMessages.size() - position - 1;
				return mListOfMessages.get(reversedIndexForNewestFirstList);
			}
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the placeholder. Keeping it a separate type means a recycled placeholder
			// is never handed back as a message row.
			if(mListOfMessages != null && mListOfMessages.size() != 0)
				return 0;
			else
				return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(mListOfMessages != null && mListOfMessages.size() != 0) {
				MessageListItem listitem = (MessageListItem) convertView;
				if (listitem == null)
					listitem = new MessageListItem(MessagesActivity.this);

				// Array is saved in temporal order, but for adapter we have to reverse it for displaying on listView
				int reversedIndexForNewestFirstList = mListOfMessages.size() - position - 1;
				// make a model of the current message at this index (newest first)
				MessageModel model = mListOfMessages.get(reversedIndexForNewestFirstList);
				// custom the cell in the listItem with the current message model, first and last cell can be different.
				listitem.customCell(model, (position == 0) ? true : false, (position == mListOfMessages.size() - 1) ? true : false);

				return listitem;
			}
			else {
				// There are no messages saved, so show 'no messages' in the cell
				MessageListItem listitem = new MessageListItem(MessagesActivity.this);
				// The placeholder is built fresh every time and convertView is ignored.
				listitem.customCellEmpty(getString(R.string.messages_empty_list_cell));

				return listitem;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			// Reports the real message list, not getCount, which is 1 when there are no messages.
			if(mListOfMessages == null)
				return true;
			return mListOfMessages.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * Opens the tapped message and marks it as read.
	 */
	private class MessageOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The 'no messages' cell has no message behind it
			if(mListOfMessages == null || mListOfMessages.isEmpty())
				return;

			// Array is saved in temporal order, but for adapter we have to reverse it for displaying on listView
			// For some reason there is a first empty cell ...
			int reversedIndexForNewestFirstList = mListOfMessages.size() - position;

			MessageModel model = mListOfMessages.get(reversedIndexForNewestFirstList);
			MessageManager.getSharedInstance(MessagesActivity.this).markMessageAsRead(model);

			if(model != null) {
				TMCAnalytics.getInstance(SolnoNiaApplication.getContext(),SolnoNiaAnalyticsDefine.class)
				.trackEvent("Berichten",
							"Open bericht",
							model.getMessageSubject(), "");
			}

			// Open MessageDetailActivity to show the selected message
			Intent messageIntent = new Intent(MessagesActivity.this, MessageDetailActivity.class);
			messageIntent.putExtra("messageKey", model);
			startActivitySkipBackgroundCheck(messageIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
		}
	}

	@Override
	public void update(Observable observable, Object data) {

		// Can be called off the UI thread. The list is copied, the adapter refreshed and the pull
		// indicator ended on the UI thread, so the list never changes under the adapter.
		if(observable instanceof MessageManager) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					mListOfMessages = new ArrayList<MessageModel>(MessageManager.getSharedInstance(MessagesActivity.this).getAllMessages());
					mListAdapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				}
			};
			runOnUiThread(r);
		}
	}

	/**
	 * Asks for confirmation, then marks the long-pressed message as deleted. The list itself
	 * changes only when the manager notifies update.
	 */
	private class RemoveItemOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		AlertDialog alertDialogToRemoveItem;

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// do nothing when list is empty
			if(mListOfMessages == null || mListOfMessages.size() <= 0)
				return true;

			AlertDialog.Builder alertDialogBuilderToRemoveItem = new AlertDialog.Builder(MessagesActivity.this);
			alertDialogBuilderToRemoveItem.setTitle(getString(R.string.messages_remove_item_title));
			alertDialogBuilderToRemoveItem.setMessage(getString(R.string.messages_remove_item_text));
			alertDialogBuilderToRemoveItem.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("RemoveItemOnItemLongClickListener", "Remove item from list");
					// Same header offset as on click: position 1 is the newest message, index size
					// - 1.
					MessageModel model = mListOfMessages.get((mListOfMessages.size() - position));
					MessageManager.getSharedInstance(MessagesActivity.this).markMessageAsDeleted(model);
				}
			});

			alertDialogBuilderToRemoveItem.setNegativeButton(R.string.general_cancel, null);

			alertDialogToRemoveItem = alertDialogBuilderToRemoveItem.create();
			alertDialogToRemoveItem.show();

			return true;
		}
	}

	/**
	 * Listener for the pull-refresh list
	 */
	private class MessageListRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// The result arrives through update, which also ends the refresh indicator.
			MessageManager.getSharedInstance(MessagesActivity.this).refreshMessagesArray();
		}
	}
}
