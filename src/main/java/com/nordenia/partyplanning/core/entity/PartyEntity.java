/*
 * Flat record of one party as returned by getParties. It holds the raw JSON payload, row and party
 * ids, subscriber, host, name, totals kept as strings, an int state, a remote flag and the
 * creation time as a long.
 */
package com.nordenia.partyplanning.core.entity;

public class PartyEntity {
    public String jsonData;
    public int rowId;
    public long partyId;
    public String subscriberId;
    public String host;
    public String name;
    public String total;
    public String rewardsTotal;
    public int state;
    public boolean isRemote;

    public long creationDate;

}
