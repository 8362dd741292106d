/*
 * Static helpers for handling library feeds: mapping a feed name to its id, checking whether an id
 * or a name appears in a FeedVOList, and turning a LiteContentM feed entry into ContentValues for
 * an asset row. The subscription checks scan the list linearly and treat a null list as not
 * subscribed. loadAsset reads the entry's document content once and copies its fields into named
 * columns without touching any database itself.
 */
package com.nordenia.stencil.lib.core.utils;

import android.content.ContentValues;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

/**
 * Feed naming and the asset row written for a feed entry.
 */
public class FeedUtil {

    /**
     * The private constructor prevents instances; every member is static.
     */
    private FeedUtil() {
    }

    /**
     * Feeds are published under their name, so the id is the name itself.
     */
    public static String name2Id(String feedName) {
        return feedName;
    }

    /**
     * Calls equals on feedId against each getIdFeed, so feedId must be non-null whenever the list
     * has entries.
     */
    public static boolean isFeedIdSubscribed(String feedId, FeedVOList feeds) {
        if (feeds == null) return false;
        for (FeedVO feed : feeds) {
            if (feedId.equals(feed.getIdFeed())) return true;
        }
        return false;
    }

    /**
     * Same scan as above but against getName, with the same non-null requirement on feedName.
     */
    public static boolean isFeedNameSubscribed(String feedName, FeedVOList feeds) {
        if (feeds == null) return false;
        for (FeedVO feed : feeds) {
            if (feedName.equals(feed.getName())) return true;
        }
        return false;
    }

    /**
     * Columns of the "assets" table for the entry's document; the ACL and clearance arrays become
     * ';'-terminated strings, dates epoch milliseconds.
     */
    public static ContentValues loadAsset(FeedEntryLiteContentMVO feedEntry, int action) {
        // The entry must carry document content; a null here fails when the first asset column is
        // read.
        AssetContentVO asset = feedEntry.getDocumentContent();
        ContentValues values = new ContentValues();
        values.put("feedid", feedEntry.getFeedId());
        values.put("assetid", asset.getAssetId());
        values.put("assetname", asset.getName());
        // For an acl of {"a","b"}, join gives "a;b;"; a null or empty array gives "".
        values.put("acl", join(asset.getAcl()));
        values.put("clearences", join(asset.getClearances()));
        values.put("contentpath", asset.getContentPath());
        values.put("custom1", asset.getCustom1());
        values.put("custom2", asset.getCustom2());
        values.put("custom3", asset.getCustom3());
        values.put("custom4", asset.getCustom4());
        values.put("custom5", asset.getCustom5());
        values.put("custom6", asset.getCustom6());
        values.put("custom7", asset.getCustom7());
        values.put("custom8", asset.getCustom8());
        values.put("custom9", asset.getCustom9());
        values.put("custom10", asset.getCustom10());
        values.put("custom11", asset.getCustom11());
        values.put("custom12", asset.getCustom12());
        values.put("custom13", asset.getCustom13());
        // A null date leaves the column out of the values entirely instead of writing null.
        if (asset.getCreationDate() != null) values.put("creationdate", asset.getCreationDate().getTime());
        if (asset.getUpdateAt() != null) values.put("updateat", asset.getUpdateAt().getTime());
        values.put("category", asset.getCategory());
        // The boolean is stored as 1 or 0.
        values.put("confidencial", asset.isConfidential() ? 1 : 0);
        return values;
    }

    private static String join(String[] list) {
        String result = "";
        if (list != null) {
            for (String item : list) {
                // Every item, the last one included, gets a trailing ';'.
                result = result + item + ";";
            }
        }
        return result;
    }
}
