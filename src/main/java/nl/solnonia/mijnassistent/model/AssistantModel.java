package nl.solnonia.mijnassistent.model;

import android.content.Context;

import java.io.Serializable;

import nl.solnonia.mijnassistent.utils.FileUtils;

import org.json.JSONObject;

/**
 * This holds the information from the server about the Assistant
 * 
 */

public class AssistantModel implements Serializable
{
    /** Serial */
    private static final long serialVersionUID = -2261331128909744015L;
    /** Filename for the model */
    private static final String kAssistanFileName = "AssistanFileName";

    // (String) id of the Assistant from the webservice
    private String mAssistantID;
    // (String) name of Assitant
    private String mName;
    // (String) emailaddress of Assistant
    private String mEmail;
    // (String) image url with a portrait of the Assistant
    private String mImageURL;
    // (String) the working days for this Assistant
    private String mFte;
    // (Int) the number of clients this Assistant is currently servicing
    private int mClientCount;
    // (int) The capacity this Assistant needs to operate
    private int mCapacity;
    // (String) The telephone number for this Assistant
    private String mPhoneNumber;
    // (String) The shopID for this assisTant
    private String mShopID;

    /**
     * Constructor
     * 
     * @param jsonObjectWithInfo
     */
    public AssistantModel(JSONObject jsonObjectWithInfo)
    {
        // Each field is set only when its key is present; missing keys leave null or 0. A string
        // value "null", in any letter case, is stored as Java null.
        try
        {
            if (jsonObjectWithInfo.has("AssistantID"))
            {
                // getString returns the text "null" for a JSON null. This check maps both that and
                // a literal "null" string to Java null.
                if (jsonObjectWithInfo.getString("AssistantID").equalsIgnoreCase("null"))
                {
                    mAssistantID = null;
                }
                else
                {
                    mAssistantID = jsonObjectWithInfo.getString("AssistantID");
                }
            }
            if (jsonObjectWithInfo.has("Name"))
            {
                if (jsonObjectWithInfo.getString("Name").equalsIgnoreCase("null"))
                {
                    mName = null;
                }
                else
                {
                    mName = jsonObjectWithInfo.getString("Name");
                }
            }
            if (jsonObjectWithInfo.has("Email"))
            {
                if (jsonObjectWithInfo.getString("Email").equalsIgnoreCase("null"))
                {
                    mEmail = null;
                }
                else
                {
                    mEmail = jsonObjectWithInfo.getString("Email");
                }
            }
            if (jsonObjectWithInfo.has("ImageURL"))
            {
                if (jsonObjectWithInfo.getString("ImageURL").equalsIgnoreCase("null"))
                {
                    mImageURL = null;
                }
                else
                {
                    mImageURL = jsonObjectWithInfo.getString("ImageURL");
                }
            }
            if (jsonObjectWithInfo.has("FTE"))
            {
                if (jsonObjectWithInfo.getString("FTE").equalsIgnoreCase("null"))
                {
                    mFte = null;
                }
                else
                {
                    mFte = jsonObjectWithInfo.getString("FTE");
                }
            }
            if (jsonObjectWithInfo.has("ClientCount"))
            {
                // getInt accepts numbers and numeric strings. Anything else throws, which skips
                // all remaining fields.
                mClientCount = jsonObjectWithInfo.getInt("ClientCount");
            }
            if (jsonObjectWithInfo.has("Capacity"))
            {
                mCapacity = jsonObjectWithInfo.getInt("Capacity");
            }
            if (jsonObjectWithInfo.has("PhoneNumber"))
            {
                if (jsonObjectWithInfo.getString("PhoneNumber").equalsIgnoreCase("null"))
                {
                    mPhoneNumber = null;
                }
                else
                {
                    mPhoneNumber = jsonObjectWithInfo.getString("PhoneNumber");
                }
            }
            if (jsonObjectWithInfo.has("ShopID"))
            {
                if (jsonObjectWithInfo.getString("ShopID").equalsIgnoreCase("null"))
                {
                    mShopID = null;
                }
                else
                {
                    mShopID = jsonObjectWithInfo.getString("ShopID");
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only logged. The model is still created with whatever fields were read
            // before the failure.
            e.printStackTrace();
        }
    }

    // =============================================================
    // No accessors
    // =============================================================
    /**
     * Static method that saved the Object to the filesystem
     * 
     * @param assistantToSave
     */
    public static void saveAssistantModelObject(AssistantModel assistantToSave, Context aContext)
    {
        // Written by Java serialization under one fixed file name, so save, load and delete all
        // use the same single file. Changing the serialized fields affects reading files that were
        // saved earlier.
        FileUtils.writeObjectToFile(aContext, assistantToSave, kAssistanFileName);
    }

    /**
     * Static method that loads the AssistantModel object form file
     * 
     * @return
     */
    public static AssistantModel loadAssistantModelObject(Context aContext)
    {
        // The cast throws ClassCastException if another type was written under this file name.
        AssistantModel assistantRead = (AssistantModel) FileUtils.readObjectFromFile(aContext, kAssistanFileName);

        return assistantRead;
    }

    /**
     * Static method that shreds the AssistantModel object
     */
    public static void deleteAssistantModelObject(Context aContext)
    {
        // Empties the file that save and load use.
        FileUtils.emptyFile(aContext, kAssistanFileName);
    }

    // =============================================================
    // Accessors
    // =============================================================
    /**
     * @return the mAssistantID
     */
    public String getAssistantID()
    {
        return mAssistantID;
    }

    /**
     * @param assistantID
     *            the mAssistantID to set
     */
    public void setAssistantID(String assistantID)
    {
        this.mAssistantID = assistantID;
    }

    /**
     * @return the mName
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @param name
     *            the mName to set
     */
    public void setName(String name)
    {
        this.mName = name;
    }

    /**
     * @return the mEmail
     */
    public String getEmail()
    {
        return mEmail;
    }

    /**
     * @param email
     *            the mEmail to set
     */
    public void setEmail(String email)
    {
        this.mEmail = email;
    }

    /**
     * @return the mImageURL
     */
    public String getImageURL()
    {
        return mImageURL;
    }

    /**
     * @param imageURL
     *            the mImageURL to set
     */
    public void setImageURL(String imageURL)
    {
        this.mImageURL = imageURL;
    }

    /**
     * @return the mFte
     */
    public String getFte()
    {
        return mFte;
    }

    /**
     * @param fte
     *            the mFte to set
     */
    public void setFte(String fte)
    {
        this.mFte = fte;
    }

    /**
     * @return the mClientCount
     */
    public int getClientCount()
    {
        return mClientCount;
    }

    /**
     * @param clientCount
     *            the mClientCount to set
     */
    public void setClientCount(int clientCount)
    {
        this.mClientCount = clientCount;
    }

    /**
     * @return the mCapacity
     */
    public int getCapacity()
    {
        return mCapacity;
    }

    /**
     * @param capacity
     *            the mCapacity to set
     */
    public void setCapacity(int capacity)
    {
        this.mCapacity = capacity;
    }

    /**
     * @return the mPhoneNumber
     */
    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    /**
     * @param phoneNumber
     *            the mPhoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber)
    {
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * @return the mShopID
     */
    public String getShopID()
    {
        return mShopID;
    }

    /**
     * @param shopID
     *            the mShopID to set
     */
    public void setShopID(String shopID)
    {
        this.mShopID = shopID;
    }
}
