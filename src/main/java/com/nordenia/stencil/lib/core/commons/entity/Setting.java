/*
 * Plain holder of a setting's key, value and type as strings; create sets all three in one call
 * and passes nulls through unchanged.
 */
package com.nordenia.stencil.lib.core.commons.entity;

/**
 * A row of the settings feed.
 */
public class Setting {

    public String key;
    public String value;
    public String type;

    public static Setting create(String key, String value, String type) {
        Setting setting = new Setting();
        setting.key = key;
        setting.value = value;
        setting.type = type;
        return setting;
    }
}
