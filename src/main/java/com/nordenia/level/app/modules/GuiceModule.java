/*
 * Wires the app's own implementations to the interfaces that shared library screens inject,
 * covering menu, enrollment, checkout, autoship, order history, payment, communication, campaign,
 * deep-link and totals hooks. Guice runs configure once while building the injector; afterwards
 * each injection of a bound interface receives the listed class, whose own @Inject fields the same
 * injector fills.
 */
package com.nordenia.level.app.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.google.inject.name.Names;
import com.nordenia.deeplink.DeepLinkCallback;
import com.nordenia.gateway.payment.PaymentInterface;
import com.nordenia.level.app.autoship.AutoshipPersonalInformationInterfaceImpl;
import com.nordenia.level.app.autoship.AutoshipSumaryInterfaceImpl;
import com.nordenia.level.app.impl.AutoshipTotalInterfaceImpl;
import com.nordenia.level.app.impl.CampaignDataImpl;
import com.nordenia.level.app.impl.CheckOutInfoInterfaceImpl;
import com.nordenia.level.app.impl.CheckoutTotalInterfaceImpl;
import com.nordenia.level.app.impl.ComunicationGatewayInterfaceImpl;
import com.nordenia.level.app.impl.CreditCardInterfaceImpl;
import com.nordenia.level.app.impl.DeepLinkCallbackImpl;
import com.nordenia.level.app.impl.DrawerItemClickListenerImpl;
import com.nordenia.level.app.impl.EnrollPromoterInfoInterfaceImpl;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.impl.MyOrderPersonalInformationInterfaceImpl;
import com.nordenia.level.app.impl.MyOrderTotalInterfaceImpl;
import com.nordenia.level.app.impl.PaymentInterfaceImpl;
import com.nordenia.level.app.impl.ShippingInfoInterfaceImpl;
import com.nordenia.level.app.interfaces.EnrollPromoterInformationInterface;
import com.nordenia.networkbuilder.core.autoship.AutoshipPersonalInformationInterface;
import com.nordenia.networkbuilder.core.autoship.AutoshipSumaryInterface;
import com.nordenia.networkbuilder.core.myorder.MyOrderPersonalInformationInterface;
import com.nordenia.partyplanning.core.checkout.CheckOutInterface;
import com.nordenia.shopfactor.settings.CreditCardInterface;
import com.nordenia.shopfactor.settings.ShippingInfoInterface;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.total.CommonsTotalInterface;

/**
 * Every binding here is a singleton, so all injection points in one injector share one instance
 * and any state it holds.
 */
public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(FactoryMenu.class).to(FactoryMenuImpl.class).in(Scopes.SINGLETON);
        bind(DrawerItemClickListener.class).to(DrawerItemClickListenerImpl.class).in(Scopes.SINGLETON);
        // This is the only interface from the app's interfaces package bound here;
        // SubtmitOrderInformationInterface and PaymentInfoInterface get no binding in this module.
        bind(EnrollPromoterInformationInterface.class).to(EnrollPromoterInfoInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(CheckOutInterface.class).to(CheckOutInfoInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(ComunicationGatewayInterface.class).to(ComunicationGatewayInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(AutoshipSumaryInterface.class).to(AutoshipSumaryInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(CreditCardInterface.class).to(CreditCardInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(MyOrderPersonalInformationInterface.class).to(MyOrderPersonalInformationInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(AutoshipPersonalInformationInterface.class).to(AutoshipPersonalInformationInterfaceImpl.class).in(Scopes.SINGLETON);
        // This binds PaymentInterface from the payment gateway package, not the app's
        // PaymentInfoInterface.
        bind(PaymentInterface.class).to(PaymentInterfaceImpl.class).in(Scopes.SINGLETON);
        // As a singleton, ShippingInfoInterfaceImpl keeps one set of widget references and one
        // states list; each onViewCreated call rebinds them to the newest view, so two screens
        // showing the form at once would share that state.
        bind(ShippingInfoInterface.class).to(ShippingInfoInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(LFCampaignData.class).to(CampaignDataImpl.class).in(Scopes.SINGLETON);
        bind(DeepLinkCallback.class).to(DeepLinkCallbackImpl.class).in(Scopes.SINGLETON);
        // CommonsTotalInterface has three implementations, so each binding carries a name; an
        // injection point must use @Named with exactly one of these strings, and a plain
        // unannotated CommonsTotalInterface has no binding in this module.
        bind(CommonsTotalInterface.class).annotatedWith(Names.named("AutoshipTotalInterfaceImpl")).to(AutoshipTotalInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(CommonsTotalInterface.class).annotatedWith(Names.named("CheckoutTotalInterfaceImpl")).to(CheckoutTotalInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(CommonsTotalInterface.class).annotatedWith(Names.named("MyOrderTotalInterfaceImpl")).to(MyOrderTotalInterfaceImpl.class).in(Scopes.SINGLETON);
    }

}
