/*
 * Wraps a Data payload with two store URLs and a group string.
 */
package com.nordenia.deeplink.entity;

public class GenerateLinkRequest {
    public Data Data;
    public String GooglePlayUrl;
    public String AppleStoreUrl;
    public String Group;
}
