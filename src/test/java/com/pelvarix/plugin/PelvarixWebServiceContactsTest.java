/*
 * Checks PelvarixWebService's getcontact action against a fake contacts provider registered under
 * ContactsContract.AUTHORITY. The provider answers the contacts list with one row and any other
 * query with a single-column row, recording each cursor it returns for the phone URI. The test
 * runs the action through FamilyActivity.exec, idles the main looper so the answer is delivered,
 * then compares the exact callback script and checks that the phone cursor was closed.
 */
package com.pelvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.pelvarix.familycloudseafile.FamilyActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelvarixWebServiceContactsTest {

	/** The phone's contacts (Robolectric has none): Mom, with a phone number and an email address. */
	public static class Contacts extends ContentProvider {
		/**
		 * Every cursor handed out for Phone.CONTENT_URI, kept so the test can count them and check
		 * they were closed.
		 */
		final List<Cursor> phoneCursors = new ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				// A single contact, id 1, flagged as having a phone number, with the display name
				// the answer must carry.
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "has_phone_number", ContactsContract.Contacts.DISPLAY_NAME });
				c.addRow(new Object[] { 1, 1, "Mom" });
				return c;
			}
			// Every URI other than the contacts list lands here: the phone URI gets the number,
			// any other one, the email query among them, gets the address.
			boolean phone = uri.equals(Phone.CONTENT_URI);
			MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER }); // the email's DATA is the same column
			c.addRow(new Object[] { phone ? "555-0100" : "mom@example.com" });
			if (phone) {
				phoneCursors.add(c);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void getcontactAnswersTheContactsAndClosesEachPhoneCursor() {
		// Registers the fake under the contacts authority so ContactsContract queries from the
		// activity reach it; the returned instance is the one whose cursors are checked.
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class).create().get();

		activity.exec("PelvarixWebService", "getcontact", "cb", "[]");
		// Idling runs the queued main-thread work that loads the answer script into appView.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("javascript:cordova.callbackSuccess(\"cb\",{\"status\":0,\"message\":"
				+ "[{\"name\":\"Mom\",\"phone\":\"555-0100\",\"email\":\"mom@example.com\"}]});",
				shadowOf(activity.appView).getLastLoadedUrl());
		// One contact means one phone query, and its cursor must be closed after use.
		assertEquals(1, contacts.phoneCursors.size());
		assertTrue(contacts.phoneCursors.get(0).isClosed());
	}
}
