/*
 * Tests the static CheckListManager list operations on the default list of ten check items, which
 * is stored through the context. Removing index 0 leaves nine items. Removing index 42, which is
 * out of range, returns those nine unchanged. Resetting brings back all ten, both in the returned
 * list and in the stored list.
 */
package nl.solnonia.mijnassistent.manager;

import static org.junit.Assert.assertEquals;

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
	public void removeOutOfRangeKeepsTheListAndResetRestoresTheDefaults() {
		CheckListManager.removeCheckItemAtIndex(0, context);
		assertEquals(9, CheckListManager.removeCheckItemAtIndex(42, context).size());

		List<CheckItem> reset = CheckListManager.resetListOfCheckitems(context);
		assertEquals(10, reset.size());
		assertEquals(10, CheckListManager.getStoredListOfCheckitems(context).size());
	}
}
