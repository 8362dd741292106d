package com.nordenia.deeplink.entity;

import java.io.Serializable;

/**
 * Who created the party an invitation link points at; carried through the link as it is.
 */
public class PartyCreator implements Serializable {
}
