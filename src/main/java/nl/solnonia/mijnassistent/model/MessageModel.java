/*
 * Holds one message read from a server JSON object and orders messages by date. The constructor
 * copies four strings and a read flag, then parses the date with a lazily built formatter shared
 * by every instance, and compareTo uses the resulting date.
 */
package nl.solnonia.mijnassistent.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Contains all the Data of a Message
 */
public class MessageModel implements Comparable<MessageModel> , Serializable
{
	private static final long serialVersionUID = -466012925310800456L;
	
	private String mMessageID;
	private String mMessageSubject;
	private String mMessageBody;
	private String mMessageToAddress;
	private boolean mMessageRead;
	private Date mMessageDate;
	
	/**
	 * Static, so it is not serialized with a message; getmDateFormatter creates it once on first
	 * use.
	 */
	private static SimpleDateFormat mDateFormatter;
	
	private static String kMessageDateFormat = "yyyy-MM-dd HH:mm:sszzz";
	
	/*
	 * Constructs an empty MessageModel
	 */
	public MessageModel()
	{

	}
	
	/*
	 * Constructs a MessageModel with information from the JSONObject jsonObjectWithInfo.
	 */
	public MessageModel(JSONObject jsonObjectWithInfo)
	{
		// An exception ends parsing at that key; earlier fields keep their values and later ones
		// stay at their defaults.
		try
		{
			if (jsonObjectWithInfo.has("messageID"))
			{
				if (jsonObjectWithInfo.getString("messageID").equalsIgnoreCase("null"))
				{
					this.mMessageID = null;
				}
				else
				{
					this.mMessageID = jsonObjectWithInfo.getString("messageID");
				}	
			}
			
			if (jsonObjectWithInfo.has("subject"))
			{
				if (jsonObjectWithInfo.getString("subject").equalsIgnoreCase("null"))
				{
					this.mMessageSubject = null;
				}
				else
				{
					this.mMessageSubject = jsonObjectWithInfo.getString("subject");
				}				
			}
			
			if (jsonObjectWithInfo.has("body"))
			{
				if (jsonObjectWithInfo.getString("body").equalsIgnoreCase("null"))
				{
					this.mMessageBody = null;
				}
				else
				{
					this.mMessageBody = jsonObjectWithInfo.getString("body");
				}		
			}
			
			if (jsonObjectWithInfo.has("toAddress"))
			{
				if (jsonObjectWithInfo.getString("toAddress").equalsIgnoreCase("null"))
				{
					this.mMessageToAddress = null;
				}
				else
				{
					this.mMessageToAddress = jsonObjectWithInfo.getString("toAddress");
				}
			}
			
			if (jsonObjectWithInfo.has("read"))
			{
				// A "null" value counts as unread; any other value goes to getBoolean.
				if (jsonObjectWithInfo.getString("read").equalsIgnoreCase("null"))
				{
					this.mMessageRead = false;
				}
				else
				{
					this.mMessageRead = jsonObjectWithInfo.getBoolean("read");
				}		
			}
			
			
			// When "date" is absent, parse receives null and throws, so the catch leaves
			// mMessageDate null; a non-string date throws ClassCastException the same way.
			String dateString = null;
			if (jsonObjectWithInfo.has("date"))
			{
				dateString = (String) jsonObjectWithInfo.get("date");
			}
			
			this.mMessageDate = MessageModel.getmDateFormatter().parse(dateString);				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/*
	 * Getters & Setters
	 */
	
	
	
	public String getMessageID()
	{
		return mMessageID;
	}

	public String getMessageSubject()
	{
		return mMessageSubject;
	}

	public String getMessageBody()
	{
		return mMessageBody;
	}
	
	public String getMessageToAddress()
	{
		return mMessageToAddress;
	}


	public boolean isMessageRead()
	{
		return mMessageRead;
	}
	
	public void setIsMessageRead(boolean isRead)
	{
		this.mMessageRead = isRead;
	}

	public Date getMessageDate()
	{
		return mMessageDate;
	}

	
	private static SimpleDateFormat getmDateFormatter()
	{
		if (MessageModel.mDateFormatter == null)
		{
			MessageModel.mDateFormatter = new SimpleDateFormat(MessageModel.kMessageDateFormat,Locale.getDefault());
		}
		return mDateFormatter;
	}


	/**
	 * Orders by date, earliest first when sorted ascending; if either date is null the result is
	 * 0, so such a message ranks equal to any other.
	 */
	@Override
	public int compareTo(MessageModel other)
	{
		if (this.mMessageDate != null && other.getMessageDate() != null)
		{
			return this.mMessageDate.compareTo(other.getMessageDate());
		}
		else
		{
			return 0;
		}
		
	}
	
	
}
