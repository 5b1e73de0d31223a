package nl.solnonia.mijnassistent.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.model.MessageModel;

/**
 * 
 * Class in charge of modeling an item for the messages list.
 */
public class MessageListItem extends RelativeLayout {

    /**
     * These formatters are shared by every row and created on first use with the default locale at
     * that moment. SimpleDateFormat is not thread-safe, so they should only be used from one
     * thread.
     */
    private static SimpleDateFormat mHoursFormatter;
    private static SimpleDateFormat mDateFormatter;
    private static SimpleDateFormat mFullFormatter;
    private static SimpleDateFormat mMonthFormatter;
    private static SimpleDateFormat mDayFormatter;
    
    private TextView mTextviewSubject;
    private TextView mTextviewDate;
    private TextView mTextviewEmpty;
    
    private ImageView mImageviewRead;
	private RelativeLayout mRelativelayoutBackground;

    public MessageListItem(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_message, this);

        mTextviewSubject = (TextView) findViewById(R.id.textview_message_subject);
        mTextviewDate = (TextView) findViewById(R.id.textview_message_date);
    	mTextviewEmpty = (TextView) findViewById(R.id.textview_message_empty);
    	
        mImageviewRead = (ImageView) findViewById(R.id.imageview_read);
    	mRelativelayoutBackground = (RelativeLayout) findViewById(R.id.relativelayout_item_background);
    }
    
    /**
     * Sets the subject, the date text, the read styling and the position background for one
     * message.
     */
    public void customCell(MessageModel messageToShow, boolean isFirtsElement, boolean isLastElement) {
    	
    	mTextviewSubject.setText(messageToShow.getMessageSubject());
    	mTextviewDate.setText(createDescriptionFromDate(messageToShow.getMessageDate()));
		
    	// INVISIBLE rather than GONE keeps the unread marker's space, so the text does not shift
    	// between read and unread rows.
    	if (messageToShow.isMessageRead()) {
    		mImageviewRead.setVisibility(INVISIBLE);   		
    		mTextviewSubject.setTextColor(getResources().getColor(R.color.messages_list_subject_read));
    		mTextviewDate.setTextColor(getResources().getColor(R.color.messages_list_date_read));
    	} else {
    		mImageviewRead.setVisibility(VISIBLE);
    		mTextviewSubject.setTextColor(getResources().getColor(R.color.messages_list_subject_non_read));
    		mTextviewDate.setTextColor(getResources().getColor(R.color.messages_list_date_non_read));
    	}
		
    	if (isFirtsElement) {
    		if (isLastElement) {
    			mRelativelayoutBackground.setBackgroundResource(R.drawable.cell_single);
    		} else {
    			mRelativelayoutBackground.setBackgroundResource(R.drawable.cell_top);
    		}
    	} else {
    		if (isLastElement) {
    			mRelativelayoutBackground.setBackgroundResource(R.drawable.cell_buttom);
    		} else {
    			mRelativelayoutBackground.setBackgroundResource(R.drawable.cell_middle);
    		}
    	}
    	
    }
    
    /**
     * Placeholder row that blanks subject and date, shows the given text and always uses the
     * single-cell background.
     */
    public void customCellEmpty(String messageToShow) {
    	mTextviewSubject.setText("");
    	mTextviewDate.setText("");
    	mTextviewEmpty.setText(messageToShow);
    	mTextviewEmpty.setVisibility(VISIBLE);
		mImageviewRead.setVisibility(INVISIBLE);
		mRelativelayoutBackground.setBackgroundResource(R.drawable.cell_single);
    	
    }
    
    /**
	 * Return the parsed date: if the date is today, return only the time, else if
	 * the date is in the current month, return the day and the month, else return
	 * the full date.
	 * 
	 * @param dateToConvert
	 *            The date to be parsed.
	 * @return The date parsed to be shown, or null if no date is given.
	 */
	private static String createDescriptionFromDate(Date dateToConvert) {

		// A null date yields null, which setText shows as empty text.
		if (dateToConvert == null) {
			return null;
		} else {
			// If the formatters are not created yet, we create them.
			if (mHoursFormatter == null) {
				// Only mHoursFormatter is checked, so all five formatters must be created
				// together.
				mHoursFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
				mDateFormatter = new SimpleDateFormat("dd MMM", Locale.getDefault());
				mFullFormatter = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
				mMonthFormatter = new SimpleDateFormat("yyyyMM", Locale.getDefault());
				mDayFormatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			}

			// The current time is taken once so both comparisons use the same instant.
			Date currentDate = new Date();

			// 1. We check if the message list item is today date.
			String todayDay = mDayFormatter.format(currentDate);
			String messageDay = mDayFormatter.format(dateToConvert);
			// yyyyMMdd gives an eight-digit number. Equal numbers mean the same calendar day in
			// the default time zone, whatever the time.
			if (Integer.parseInt(todayDay) == Integer.parseInt(messageDay)) {
				return mHoursFormatter.format(dateToConvert);

			} else {
				// 2. We check if the month correspond with the current one.
				String todayMonth = mMonthFormatter.format(currentDate);
				String messageMonth = mMonthFormatter.format(dateToConvert);
				// yyyyMM includes the year, so the same month of an earlier year falls through to
				// the full date.
				if (Integer.parseInt(todayMonth) == Integer.parseInt(messageMonth)) {
					return mDateFormatter.format(dateToConvert);
				} else {
					// We return the full date.
					return mFullFormatter.format(dateToConvert);
				}
			}
		}
	}
}
