package com.nordenia.level.app.utils;

import com.nordenia.stencil.lib.ui.util.Utils;

import org.json.JSONException;

public class Util {

    /**
     * The JSON array text of a setting value: the value itself when it is an array, else the
     * first array the object holds (see Utils.getObjectArrayByJson).
     */
    public static String getObjectArrayByJson(String json) throws JSONException {
        return Utils.getObjectArrayByJson(json);
    }
}
