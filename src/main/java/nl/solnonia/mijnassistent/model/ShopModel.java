/*
 * Holds one shop's address, phone number, coordinates and opening-time lines, built only from a
 * server JSON object. The constructor copies each key it finds into its field through the setters,
 * turning the text "null" into a Java null. Unlike the other models, it lets a JSONException reach
 * the caller instead of catching it.
 */
package nl.solnonia.mijnassistent.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Contains all the Data from a Shop
 */
public class ShopModel implements Serializable
{
	private static final long serialVersionUID = -2644461080945670937L;
	
	private String shopID;
	private String address;
	private String postCode;
	private String city;
	private String publicPhoneNumber;
	/**
	 * Primitive doubles, so a shop whose JSON lacks coordinates reports 0.0 rather than null.
	 */
	private double latitude;
	private double longitude;
	private String openingTimes[];
	
	/**
	 * Compared case-insensitively with each string value to detect a null.
	 */
	private static final String nullString = "null";
	
	/*
	 * Constructs a ShopModel with information from the JSONObject jsonObjectWithInfo.
	 */
	public ShopModel(JSONObject jsonObjectWithInfo) throws JSONException
	{	
		// The JSON key shopNumber fills shopID; likewise postCode fills the zip code and
		// publicPhoneNumber the phone number.
		if (jsonObjectWithInfo.has("shopNumber"))
		{
			if (jsonObjectWithInfo.getString("shopNumber").equalsIgnoreCase(ShopModel.nullString))
			{
				this.setShopID(null);
			}
			else
			{
				this.setShopID(jsonObjectWithInfo.getString("shopNumber"));
			}
		}
			
		if (jsonObjectWithInfo.has("address"))
		{
			if (jsonObjectWithInfo.getString("address").equalsIgnoreCase(ShopModel.nullString))
			{
				this.setAddress(null);
			}
			else
			{
				this.setAddress(jsonObjectWithInfo.getString("address"));
			}
		}
		
		if (jsonObjectWithInfo.has("postCode"))
		{
			if (jsonObjectWithInfo.getString("postCode").equalsIgnoreCase(ShopModel.nullString))
			{
				this.setZipCode(null);
			}
			else
			{
				this.setZipCode(jsonObjectWithInfo.getString("postCode"));
			}
		}
		
		if (jsonObjectWithInfo.has("city"))
		{
			if (jsonObjectWithInfo.getString("city").equalsIgnoreCase(ShopModel.nullString))
			{
				this.setCity(null);
			}
			else
			{
				this.setCity(jsonObjectWithInfo.getString("city"));
			}
		}
		
		if (jsonObjectWithInfo.has("publicPhoneNumber"))
		{
			if (jsonObjectWithInfo.getString("publicPhoneNumber").equalsIgnoreCase(ShopModel.nullString))
			{
				this.setPhoneNumber(null);
			}
			else
			{
				this.setPhoneNumber(jsonObjectWithInfo.getString("publicPhoneNumber"));
			}
		}
		
		
		
		if (jsonObjectWithInfo.has("openingTimes"))
		{
			// getString on a real array yields its JSON text, which never equals "null", so only a
			// null value takes this branch; a value that is neither null nor an array makes
			// getJSONArray throw.
			if (jsonObjectWithInfo.getString("openingTimes").equalsIgnoreCase(ShopModel.nullString))
			{
				this.setOpeningTimes(null);
			}
			else
			{										
				JSONArray jsonArrayOfOpeningTimes = jsonObjectWithInfo.getJSONArray("openingTimes");
				// Copies each entry in order into a new array of the same length; an empty JSON
				// array gives a zero-length array, not null.
				String[] result = new String[jsonArrayOfOpeningTimes.length()];
				for (int i = 0; i < jsonArrayOfOpeningTimes.length(); i++)
				{
					result[i] = jsonArrayOfOpeningTimes.getString(i);
				}
				this.setOpeningTimes(result);
			}
		}
		
		
		
		if (jsonObjectWithInfo.has("latitude"))
		{
			this.setLatitude(jsonObjectWithInfo.getDouble("latitude"));
		}
		
		if (jsonObjectWithInfo.has("longitude"))
		{
			this.setLongitude(jsonObjectWithInfo.getDouble("longitude"));
		}
		
		
	}

	public String getShopID()
	{
		return shopID;
	}

	public void setShopID(String shopID)
	{
		this.shopID = shopID;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getZipCode()
	{
		return postCode;
	}

	public void setZipCode(String zipCode)
	{
		this.postCode = zipCode;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getPhoneNumber()
	{
		return publicPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.publicPhoneNumber = phoneNumber;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String[] getOpeningTimes()
	{
		// Returns the stored array itself, so changing its elements changes the model.
		return openingTimes;
	}

	public void setOpeningTimes(String[] openingTimes)
	{
		this.openingTimes = openingTimes;
	}
	
	
	
}
