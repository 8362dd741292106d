/*
 * Guice module binding the enrollment personal and payment forms, the My Order payment form and
 * the pre-enrollment form to their implementation classes.
 */
package com.nordenia.networkbuilder.core;

import com.google.inject.AbstractModule;
import com.nordenia.networkbuilder.core.enroll.EnrollPaymentInformationInterface;
import com.nordenia.networkbuilder.core.enroll.EnrollPersonalInformationInterface;
import com.nordenia.networkbuilder.core.myorder.MyOrderPaymentInformationInterface;
import com.nordenia.networkbuilder.ui.enroll.EnrollPersonalInformationImpl;
import com.nordenia.networkbuilder.ui.enroll.PaymentInformationImpl;
import com.nordenia.networkbuilder.ui.shopfactor.PreEnrollPersonalInformationImpl;
import com.nordenia.networkbuilder.ui.shopfactor.PreEnrollPersonalInformationInterface;

/**
 * The enrollment, pre-enrollment and My Order payment forms. They hold their screen's views, so
 * each injection gets its own instance.
 */
public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(EnrollPersonalInformationInterface.class).to(EnrollPersonalInformationImpl.class);
        bind(EnrollPaymentInformationInterface.class).to(PaymentInformationImpl.class);
        // PaymentInformationImpl backs both payment interfaces; each binding is separate and
        // unscoped, so a class injecting both receives two distinct objects.
        bind(MyOrderPaymentInformationInterface.class).to(PaymentInformationImpl.class);
        // Here the interface sits in the ui package next to its implementation, unlike the other
        // three.
        bind(PreEnrollPersonalInformationInterface.class).to(PreEnrollPersonalInformationImpl.class);
    }
}
