/*
 * Holds one client's contact, location and account details, filled either through setters or from
 * a server JSON object, and keeps a single stored copy on the device. The JSON constructor reads
 * each known key when present, turning the text "null" into a Java null and parsing three
 * timestamps, then marks mStoredLocally as the epoch. saveClientModelObject replaces that mark
 * with the current time before writing through FileUtils, and loadClientModelObject and
 * deleteClientModelObject use the same file name. copyUpdateIndependantData lets a fresh server
 * copy refresh IDs, coordinates and verification on an existing model without touching personal
 * fields.
 */
package nl.solnonia.mijnassistent.model;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.solnonia.mijnassistent.utils.FileUtils;

import org.json.JSONObject;

/*
 * Contains all the Data of a Client.
 */
public class ClientModel implements Serializable
{
	/**
	 * Java serialization checks this value when reading an object back, so changing it makes
	 * objects written under a different value fail to load.
	 */
	private static final long serialVersionUID = -229179052421448823L;

	private String					mID;
	private String 					mEmail;
	private String					mPostalCode;
	/**
	 * Boxed so that a missing coordinate stays null; getLat and getLon can return null while
	 * setLat and setLon only accept primitives.
	 */
	private Double 					mLat;
	private Double 					mLon;
	private String 					mName;
	private String 					mInitials;
	private String 					mFirstName;
	private String 					mInfix;
	private String 					mLastName;
	/**
	 * Only set through setTitle; the JSON constructor reads no key for it.
	 */
	private String 					mTitle;
	private String 					mGender;
	private String 					mPhoneNumber;
	private String					mVerified;
	private Long					mShopID;
	private Long					mAssistantID;

	private String 					mSource;
	private Date 					mCreated;
	private Date 					mUpdated;
	private Date 					mDeleted;
	/**
	 * The epoch for models built from JSON, and the current time once saved through
	 * saveClientModelObject.
	 */
	private Date 					mStoredLocally;

	/**
	 * One file name shared by save, load and delete, so all three act on the same stored client.
	 */
	private static final String		kClientFileName	= "ClientFileName";

	/*
	 * Constructs an empty ClientModel
	 */
	public ClientModel()
	{

	}

