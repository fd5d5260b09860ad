/*
 * Exercises the contacts screen as a user reaches it: from the settings screen's Contacts Menu
 * button, through a contact picker answered by hand, to the entries KeyValueDB stores and the list
 * the screen shows. A small in-memory SQLite provider, registered under the contacts authority,
 * answers the screen's queries. Each test seeds the contacts and phone numbers that the picker
 * result points at. Deletion runs through the screen's dialog, where checked entries go on OK and
 * nothing changes on the neutral button.
 */
package virtuoso.com.changeprofileonmissedcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static virtuoso.com.changeprofileonmissedcalls.MainActivityTest.click;
import static virtuoso.com.changeprofileonmissedcalls.StartApp.launch;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    /** The phone's contacts provider, which Robolectric does not bring: rows the test puts in. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so the rows live only as long
         * as this provider, and registerContactsProvider builds a fresh one for every test.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT)");
            // The column names follow the contacts contract for phone rows: data1 holds the number
            // and data2 its type, where 2 is a mobile number and 1 a home number.
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
            return true;
        }

        /**
         * Each call writes one row to both tables, so giving a contact two numbers means calling
         * this twice with the same id.
         */
        void add(long id, String name, String number, int type) {
            db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[]{id, name});
            db.execSQL("INSERT INTO phones VALUES (?, ?, ?)", new Object[]{id, number, type});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI whose first path segment is contacts, such as a picked contact's URI ending
            // in its id, is answered from the contacts table by the id in its last segment, and
            // the caller's selection is ignored. Every other URI is read from phones, using the
            // caller's selection and arguments as given.
            if (uri.getPathSegments().get(0).equals("contacts")) {
                return db.query("contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, order);
            }
            return db.query("phones", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only queries are served, so any write the screen attempts throws and fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ContactsProvider contacts;

    @Before
    public void registerContactsProvider() {
        // Registering under the com.android.contacts authority sends the ContactsContract URIs the
        // app resolves to this provider for the length of the test.
        contacts = Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts").get();
    }

    /** Opens the contacts screen through the settings screen's Contacts Menu button. */
    private ContactsActivity open() {
        MainActivity main = launch(PackageManager.PERMISSION_GRANTED);
        click(main, "Contacts Menu");
        // Building ContactsActivity from the intent that MainActivity started gives it the same
        // intent that real navigation would.
        return Robolectric.buildActivity(ContactsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the add button and answers the contact picker it opens with the given contact. */
    private void pick(ContactsActivity activity, long contactId) {
        click(activity, "Add contact");
        // The add button is expected to start the picker for a result, not as a plain start.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Contacts.CONTENT_URI, picker.getData());
        // The result data is the contact URI with the id appended, which the provider answers from
        // its contacts table.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
    }

    private static List<String> listed(ContactsActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.contactList)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are read as strings in the adapter's order, and tests compare order only where
            // a single entry is listed.
            shown.add((String) adapter.getItem(i));
        }
        return shown;
    }

    /** Opens the delete dialog, checks the given entry in it and presses the given button. */
    private static void deleteWithDialog(ContactsActivity activity, String entry, int button) {
        click(activity, "Delete contacts");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their full text, in the form name then digits, and clicking
            // one checks it. Nothing is checked when no entry matches.
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        dialog.getButton(button).performClick();
        // Idling runs the work the button posts, so the stored set and the list are updated before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsThePickedContactsMobileNumberAsDigits() {
        // Anna has a home number (type 1) and a mobile (type 2). Only the mobile is expected to be
        // kept, reduced to the digits 46701234567 and stored after her name.
        contacts.add(1, "Anna", "08-123 456", 1);
        contacts.add(1, "Anna", "+46 70-123 45 67", 2);
        contacts.add(2, "Bob", "0709999999", 2);
        ContactsActivity activity = open();

        pick(activity, 1);

        assertEquals(Collections.singleton("Anna 46701234567"), KeyValueDB.getStringSet(app));
        assertEquals(Arrays.asList("Anna 46701234567"), listed(activity));
    }

    @Test
    public void contactWithoutMobileNumberShowsToastAndSavesNothing() {
        // Carl's only number is a home number, which the screen is expected to treat as no usable
        // number.
        contacts.add(3, "Carl", "08-123 456", 1);
        ContactsActivity activity = open();

        pick(activity, 3);

        assertEquals("The selected contact has no primary phone number attached.", ShadowToast.getTextOfLatestToast());
        assertTrue(KeyValueDB.getStringSet(app).isEmpty());
        assertTrue(listed(activity).isEmpty());
    }

    @Test
    public void deleteDialogKeepsOnlyUncheckedEntriesOnOk() {
        // HashSet order is unspecified, so this test asserts the listed entries only once a single
        // one is left.
        KeyValueDB.setStringSet(app, new HashSet<>(Arrays.asList("Anna 0701", "Bob 0702")));
        ContactsActivity activity = open();

        deleteWithDialog(activity, "Anna 0701", DialogInterface.BUTTON_POSITIVE);

        assertEquals(Collections.singleton("Bob 0702"), KeyValueDB.getStringSet(app));
        assertEquals(Arrays.asList("Bob 0702"), listed(activity));
    }

    @Test
    public void deleteDialogCancelChangesNothing() {
        KeyValueDB.setStringSet(app, new HashSet<>(Arrays.asList("Anna 0701", "Bob 0702")));
        ContactsActivity activity = open();

        // The neutral button acts as cancel here: the checked entry must survive, and the list
        // still shows both entries.
        deleteWithDialog(activity, "Anna 0701", DialogInterface.BUTTON_NEUTRAL);

        assertEquals(new HashSet<>(Arrays.asList("Anna 0701", "Bob 0702")), KeyValueDB.getStringSet(app));
        assertEquals(2, listed(activity).size());
    }
}
