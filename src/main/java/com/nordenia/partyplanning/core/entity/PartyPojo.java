package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PartyPojo {

    /**
     * Party and order status strings differ only in case ("open" vs "Open"), so compare against
     * the constant for the right kind.
     */
    public static final String BACKOFFICE_OPEN = "open";
    public static final String BACKOFFICE_ORDER_OPEN = "Open";

    public static final String BACKOFFICE_CLOSE = "closed";
    public static final String BACKOFFICE_ORDER_CLOSE = "Closed";

    public static final String BACKOFFICE_CANCEL = "cancel";

    /**
     * State to define party as UnSyncronized
     */
    public static final int UNSYNCHRONIZED = 0;

    /**
     * State to define party as Syncronized
     */
    public static final int SYNCHRONIZED = 1;

    /**
     * Local party state between SYNCHRONIZED and CLOSED.
     */
    public static final int READY_TO_CLOSE = 2;

    /**
     * State to define party as Closed
     */
    public static final int CLOSED = 3;

    /**
     * State to define party as opens
     */
    public static final int OPEN = 4;

    /**
     * State to define party as cancel
     */
    public static final int CANCEL = 5;
    /**
     * Data from Host Object
     */
    @Expose
    public Consumer Host;
    @Expose
    public String PartyType;
    @Expose
    public String DistributionType;
    @Expose
    public String PartyName;
    @Expose
    public String PartyId;
    @Expose
    public String PartyStatus;
    @Expose
    public String CorporateId;
    @Expose
    public String StartTime;
    @Expose
    public String EndTime;
    @Expose
    public String Description;
    @Expose
    public String Directions;
    @Expose
    public String PartyDate;
    @Expose
    public String OrgUnit;
    @Expose
    public Date SyncDate;
    @Expose
    public Address PartyAddress;
    @Expose
    public Address ShipAddress;
    @Expose
    public Address BillAddress;
    @Expose
    public String hostCartId;

    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();

    /**
     * -1 matches none of the state constants 0 to 5, so a party that was never assigned a state is
     * distinguishable.
     */
    @Expose
    public int state = -1;
    @Expose
    public boolean isRemoteOrder = false;
    /* Indicates wether the shipping and biling addresses are the same in the same order */
    @Expose
    public boolean sameBillingAddress = true;

}
