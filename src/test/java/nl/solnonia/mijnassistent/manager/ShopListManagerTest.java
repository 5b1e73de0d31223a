/*
 * Tests ShopListManager downloading the shop list from a running Backend. A HEAD request's
 * unchanged ETag skips the download, and the list falls back to the last good saved file or else
 * the bundled one. A download is also checked against an iterator still going through the old
 * list. host.runUntil checks its condition until it holds, because the manager finishes on its own
 * thread; the conditions count observer notifications or backend requests.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import nl.solnonia.mijnassistent.AppHost;
import nl.solnonia.mijnassistent.WithBackend;
import nl.solnonia.mijnassistent.model.ShopModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopListManagerTest extends WithBackend {

	/**
	 * A one-shop array that differs from the four-shop data file, so setting it changes the ETag
	 * the backend sends.
	 */
	private static final String kOneShop = "[{\"shopNumber\": \"301\", \"address\": \"Markt 1\", \"postCode\": \"5611 EB\", \"city\": \"Eindhoven\", \"latitude\": 51.44, \"longitude\": 5.48}]";

	private final Context context = RuntimeEnvironment.getApplication();

	/** No screen is open; the host only waits for the manager's thread. */
	private final AppHost host = new AppHost();

	@Test
	public void anUnchangedETagDownloadsNothingAndAChangedOneReplacesTheList() throws Exception {
		final ShopListManager manager = ShopListManager.getSharedInstance(context);
		final AtomicInteger downloads = new AtomicInteger();
		manager.addObserver((observable, data) -> downloads.incrementAndGet());

		manager.refreshShopList();
		host.runUntil(() -> downloads.get() == 1);
		// The backend's default list holds four shops.
		assertEquals(4, manager.getListOfShops().size());

		// Asked again once the first is done, it finds the ETag unchanged
		host.runUntil(() -> {
			// The refresh is asked again on each check until a second HEAD arrives; with the ETag
			// unchanged, no second download follows.
			manager.refreshShopList();
			return backend.getRequestCount("HEAD", "/shops") >= 2;
		});
		// The new body gives a new SHA-1 ETag, so the next refresh downloads it: two GETs in total
		// and a single shop.
		backend.setShops(kOneShop);
		host.runUntil(() -> {
			manager.refreshShopList();
			return downloads.get() == 2;
		});
		assertEquals(2, backend.getRequestCount("GET", "/shops"));
		assertEquals(1, manager.getListOfShops().size());
		assertEquals("Eindhoven", manager.getShopWithID("301").getCity());
	}

	@Test
	public void withoutADownloadTheListComesFromTheLastGoodOneElseTheBundledOne() throws Exception {
		backend.setShops(kOneShop);
		final AtomicInteger downloads = new AtomicInteger();
		ShopListManager.getSharedInstance(context).addObserver((observable, data) -> downloads.incrementAndGet());
		ShopListManager.getSharedInstance(context).refreshShopList();
		host.runUntil(() -> downloads.get() == 1);

		// After the one-shop list was downloaded, a new process with the backend stopped is
		// expected to read it back from the saved file.
		backend.stop();
		AppHost.newProcess();
		assertEquals(1, ShopListManager.getSharedInstance(context).getListOfShops().size());

		// Overwriting the saved file with non-JSON text makes the next process fall back to the
		// bundled list of four shops.
		OutputStream out = context.openFileOutput("97.ShopList.json", Context.MODE_PRIVATE);
		out.write("<html>".getBytes("UTF-8"));
		out.close();
		AppHost.newProcess();
		assertEquals(4, ShopListManager.getSharedInstance(context).getListOfShops().size());
	}

	@Test
	public void aDownloadLeavesTheListBeingGoneThroughWhole() throws Exception {
		ShopListManager manager = ShopListManager.getSharedInstance(context);
		AtomicInteger downloads = new AtomicInteger();
		manager.addObserver((observable, data) -> downloads.incrementAndGet());
		// A screen is going through the bundled list when the download ends
		Iterator<ShopModel> shops = manager.getListOfShops().iterator();
		shops.next();
		manager.refreshShopList();
		host.runUntil(() -> downloads.get() == 1);
		// This second next() runs after the download has replaced the list. The test expects it
		// not to throw, so the list being iterated is left whole.
		shops.next();
	}
}
