/*
 * Tests how CampaignManager picks its active campaigns from a campaigns reply passed straight into
 * its connection callback. It also checks when a reply replaces the stored list. It covers the
 * hourly limit on a campaign opening by itself, which is kept in default shared preferences. The
 * observer added in setUp counts notifications in notified, so each test can check how many
 * replies reached observers.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.model.BalloonCampaignModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignManagerTest {

	/**
	 * kNow's window has begun and ends far ahead, kPast's has already ended and kFuture's has not
	 * begun yet. All three use the dd-MM-yyyy HH:mm form with a zone offset.
	 */
	private static final String kNow = "\"campaign-startdate\":\"01-01-2015 00:00 +0100\",\"campaign-enddate\":\"31-12-2099 23:59 +0100\"";
	private static final String kPast = "\"campaign-startdate\":\"01-01-2015 00:00 +0100\",\"campaign-enddate\":\"31-12-2015 23:59 +0100\"";
	private static final String kFuture = "\"campaign-startdate\":\"01-01-2098 00:00 +0100\",\"campaign-enddate\":\"31-12-2099 23:59 +0100\"";

	private CampaignManager manager;
	private final AtomicInteger notified = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		manager = CampaignManager.getSharedInstance(RuntimeEnvironment.getApplication());
		manager.addObserver((observable, data) -> notified.incrementAndGet());
	}

	/**
	 * The title is "c" plus the rank, so "c3" in an assertion names the campaign of rank 3.
	 */
	private static String campaign(int rank, String dates) {
		return "{\"campaign-rank\":" + rank + ",\"campaign-title\":\"c" + rank + "\"," + dates + "}";
	}

	@Test
	public void theActiveCampaignIsTheBestRankedOneWithinItsDates() {
		// Among the regular campaigns, ranks 4 and 3 are within their dates, rank 1 lies in the
		// future, and rank 0 has a start date in another format. The expected "c3" shows that the
		// lowest rank within its dates wins and that the badly dated one is passed over. For the
		// balloons, c2 is current and c1 has ended, so c2 is expected.
		manager.connectionFinishedWithString("{\"phones\":{\"balloon_campaigns\":[" + campaign(2, kNow) + "," + campaign(1, kPast) + "],"
				+ "\"campaigns\":[" + campaign(4, kNow) + "," + campaign(1, kFuture) + "," + campaign(3, kNow) + ","
				+ campaign(0, "\"campaign-startdate\":\"2015-01-01\",\"campaign-enddate\":\"31-12-2099 23:59 +0100\"") + "]}}", 187);

		assertEquals("c3", manager.getActiveCampaign().getCampaignTitle());
		assertEquals("c2", manager.getActiveBalloonCampaign().getCampaignTitle());
		// When both kinds have an active campaign, the base campaign is expected to be the balloon
		// one.
		assertTrue(manager.getActiveBaseCampaign() instanceof BalloonCampaignModel);
		assertEquals(1, notified.get());
	}

	@Test
	public void aReplyReplacesTheCampaignsAndOneWithoutThisDevicesBlockKeepsThem() {
		manager.connectionFinishedWithString("{\"phones\":{\"balloon_campaigns\":[],\"campaigns\":[" + campaign(1, kNow) + "," + campaign(2, kNow) + "]}}", 187);
		// The second reply replaces the first, so one campaign remains instead of three.
		manager.connectionFinishedWithString("{\"phones\":{\"balloon_campaigns\":[],\"campaigns\":[" + campaign(5, kNow) + "]}}", 187);
		assertEquals(1, manager.getListOfCampaigns().size());

		// A reply holding only a "tablets" block keeps the phone campaigns, so c5 stays active. A
		// count of 3 shows that this reply still notifies observers, like the two before it.
		manager.connectionFinishedWithString("{\"tablets\":{\"balloon_campaigns\":[],\"campaigns\":[]}}", 187);
		assertEquals("c5", manager.getActiveCampaign().getCampaignTitle());
		assertEquals(3, notified.get());
	}

	@Test
	public void aCampaignMayOpenByItselfAgainAfterAnHour() {
		// Both calls are static; the shown time is kept in preferences under
		// LastAdvertisementShownKey.
		assertTrue(CampaignManager.campaignCanBeShown());
		CampaignManager.registerCampaignShownTime();
		assertFalse(CampaignManager.campaignCanBeShown());

		// Moving the stored time back 61 minutes puts it past the one-hour mark, so a campaign may
		// be shown again.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("LastAdvertisementShownKey", System.currentTimeMillis() - 61 * 60 * 1000).commit();
		assertTrue(CampaignManager.campaignCanBeShown());
	}

	@Test
	public void aReplyWithoutBalloonCampaignsAlsoReplacesTheCampaigns() {
		// This reply has no balloon_campaigns key; sending it twice still leaves one campaign, so
		// it replaces the list rather than adding to it.
		String reply = "{\"phones\":{\"campaigns\":[" + campaign(1, kNow) + "]}}";
		manager.connectionFinishedWithString(reply, 187);
		manager.connectionFinishedWithString(reply, 187);
		assertEquals(1, manager.getListOfCampaigns().size());
	}

	@Test
	public void aCampaignWithoutDatesIsKeptButNeverActive() {
		// The first campaign has no dates at all. It is still counted in the list of 2, but c2
		// becomes active despite its higher rank.
		manager.connectionFinishedWithString("{\"phones\":{\"campaigns\":[{\"campaign-rank\":1,\"campaign-title\":\"c1\"}," + campaign(2, kNow) + "]}}", 187);
		assertEquals(2, manager.getListOfCampaigns().size());
		assertEquals("c2", manager.getActiveCampaign().getCampaignTitle());
	}
}
