/*
 * Holds one asset entry of a presentation as three strings (id, type and visibility), which Gson
 * reads from JSON. The object is carried through a Parcel, with writeToParcel and CREATOR handling
 * the fields in the same order.
 */
package com.nordenia.stencil.lib.core.presentations.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PresentationAsset implements Parcelable {

    @SerializedName("assetId")
    @Expose
    public String assetId;

    @SerializedName("assetType")
    @Expose
    public String assetType;

    /**
     * Stored as a string rather than a boolean, both in JSON and in the parcel.
     */
    @SerializedName("visible")
    @Expose
    public String visible;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel: id, then type, then visible.
        dest.writeValue(assetId);
        dest.writeValue(assetType);
        dest.writeValue(visible);
    }

    public static final Creator<PresentationAsset> CREATOR = new Creator<PresentationAsset>() {

        @SuppressWarnings("unchecked")
        public PresentationAsset createFromParcel(Parcel in) {
            PresentationAsset instance = new PresentationAsset();
            instance.assetId = ((String) in.readValue((String.class.getClassLoader())));
            instance.assetType = ((String) in.readValue((String.class.getClassLoader())));
            instance.visible = ((String) in.readValue((String.class.getClassLoader())));
            return instance;
        }

        public PresentationAsset[] newArray(int size) {
            return (new PresentationAsset[size]);
        }

    };
}
