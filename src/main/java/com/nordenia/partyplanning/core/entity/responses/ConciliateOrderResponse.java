/*
 * Order reconciliation reply that Gson fills from JSON and that can also cross Android component
 * boundaries as a Parcelable. Only PartyId, OrderId, Status and PaymentId are written to and read
 * from the Parcel, so every other field is back at its default after unparceling.
 */
package com.nordenia.partyplanning.core.entity.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.ConciliateAddress;
import com.nordenia.partyplanning.core.entity.ConciliateItems;

import java.util.ArrayList;
import java.util.List;

public class ConciliateOrderResponse implements Parcelable {

    @Expose
    public String PartyId;
    @Expose
    public String OrderId;
    @Expose
    public String Status;
    @Expose
    public String PaymentId;
    @Expose
    public Payment Payment;
    /**
     * Initialized here, so after the Parcel constructor runs it is an empty list rather than null,
     * since field initializers execute before the constructor body.
     */
    @Expose
    public List<ConciliateAddress> Addresses = new ArrayList<>();
    @Expose
    public ConciliateItems DiffMobile;
    @Expose
    public ConciliateItems DiffBackEnd;
    @Expose
    public ConciliateItems Match;
    @Expose
    public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose
    public Warning Warning;

    /**
     * Reads the strings in the same order writeToParcel writes them; reordering either side shifts
     * values into the wrong fields.
     */
    protected ConciliateOrderResponse(Parcel in) {
        PartyId = in.readString();
        OrderId = in.readString();
        Status = in.readString();
        PaymentId = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(PartyId);
        parcel.writeString(OrderId);
        parcel.writeString(Status);
        parcel.writeString(PaymentId);
    }


    /**
     * Android looks up this static CREATOR field to rebuild instances, and it delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<ConciliateOrderResponse> CREATOR = new Creator<ConciliateOrderResponse>() {
        @Override
        public ConciliateOrderResponse createFromParcel(Parcel in) {
            return new ConciliateOrderResponse(in);
        }

        @Override
        public ConciliateOrderResponse[] newArray(int size) {
            return new ConciliateOrderResponse[size];
        }
    };
}
