package com.nordenia.partyplanning.ui;

/**
 * The single (non-party) orders screen as opened on tablets; it is the same list as on phones.
 */
public class PartyMyOrdersFragment extends PartySingleOrdersFragment {
}
