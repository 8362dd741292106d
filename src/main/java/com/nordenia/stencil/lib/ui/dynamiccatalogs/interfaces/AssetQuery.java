/*
 * Names the 24 asset columns to request and the position of each in the result, so callers read a
 * row by constant instead of by column name. Each index must equal the position of its column in
 * PROJECTION; inserting or reordering a column means renumbering every constant after it.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface AssetQuery {
    int FEEDID = 0;
    int ASSETID = 1;
    int ASSETNAME = 2;
    int ACL = 3;
    int CLEARANCES = 4;
    int CONTENTPATH = 5;
    int CUSTOM1 = 6;
    int CUSTOM2 = 7;
    int CUSTOM3 = 8;
    int CUSTOM4 = 9;
    int CUSTOM5 = 10;
    int CUSTOM6 = 11;
    int CUSTOM7 = 12;
    int CUSTOM8 = 13;
    int CUSTOM9 = 14;
    int CUSTOM10 = 15;
    int CUSTOM11 = 16;
    int CUSTOM12 = 17;
    int CUSTOM13 = 18;
    int CREATIONDATE = 19;
    int UPDATEAT = 20;
    int CATEGORY = 21;
    /**
     * IS_FAVORITE reads assets.favorite and IS_CONFIDENCIAL reads assets.confidencial; CLEARANCES
     * reads the column spelled assets.clearences.
     */
    int IS_FAVORITE = 22;
    int IS_CONFIDENCIAL = 23;


    String[] PROJECTION = {
            "assets.feedid",
            "assets.assetid",
            "assets.assetname",
            "assets.acl",
            "assets.clearences",
            "assets.contentpath",
            "assets.custom1",
            "assets.custom2",
            "assets.custom3",
            "assets.custom4",
            "assets.custom5",
            "assets.custom6",
            "assets.custom7",
            "assets.custom8",
            "assets.custom9",
            "assets.custom10",
            "assets.custom11",
            "assets.custom12",
            "assets.custom13",
            "assets.creationdate",
            "assets.updateat",
            "assets.category",
            "assets.favorite",
            "assets.confidencial"
    };

}