	/*
	 * Constructs a ClientModel with information from the JSONObject
	 * jsonObjectWithInfo.
	 */
	public ClientModel(JSONObject jsonObjectWithInfo)
	{
		// An exception at any key stops reading there: fields set before it keep their values, the
		// rest stay null, and mStoredLocally is then left null instead of the epoch.
		try
		{
			if (jsonObjectWithInfo.has("ClientID"))
			{
				// A key that is present but reads as "null" in any letter case clears the field;
				// an absent key leaves it null as constructed. The same pattern repeats for every
				// string and date key below.
				if (jsonObjectWithInfo.getString("ClientID").equalsIgnoreCase("null"))
				{
					this.mID = null;
				}
				else
				{
					this.mID = jsonObjectWithInfo.getString("ClientID");
				}
			}
			if (jsonObjectWithInfo.has("Email"))
			{
				if (jsonObjectWithInfo.getString("Email").equalsIgnoreCase("null"))
				{
					this.mEmail = null;
				}
				else
				{
					this.mEmail = jsonObjectWithInfo.getString("Email");
				}
			}
			if (jsonObjectWithInfo.has("PostalCode"))
			{
				if (jsonObjectWithInfo.getString("PostalCode").equalsIgnoreCase("null"))
				{
					this.mPostalCode = null;
				}
				else
				{
					this.mPostalCode = jsonObjectWithInfo.getString("PostalCode");
				}
			}
			// Numbers get no "null" check, so a value that cannot be read as a double throws and
			// ends parsing through the catch.
			if (jsonObjectWithInfo.has("Lat"))
			{
				this.mLat = jsonObjectWithInfo.getDouble("Lat");
			}
			if (jsonObjectWithInfo.has("Lon"))
			{
				this.mLon = jsonObjectWithInfo.getDouble("Lon");
			}
			if (jsonObjectWithInfo.has("Name"))
			{
				if (jsonObjectWithInfo.getString("Name").equalsIgnoreCase("null"))
				{
					this.mName = null;
				}
				else
				{
					this.mName = jsonObjectWithInfo.getString("Name");
				}
			}
			if (jsonObjectWithInfo.has("Initials"))
			{
				if (jsonObjectWithInfo.getString("Initials").equalsIgnoreCase("null"))
				{
					this.mInitials = null;
				}
				else
				{
					this.mInitials = jsonObjectWithInfo.getString("Initials");
				}
			}
			if (jsonObjectWithInfo.has("FirstName"))
			{
				if (jsonObjectWithInfo.getString("FirstName").equalsIgnoreCase("null"))
				{
					this.mFirstName = null;
				}
				else
				{
					this.mFirstName = jsonObjectWithInfo.getString("FirstName");
				}
			}
			if (jsonObjectWithInfo.has("Infix"))
			{
				if (jsonObjectWithInfo.getString("Infix").equalsIgnoreCase("null"))
				{
					this.mInfix = null;
				}
				else
				{
					this.mInfix = jsonObjectWithInfo.getString("Infix");
				}
			}
			if (jsonObjectWithInfo.has("LastName"))
			{
				if (jsonObjectWithInfo.getString("LastName").equalsIgnoreCase("null"))
				{
					this.mLastName = null;
				}
				else
				{
					this.mLastName = jsonObjectWithInfo.getString("LastName");
				}
			}
			if (jsonObjectWithInfo.has("Gender"))
			{
				if (jsonObjectWithInfo.getString("Gender").equalsIgnoreCase("null"))
				{
					this.mGender = null;
				}
				else
				{
					this.mGender = jsonObjectWithInfo.getString("Gender");
				}
			}
			if (jsonObjectWithInfo.has("PhoneNumber"))
			{
				if (jsonObjectWithInfo.getString("PhoneNumber").equalsIgnoreCase("null"))
				{
					this.mPhoneNumber = null;
				}
				else
				{
					this.mPhoneNumber = jsonObjectWithInfo.getString("PhoneNumber");
				}
			}
			if (jsonObjectWithInfo.has("Verified"))
			{
				if (jsonObjectWithInfo.getString("Verified").equalsIgnoreCase("null"))
				{
					this.mVerified = null;
				}
				else
				{
					this.mVerified = jsonObjectWithInfo.getString("Verified");
				}
			}
			// ShopID and AssistantID are read as longs; as with the coordinates, an unreadable
			// value throws into the catch.
			if (jsonObjectWithInfo.has("ShopID"))
			{
				this.mShopID = jsonObjectWithInfo.getLong("ShopID");
			}
			if (jsonObjectWithInfo.has("AssistantID"))
			{
				this.mAssistantID = jsonObjectWithInfo.getLong("AssistantID");
			}
			if (jsonObjectWithInfo.has("Source"))
			{
				if (jsonObjectWithInfo.getString("Source").equalsIgnoreCase("null"))
				{
					this.mSource = null;
				}
				else
				{
					this.mSource = jsonObjectWithInfo.getString("Source");
				}
			}
			// One formatter serves all three timestamps and expects date, time, then a time-zone
			// name directly after the seconds with no space, read with the device's default
			// locale.
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:sszzz", Locale.getDefault());
			if (jsonObjectWithInfo.has("Created"))
			{
				if (jsonObjectWithInfo.getString("Created").equalsIgnoreCase("null"))
				{
					this.mCreated = null;
				}
				else
				{
					// Text that does not match the pattern makes parse throw a ParseException,
					// which the catch below handles.
					this.mCreated = curFormater.parse(jsonObjectWithInfo.getString("Created"));
				}
			}
			if (jsonObjectWithInfo.has("Updated"))
			{
				if (jsonObjectWithInfo.getString("Updated").equalsIgnoreCase("null"))
				{
					this.mUpdated = null;
				}
				else
				{
					this.mUpdated = curFormater.parse(jsonObjectWithInfo.getString("Updated"));
				}
			}
			if (jsonObjectWithInfo.has("Deleted"))
			{
				if (jsonObjectWithInfo.getString("Deleted").equalsIgnoreCase("null"))
				{
					this.mDeleted = null;
				}
				else
				{
					this.mDeleted = curFormater.parse(jsonObjectWithInfo.getString("Deleted"));
				}
			}
			
			// Make creation date in the past
			this.mStoredLocally = new Date(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the current time before writing, so a loaded model's getStoredLocally tells when it
	 * was saved; the passed object itself is changed.
	 */
	public static void saveClientModelObject(ClientModel clientToSave, Context aContext)
	{
		clientToSave.setStoredLocally(new Date());
		FileUtils.writeObjectToFile(aContext, clientToSave, kClientFileName);
	}

	public static ClientModel loadClientModelObject(Context aContext)
	{
		// Casts whatever FileUtils reads back, so a stored object of another type raises
		// ClassCastException here.
		ClientModel clientModelRead = (ClientModel) FileUtils.readObjectFromFile(aContext, kClientFileName);
		return clientModelRead;
	}

	public static void deleteClientModelObject(Context aContext)
	{
		// Clears the same file that save writes to and load reads.
		FileUtils.emptyFile(aContext, kClientFileName);
	}
	
	/**
	 * True only when a last name is set and not empty; a name of only spaces still counts, and no
	 * other field is checked.
	 */
	public boolean hasUserEnteredData()
	{
		return this.mLastName != null && !this.mLastName.equalsIgnoreCase("");
	}
	
	/**
	 * Overwrites these five fields with newModel's values, nulls included, and keeps the name,
	 * contact, source and date fields as they are; newModel must not be null.
	 */
	public void copyUpdateIndependantData(ClientModel newModel)
	{
		this.mAssistantID = newModel.getAssistantID();
		this.mLat = newModel.getLat();
		this.mLon = newModel.getLon();
		this.mShopID = newModel.getShopID();
		this.mVerified = newModel.getVerified();
	}

	/*
	 * Getters & Setters
	 */

	public String getID()
	{
		return this.mID;
	}

	public void setID(String iD)
	{
		this.mID = iD;
	}

	public String getEmail()
	{
		return this.mEmail;
	}

	public void setEmail(String email)
	{
		this.mEmail = email;
	}

	public String getPostalCode()
	{
		return this.mPostalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.mPostalCode = postalCode;
	}

	public Double getLat()
	{
		return this.mLat;
	}

	/**
	 * The primitive is boxed into mLat, so this setter cannot reset the field to null.
	 */
	public void setLat(double lat)
	{
		this.mLat = lat;
	}

	public Double getLon()
	{
		return this.mLon;
	}

	public void setLon(double lon)
	{
		this.mLon = lon;
	}

	public String getName()
	{
		return this.mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public String getInitials()
	{
		return this.mInitials;
	}

	public void setInitials(String initials)
	{
		this.mInitials = initials;
	}

	public String getFirstName()
	{
		return this.mFirstName;
	}

	public void setFirstName(String firstName)
	{
		this.mFirstName = firstName;
	}

	public String getInfix()
	{
		return this.mInfix;
	}

	public void setInfix(String infix)
	{
		this.mInfix = infix;
	}

	public String getLastName()
	{
		return this.mLastName;
	}

	public void setLastName(String lastName)
	{
		this.mLastName = lastName;
	}

	public String getTitle()
	{
		return this.mTitle;
	}

	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	public String getPhoneNumber()
	{
		return this.mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.mPhoneNumber = phoneNumber;
	}

	public String getVerified()
	{
		return this.mVerified;
	}

	public void setVerified(String verified)
	{
		this.mVerified = verified;
	}

	public Long getShopID()
	{
		return this.mShopID;
	}

	public void setShopID(Long shopID)
	{
		this.mShopID = shopID;
	}

	public Long getAssistantID()
	{
		return this.mAssistantID;
	}

	public void setAssistantID(Long assistantID)
	{
		this.mAssistantID = assistantID;
	}

	public String getSource()
	{
		return this.mSource;
	}

	public void setSource(String source)
	{
		this.mSource = source;
	}

	public Date getCreated()
	{
		return this.mCreated;
	}

	public void setCreated(Date created)
	{
		this.mCreated = created;
	}

	public Date getUpdated()
	{
		return this.mUpdated;
	}

	public void setUpdated(Date updated)
	{
		this.mUpdated = updated;
	}

	public Date getDeleted()
	{
		return this.mDeleted;
	}

	public void setDeleted(Date deleted)
	{
		this.mDeleted = deleted;
	}

	public Date getStoredLocally()
	{
		return this.mStoredLocally;
	}

	public void setStoredLocally(Date storedLocally)
	{
		this.mStoredLocally = storedLocally;
	}

	public String getGender()
	{
		return mGender;
	}

	public void setGender(String mGender)
	{
		this.mGender = mGender;
	}
}
