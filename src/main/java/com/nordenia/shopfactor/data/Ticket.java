/*
 * Support ticket parsed from JSON by Gson and passed between Android components as a Parcelable.
 * Its Responses list holds the ticket's chat history as TicketChat items.
 */
package com.nordenia.shopfactor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ticket implements Parcelable {

    @SerializedName("TicketID")
    public long id;

    @SerializedName("TicketSubject")
    public String subject;

    @SerializedName("DateCreated")
    public String dateCreated;

    @SerializedName("DateUpdated")
    public String dateUpdated;

    @SerializedName("StatusName")
    public String statusName;

    @SerializedName("TicketDetails")
    public String details;

    @SerializedName("TicketOpen")
    public boolean isOpen;

    @SerializedName("Responses")
    public List<TicketChat> history;

    /**
     * No-argument constructor, used when building a ticket from JSON.
     */
    public Ticket() {
    }

    public long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getDetails() {
        return details;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public List<TicketChat> getHistory() {
        return history;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so the two must change together.
     * History is not written, so a ticket rebuilt from a parcel has a null history.
     */
    protected Ticket(Parcel in) {
        id = in.readLong();
        subject = in.readString();
        dateCreated = in.readString();
        dateUpdated = in.readString();
        statusName = in.readString();
        details = in.readString();
        // The boolean travels as a byte, where 1 is open and 0 is closed.
        isOpen = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(subject);
        dest.writeString(dateCreated);
        dest.writeString(dateUpdated);
        dest.writeString(statusName);
        dest.writeString(details);
        dest.writeByte((byte) (isOpen ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild tickets and ticket arrays from a parcel.
     */
    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
