package com.nordenia.partyplanning.core.entity;

/**
 * A consumer's bonus account; no caller reads its fields.
 */
public class BonusAccount {
}
