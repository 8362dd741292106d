/*
 * Shows the phone numbers of a contact passed in the launching intent as a tappable list, lets the
 * user pick one and optionally retype it as mobile in the device contacts, then returns the
 * contact and chosen phone as the activity result. createIntent packs the contact; onCreate reads
 * it into mContact and binds PhoneAdapter, which reads mContact live rather than holding its own
 * list. A row tap stores its index in selectedPhone and enables save; the save handler reads that
 * index, calls updateContact when the checkbox is checked, and sets RESULT_OK. The add-phone row
 * opens AddContactActivity, and the contact it returns replaces mContact and refreshes the list.
 */
package com.nordenia.share.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.nordenia.share.entity.Contact;
import com.nordenia.share.entity.ContactPhone;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;

public class SelectContactPhoneActivity extends BaseFragmentActivity implements View.OnClickListener {
    public static final String EXTRA_CONTACT = "contact";
    public static final String EXTRA_SELECTED_PHONE = "contactPhone";
    private Contact mContact;
    private TextView shopfactorSelectPhoneTitle;
    private RecyclerView shopfactorSelectPhoneList;
    private CheckBox shopfactorSelectPhoneConvertCb;
    /**
     * Index into mContact's phone list of the highlighted row, -1 before any tap; written by the
     * row click listener and read by the save handler and by the listener itself to un-highlight
     * the previous row.
     */
    private int selectedPhone=-1;
    /**
     * Kept as a field so the adapter's row click listener can enable it once a phone is chosen.
     */
    private View saveBtn;

    /**
     * Stores the contact under EXTRA_CONTACT, the key onCreate reads back with getParcelableExtra,
     * so the two must keep using the same key.
     */
    public  static Intent createIntent(Context context, Contact contact) {
        Intent intent = new Intent(context, SelectContactPhoneActivity.class);
        intent.putExtra(EXTRA_CONTACT, contact);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shopfactor__activity_select_contact_phone);

        View view = getWindow().getDecorView();
        ValidatorUtils.getAllPopupEditTextFromView(view);
        // Read before the title and adapter setup below, both of which go through mContact.
        mContact = getIntent().getParcelableExtra(EXTRA_CONTACT);

        shopfactorSelectPhoneTitle = (TextView) findViewById(R.id.shopfactor__select_phone_title);
        shopfactorSelectPhoneList = (RecyclerView) findViewById(R.id.shopfactor__select_phone_list);
        shopfactorSelectPhoneConvertCb = (CheckBox) findViewById(R.id.shopfactor__select_phone_convert_cb);
        findViewById(R.id.shopfactor__select_phone_cancel_button).setOnClickListener(this);
        saveBtn = findViewById(R.id.shopfactor__select_phone_save_button);
        saveBtn.setOnClickListener(this);


        shopfactorSelectPhoneTitle.setText(mContact.getTitle());


        // The adapter is given only a context; it reaches the data through mContact on each bind,
        // so reassigning mContact later plus notifyDataSetChanged is enough to show new phones.
        shopfactorSelectPhoneList.setAdapter(new PhoneAdapter(this));

