/*
 * Simple choice entry whose toString returns its description, or null when that is unset.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

public class Starting {
    public String description;
    public String id;

    public int year;

    @Override
    public String toString() {
        return description;
    }
}
