package com.nordenia.gateway.optimal;

/**
 * Card-payments gateway helper: maps a card type name (CreditCardUtils.CardType) to the gateway's
 * card type code, the gatewayId of the "CardTrademarks" setting.
 */
public class OPManager {

	/** VISA gives "VI", MASTER "MC", AMEX "AM", DISCOVER "DI"; anything else gives "". */
	public String getGatewayCardType(String cardType) {
		if ("VISA".equals(cardType)) {
			return "VI";
		} else if ("MASTER".equals(cardType)) {
			return "MC";
		} else if ("AMEX".equals(cardType)) {
			return "AM";
		} else if ("DISCOVER".equals(cardType)) {
			return "DI";
		}
		return "";
	}
}