        View addPhoneLayout = findViewById(R.id.shopfactor__add_phone_layout);
        addPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AddContactActivity.createIntent(SelectContactPhoneActivity.this, mContact);
                // The reply arrives in onActivityResult under REQUEST_ADD_PHONE.
                startActivityForResult(intent, AddContactActivity.REQUEST_ADD_PHONE);
            }
        });

    }

    @Override
    public void onClick(View view) {
        // Cancel sets no result, so the caller gets the activity's default RESULT_CANCELED; both
        // buttons reach finish() below.
        switch (view.getId()){
            case R.id.shopfactor__select_phone_cancel_button:
                break;
            case R.id.shopfactor__select_phone_save_button:
                ContactPhone contactPhone = mContact.getPhoneList().get(selectedPhone);
                // Conversion runs before the result intent is built, so the phoneType set inside
                // updateContact is what the caller receives in the returned ContactPhone.
                if (shopfactorSelectPhoneConvertCb.isChecked()) {
                    updateContact(contactPhone);
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CONTACT, mContact);
                intent.putExtra(EXTRA_SELECTED_PHONE, contactPhone);
                setResult(Activity.RESULT_OK, intent);
                break;
        }
        finish();
    }

    /**
     * Builds one update operation on the contacts Data table, matching rows by raw contact id and
     * number, and sets their type to TYPE_MOBILE. The in-memory phoneType is changed first, so it
     * stays 2 (the value of Phone.TYPE_MOBILE) even when the batch throws; provider, batch and
     * permission failures are only printed, and the toast appears only when applyBatch returns.
     */
    private void updateContact(ContactPhone contactPhone) {
        contactPhone.phoneType =2;
        // Both values go in through ? placeholders, filled in order from phoneArgs:
        // contactPhone.id as RAW_CONTACT_ID, then the number text.
        String selectPhone = ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.CommonDataKinds.Phone.NUMBER+"=?";
        String[] phoneArgs = new String[]{String.valueOf(contactPhone.id),contactPhone.phoneNumber};
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(selectPhone, phoneArgs)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, contactPhone.id)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactPhone.phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText(getBaseContext(), "Contact is successfully updated", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (SecurityException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add-phone reply is handled; any other request or a cancel leaves the
        // list as it was.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == AddContactActivity.REQUEST_ADD_PHONE) {
                // The whole contact is swapped for the one AddContactActivity returned, including
                // its phone list.
                mContact = data.getParcelableExtra(EXTRA_CONTACT);
                shopfactorSelectPhoneList.getAdapter().notifyDataSetChanged();
            }
        }
    }
    /**
     * Renders mContact's phones, one row per item, and owns the selection logic on row taps.
     */
    private class PhoneAdapter extends RecyclerView.Adapter<ContactPhoneHolder> {
        private final LayoutInflater mLayoutInflater;
        PhoneAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }
        @Override
        public ContactPhoneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ContactPhoneHolder(mLayoutInflater.inflate(R.layout.shopfactor__item_select_phone, parent, false));
        }

        @Override
        public void onBindViewHolder(ContactPhoneHolder holder, final int position) {
            final ContactPhone contactPhone = getContactPhone(position);

            holder.shopfactorPhoneNumber.setText(contactPhone.phoneNumber);
            // getTypeLabelResource turns the numeric phone type into a string resource id, which
            // setText resolves to the label.
            holder.shopfactorPhoneType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(contactPhone.phoneType));
            // Highlight follows the selected flag stored on each ContactPhone, not selectedPhone,
            // so the old row's flag has to be cleared when another row is chosen.
            if (contactPhone.selected) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.stencil__blue));
            } else {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Un-highlights the previously chosen row before marking this one; on the
                    // first tap selectedPhone is -1 and this is skipped. Example: rows 2 then 0
                    // tapped, row 2's flag is cleared and redrawn, then selectedPhone becomes 0.
                    if(selectedPhone>=0) {
                        PhoneAdapter.this.getContactPhone(selectedPhone).selected = false;
                        PhoneAdapter.this.notifyItemChanged(selectedPhone);
                    }
                    // The convert option is only offered for non-mobile numbers; hiding it also
                    // unchecks it, so a check left from an earlier row cannot make save convert a
                    // number that is already mobile.
                    if (contactPhone.phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        shopfactorSelectPhoneConvertCb.setVisibility(View.VISIBLE);
                    } else {
                        shopfactorSelectPhoneConvertCb.setVisibility(View.GONE);
                        shopfactorSelectPhoneConvertCb.setChecked(false);
                    }
                    // position is the value captured when this row was bound, which is why it is
                    // declared final.
                    selectedPhone = position;
                    contactPhone.selected = true;
                    saveBtn.setEnabled(true);
                    PhoneAdapter.this.notifyItemChanged(selectedPhone);

                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count comes from mContact.count() while rows are fetched by index from
            // getPhoneList(), so positions below this count must be valid indices of that list.
            return mContact.count();
        }

        private ContactPhone getContactPhone(int position){
            return mContact.getPhoneList().get(position);
        }
    }

    /**
     * Caches the type and number views of one row so binding does not look them up again.
     */
    private class ContactPhoneHolder extends RecyclerView.ViewHolder {
        private TextView shopfactorPhoneType;
        private TextView shopfactorPhoneNumber;
        public ContactPhoneHolder(View itemView) {
            super(itemView);
            shopfactorPhoneType = (TextView) itemView.findViewById(R.id.shopfactor__phone_type);
            shopfactorPhoneNumber = (TextView) itemView.findViewById(R.id.shopfactor__phone_number);
        }
    }
}
