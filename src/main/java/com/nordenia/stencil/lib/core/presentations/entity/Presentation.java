/*
 * Describes a presentation as a name, a creation date, cover, thumbnail and background image file
 * names, and a list of PresentationAsset entries. Gson fills it from JSON through the
 * @SerializedName keys, and it travels between Android components as a Parcel. The Parcel form
 * writes the five strings and then the asset list in a fixed order, and CREATOR reads them back in
 * that same order. The nested PresentationType enum ties each background file name to a drawable,
 * a radio-button id and a color, and maps either key back to a constant, with RED as the fallback.
 * AssetTypes supplies display labels for the kinds of asset.
 */
package com.nordenia.stencil.lib.core.presentations.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.stencil.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Presentation implements Parcelable {

    /**
     * Every instance shares this formatter for its default creationDate, which comes out as a
     * four-digit year, a two-digit month and a two-digit day joined by hyphens.
     */
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("assets")
    public List<PresentationAsset> assets = new ArrayList<>();

    @Expose
    @SerializedName("coverImageName")
    public String coverImageName = "presentation_cover_file.png";

    @Expose
    @SerializedName("thumbnailCoverImageName")
    public String thumbnailCoverImageName = "presentation_cover_thumb.png";

    @Expose
    @SerializedName("creationDate")
    public String creationDate = formatter.format(new Date());
    @Expose
    @SerializedName("backgroundImageName")
    public String backgroundImageName = "red.png";
    /**
     * Not written to the parcel, so a copy rebuilt by CREATOR always has this set to false.
     */
    public boolean isInEditMode;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the contract with createFromParcel, so adding or moving a
        // field means changing both methods in step.
        dest.writeValue(name);
        dest.writeValue(creationDate);
        dest.writeValue(coverImageName);
        dest.writeValue(thumbnailCoverImageName);
        dest.writeValue(backgroundImageName);
        dest.writeList(assets);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Presentation> CREATOR = new Creator<Presentation>() {

        @SuppressWarnings("unchecked")
        public Presentation createFromParcel(Parcel in) {
            // The instance starts with its field defaults, such as today's creationDate, and the
            // parceled values then overwrite them, nulls included.
            Presentation instance = new Presentation();
            instance.name = ((String) in.readValue((String.class.getClassLoader())));
            instance.creationDate = ((String) in.readValue((String.class.getClassLoader())));
            instance.coverImageName = ((String) in.readValue((String.class.getClassLoader())));
            instance.thumbnailCoverImageName = ((String) in.readValue((String.class.getClassLoader())));
            instance.backgroundImageName = ((String) in.readValue((String.class.getClassLoader())));
            in.readList(instance.assets, (PresentationAsset.class.getClassLoader()));
            return instance;
        }

        public Presentation[] newArray(int size) {
            return (new Presentation[size]);
        }

    };

    public enum PresentationType {

        BLUE("blue.png", R.drawable.bg_presentation_blue, R.id.presentations__rb_blue, 0xff0000ff),
        YELLOW("yellow.png", R.drawable.bg_presentation_yellow, R.id.presentations__rb_yellow, 0xffffff00),
        ORANGE("orange.png", R.drawable.bg_presentation_orange, R.id.presentations__rb_orange, 0xffd67e00),
        PURPLE("purple.png", R.drawable.bg_presentation_purple, R.id.presentations__rb_purple, 0xff7128c8),
        RED("red.png", R.drawable.bg_presentation_red, R.id.presentations__rb_red, 0xffff0000),
        GREEN("green.png", R.drawable.bg_presentation_green, R.id.presentations__rb_green, 0xff00ff00);

        public final String backgroundImageName;
        public final int bgImgId;
        public final int color;
        public final int rb_id;

        /**
         * Arguments come in the order file name, drawable, radio-button id, color, which differs
         * from the order the fields are declared in, so new constants must follow this parameter
         * order.
         */
        PresentationType(String backgroundImageName, int bgImgId, int rb_id, int color) {
            this.backgroundImageName = backgroundImageName;
            this.bgImgId = bgImgId;
            this.color = color;
            this.rb_id = rb_id;
        }

        /**
         * Searches the constants for an exact file-name match. An unknown or null name, such as
         * "black.png", falls back to RED instead of failing.
         */
        public static PresentationType createPresentationType(String backgroundImageName) {
            for (PresentationType type : PresentationType.values()) {
                if (type.backgroundImageName.equals(backgroundImageName)) {
                    return type;
                }
            }
            return RED;
        }

        /**
         * Works the same way as the file-name lookup, so an id that belongs to no radio button
         * also gives RED.
         */
        public static PresentationType createPresentationType(int rb_id) {
            for (PresentationType type : PresentationType.values()) {
                if (type.rb_id == rb_id) {
                    return type;
                }
            }
            return RED;
        }

    }

    public enum AssetTypes {

        VIDEO("Video"),
        PDF_PAGE("PDF Page"),
        IMAGE("Image"),
        HTML("HTML");

        private final String text;

        AssetTypes(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // Returns the display label, for example "PDF Page" for PDF_PAGE. Enum.valueOf still
            // expects the constant name, so this label does not parse back to a constant.
            return text;
        }

    }

}
