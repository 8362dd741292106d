/*
 * Holds a contact's name, one direct number, two flags and a list of ContactPhone entries, and
 * travels between components as a Parcelable. Because equals and hashCode ignore the checked flag
 * and the phones, a contact keeps its place in hash-based collections while being selected or
 * given phones. Sorting ignores case and treats a null title as empty.
 */
package com.nordenia.share.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An address-book contact with its phones. A contact not yet in the address book has id -1.
 * Contacts are equal when id and title are, and sort by title.
 */
public class Contact implements Parcelable, Comparable<Contact> {
    private long id = -1;
    private String title;
    private String number;
    private boolean hasPhoneNumber;
    private boolean checked;
    private List<ContactPhone> phoneList = new ArrayList<ContactPhone>();

    public Contact() {
    }

    /**
     * Reads in writeToParcel's exact order (id, title, number, two flag bytes, phones); any change
     * in one method must be mirrored in the other, or every later field is read from the wrong
     * bytes.
     */
    protected Contact(Parcel in) {
        id = in.readLong();
        title = in.readString();
        number = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false; any non-zero byte reads back as
        // true.
        hasPhoneNumber = in.readByte() != 0;
        checked = in.readByte() != 0;
        in.readTypedList(phoneList, ContactPhone.CREATOR);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(number);
        dest.writeByte((byte) (hasPhoneNumber ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeTypedList(phoneList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The number set on the contact, else its first phone's. */
    public String getNumber() {
        if (number == null && !phoneList.isEmpty()) {
            // With no number set and phones "555" then "777", this returns "555"; with neither, it
            // returns null.
            return phoneList.get(0).phoneNumber;
        }
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isHasPhoneNumber() {
        return hasPhoneNumber;
    }

    public void setHasPhoneNumber(boolean hasPhoneNumber) {
        this.hasPhoneNumber = hasPhoneNumber;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<ContactPhone> getPhoneList() {
        return phoneList;
    }

    /** A phone already listed (same number) is not added twice. */
    public void addPhone(ContactPhone phone) {
        if (!phoneList.contains(phone)) {
            phoneList.add(phone);
        }
    }

    public int count() {
        return phoneList.size();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        // Titles are compared null-safely. Two contacts without ids and with the same title are
        // equal, since both carry -1.
        return id == other.id && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, then mixes in the title; it
        // uses only the fields equals uses, so equal contacts hash alike.
        return (int) (id ^ (id >>> 32)) * 31 + (title == null ? 0 : title.hashCode());
    }

    @Override
    public int compareTo(Contact another) {
        // Null titles sort as empty strings, so they come first. "bob" and "Bob" compare as 0 even
        // when equals tells them apart by id.
        String mine = title == null ? "" : title;
        String other = another.title == null ? "" : another.title;
        return mine.compareToIgnoreCase(other);
    }

    @Override
    public String toString() {
        return title;
    }
}
