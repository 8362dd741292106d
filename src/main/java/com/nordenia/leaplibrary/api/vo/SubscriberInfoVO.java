package com.nordenia.leaplibrary.api.vo;

/** Summary of a profile kept on the device. subscriberType: 0 named, 1 anonymous. */
public class SubscriberInfoVO {
	public String subscriberId;
	public String email;
	public String firstName;
	public String lastName;
	public String anonymousId;
	public int subscriberType;
}
