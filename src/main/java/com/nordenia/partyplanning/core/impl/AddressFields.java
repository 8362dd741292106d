/*
 * Keeps the six fields of one address block in a fixed array, so every read and write goes by
 * index: 0 first line, 1 second line, 2 city, 3 county, 4 state, 5 zip. A field missing from the
 * layout is skipped on write and read as empty, and a null value is written as empty text.
 */
package com.nordenia.partyplanning.core.impl;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * The six text fields of one address block of a form.
 */
class AddressFields {
    private final PopupEditText[] fields;

    AddressFields(View root, int address1, int address2, int city, int county, int state, int zip) {
        fields = new PopupEditText[]{
                (PopupEditText) root.findViewById(address1),
                (PopupEditText) root.findViewById(address2),
                (PopupEditText) root.findViewById(city),
                (PopupEditText) root.findViewById(county),
                (PopupEditText) root.findViewById(state),
                (PopupEditText) root.findViewById(zip)};
    }

    void fill(Address address) {
        // A null address leaves the fields as they are.
        if (address == null) {
            return;
        }
        set(0, address.Address1);
        set(1, address.Address2);
        set(2, address.City);
        set(3, address.County);
        set(4, address.State);
        set(5, address.Zip);
    }

    /** A new US address from the fields. */
    Address read() {
        Address address = Address.createEmpty();
        address.Address1 = get(0);
        address.Address2 = get(1);
        address.City = get(2);
        address.County = get(3);
        address.State = get(4);
        address.Zip = get(5);
        // Country is not a field of the form and is always US.
        address.Country = "US";
        return address;
    }

    String zip() {
        return get(5);
    }

    /**
     * Fills city, county and state from a zip lookup and leaves the typed zip.
     */
    void setZipBlock(ZipBlock zipBlock) {
        set(2, zipBlock.City);
        set(3, zipBlock.County);
        set(4, zipBlock.State);
    }

    void clearZip() {
        // Indexes 2 to 5 clear city, county, state and zip; the street lines stay.
        for (int i = 2; i < 6; i++) {
            set(i, "");
        }
    }

    void clear() {
        for (int i = 0; i < 6; i++) {
            set(i, "");
        }
    }

    void setEditable(boolean editable) {
        for (PopupEditText field : fields) {
            if (field != null) {
                field.setEnabled(editable);
                field.setFocusable(editable);
            }
        }
    }

    private String get(int i) {
        // Trims the text, so a field holding only spaces reads as empty.
        return fields[i] == null ? "" : fields[i].getText().toString().trim();
    }

    private void set(int i, String value) {
        if (fields[i] != null) {
            fields[i].setText(value == null ? "" : value);
        }
    }
}
