/*
 * Holds the shipping and billing address groups of a sampler order and turns them into the order's
 * two addresses. fillAddress reads the groups into the cached shipAddress and billAddress.
 * getSamplerOrder copies that cache onto the order, and it reads the form itself only when nothing
 * has been cached yet. onViewCreated must run first, since every view reference is set there.
 */
package com.nordenia.partyplanning.core.impl;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.interfaces.SamplerOrderInfoInterface;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.stencil.lib.R;

/**
 * The shipping and billing addresses of a sampler order. The billing block shows only when the
 * "same address" box is cleared; otherwise the order is billed to the shipping address.
 */
public class SamplerOrderInfoImpl implements SamplerOrderInfoInterface {
    private AddressFields shipping;
    private AddressFields billing;
    private CompoundButton sameAddress;
    private View billingBlock;
    /**
     * Written only by fillAddress. It is null until the first read, and getSamplerOrder uses that
     * to decide whether to read the form.
     */
    private Address shipAddress;
    /**
     * The same object as shipAddress when the same-address box was checked at the last read.
     */
    private Address billAddress;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        shipping = new AddressFields(view, R.id.partyplanning__sampler_ship_address1, R.id.partyplanning__sampler_ship_address2,
                R.id.partyplanning__sampler_ship_city, R.id.partyplanning__sampler_ship_county,
                R.id.partyplanning__sampler_ship_state, R.id.partyplanning__sampler_ship_zip);
        billing = new AddressFields(view, R.id.partyplanning__sampler_bill_address1, R.id.partyplanning__sampler_bill_address2,
                R.id.partyplanning__sampler_bill_city, R.id.partyplanning__sampler_bill_county,
                R.id.partyplanning__sampler_bill_state, R.id.partyplanning__sampler_bill_zip);
        billingBlock = view.findViewById(R.id.partyplanning__sampler_bill_block);
        sameAddress = (CompoundButton) view.findViewById(R.id.partyplanning__sampler_same_address);
        // The box is checked and the block hidden before the listener is attached, so this first
        // state is set directly rather than through the listener.
        sameAddress.setChecked(true);
        billingBlock.setVisibility(View.GONE);
        sameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                billingBlock.setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public String getShippingZip() {
        return shipping.zip();
    }

    @Override
    public String getBillingZip() {
        return billing.zip();
    }

    @Override
    public void setShippingZipBlockData(ZipBlock zipBlock) {
        shipping.setZipBlock(zipBlock);
    }

    @Override
    public void setBillingZipBlockData(ZipBlock zipBlock) {
        billing.setZipBlock(zipBlock);
    }

    /** Takes the addresses from the form. */
    @Override
    public void fillAddress() {
        shipAddress = shipping.read();
        // The billing fields are not read at all while the box is checked.
        billAddress = isSameAddreessSelected() ? shipAddress : billing.read();
    }

    @Override
    public void fillShipAddress(Address address) {
        shipping.fill(address);
    }

    @Override
    public void fillBillAddress(Address address) {
        billing.fill(address);
    }

    @Override
    public void clearShippingZip() {
        shipping.clearZip();
    }

    @Override
    public void clearBillingZip() {
        billing.clearZip();
    }

    @Override
    public void editableField(boolean editable) {
        // Editability covers the two address groups and the same-address box.
        shipping.setEditable(editable);
        billing.setEditable(editable);
        sameAddress.setEnabled(editable);
    }

    @Override
    public SamplerOrder getSamplerOrder(SamplerOrder samplerOrder) {
        // Once fillAddress has run, later edits to the form reach the order only through another
        // fillAddress call.
        if (shipAddress == null) {
            fillAddress();
        }
        samplerOrder.SamplerShipAddress = shipAddress;
        samplerOrder.SamplerBillAddress = billAddress;
        return samplerOrder;
    }

    @Override
    public void showDifferentAddressBlock() {
        // Clearing the box fires the listener, which shows the billing block; if the box is
        // already cleared, nothing changes.
        sameAddress.setChecked(false);
    }

    @Override
    public boolean isSameAddreessSelected() {
        return sameAddress.isChecked();
    }
}
