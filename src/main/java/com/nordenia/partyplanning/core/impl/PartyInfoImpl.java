/*
 * Binds the party form's views once in onViewCreated, then moves data both ways between those
 * views and one PartyPojo kept in party. setData and fillHost push values into the fields, and
 * getData copies every field back into that same object and returns it. The address groups hand
 * reading, filling, zip lookups and editability to AddressFields. The same-address box decides
 * whether the billing address is read from its own fields or reuses the shipping one.
 * onViewCreated must run before any other method, since the view references are set only there.
 */
package com.nordenia.partyplanning.core.impl;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.interfaces.PartyInfoInterface;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * The create/edit party form: the party (name, date, times, description, directions), its host
 * and the host's shipping and billing addresses. The party belongs to the signed-in consultant.
 */
public class PartyInfoImpl implements PartyInfoInterface {
    /**
     * Used only by getData, to look up the signed-in member id for a party that has none yet.
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    /**
     * Read only by verifyExistData.
     */
    @Inject
    private CommonsService commonsService;

    private View root;
    /**
     * Indexed by position: 0 name, 1 date, 2 start time, 3 end time, 4 description, 5 directions.
     * getData and setData rely on this order.
     */
    private PopupEditText[] partyFields;
    /**
     * 0 first name, 1 last name, 2 email, 3 phone; getData writes index 3 to both Phone and
     * Mobile.
     */
    private PopupEditText[] hostFields;
    private AddressFields shipping;
    private AddressFields billing;
    private CompoundButton sameAddress;
    private View billingBlock;
    private CompoundButton sendHost;
    /**
     * The object being edited; null means a new party, which getData then creates. setData and
     * fillHost replace or create it, and clearFields(true) drops it.
     */
    private PartyPojo party;
    /**
     * Set by setOfflineParty and reset only by onViewCreated; while true, getData tags the party
     * as offline.
     */
    private boolean offline;

