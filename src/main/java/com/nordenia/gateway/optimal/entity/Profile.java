/*
 * Card holder's name and e-mail, sent as Request.profile.
 */
package com.nordenia.gateway.optimal.entity;

public class Profile {
	public String firstName;
	public String lastName;
	public String email;
}
