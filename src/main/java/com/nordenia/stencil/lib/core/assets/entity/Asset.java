/*
 * Holds one feed asset's fields and builds it from either a database row or a feed value object,
 * deriving contentUrl and isStream from custom2 when it parses as a JSON map. Both factories
 * funnel into one private create method, so that derivation happens in one place. The class is
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order, and they
 * carry contentUrl and isStream as stored values rather than deriving them again.
 */
package com.nordenia.stencil.lib.core.assets.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;

import java.util.Date;
import java.util.HashMap;

/**
 * Class containing all data of an LFAsset.
 * <p/>
 * If you need to add the extra parameters when creates an asset you must add the new parameter in this class.
 * <p/>
 */

public class Asset implements Parcelable {

    // feed identifier
    public String feedId;
    // asset identifier
    public String assetId;
    // asset name
    public String assetname;
    // acl entries joined with ';'
    public String acl;
    // clearances joined with ';'
    public String clearences;
    public String contentPath;
    public String custom1;
    /**
     * Taken from the ContentUrl key of custom2; empty when custom2 does not parse as a map, and
     * null when it parses but lacks that key.
     */
    public String contentUrl;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;
    public String custom11;
    public String custom12;
    public String custom13;
    // type for the asset
    public String category;
    //favorite flag
    public boolean isFavorite;
    //confidential flag
    public boolean isConfidencial;
    //To indicate if the asset is stream
    public boolean isStream;

    // creation date of the asset
    public Date creationDate;
    // updated date of the asset
    public Date updateAt;

    /**
     * Instances come only from the create factories or from a Parcel.
     */
    private Asset() {
    }

    /**
     * Copies each argument into a new Asset, then derives contentUrl and isStream from custom2.
     */
    private static Asset create(final String feedId,
                                final String assetId,
                                final String assetname,
                                final String acl,
                                final String clearences,
                                final String contentPath,
                                final String custom1,
                                final String custom2,
                                final String custom3,
                                final String custom4,
                                final String custom5,
                                final String custom6,
                                final String custom7,
                                final String custom8,
                                final String custom9,
                                final String custom10,
                                final String custom11,
                                final String custom12,
                                final String custom13,
                                final Date creationDate,
                                final Date updateAt,
                                final String category,
                                final boolean isFavorite, final boolean isConfidencial) {
        Asset asset = new Asset();
        asset.feedId = feedId;
        asset.assetId = assetId;
        asset.assetname = assetname;
        asset.acl = acl;
        asset.clearences = clearences;
        asset.contentPath = contentPath;
        asset.custom1 = custom1;
        asset.custom2 = custom2;
        asset.custom3 = custom3;
        asset.custom4 = custom4;
        asset.custom5 = custom5;
        asset.custom6 = custom6;
        asset.custom7 = custom7;
        asset.custom8 = custom8;
        asset.custom9 = custom9;
        asset.custom10 = custom10;
        asset.custom11 = custom11;
        asset.custom12 = custom12;
        asset.custom13 = custom13;
        asset.creationDate = creationDate;
        asset.updateAt = updateAt;
        asset.category = category;
        asset.isFavorite = isFavorite;
        asset.isConfidencial = isConfidencial;

        // Declared outside the try so isStream below can tell whether custom2 parsed at all.
        HashMap<String, String> jsonObjec = null;

        // Preset so any failure below leaves an empty URL rather than null.
        asset.contentUrl = "";
        try {
            // A null custom2 makes Gson return null, so get throws and the exception is swallowed.
            // A non-string ContentUrl value fails the String cast the same way, but the map is
            // already set, so isStream ends up true with an empty URL.
            jsonObjec = new Gson().fromJson(custom2, HashMap.class);
            asset.contentUrl = jsonObjec.get("ContentUrl");
        }catch (Exception ex){

        }

        //The asset is a stream when custom2 holds a JSON map
        asset.isStream = (jsonObjec!=null);
        return asset;
    }

    /**
     * Expects the cursor positioned on a row with columns in create's parameter order: 0 to 18 are
     * text from feedId through custom13, 19 and 20 are epoch milliseconds, 21 is category, and 22
     * and 23 are integers where any non-zero value is true. contentUrl has no column; it is
     * derived again from custom2 at index 7.
     */
    public static Asset create(final Cursor cursor) {

        return create(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getString(15),
                cursor.getString(16),
                cursor.getString(17),
                cursor.getString(18),
                new Date(cursor.getLong(19)),
                new Date(cursor.getLong(20)),
                cursor.getString(21),
                cursor.getInt(22) == 0 ? false : true, cursor.getInt(23) == 0 ? false : true);
    }

