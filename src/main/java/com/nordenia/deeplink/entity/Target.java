/*
 * Identifies the recipient by name, contact details, corporate id and subscriber account id, and
 * can be Java-serialized.
 */
package com.nordenia.deeplink.entity;

import java.io.Serializable;

public class Target implements  Serializable{
    public String firstName; 
    public String lastName;
    public String email;
    public String phone;
    public String corporateId;
    public String subscriberAccountId;
}
