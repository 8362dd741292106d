package com.nordenia.level.app.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.level.app.autoship.AutoshipSumaryInterfaceImpl;
import com.nordenia.level.app.impl.CheckOutInfoInterfaceImpl;
import com.nordenia.level.app.impl.ComunicationGatewayInterfaceImpl;
import com.nordenia.level.app.impl.DrawerItemClickListenerImpl;
import com.nordenia.level.app.impl.EnrollPromoterInfoInterfaceImpl;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.interfaces.EnrollPromoterInformationInterface;
import com.nordenia.networkbuilder.core.autoship.AutoshipSumaryInterface;
import com.nordenia.partyplanning.core.checkout.CheckOutInterface;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

/**
 * Every binding here is a singleton, so all injection points in one injector share one instance
 * and any state it holds. ShippingInfoInterface has no binding in this module.
 */
public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(FactoryMenu.class).to(FactoryMenuImpl.class).in(Scopes.SINGLETON);
        bind(DrawerItemClickListener.class).to(DrawerItemClickListenerImpl.class).in(Scopes.SINGLETON);
        bind(EnrollPromoterInformationInterface.class).to(EnrollPromoterInfoInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(CheckOutInterface.class).to(CheckOutInfoInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(ComunicationGatewayInterface.class).to(ComunicationGatewayInterfaceImpl.class).in(Scopes.SINGLETON);
        bind(AutoshipSumaryInterface.class).to(AutoshipSumaryInterfaceImpl.class).in(Scopes.SINGLETON);
    }

}
