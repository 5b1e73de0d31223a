/*
 * Campaign model that adds an icon image URL to the shared campaign fields. The base constructor
 * parses rank, URL, title, autostart and dates before this constructor reads campaign-icon from
 * the same object.
 */
package nl.solnonia.mijnassistent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign model
 * 
 */

public class CampaignModel extends BaseCampaignModel
{
    /** Serial */
    private static final long serialVersionUID = -9176834701110474522L;

    // (String) URL for the image to be displayed for the campaign
    private String mCampaignIcon;

    /**
     * Constructor
     * 
     * @param campaignJSONObject
     */
    public CampaignModel(JSONObject campaignJSONObject)
    {
        super(campaignJSONObject);

        try
        {
            if (campaignJSONObject.has("campaign-icon"))
            {
                // A missing key leaves the icon null.
                mCampaignIcon = (String) campaignJSONObject.get("campaign-icon");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accessors
     */
    public String getCampaignIcon()
    {
        return mCampaignIcon;
    }

    public void setCampaignIcon(String mCampaignIcon)
    {
        this.mCampaignIcon = mCampaignIcon;
    }
}
