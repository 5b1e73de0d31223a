package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nl.solnonia.mijnassistent.model.CheckItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckListManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void listStartsWithTheDefaultsAndKeepsChangesInItsFile() {
		List<CheckItem> list = CheckListManager.getStoredListOfCheckitems(context);
		assertEquals(10, list.size());
		assertEquals("Accommodatievouchers", list.get(0).getItemName());

		list.get(1).toggleSelected();
		CheckListManager.saveCheckListObject(list, context);
		CheckListManager.addClientModel(new CheckItem("Zonnebrand"), context);

		List<CheckItem> stored = CheckListManager.getStoredListOfCheckitems(context);
		assertEquals(11, stored.size());
		assertEquals("Zonnebrand", stored.get(0).getItemName());
		assertTrue(stored.get(2).isSelected());
	}

	@Test
	public void removeOutOfRangeKeepsTheListAndResetRestoresTheDefaults() {
		CheckListManager.removeClientModelAtIndex(0, context);
		assertEquals(9, CheckListManager.removeClientModelAtIndex(42, context).size());

		List<CheckItem> reset = CheckListManager.resetListOfCheckitems(context);
		assertEquals(10, reset.size());
		assertEquals(10, CheckListManager.getStoredListOfCheckitems(context).size());
	}
}
