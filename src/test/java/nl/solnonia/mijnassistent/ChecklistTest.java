/*
 * Robolectric tests that drive the checklist screen through AppHost against the backend set up by
 * WithBackend. Each test starts the app, waits for NewClientFragment, taps the checklist menu item
 * and then works on the checklist's ListView. The first test adds, selects, removes and resets
 * items, and checks that an added item and a selection survive AppHost.newProcess. The second
 * checks that a scroll right after an add reports the new item count.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import nl.solnonia.mijnassistent.fragments.ChecklistFragment;
import nl.solnonia.mijnassistent.fragments.NewClientFragment;
import nl.solnonia.mijnassistent.model.CheckItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChecklistTest extends WithBackend {

	private static ListView openChecklist() {
		AppHost host = AppHost.startApp();
		host.runUntil(() -> StartTest.shows(host, NewClientFragment.TAG));
		host.top().findViewById(R.id.menu_checklist).performClick();
		host.runUntil(() -> StartTest.shows(host, ChecklistFragment.TAG));
		return (ListView) host.top(MainActivity.class).getChecklistFragment().getView().findViewById(R.id.listview_elemtents);
	}

	private static CheckItem item(ListView list, int position) {
		return (CheckItem) list.getAdapter().getItem(position);
	}

	/**
	 * Presses the positive button of the newest alert dialog, then idles the main looper so that
	 * the work the button posts runs before the test reads the adapter again.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checklistTogglesAddsRemovesAndResetsAndKeepsItsList() throws Exception {
		ListView list = openChecklist();
		// A fresh checklist holds 10 items, and "Accommodatievouchers" comes first.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Accommodatievouchers", item(list, 0).getItemName());

		// Selects the item at position 1. After the add below, that item sits at position 2, which
		// is why the check after the restart reads item 2.
		list.performItemClick(list.getChildAt(1), 1, 1);
		EditText add = (EditText) list.getRootView().findViewById(R.id.edittext_add);
		add.setText("Paspoort");
		// The newline submits the field. The new item goes to the top at position 0, the count
		// goes from 10 to 11 and the field is cleared.
		add.append("\n");
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("Paspoort", item(list, 0).getItemName());
		assertEquals("", add.getText().toString());

		// A new process reopens the checklist, so the added item and the selection must come from
		// stored state.
		AppHost.newProcess();
		list = openChecklist();
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("Paspoort", item(list, 0).getItemName());
		assertTrue(item(list, 2).isSelected());

		// Long-pressing position 0 ("Paspoort") and confirming removes it, which takes the count
		// from 11 back to 10.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		confirm();
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Accommodatievouchers", item(list, 0).getItemName());

		add = (EditText) list.getRootView().findViewById(R.id.edittext_add);
		// A bare newline submits an empty name and adds nothing, so the count stays at 10.
		add.setText("\n");
		assertEquals(10, list.getAdapter().getCount());

		// Reset keeps all 10 items but clears the selection made at position 1.
		list.getRootView().findViewById(R.id.textview_reset).performClick();
		confirm();
		assertEquals(10, list.getAdapter().getCount());
		assertFalse(item(list, 1).isSelected());
	}

	@Test
	public void aScrollRightAfterAddingAnItemLaysOutTheNewCount() throws Exception {
		ListView list = openChecklist();
		((EditText) list.getRootView().findViewById(R.id.edittext_add)).setText("Paspoort\n");
		// The scroll lays the list out again before its next frame does
		long time = SystemClock.uptimeMillis();
		// A press at y=300 and a move to y=100 within 50 ms make an upward drag, which scrolls the
		// list.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));

		assertEquals(11, list.getCount());
	}
}
