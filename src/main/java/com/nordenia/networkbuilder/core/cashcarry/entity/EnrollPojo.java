/*
 * Holds enrollment wizard data for Gson, with JSON keys set by SerializedName where it is present.
 * The profile details carry no Expose annotation, so a Gson limited to exposed fields leaves them
 * out. ensureNotNull fills in missing nested objects, so callers can go down the
 * submitEnroll-to-Consultant-to-address chain without null checks.
 */
package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.WizardPojo;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.partyplanning.core.entity.ValidateEnrollee;
import com.nordenia.profiling.core.entity.ProfilingDetail;

import java.util.ArrayList;
import java.util.List;

public class EnrollPojo extends WizardPojo {
    @Expose
    @SerializedName("SubmitEnroll")
    public SubmitEnroll submitEnroll = new SubmitEnroll();

    @Expose
    @SerializedName("ValidateEnrollee")
    public ValidateEnrollee validateEnrollee = new ValidateEnrollee();

    /**
     * Without Expose, this field is skipped when Gson is built to serialize only exposed fields.
     */
    public ProfilingDetail profileDetails;

    /**
     * Starts null, unlike AutoshipOrderProducts, which starts as an empty list. ensureNotNull
     * touches neither list.
     */
    @Expose public List<OrderItem> InitialOrderProducts;
    @Expose public List<OrderItem> AutoshipOrderProducts = new ArrayList<OrderItem>();



    /**
     * Changes the given object in place and returns that same object, so data itself must not be
     * null. The order matters: the Consultant must exist before its addresses, and each address
     * before its Address1.
     */
    public static EnrollPojo ensureNotNull(EnrollPojo data){

        if ( data.submitEnroll == null ) {
            data.submitEnroll = new SubmitEnroll();
        }

        if ( data.submitEnroll.Consultant == null ){
            data.submitEnroll.Consultant = new Consumer();
        }

        if ( data.submitEnroll.Consultant.ShipAddress == null ) {
            data.submitEnroll.Consultant.ShipAddress = new Address();
        }

        if ( data.submitEnroll.Consultant.BillAddress == null ) {
            data.submitEnroll.Consultant.BillAddress = new Address();
        }

        // Missing Address1 values become empty strings, so string operations on them cannot hit
        // null.
        if ( data.submitEnroll.Consultant.BillAddress.Address1 == null ) {
            data.submitEnroll.Consultant.BillAddress.Address1 = "";
        }

        if ( data.submitEnroll.Consultant.ShipAddress.Address1 == null ) {
            data.submitEnroll.Consultant.ShipAddress.Address1 = "";
        }


        if ( data.submitEnroll.Consultant == null ) {
            data.submitEnroll.Consultant = new Consumer();
        }



        if ( data.submitEnroll.InitialOrder == null ) {
            data.submitEnroll.InitialOrder = new InitialOrder();
        }

        if ( data.submitEnroll.AutoshipOrder == null ) {
            data.submitEnroll.AutoshipOrder = new AutoshipOrder();
        }

        return data;
    }
}
