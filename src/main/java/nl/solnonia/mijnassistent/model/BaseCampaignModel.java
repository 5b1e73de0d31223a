package nl.solnonia.mijnassistent.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Campaign Model
 * 
 */

public class BaseCampaignModel implements Comparable<BaseCampaignModel>, Serializable
{
    /** Serial */
    private static final long serialVersionUID = 920113671237214680L;
    public static String CAMPAIGN_BUNDLE_KEY = "campaign_bundle_key";
    // Constants -->
    // (String) Defines the DateFormat in the CampaignModel
    private static String kCampaignDateFormat = "dd-MM-yyyy HH:mm Z";

    // Accessors -->
    // (int) The rank of the Campaign. The lower the number the higher the
    // priority.
    // This is for determining the order of display of Campaigns
    private int mCampaignRank;
    // (String) The Url for the resource that has to be launched
    private String mCampaignUrl;
    // (String) The Title for the Campaign
    private String mCampaignTitle;
    // (boolean) Indicating if this Campaign is an autostart :)
    private boolean mCampaignAutostart;
    // (Date) The Start Date for the Campaign
    private Date mCampaignStartDate;
    // (Date) The End Date for the Campaign
    private Date mCampaignEndDate;

    // Private
    // SimpleDateFormatter
    private static SimpleDateFormat mDateFormatter;

    /**
     * Constructor
     * 
     * @param campaignJSONObject
     */
    public BaseCampaignModel(JSONObject campaignJSONObject)
    {
        // Every key is optional. The casts require JSON types: an integer rank, and strings for
        // the URL, title, autostart flag and dates.
        try
        {
            // Check what the JSONObject holds and run the setters
            if (campaignJSONObject.has("campaign-rank"))
            {
                mCampaignRank = (Integer) campaignJSONObject.get("campaign-rank");
            }
            if (campaignJSONObject.has("campaign-url"))
            {
                mCampaignUrl = (String) campaignJSONObject.get("campaign-url");
            }
            if (campaignJSONObject.has("campaign-title"))
            {
                mCampaignTitle = (String) campaignJSONObject.get("campaign-title");
            }
            if (campaignJSONObject.has("campaign-autostart"))
            {
                // Autostart arrives as a string. Only "true", in any letter case, gives true.
                mCampaignAutostart = Boolean.parseBoolean((String) campaignJSONObject.get("campaign-autostart"));
            }
            // Dates use day-month-year, 24-hour time and a numeric zone offset such as +0200.
            String startDateString = null;
            if (campaignJSONObject.has("campaign-startdate"))
            {
                startDateString = (String) campaignJSONObject.get("campaign-startdate");
            }
            String endDateString = null;
            if (campaignJSONObject.has("campaign-enddate"))
            {
                endDateString = (String) campaignJSONObject.get("campaign-enddate");
            }

            // Parse the date's using the SimpleDateFormatter; a missing date stays null
            mCampaignStartDate = (startDateString != null) ? getmDateFormatter().parse(startDateString) : null;
            mCampaignEndDate = (endDateString != null) ? getmDateFormatter().parse(endDateString) : null;

        }
        catch (ParseException e)
        {
            // If either date fails to parse, both are cleared, so the campaign never counts as
            // active.
            e.printStackTrace();
            mCampaignStartDate = null;
            mCampaignEndDate = null;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method that determines if the Campaign is or was currently active.
     * 
     * @return
     */
    public boolean isCurrentlyActive()
    {
        // Uses the current device time.
        return isActiveForDate(new Date());
    }

    /**
     * Method that determines if the Campaign is or was active for the specified
     * date
     * 
     * @param dateTocheck
     * @return
     */
    public boolean isActiveForDate(Date dateTocheck)
    {
        // Both bounds are inclusive. A campaign missing either date is never active.
        if (mCampaignStartDate != null && mCampaignEndDate != null && mCampaignStartDate.compareTo(dateTocheck) <= 0 && dateTocheck.compareTo(mCampaignEndDate) <= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Orders campaigns by rank
     */
    public int compareTo(BaseCampaignModel another)
    {
        // Ascending by rank, so a lower rank number sorts first and gets the higher priority.
        return this.mCampaignRank - another.getCampaignRank();
    }

    // =================================================
    // Basic getters and setters
    // =================================================
    public int getCampaignRank()
    {
        return mCampaignRank;
    }

    public void setCampaignRank(int campaignRank)
    {
        this.mCampaignRank = campaignRank;
    }

    public String getCampaignUrl()
    {
        return mCampaignUrl;
    }

    public void setCampaignUrl(String campaignUrl)
    {
        this.mCampaignUrl = campaignUrl;
    }

    public String getCampaignTitle()
    {
        return mCampaignTitle;
    }

    public void setCampaignTitle(String campaignTitle)
    {
        this.mCampaignTitle = campaignTitle;
    }

    public boolean isCampaignAutostart()
    {
        return mCampaignAutostart;
    }

    public void setCampaignAutostart(boolean campaignAutostart)
    {
        this.mCampaignAutostart = campaignAutostart;
    }

    public Date getCampaignStartDate()
    {
        return mCampaignStartDate;
    }

    public void setCampaignStartDate(Date campaignStartDate)
    {
        this.mCampaignStartDate = campaignStartDate;
    }

    public Date getCampaignEndDate()
    {
        return mCampaignEndDate;
    }

    public void setCampaignEndDate(Date campaignEndDate)
    {
        this.mCampaignEndDate = campaignEndDate;
    }

    /**
     * SimpleDateFormatter
     */
    public static SimpleDateFormat getmDateFormatter()
    {
        // Created on first use with the default locale, then shared by all campaigns.
        if (mDateFormatter == null)
        {
            mDateFormatter = new SimpleDateFormat(kCampaignDateFormat, Locale.getDefault());
        }
        return mDateFormatter;
    }

}
