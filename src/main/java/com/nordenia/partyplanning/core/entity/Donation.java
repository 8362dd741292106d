/*
 * Represents a donation line that can be read from database cursor rows, serialized by Gson and
 * passed through an Android Parcel. getObjectDonations turns cursor rows into a flat list for
 * display, with category-name strings mixed in as headers. Rows already chosen by the user are
 * swapped in for the fresh row objects, so existing quantities are kept.
 */
package com.nordenia.partyplanning.core.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Donation implements Parcelable {

    @Expose
    public String Sku;
    @Expose
    public String Description;
    @Expose
    public double Price;
    @Expose
    public int Qty;
    @Expose
    public double PV;
    @Expose
    public double QV;
    @Expose
    public int AvailQty;
    @Expose
    public int BkOdrQty;

    public String drawablePath;

    @Expose
    public String CategoryName;

    @Expose
    public String OrdItemId;

    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    public Donation() {
    }

    /**
     * Reads fixed column positions: 4 is Description, 5 is Sku, 7 is Price, 8 is drawablePath and
     * 11 is CategoryName. The cursor's projection must put these columns at those indexes. Qty and
     * BkOdrQty are forced to 0, while PV, QV, AvailQty and OrdItemId keep their Java defaults.
     */
    public static Donation initWithCursor(Cursor cursor) {
        Donation item = new Donation();
        item.Sku = cursor.getString(5);
        item.Price = cursor.getDouble(7);
        item.Description = cursor.getString(4);
        item.Qty = 0;
        item.drawablePath = cursor.getString(8);
        item.CategoryName = cursor.getString(11);
        item.BkOdrQty = 0;
        return item;
    }

    public static List<Donation> getListWithCursor(Cursor cursor) {
        List<Donation> list = new ArrayList<>();
        // A null cursor yields an empty list. A non-null cursor is read from its current position
        // to the end and then closed, so the caller must not reuse it.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(initWithCursor(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Builds a flat list of donations, inserting the category name before each new category group.
     */
    public static List<Object> getObjectDonations(Cursor cursor, List<Donation> selectDonations) {
        // index always equals list.size() - 1, the position of the last added element. A header
        // string is added only when a row has a category that differs from the previous
        // donation's. Example: rows A(Soap), B(Soap), C(null), D(Gift), E(Soap) give ["Soap", A,
        // B, C, "Gift", D, "Soap", E]. A row with no category never gets a header, and a row after
        // a null-category row always gets a header.
        List<Object> list = new ArrayList<>();
        if (cursor != null) {
            Donation donation;
            Donation searchDonation;
            int index = -1;
            while (cursor.moveToNext()) {
                donation = initWithCursor(cursor);
                searchDonation = getDonationInSelect(selectDonations, donation);
                // A match in selectDonations replaces the cursor row, so the list holds the
                // caller's own objects with their quantities. Matching is by Sku only.
                if(searchDonation != null) {
                    donation = searchDonation;
                }
                // For the first row, a header is added only when its category is non-null.
                if (list.size() == 0) {
                    if (donation.CategoryName != null) {
                        list.add(donation.CategoryName);
                        index++;
                    }
                    list.add(donation);
                    index++;
                } else {
                    if (donation.CategoryName != null && (!(list.get(index) instanceof Donation) || !donation.CategoryName.equals(((Donation) list.get(index)).CategoryName))) {
                        list.add(donation.CategoryName);
                        index++;
                        list.add(donation);
                        index++;
                    } else {
                        list.add(donation);
                        index++;
                    }
                }
            }
            // The cursor is closed here as well, so a cursor passed in is used up by this call.
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the first selected donation whose Sku equals the row's, or null if there is none.
     * selectDonations must be non-null, and each entry must have a non-null Sku, because equals is
     * called on it.
     */
    private static Donation getDonationInSelect(List<Donation> selectDonations, Donation donation) {
        Donation rDonation = null;
        for(Donation sDonation : selectDonations) {
            if(sDonation.Sku.equals(donation.Sku)) {
                rDonation = sDonation;
                break;
            }
        }
        return rDonation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in Donation(Parcel) field for field; swapping two
     * writes of the same type would silently put values into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(Sku);
        parcel.writeString(Description);
        parcel.writeDouble(Price);
        parcel.writeInt(Qty);
        parcel.writeDouble(PV);
        parcel.writeDouble(QV);
        parcel.writeInt(AvailQty);
        parcel.writeInt(BkOdrQty);
        parcel.writeString(drawablePath);
        parcel.writeString(CategoryName);
        parcel.writeString(OrdItemId);
        parcel.writeMap(AdditionalData);
    }

    /**
     * Reads in exactly the order writeToParcel wrote.
     */
    protected Donation(Parcel in) {
        Sku = in.readString();
        Description = in.readString();
        Price = in.readDouble();
        Qty = in.readInt();
        PV = in.readDouble();
        QV = in.readDouble();
        AvailQty = in.readInt();
        BkOdrQty = in.readInt();
        drawablePath = in.readString();
        CategoryName = in.readString();
        OrdItemId = in.readString();
        // Fills the map already created by the field initializer, using the String class loader to
        // rebuild keys and values.
        in.readMap(AdditionalData, String.class.getClassLoader());
    }

    /**
     * Required by Parcelable so Android can rebuild Donation objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Donation> CREATOR = new Parcelable.Creator<Donation>() {
        public Donation createFromParcel(Parcel parcel) {
            return new Donation(parcel);
        }

        public Donation[] newArray(int i) {
            return new Donation[i];
        }
    };
}
