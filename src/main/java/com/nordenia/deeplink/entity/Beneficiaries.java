/*
 * Maps string keys to Beneficiary records, with HashMap behavior unchanged.
 */
package com.nordenia.deeplink.entity;

import java.util.HashMap;

public class Beneficiaries extends HashMap<String, Beneficiary> {
}
