/*
 * Lets the user add a mobile number to a Contact passed in the starting intent, then returns the
 * updated contact. createIntent packs the Contact under "contact", and onCreate reads it back and
 * wires the buttons. On save, a negative contact id creates a new raw contact with a name row and
 * a phone row; any other id inserts one phone data row for that id. In both cases the phone is
 * added to the Contact, and both are returned through setResult before the screen finishes.
 */
package com.nordenia.share.ui;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordenia.share.entity.Contact;
import com.nordenia.share.entity.ContactPhone;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.widget.MasqueradeTextWatcher;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;

public class AddContactActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * The Contact from the starting intent. Its id decides between creating a new address-book
     * entry and adding to an existing one, and it becomes the result.
     */
    private Contact mContact;

    public static final int REQUEST_ADD_PHONE = 2399;
    private PopupEditText shopfactorAddPhoneAccountName;
    private PopupEditText shopfactorAddPhoneMobilePhone;

    /**
     * Callers start this screen with the returned intent. The result intent uses the same
     * "contact" key plus "contactPhone".
     */
    public static Intent createIntent(Context context, Contact contact) {
        Intent intent = new Intent(context, AddContactActivity.class);
        intent.putExtra("contact", contact);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopfactor__activity_add_contact);

        mContact = getIntent().getParcelableExtra("contact");
        shopfactorAddPhoneAccountName = (PopupEditText) findViewById(R.id.shopfactor__add_phone_account_name);
        shopfactorAddPhoneMobilePhone = (PopupEditText) findViewById(R.id.shopfactor__add_phone_mobile_phone);

        // An id above zero shows the existing name. Otherwise the name field is enabled so the
        // user can type one.
        if ( mContact.getId() > 0 ){
            shopfactorAddPhoneAccountName.setText(mContact.getTitle());
        }
        else {
            shopfactorAddPhoneAccountName.setEnabled( true );
        }

        final MasqueradeTextWatcher watcher = new MasqueradeTextWatcher(shopfactorAddPhoneMobilePhone);
        watcher.setMask("(###)###-####");

        findViewById(R.id.shopfactor__add_phone_cancel_button).setOnClickListener(this);
        final Button saveBtn = (Button) findViewById(R.id.shopfactor__add_phone_save_button);
        saveBtn.setOnClickListener(this);

        // Listen for change in editText, to enable disable save button
        shopfactorAddPhoneMobilePhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save is enabled only while the field holds more than 10 characters, counting
                // whatever the mask watcher has inserted. The full mask (###)###-#### is 13
                // characters long.
                if ( editable.length() > 10 ){
                    saveBtn.setEnabled(true);
                }
                else {
                    saveBtn.setEnabled(false);
                }
            }
        });
        shopfactorAddPhoneMobilePhone.requestFocus();
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();
        // the cancel button only finishes the activity
        if (viewId != R.id.shopfactor__add_phone_cancel_button && viewId == R.id.shopfactor__add_phone_save_button) {
            // Only the save button reaches this block. Any other click, cancel included, finishes
            // without setResult, so the caller gets RESULT_CANCELED.
            ContactPhone contactPhone = new ContactPhone(shopfactorAddPhoneMobilePhone.getString());
            contactPhone.id = mContact.getId();
            contactPhone.phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

            // A negative id marks a contact that is not yet in the address book. The typed name
            // becomes its title, and the returned raw contact id replaces the id on both the
            // contact and the phone. If the insert fails, that id is -1 again.
            if ( mContact.getId() < 0 ){
                mContact.setTitle(shopfactorAddPhoneAccountName.getString());
                long contactId = addNewContact( mContact, contactPhone );
                mContact.setId( contactId  );
                contactPhone.id = contactId;
            }
            else {
                try {
                    // For any other id, the id copied from mContact into contactPhone.id is passed
                    // as the raw contact id of the new data row. Provider errors are only printed.
                    addNumberToContact( this,  contactPhone.id,  contactPhone.phoneNumber );
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            // The phone is added locally even if the insert failed.
            mContact.addPhone( contactPhone );

            Intent intent = new Intent();
            intent.putExtra( "contact", mContact );
            intent.putExtra( "contactPhone", contactPhone );
            setResult( RESULT_OK, intent );
        }
        finish();
    }

    /**
     * Builds a batch of three operations: a raw contact with no account, then a name row and a
     * mobile phone row that both point back to it. Returns the new raw contact id, or -1 on
     * failure.
     */
    private long  addNewContact(Contact mContact, ContactPhone contactPhone){

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // This is 0, the index of the raw contact insert in ops. Both the back references and
        // results[rawContactID] rely on that insert being added first.
        int rawContactID = ops.size();

        ops.add(ContentProviderOperation.
                newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Full name details
        ops.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mContact.getTitle())
                .build());

            // Mobile number
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactPhone.phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());

        // applyBatch runs all three inserts together. A missing WRITE_CONTACTS permission shows up
        // as a SecurityException. Each outcome has its own toast, and a failure returns -1, the id
        // of a contact not in the address book.
        try {
            ContentProviderResult[] results = getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText( getBaseContext(), "Contact is successfully added", Toast.LENGTH_SHORT).show();
            // The first result's URI ends in the new raw contact's id, which parseId returns.
            return ContentUris.parseId(results[rawContactID].uri);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (SecurityException e){
            e.printStackTrace();
        }
        Toast.makeText( getBaseContext(), "Contact could not be added", Toast.LENGTH_SHORT).show();
        return -1;
    }

    /**
     * Inserts number as a mobile phone row under contactRawId by passing the phone MIME type and
     * its NUMBER and TYPE columns to the generic helper.
     */
    public void addNumberToContact(Context context, Long contactRawId, String number) throws RemoteException, OperationApplicationException {
        addInfoToAddressBookContact(context, contactRawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,  ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, number);
    }

    /**
     * Without WRITE_CONTACTS this inserts nothing, tells so with a toast and throws nothing.
     * Provider failures reach the caller as RemoteException or OperationApplicationException.
     */
    private void addInfoToAddressBookContact(Context context, Long contactRawId, String mimetype,
                                             String dataType, String dataTypeCategory, int category, String data) throws RemoteException,
            OperationApplicationException {

        // The permission is checked at run time, so a denied grant returns here before any
        // provider call.
        String permission = "android.permission.WRITE_CONTACTS";

        int res = ActivityCompat.checkSelfPermission(context, permission);
        if (res == PackageManager.PERMISSION_DENIED) {
            Toast.makeText( getBaseContext(), "Contact could not be added", Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Builds a single data row: the MIME type sets the row's kind, data goes into the dataType
        // column and category into dataTypeCategory, for example a number with TYPE_MOBILE.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, contactRawId)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype)
                .withValue(dataType, data)
                .withValue(dataTypeCategory, category)
                .build());

        // Unlike addNewContact, this catches no exceptions and shows no success toast.
        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