    /**
     * Joins the acl and clearance arrays with a trailing ';' after each entry, so {"r","w"} gives
     * r;w; and a null or empty array gives an empty string.
     */
    public static Asset getAsset(final String feedId, final AssetContentVO assetContentVO) {
        String acl = "";
        String clearence = "";
        String[] acls = assetContentVO.getAcl();
        String[] clearances = assetContentVO.getClearances();
        // Null arrays from the value object are treated as empty so the loops below need no null
        // checks.
        if (acls == null) {
            acls = new String[0];
        }
        if (clearances == null) {
            clearances = new String[0];
        }
        for (int i = 0; i < acls.length; i++) {
            acl = acl + acls[i] + ";";

        }
        for (int i = 0; i < clearances.length; i++) {
            clearence = clearence + clearances[i] + ";";

        }

        // isFavorite is always passed as false here; only create(Cursor) reads it from storage.
        Asset asset = create(feedId, assetContentVO.getAssetId(),
                assetContentVO.getName(), acl, clearence,
                assetContentVO.getContentPath(), assetContentVO.getCustom1(),
                assetContentVO.getCustom2(), assetContentVO.getCustom3(),
                assetContentVO.getCustom4(), assetContentVO.getCustom5(),
                assetContentVO.getCustom6(), assetContentVO.getCustom7(),
                assetContentVO.getCustom8(), assetContentVO.getCustom9(),
                assetContentVO.getCustom10(), assetContentVO.getCustom11(),
                assetContentVO.getCustom12(), assetContentVO.getCustom13(),
                assetContentVO.getCreationDate(), assetContentVO.getUpdateAt(),
                assetContentVO.getCategory(), false, assetContentVO.isConfidential());


        return asset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the strings, then the three flags as bytes, then both dates as Serializable. The
     * Parcel constructor reads in exactly this order, so a new field must be added at the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.feedId);
        dest.writeString(this.assetId);
        dest.writeString(this.assetname);
        dest.writeString(this.acl);
        dest.writeString(this.clearences);
        dest.writeString(this.contentPath);
        dest.writeString(this.custom1);
        dest.writeString(this.custom2);
        dest.writeString(this.custom3);
        dest.writeString(this.custom4);
        dest.writeString(this.custom5);
        dest.writeString(this.custom6);
        dest.writeString(this.custom7);
        dest.writeString(this.custom8);
        dest.writeString(this.custom9);
        dest.writeString(this.custom10);
        dest.writeString(this.custom11);
        dest.writeString(this.custom12);
        dest.writeString(this.custom13);
        dest.writeString(this.contentUrl);
        dest.writeString(this.category);
        dest.writeByte(this.isFavorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isConfidencial ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStream ? (byte) 1 : (byte) 0);
        dest.writeSerializable(this.creationDate);
        dest.writeSerializable(this.updateAt);
    }

    /**
     * Restores fields in writeToParcel's order, taking contentUrl and isStream as written instead
     * of parsing custom2 again.
     */
    protected Asset(Parcel in) {
        this.feedId = in.readString();
        this.assetId = in.readString();
        this.assetname = in.readString();
        this.acl = in.readString();
        this.clearences = in.readString();
        this.contentPath = in.readString();
        this.custom1 = in.readString();
        this.custom2 = in.readString();
        this.custom3 = in.readString();
        this.custom4 = in.readString();
        this.custom5 = in.readString();
        this.custom6 = in.readString();
        this.custom7 = in.readString();
        this.custom8 = in.readString();
        this.custom9 = in.readString();
        this.custom10 = in.readString();
        this.custom11 = in.readString();
        this.custom12 = in.readString();
        this.custom13 = in.readString();
        this.contentUrl = in.readString();
        this.category = in.readString();
        this.isFavorite = in.readByte() != 0;
        this.isConfidencial = in.readByte() != 0;
        this.isStream = in.readByte() != 0;
        this.creationDate = (Date) in.readSerializable();
        this.updateAt = (Date) in.readSerializable();
    }

    /**
     * Lets Android rebuild an Asset, or an array of them, from a Parcel.
     */
    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel source) {
            return new Asset(source);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
