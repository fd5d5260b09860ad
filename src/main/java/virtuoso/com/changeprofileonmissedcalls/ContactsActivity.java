/*
 * Lets the user choose which contacts count in selected-contacts mode and remove them again. All
 * entries are stored in KeyValueDB as one string set; each entry is the display name, a space and
 * the mobile number with non-alphanumeric characters removed, which is the form
 * CallReceiverBroadcast matches callers against. Adding goes through the system contact picker and
 * onActivityResult, and deleting goes through a multi-choice dialog. After every change the list
 * is rebuilt from storage, which also refreshes contactsSet, the set the next change starts from.
 */
package virtuoso.com.changeprofileonmissedcalls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsActivity extends AppCompatActivity {

    /**
     * Request code used to recognise the picker's result in onActivityResult.
     */
    static final int PICK_REQUEST = 1337;
    Uri contact = null;
    /**
     * The set last read from storage. Add and delete operations copy or replace it; they never
     * edit it in place.
     */
    private Set<String> contactsSet;
    private Context mContext;
    private AdView myBannerAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_contacts);
        instantiateListView();
        loadBannerAd();
    }

    private void loadBannerAd() {
        // Initialises the mobile ads SDK and loads a banner into the layout's ad view.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        myBannerAd = (AdView) findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        myBannerAd.loadAd(adRequest);
    }


    /**
     * Re-reads the stored set, copies it into a list and binds that list to the ListView. It runs
     * after every add or delete so the screen matches what is stored.
     */
    private void instantiateListView() {
        Set<String> emptySet = new HashSet<String>();
        contactsSet = KeyValueDB.getStringSet(mContext);
        List<String> contactEntries = new ArrayList<>();
        if(contactsSet!=emptySet)
        {
            for (String s : contactsSet) {
                contactEntries.add(s);
            }

            // Entries appear in the set's iteration order, not sorted.
            ArrayAdapter adapter = new ArrayAdapter<String>(mContext,R.layout.activity_listview, contactEntries);
            ListView view = (ListView) findViewById(R.id.contactList);
            view.setAdapter(adapter);
        }
    }

    public void addContactToString(View view)
    {
        // Opens the system contact picker; the chosen contact comes back through onActivityResult.
        final Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, PICK_REQUEST);
    }

    @Override
    public void onActivityResult(int reqCode,int resultCode, Intent data){
        if (reqCode == PICK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked contact's URI. Its first row supplies the contact id and display
                // name.
                contact = data.getData();
                Cursor cursor =  getContentResolver().query(contact, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String phoneNo = "No Phone";
                    int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                    String contactId = cursor.getString(columnIndex);
                    columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    String name = cursor.getString(columnIndex);
                    // Looks only for mobile-type numbers of this contact and uses the first row
                    // returned. A contact with only home or work numbers keeps the "No Phone"
                    // value.
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactId}, null);
                    if (phones.moveToFirst()) {
                        phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Strips the number the same way CallReceiverBroadcast strips the incoming
                        // number, so the suffix comparison works on the same characters. Example:
                        // +1 (555) 010-9999 becomes 15550109999.
                        phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
                    }
                    phones.close();
                    // Stored as the name, a space and the digits, for example an entry ending in
                    // 15550109999.
                    String contactPlacement = name + " " + phoneNo;
                    // The marker value means no mobile number was found, so nothing is stored.
                    if(phoneNo.equals("No Phone"))
                    {
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(mContext, "The selected contact has no primary phone number attached.", duration);
                        toast.show();
                    }
                    else
                    {
                        // Copied because a set returned by SharedPreferences must not be modified.
                        // Adding an identical entry a second time leaves the set unchanged.
                        Set<String> updatedContacts = new HashSet<>(contactsSet);
                        updatedContacts.add(contactPlacement);

                        KeyValueDB.setStringSet(mContext, updatedContacts);
                        instantiateListView();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Shows every stored entry with a checkbox. OK stores only the unchecked entries, and Cancel
     * leaves storage untouched.
     */
    public void initiateDeleteDialog(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        // The array fixes each entry's position, so the checkbox index in the listener points to
        // the same entry when OK is pressed.
        final String[] contactsList = contactsSet.toArray(new String[contactsSet.size()]);
        final boolean[] checkedContacts = new boolean[contactsList.length];
        builder.setMultiChoiceItems(contactsList, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                checkedContacts[item] = isChecked;
            }
        });
        builder.setTitle("Chose the contacts to delete:");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: with entries A, B and C where only B is checked, the stored set becomes
                // A and C.
                Set<String> keptContacts = new HashSet<>();
                for(int i = 0; i < checkedContacts.length; i++)
                {
                    if(!checkedContacts[i])
                    {
                        keptContacts.add(contactsList[i]);
                    }
                }
                KeyValueDB.setStringSet(mContext, keptContacts);
                instantiateListView();

             }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
