/*
 * Describes the sender: name, corporate and subscriber ids, app code, welcome message, contact
 * details and extras, all as strings.
 */
package com.nordenia.deeplink.entity;

public class Originator {
    public String firstName;
    public String lastName;
    public String corporateId;
    public String subscriberAccountId;
    public String appCode;
    public String welcomeMessage;
    public String phone;
    public String email;
    public String extras;
}
