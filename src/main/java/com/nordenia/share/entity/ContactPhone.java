/*
 * Holds one phone number of a contact and lets it pass between Android components as a Parcel. Its
 * identity is the number string alone, so equals and hashCode ignore type, id and selection. The
 * parcel constructor and writeToParcel must keep the same field order.
 */
package com.nordenia.share.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactPhone implements Parcelable {
    public static final String VALID_TAG = "mobile";
    public String phoneNumber;
    public int phoneType;
    public String validation;
    public boolean selected;
    public long id;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: number, type, the selected
     * flag as one byte, then id.
     */
    protected ContactPhone(Parcel in) {
        phoneNumber = in.readString();
        phoneType = in.readInt();
        selected = in.readByte() != 0;
        id = in.readLong();
    }

    public static final Creator<ContactPhone> CREATOR = new Creator<ContactPhone>() {
        @Override
        public ContactPhone createFromParcel(Parcel in) {
            return new ContactPhone(in);
        }

        @Override
        public ContactPhone[] newArray(int size) {
            return new ContactPhone[size];
        }
    };

    public ContactPhone(String phone){
        selected = false;
        phoneNumber = phone;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeInt(phoneType);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equal to another ContactPhone, or to a String, only when the number text matches
        // exactly, so "555 1234" and "5551234" are different.
        if (o instanceof ContactPhone) return phoneNumber.equals(((ContactPhone) o).phoneNumber);
        else if (o instanceof String) return phoneNumber.equals(String.valueOf(o));
        return false;
    }

    @Override
    public int hashCode() {
        return phoneNumber.hashCode();
    }

    @Override
    public ContactPhone clone() {
        // The copy starts unselected because this constructor sets selected to false.
        ContactPhone clone = new ContactPhone(phoneNumber);
        clone.phoneType = phoneType;
        clone.id = id;
        return clone;
    }
}
