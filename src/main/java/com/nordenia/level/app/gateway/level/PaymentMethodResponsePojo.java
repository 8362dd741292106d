/*
 * Lets Gson read a JSON array of payment methods into a concrete list type.
 */
package com.nordenia.level.app.gateway.level;

import java.util.ArrayList;

public class PaymentMethodResponsePojo extends ArrayList<PaymentMethod> {
}
