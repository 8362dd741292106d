/*
 * Plain record of one beneficiary's own name and contact details together with the sponsor's name,
 * contact details and id, all as public strings with no logic.
 */
package com.nordenia.deeplink.entity;

public class Beneficiary {
    public String sponsorUserName;
    public String sponsorFullName;
    public String email;
    public String firstName;
    public String lastName;
    public String phone;
    public String corporateId;

    public String username;
    public String sponsorFirstName;
    public String sponsorLastName;
    public String sponsorPhone;
    public String sponsorId;
    public String type;
    public String dateLinkArrived;
}
