/*
 * Campaign model that adds the URL of a balloon image to the fields read by BaseCampaignModel. The
 * base constructor runs first on the same JSON object, and then this constructor reads the
 * campaign-balloon key.
 */
package nl.solnonia.mijnassistent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Balloon Campaign model
 * 
 */
public class BalloonCampaignModel extends BaseCampaignModel
{
    /** Serial */
    private static final long serialVersionUID = -3534416428116259453L;
    // (String) URL for the image to be displayed on the campaign balloon
    private String mCampaignBalloonURL;

    /**
     * Constructor
     * 
     * @param campaignJSONObject
     */
    public BalloonCampaignModel(JSONObject campaignJSONObject)
    {
        super(campaignJSONObject);

        try
        {
            if (campaignJSONObject.has("campaign-balloon"))
            {
                // A missing key leaves the URL null.
                mCampaignBalloonURL = (String) campaignJSONObject.get("campaign-balloon");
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
    public String getCampaignBalloonURL()
    {
        return mCampaignBalloonURL;
    }

    /**
     * Accessors
     */
    public void setCampaignBalloonURL(String mCampaignBalloonURL)
    {
        this.mCampaignBalloonURL = mCampaignBalloonURL;
    }
}
