/*
 * String constants naming the two member types, Customer and Promoter.
 */
package com.nordenia.level.app.utils;

public class TypeMember {
    public static final String CUSTOMER = "Customer";
    public static final String PROMOTER = "Promoter";
}
