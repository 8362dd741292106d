/*
 * Keeps PartyInvitation values under string keys and iterates them in the order they were first
 * inserted.
 */
package com.nordenia.deeplink.entity;

import java.util.LinkedHashMap;

public class PartyInvitations extends LinkedHashMap<String,PartyInvitation> {
}
