/*
 * Round-trips two contacts through the XML backup. Mia has a phone, an email and a note with
 * markup characters and a CRLF line break; Ned has one work phone. Starting SaveRestore raises a
 * dialog, and confirming it writes contact_backup.xml to external storage and finishes with
 * RESULT_OK. The test then deletes all people and imports the file with
 * ContactTools.importFromFile. It checks that names, the note, the phones and the email come back.
 */
package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.Contacts;

import com.dalvato.tools.ContactTools;

/**
 * The XML backup: SaveRestore exports every contact, and ContactTools.importFromFile reads the file back.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest {
	@Before
	public void setUp() {
		ContactRows.setUp();
	}

	@Test
	public void exportedContactsComeBackFromTheBackup() throws Exception {
		Uri mia = ContactRows.person("Mia Fox", 0);
		ContactRows.phone(mia, Contacts.Phones.TYPE_MOBILE, "0612121212");
		ContactRows.method(mia, Contacts.KIND_EMAIL, Contacts.ContactMethods.TYPE_HOME, "mia@home.example");
		ContentValues notes = new ContentValues();
		// The note holds &, < and > and a CRLF pair. Getting it back unchanged shows they were
		// escaped on export and restored on import.
		notes.put(Contacts.People.NOTES, "Fox & Sons <west>\r\nsecond line");
		ContactRows.resolver().update(mia, notes, null, null);
		Uri ned = ContactRows.person("Ned Gray", 0);
		ContactRows.phone(ned, Contacts.Phones.TYPE_WORK, "0134343434");

		final SaveRestore activity = Robolectric.buildActivity(SaveRestore.class).setup().get();
		// The dialog may appear only after startup work, so the test polls for it before
		// ContactRows.confirm answers it.
		ContactRows.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ContactRows.confirm();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		File backup = new File(Environment.getExternalStorageDirectory(), "contact_backup.xml");
		String xml = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
		// Only the ends of the document are checked: the root opening with a contact element that
		// has an id, and both closing tags. On failure the message shows the whole XML.
		assertTrue(xml, xml.startsWith("<contacts><contact id=") && xml.endsWith("</contact></contacts>"));

		// Every person is deleted first, so each row read afterwards comes from the import.
		// importFromFile is expected to return 2, one per exported contact.
		ContactRows.resolver().delete(Contacts.People.CONTENT_URI, null, null);
		assertEquals(2, ContactTools.importFromFile(activity, "contact_backup.xml"));

		List<String> ids = ContactRows.column(Contacts.People.CONTENT_URI, Contacts.People._ID, null);
		// The names come back in creation order, so ids.get(0) is Mia and ids.get(1) is Ned for
		// the reads below.
		assertEquals(Arrays.asList("Mia Fox", "Ned Gray"), ContactRows.column(Contacts.People.CONTENT_URI,
				Contacts.People.NAME, null));
		Uri mia2 = Uri.withAppendedPath(Contacts.People.CONTENT_URI, ids.get(0));
		assertEquals(Collections.singletonList("Fox & Sons <west>\r\nsecond line"),
				ContactRows.column(mia2, Contacts.People.NOTES, null));
		assertEquals(Collections.singletonList("0612121212"),
				ContactRows.column(Uri.withAppendedPath(mia2, "phones"), Contacts.Phones.NUMBER, null));
		assertEquals(Collections.singletonList("mia@home.example"),
				ContactRows.column(Uri.withAppendedPath(mia2, "contact_methods"), Contacts.ContactMethods.DATA, null));
		assertEquals(Collections.singletonList("0134343434"), ContactRows.column(
				Uri.withAppendedPath(Contacts.People.CONTENT_URI, ids.get(1) + "/phones"), Contacts.Phones.NUMBER, null));
	}
}