    @Override
    public void onViewCreated(View viewRoot, Bundle savedInstanceState) {
        root = viewRoot;
        partyFields = new PopupEditText[]{
                field(R.id.partyplanning__party_name), field(R.id.partyplanning__party_date),
                field(R.id.partyplanning__party_start_time), field(R.id.partyplanning__party_end_time),
                field(R.id.partyplanning__party_description), field(R.id.partyplanning__party_directions)};
        hostFields = new PopupEditText[]{
                field(R.id.partyplanning__host_first_name), field(R.id.partyplanning__host_last_name),
                field(R.id.partyplanning__host_email), field(R.id.partyplanning__host_phone)};
        shipping = new AddressFields(viewRoot, R.id.partyplanning__host_ship_address1, R.id.partyplanning__host_ship_address2,
                R.id.partyplanning__host_ship_city, R.id.partyplanning__host_ship_county,
                R.id.partyplanning__host_ship_state, R.id.partyplanning__host_ship_zip);
        billing = new AddressFields(viewRoot, R.id.partyplanning__host_bill_address1, R.id.partyplanning__host_bill_address2,
                R.id.partyplanning__host_bill_city, R.id.partyplanning__host_bill_county,
                R.id.partyplanning__host_bill_state, R.id.partyplanning__host_bill_zip);
        billingBlock = viewRoot.findViewById(R.id.partyplanning__host_bill_block);
        sameAddress = (CompoundButton) viewRoot.findViewById(R.id.partyplanning__host_same_address);
        sendHost = (CompoundButton) viewRoot.findViewById(R.id.partyplanning__send_host);
        // Hides the billing block whenever the same-address box is checked and shows it when the
        // box is cleared.
        sameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                billingBlock.setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        });
        // The form starts with billing reused from shipping. The explicit visibility call below
        // covers a box that was already checked, since then no change event fires.
        sameAddress.setChecked(true);
        billingBlock.setVisibility(View.GONE);
        // A fresh view means no party is loaded and the offline flag starts clear.
        party = null;
        offline = false;
    }

    /**
     * Returns null if the layout lacks that id; text, set and editable all tolerate a null field.
     */
    private PopupEditText field(int id) {
        return (PopupEditText) root.findViewById(id);
    }

    @Override
    public PartyPojo getData() {
        // Reuses the loaded party, so values not on the form, such as CorporateId or a picked
        // host's member data, survive; only the fields set below are overwritten.
        if (party == null) {
            party = new PartyPojo();
        }
        party.PartyName = text(partyFields[0]);
        party.PartyDate = text(partyFields[1]);
        party.StartTime = text(partyFields[2]);
        party.EndTime = text(partyFields[3]);
        party.Description = text(partyFields[4]);
        party.Directions = text(partyFields[5]);
        // PartyType is only ever set here, never cleared, so a form not marked offline keeps
        // whatever type the loaded party had.
        if (offline) {
            party.PartyType = "Offline";
        }
        // A new party belongs to the signed-in member; an existing CorporateId is kept.
        if (party.CorporateId == null) {
            party.CorporateId = Utils.getCurrentMemberId(root.getContext(), mobileLibraryManager);
        }
        // A host typed by hand becomes a new Customer. A host set by fillHost keeps its own object
        // and member type, and only its name and contact fields are overwritten.
        if (party.Host == null) {
            party.Host = new Consumer();
            party.Host.MemberType = "Customer";
        }
        party.Host.FirstName = text(hostFields[0]);
        party.Host.LastName = text(hostFields[1]);
        party.Host.Email = text(hostFields[2]);
        party.Host.Phone = text(hostFields[3]);
        party.Host.Mobile = party.Host.Phone;
        party.sameBillingAddress = sameAddress.isChecked();
        party.ShipAddress = shipping.read();
        // With the box checked, both fields point at the same Address object, and the billing
        // fields on screen are ignored.
        party.BillAddress = party.sameBillingAddress ? party.ShipAddress : billing.read();
        // The party is held at the host's shipping address.
        party.PartyAddress = party.ShipAddress;
        party.Host.ShipAddress = party.ShipAddress;
        party.Host.BillAddress = party.BillAddress;
        // Stored as the text "true" or "false". It is true only if the option is visible and
        // ticked, so a hidden but checked box sends false.
        party.AdditionalData.put("SendToHost", String.valueOf(sendHost.getVisibility() == View.VISIBLE && sendHost.isChecked()));
        return party;
    }

    @Override
    public void setData(PartyPojo party) {
        // Keeps this object, so a later getData updates it in place.
        this.party = party;
        set(partyFields[0], party.PartyName);
        set(partyFields[1], party.PartyDate);
        set(partyFields[2], party.StartTime);
        set(partyFields[3], party.EndTime);
        set(partyFields[4], party.Description);
        set(partyFields[5], party.Directions);
        // Without a host, the host fields keep whatever text they already had.
        if (party.Host != null) {
            fillHost(party.Host);
        }
        fillShipAddress(party.ShipAddress);
        fillBillAddress(party.BillAddress);
        // The billing block's visibility follows through the change listener.
        sameAddress.setChecked(party.sameBillingAddress);
    }

    @Override
    public String getShippingZip() {
        return shipping.zip();
    }

    @Override
    public String getBillingZip() {
        return billing.zip();
    }

    @Override
    public void setShippingZipBlockData(ZipBlock zipBlock) {
        shipping.setZipBlock(zipBlock);
    }

    @Override
    public void setBillingZipBlockData(ZipBlock zipBlock) {
        billing.setZipBlock(zipBlock);
    }

    @Override
    public void clearShippingZip() {
        shipping.clearZip();
    }

    @Override
    public void clearBillingZip() {
        billing.clearZip();
    }

    @Override
    public void editableField(boolean editable) {
        // Party and host fields are both disabled and made unfocusable; the send-to-host box is
        // left as it is.
        for (PopupEditText field : partyFields) {
            editable(field, editable);
        }
        for (PopupEditText field : hostFields) {
            editable(field, editable);
        }
        shipping.setEditable(editable);
        billing.setEditable(editable);
        sameAddress.setEnabled(editable);
    }

    @Override
    public void setOfflineParty() {
        // Only sets the flag; it takes effect at the next getData.
        offline = true;
    }

    /** The form needs the downloaded settings (countries, states) to be usable. */
    @Override
    public boolean verifyExistData() {
        // True when the settings hold at least one entry.
        return !commonsService.getSettings().isEmpty();
    }

    /** Full clears everything; otherwise only the host and the addresses. */
    @Override
    public void clearFields(boolean isFull) {
        if (isFull) {
            for (PopupEditText field : partyFields) {
                set(field, "");
            }
            // Dropping the party makes the next getData start a new one, with a fresh CorporateId
            // and host.
            party = null;
        } else if (party != null) {
            // A partial clear keeps the party and its own field text but forgets the host, so
            // getData will create a new Customer host.
            party.Host = null;
        }
        for (PopupEditText field : hostFields) {
            set(field, "");
        }
        shipping.clear();
        billing.clear();
        // Returns to billing at the shipping address; if the box was cleared, the listener hides
        // the billing block again.
        sameAddress.setChecked(true);
    }

    @Override
    public void fillShipAddress(Address address) {
        shipping.fill(address);
    }

    @Override
    public void fillBillAddress(Address address) {
        billing.fill(address);
    }

    /** A host picked from the member search keeps its member id and type. */
    @Override
    public void fillHost(Consumer host) {
        // Lets a host be picked before any party is loaded.
        if (party == null) {
            party = new PartyPojo();
        }
        // The same Consumer object is kept, so getData later writes the edited text into it. The
        // phone field shows Mobile when it is non-empty and Phone otherwise.
        party.Host = host;
        set(hostFields[0], host.FirstName);
        set(hostFields[1], host.LastName);
        set(hostFields[2], host.Email);
        set(hostFields[3], host.Mobile != null && !host.Mobile.isEmpty() ? host.Mobile : host.Phone);
    }

    @Override
    public void showSendHost(boolean show) {
        // Hiding the option also makes getData send SendToHost as false, whatever the box's state.
        sendHost.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Trimmed text; a missing field reads as an empty string.
     */
    private static String text(PopupEditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }

    /**
     * A null value clears the field; a missing field is skipped.
     */
    private static void set(PopupEditText field, String value) {
        if (field != null) {
            field.setText(value == null ? "" : value);
        }
    }

    /**
     * Both the enabled and the focusable state are switched, so a locked field cannot take focus
     * either.
     */
    private static void editable(PopupEditText field, boolean editable) {
        if (field != null) {
            field.setEnabled(editable);
            field.setFocusable(editable);
        }
    }
}
