/*
 * Drives the My data flow against the test backend. setUp registers and verifies a client, starts
 * the app and waits for the assistant screen, forces the new-client loading overlay visible, then
 * taps the My data menu item. Each test waits for EditMyInfoActivity and fills it through edit. It
 * then checks what the app shows, what the backend stores, or how the app behaves when the backend
 * is stopped or the local client model was deleted. withText finds the send control by its label.
 */
package nl.solnonia.mijnassistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nl.solnonia.mijnassistent.fragments.MyDataFragment;
import nl.solnonia.mijnassistent.fragments.PRAFragment;
import nl.solnonia.mijnassistent.model.ClientModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MyDataTest extends WithBackend {

	/**
	 * Running app, set in setUp and used by every test.
	 */
	private AppHost host;
	/**
	 * Overlay made visible in setUp before My data opens; the first test expects it to be GONE
	 * once the edit screen is on top.
	 */
	private View loading;

	@Before
	public void setUp() throws Exception {
		// Registering and verifying before startApp lets the app open on PRAFragment, which the
		// wait below requires.
		AppHost.registerClient(backend, "a@example.nl", "1234AB");
		backend.verify("a@example.nl");
		host = AppHost.startApp();
		// The menu tap below needs MainActivity with PRAFragment on top, so setUp waits for it
		// first.
		host.runUntil(() -> StartTest.shows(host, PRAFragment.TAG));
		// The loading overlay, as a submit shows it; the client manager's answer to My data hides it
		loading = host.top().findViewById(R.id.new_client_loading_layout);
		loading.setVisibility(View.VISIBLE);
		// click also idles the main looper for 100 ms, so the tap's delayed work runs before a
		// test starts.
		RegisterTest.click(host, R.id.menu_my_data);
	}

	/** The view of the screen on top that shows the text (the send link has no id). */
	private static View withText(View view, String text) {
		// Depth-first search in child order: a TextView matches only on its exact full text, and
		// the first match found is returned.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				View found = withText(((ViewGroup) view).getChildAt(index), text);
				if (found != null) {
					return found;
				}
			}
		}
		// No match gives null, so a missing label makes the caller's performClick throw a
		// NullPointerException.
		return null;
	}

	/**
	 * Replaces the text of the four fields of the activity now on top, taps the view with id
	 * gender, then taps the control labelled general_send; gender must be one of the gender button
	 * ids.
	 */
	private void edit(String first, String infix, String last, String phone, int gender) {
		Activity edit = host.top();
		RegisterTest.type(edit, R.id.edit_my_data_firstname_edittext, first);
		RegisterTest.type(edit, R.id.edit_my_data_Infix_edittext, infix);
		RegisterTest.type(edit, R.id.edit_my_data_lastname_edittext, last);
		RegisterTest.type(edit, R.id.edit_my_data_phone_edittext, phone);
		edit.findViewById(gender).performClick();
		// Searching from the decor view covers the whole window of the edit screen.
		withText(edit.getWindow().getDecorView(), edit.getString(R.string.general_send)).performClick();
	}

	@Test
	public void noNameOpensTheEditScreenAndSentDataIsShownAndStored() {
		host.runUntil(() -> host.top() instanceof EditMyInfoActivity);
		// The overlay set VISIBLE in setUp must already be hidden when the edit screen opens.
		assertEquals(View.GONE, loading.getVisibility());
		edit("Anna", "de", "Vries", "0612345678", R.id.edit_my_data_genderFemale_button);
		host.runUntil(() -> StartTest.shows(host, MyDataFragment.TAG));
		List<String> texts = host.shownTexts();
		// texts as the message prints every shown text on failure; the name is expected with the
		// female prefix, then first name, infix and last name.
		assertTrue(texts.toString(), texts.contains("Mevr. Anna de Vries"));
		assertTrue(texts.contains("0612345678"));
		assertTrue(texts.contains("a@example.nl"));
		Backend.Client client = backend.getClient("a@example.nl");
		// The stored fields are joined with | so one assertion covers all five; the female button
		// is stored as V.
		assertEquals("Anna|de|Vries|0612345678|V", client.getFirstName() + "|" + client.getInfix() + "|" + client.getLastName() + "|"
				+ client.getPhoneNumber() + "|" + client.getGender());

		RegisterTest.click(host, R.id.my_data_edit_textview);
		host.runUntil(() -> host.top() instanceof EditMyInfoActivity);
		edit("Jan", "de", "Vries", "0612345678", R.id.edit_my_data_genderMale_button);
		// MyDataFragment is already shown here, so the wait also needs the new name or it would
		// pass before the second send is answered.
		host.runUntil(() -> StartTest.shows(host, MyDataFragment.TAG) && host.shownTexts().contains("Dhr. Jan de Vries"));
		assertEquals("M", backend.getClient("a@example.nl").getGender());
	}

	@Test
	public void sendingWithoutBackendShowsNoInternetAndKeepsTheScreen() {
		host.runUntil(() -> host.top() instanceof EditMyInfoActivity);
		// Stopped only after the edit screen is up, so only the send meets the missing backend.
		backend.stop();
		edit("Anna", "de", "Vries", "0612345678", R.id.edit_my_data_genderFemale_button);
		String noInternet = RuntimeEnvironment.getApplication().getString(R.string.general_no_internet);
		// showsMessage advances the main looper one second per failed check, so this wait also
		// moves the panel's timing forward.
		host.runUntil(() -> RegisterTest.showsMessage(host, noInternet));
		assertTrue(host.top() instanceof EditMyInfoActivity);
		// The edit screen's own loading layout must be hidden again after the failure.
		assertEquals(View.GONE, host.top().findViewById(R.id.edit_my_data_loading_layout).getVisibility());
	}

	@Test
	public void sendingWithoutAStoredClientStoresTheSentData() {
		host.runUntil(() -> host.top() instanceof EditMyInfoActivity);
		// The locally stored client model is removed before the send, so the stored model read
		// back below must have been written by the send.
		ClientModel.deleteClientModelObject(host.top());
		edit("Anna", "de", "Vries", "0612345678", R.id.edit_my_data_genderFemale_button);
		host.runUntil(() -> StartTest.shows(host, MyDataFragment.TAG));
		assertEquals("Vries", ClientModel.loadClientModelObject(host.top()).getLastName());
	}
}
