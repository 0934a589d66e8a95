/*
 * Checks that the contact action screen, opened on one person with two phone numbers and two
 * e-mail addresses, asks in a list dialog which one to use and then starts an intent for the
 * chosen one. It also checks that callNumber keeps a number containing '#' whole. setUp adds the
 * rows and then builds the activity on them. choose presses a button, checks the offered entries,
 * clicks one row and returns the next intent the activity started.
 */
package com.dalvato.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook.R;
import com.dalvato.phonebook.ui.ActionContactActivity;
import com.dalvato.phonebook.ui.ContactRows;
import com.dalvato.widget.MethodsListDialog;

/**
 * With several numbers or addresses the action pad asks which one, and acts on the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class CallToolsTest {
	private ActionContactActivity mPad;

	@Before
	public void setUp() {
		ContactRows.setUp();
		Uri fred = ContactRows.person("Fred Hall", 0);
		// The tests expect the choices in the order the rows are added here, so row 0 is the
		// mobile number or home address and row 1 the work one.
		ContactRows.phone(fred, Contacts.Phones.TYPE_MOBILE, "0600000001");
		ContactRows.phone(fred, Contacts.Phones.TYPE_WORK, "0100000002");
		ContactRows.method(fred, Contacts.KIND_EMAIL, Contacts.ContactMethods.TYPE_HOME, "fred@home.example");
		ContactRows.method(fred, Contacts.KIND_EMAIL, Contacts.ContactMethods.TYPE_WORK, "fred@work.example");
		// The activity is built only after every row exists, viewing the person's Uri; setup()
		// takes it through its lifecycle to a resumed, visible state.
		mPad = Robolectric.buildActivity(ActionContactActivity.class, new Intent(Intent.ACTION_VIEW, fred)).setup().get();
	}

	/** Presses the button, checks the offered choices and picks one. */
	private Intent choose(int a_Button, int a_Row, String... a_Choices) {
		mPad.findViewById(a_Button).performClick();
		MethodsListDialog dialog = (MethodsListDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// The counts must match exactly, so an extra or missing entry fails before any text is
		// compared.
		assertEquals(a_Choices.length, list.getAdapter().getCount());
		for (int i = 0; i < a_Choices.length; i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text);
			assertEquals(a_Choices[i], text.getText().toString());
		}
		list.performItemClick(null, a_Row, a_Row);
		// Running the main looper's pending tasks lets any work the click posts finish before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mPad).getNextStartedActivity();
	}

	@Test
	public void theChosenNumberOrAddressIsCalledTextedOrMailed() {
		Intent call = choose(R.id.one, 1, "0600000001", "0100000002");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0100000002", call.getDataString());
		assertEquals("smsto:0600000001", choose(R.id.two, 0, "0600000001", "0100000002").getDataString());
		assertEquals(Uri.fromParts("mailto", "fred@work.example", null),
				choose(R.id.three, 1, "fred@home.example", "fred@work.example").getData());
	}

	@Test
	public void aNumberWithAHashIsDialledWhole() {
		CallTools.callNumber(mPad, "*123#");
		// The scheme-specific part is read decoded, so the number must come back with its '#'
		// rather than be cut off as a URI fragment.
		assertEquals("*123#", shadowOf(mPad).getNextStartedActivity().getData().getSchemeSpecificPart());
	}
}
