/*
 * Stand-in: the back office's answers to the networkbuilder message types (enrollment, leads,
 * sponsors, payer cards, My Order, autoship). Members, leads, orders and autoships are kept in
 * memory; totals are computed from the items sent: subtotal = price x quantity, tax TAX_RATE of
 * the subtotal, shipping by ship method (SHIPPING, first entry when none).
 */
package standin.nb;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Messages;
import standin.level.LevelServices;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class BackOffice {

    static final double TAX_RATE = 0.07;
    /** Ship method id to cost: "1" Standard, "2" Express. */
    static final Map<String, Double> SHIPPING = Map.of("1", 5.95, "2", 12.95);

    /**
     * Members enrolled here, by id; "1" is the company, the sponsor of last resort. Sponsors are
     * validated by the level back office (PPValidateMember), not here.
     */
    private static final Map<String, JSONObject> members = new ConcurrentHashMap<>();
    private static final List<JSONObject> leads = new CopyOnWriteArrayList<>();
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** Autoship orders by member id. */
    private static final Map<String, List<JSONObject>> autoships = new ConcurrentHashMap<>();
    /** Payer cards (tokenised) by member id. */
    private static final Map<String, List<JSONObject>> payerCards = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger(50000);

    private BackOffice() {
    }

    static void install() throws Exception {
        members.put("1", new JSONObject().put("EnrolleeID", "1").put("FirstName", "Company").put("LastName", "")
                .put("UserName", "company").put("Status", "Active"));
        for (String t : new String[]{"ValidateEnrollee", "PPValidateEnrollee"}) {
            Messages.handle(t, BackOffice::validateEnrollee);
        }
        for (String t : new String[]{"CalculateEnroll", "PPCalculateEnroll"}) {
            Messages.handle(t, BackOffice::calculateEnroll);
        }
        for (String t : new String[]{"SubmitEnroll", "PPSubmitEnroll"}) {
            Messages.handle(t, BackOffice::submitEnroll);
        }
        for (String t : new String[]{"LookupLeads", "PPLookupLeads"}) {
            Messages.handle(t, BackOffice::lookupLeads);
        }
        Messages.handle("RegisterLead", BackOffice::registerLead);
        Messages.handle("ValidateMember", BackOffice::validateMember);
        Messages.handle("NBGetPayerInfo", BackOffice::payerInfo);
        Messages.handle("NBGetAutoship", BackOffice::getAutoship);
        Messages.handle("NBPlaceAutoship", BackOffice::placeAutoship);
        Messages.handle("CalculateOrder", BackOffice::calculateOrder);
        Messages.handle("SubmitOrder", BackOffice::submitOrder);
    }

    static JSONObject status(String code, String message) throws Exception {
        return new JSONObject().put("ErrorCode", code).put("Message", message);
    }

    static JSONObject ok() throws Exception {
        return status("", "");
    }

    static String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    static boolean blank(JSONObject o, String key) {
        return o == null || o.optString(key, "").trim().isEmpty();
    }

    /** Order totals of the items (Price, Qty, PV, UV) shipped by shipMethod. */
    static JSONObject totals(JSONArray items, String shipMethod) throws Exception {
        double subtotal = 0;
        double pv = 0;
        double uv = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int qty = item.optInt("Qty");
            subtotal += item.optDouble("Price", 0) * qty;
            pv += item.optDouble("PV", 0) * qty;
            uv += item.optDouble("UV", 0) * qty;
        }
        double shipping = subtotal == 0 ? 0 : SHIPPING.getOrDefault(shipMethod == null ? "1" : shipMethod, SHIPPING.get("1"));
        double tax = round(subtotal * TAX_RATE);
        return new JSONObject().put("SubtotalAmount", round(subtotal)).put("TaxPercent", TAX_RATE * 100)
                .put("TaxAmount", tax).put("ShippingCost", shipping).put("TotalPV", pv).put("TotalUV", uv)
                .put("TotalAmount", round(subtotal + tax + shipping));
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JSONArray shippingMethods() throws Exception {
        return new JSONArray().put(new JSONObject().put("id", "1").put("description", "Standard"))
                .put(new JSONObject().put("id", "2").put("description", "Express"));
    }

    static JSONObject memberByEmail(String email) throws Exception {
        for (JSONObject m : members.values()) {
            if (email.equalsIgnoreCase(m.optString("Email"))) {
                return m;
            }
        }
        return null;
    }

    /** The reason the enrollee cannot be enrolled, or null. */
    static String enrolleeProblem(JSONObject consultant) throws Exception {
        if (consultant == null || blank(consultant, "FirstName") || blank(consultant, "LastName")) {
            return "First and last name are required";
        }
        String email = consultant.optString("Email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "A valid email is required";
        }
        if (memberByEmail(email) != null) {
            return "The email " + email + " is already enrolled";
        }
        return null;
    }

    private static Object validateEnrollee(JSONObject content) throws Exception {
        String problem = enrolleeProblem(content.optJSONObject("Consultant"));
        return new JSONObject().put("ResultAddr", new JSONArray()).put("Qualified", problem == null)
                .put("ResponseStatus", problem == null ? ok() : status("1010", problem));
    }

    private static Object calculateEnroll(JSONObject content) throws Exception {
        JSONObject out = new JSONObject().put("ResponseStatus", ok());
        JSONObject initial = content.optJSONObject("InitialOrder");
        if (initial != null) {
            String cart = initial.optString("CartID", "");
            out.put("InitialOrder", new JSONObject().put("CartID", cart.isEmpty() ? newId() : cart)
                    .put("OrderItems", initial.optJSONArray("OrderItems") == null ? new JSONArray() : initial.getJSONArray("OrderItems"))
                    .put("OrderTotal", totals(initial.optJSONArray("OrderItems"), initial.optString("ShipMethod", null)))
                    .put("ShippingMethods", shippingMethods()).put("ResponseStatus", ok()));
        }
        JSONObject autoship = content.optJSONObject("AutoshipOrder");
        if (autoship != null) {
            autoship.put("OrderTotal", totals(autoship.optJSONArray("OrderItems"), autoship.optString("ShipMethod", null)))
                    .put("ResponseStatus", ok());
            out.put("AutoshipOrder", autoship);
        }
        return out;
    }

    /**
     * Enrolls the consultant and charges the initial order on the payment's cards: a card with a
     * token from the tokeniser, or a card number checked like the gateways do.
     */
    private static Object submitEnroll(JSONObject content) throws Exception {
        JSONObject consultant = content.optJSONObject("Consultant");
        String problem = enrolleeProblem(consultant);
        JSONObject out = new JSONObject().put("TransactionStatus", ok());
        if (problem != null) {
            out.put("Consultant", new JSONObject().put("ResponseStatus", status("1010", problem)));
            return out;
        }
        JSONObject initial = content.optJSONObject("InitialOrder");
        double total = initial == null ? 0
                : totals(initial.optJSONArray("OrderItems"), initial.optString("ShipMethod", null)).getDouble("TotalAmount");
        String declined = pay(content.optJSONObject("Payment"), total);
        if (declined != null) {
            out.put("TransactionStatus", status("51", declined));
            return out;
        }
        String userName = consultant.optString("UserName", "");
        String id = newId();
        consultant.put("EnrolleeID", id).put("MemberId", id).put("Status", "Active")
                .put("UserName", consultant.optString("Email"));
        JSONObject sponsor = members.get(consultant.optString("SponsorID", "1"));
        if (sponsor != null) {
            consultant.put("EnrollerID", sponsor.optString("EnrolleeID"))
                    .put("EnrollerFirstName", sponsor.optString("FirstName"))
                    .put("EnrollerLastName", sponsor.optString("LastName"));
        }
        members.put(id, consultant);
        if ("Customer".equals(consultant.optString("MemberType"))) {
            // an enrolled customer signs in at the level back office, which keeps the customers
            LevelServices.addCustomer(new JSONObject().put("UserId", id).put("CustomerId", id)
                    .put("FirstName", consultant.optString("FirstName")).put("LastName", consultant.optString("LastName"))
                    .put("Email", consultant.optString("Email")).put("Mobile", consultant.optString("Phone"))
                    .put("Username", userName.isEmpty() ? consultant.optString("Email") : userName)
                    .put("Password", consultant.optString("Password")).put("SponsorId", consultant.optString("SponsorID"))
                    .put("ShippingAddress", consultant.optJSONObject("ShipAddress") == null ? new JSONObject() : consultant.getJSONObject("ShipAddress")));
        }
        consultant.put("ResponseStatus", new JSONObject());
        out.put("Consultant", consultant);
        if (initial != null) {
            initial.put("OrderID", newId()).put("ResponseStatus", ok());
            out.put("InitialOrder", initial);
        }
        JSONObject autoship = content.optJSONObject("AutoshipOrder");
        if (autoship != null && autoship.optJSONArray("OrderItems") != null && autoship.getJSONArray("OrderItems").length() > 0) {
            autoship.put("OrderID", newId()).put("IsActive", true).put("CustomerID", id);
            autoships.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(autoship);
        }
        return out;
    }

    /**
     * Charges amount on the payment's cards (each card's Amount, or all on the first card): null
     * when every card is approved, else the first decline.
     */
    static String pay(JSONObject payment, double amount) throws Exception {
        JSONArray cards = payment == null ? null : payment.optJSONArray("Cards");
        if (amount <= 0) {
            return null;
        }
        if (cards == null || cards.length() == 0) {
            return "No card to charge";
        }
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            double share = cards.length() == 1 ? amount : card.optDouble("Amount", 0);
            String number = card.optString("Number", "");
            String problem;
            String[] stored = Gateways.storedCard(card.optString("Token", card.optString("PaymentToken", "")));
            if (stored != null) {
                number = stored[0];
                problem = Gateways.checkCard(number, stored[1], null);
            } else {
                problem = Gateways.checkCard(number, card.optString("ExpirationMonth", ""), card.optString("ExpirationYear", ""),
                        card.optString("CVV", ""));
            }
            if (problem == null) {
                problem = Gateways.charge(number, share);
            }
            if (problem != null) {
                return "Declined: " + problem;
            }
        }
        return null;
    }

    private static Object registerLead(JSONObject content) throws Exception {
        if (blank(content, "FirstName") || blank(content, "LastName") || blank(content, "Email")) {
            return new JSONObject().put("ResponseStatus", status("1020", "First name, last name and email are required"));
        }
        leads.add(content);
        return new JSONObject().put("ResponseStatus", ok());
    }

    private static Object lookupLeads(JSONObject content) throws Exception {
        String first = content.optString("FirstName", "").toLowerCase();
        String last = content.optString("LastName", "").toLowerCase();
        JSONArray found = new JSONArray();
        for (JSONObject lead : leads) {
            if (lead.optString("FirstName").toLowerCase().startsWith(first)
                    && lead.optString("LastName").toLowerCase().startsWith(last)) {
                found.put(lead);
            }
        }
        return new JSONObject().put("Leads", found);
    }

    /** A member enrolled here, else one the level back office knows (its PPValidateMember answer). */
    private static Object validateMember(JSONObject content) throws Exception {
        String id = content.optString("MemberId", content.optString("SponsorId", ""));
        JSONObject member = members.get(id);
        if (member == null) {
            Object known = Messages.reply("PPValidateMember", new JSONObject().put("MemberId", id));
            if (known instanceof JSONObject && ((JSONObject) known).optJSONObject("Error") == null) {
                member = (JSONObject) known;
            }
        }
        if (member == null) {
            return new JSONObject().put("ResponseStatus", status("1030", "Member " + id + " not found"));
        }
        return new JSONObject().put("Member", new JSONObject()
                .put("Status", "Active".equals(member.optString("Status")) ? "Active" : "Invalid")
                .put("UserName", member.optString("UserName"))).put("ResponseStatus", ok());
    }

    private static Object payerInfo(JSONObject content) throws Exception {
        String id = content.optString("MemberId", content.optString("memberId", ""));
        JSONArray cards = new JSONArray();
        for (JSONObject card : payerCards.getOrDefault(id, List.of())) {
            cards.put(card);
        }
        return new JSONObject().put("PayerId", id).put("Cards", cards);
    }

    private static void keepCard(String memberId, JSONObject payment) throws Exception {
        JSONArray cards = payment == null ? null : payment.optJSONArray("Cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            String token = card.optString("PaymentToken", card.optString("Token", ""));
            String[] stored = Gateways.storedCard(token);
            if (stored != null) {
                String last4 = stored[0].substring(stored[0].length() - 4);
                payerCards.computeIfAbsent(memberId, k -> new CopyOnWriteArrayList<>()).add(new JSONObject()
                        .put("PaymentToken", token).put("NumberMasked", "XXXXXXXXXXXX" + last4)
                        .put("Number", "XXXXXXXXXXXX" + last4).put("Trademark", card.optString("Trademark", "")));
            }
        }
    }

    private static Object getAutoship(JSONObject content) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject a : autoships.getOrDefault(content.optString("MemberId", ""), List.of())) {
            list.put(a);
        }
        return new JSONObject().put("AutoOrders", list).put("ResponseStatus", ok());
    }

    private static Object placeAutoship(JSONObject content) throws Exception {
        JSONObject autoship = content.optJSONObject("AutoshipOrder");
        JSONObject consumer = content.optJSONObject("Consumer");
        if (autoship == null || autoship.optJSONArray("OrderItems") == null || autoship.getJSONArray("OrderItems").length() == 0) {
            return new JSONObject().put("AutoshipOrder", new JSONObject().put("ResponseStatus", status("1040", "The autoship has no products")));
        }
        JSONObject payment = content.optJSONObject("Payment");
        JSONArray cards = payment == null ? null : payment.optJSONArray("Cards");
        if (cards == null || cards.length() == 0 || Gateways.storedCard(cards.getJSONObject(0).optString("Token",
                cards.getJSONObject(0).optString("PaymentToken", ""))) == null) {
            return new JSONObject().put("AutoshipOrder", new JSONObject().put("ResponseStatus", status("1041", "A stored card is required")));
        }
        String member = consumer != null && !blank(consumer, "EnrolleeID") ? consumer.getString("EnrolleeID") : autoship.optString("CustomerID");
        List<JSONObject> list = autoships.computeIfAbsent(member, k -> new CopyOnWriteArrayList<>());
        if (autoship.optString("OrderID", "").isEmpty()) {
            autoship.put("OrderID", newId());
        } else {
            list.removeIf(a -> a.optString("OrderID").equals(autoship.optString("OrderID")));
        }
        autoship.put("IsActive", true).put("CustomerID", member)
                .put("OrderTotal", totals(autoship.getJSONArray("OrderItems"), autoship.optString("ShipMethod", null)));
        list.add(autoship);
        keepCard(member, payment);
        autoship.put("ResponseStatus", ok());
        return new JSONObject().put("AutoshipOrder", autoship).put("Consumer", consumer).put("Payment", payment);
    }

    private static Object calculateOrder(JSONObject content) throws Exception {
        JSONObject order = content.optJSONObject("Order") != null ? content.getJSONObject("Order") : content;
        JSONArray items = order.optJSONArray("OrderItems");
        JSONObject out = new JSONObject().put("OrderItems", items == null ? new JSONArray() : items)
                .put("OrderTotal", totals(items, order.optString("ShipMethod", null)))
                .put("ShippingMethods", shippingMethods()).put("ResponseStatus", ok());
        return new JSONObject().put("Order", out);
    }

    /** Places the order and charges its total on the payment's cards. */
    private static Object submitOrder(JSONObject content) throws Exception {
        JSONObject order = content.optJSONObject("Order") != null ? content.getJSONObject("Order") : new JSONObject();
        JSONArray items = order.optJSONArray("OrderItems");
        if (items == null || items.length() == 0) {
            return new JSONObject().put("Order", new JSONObject().put("ResponseStatus", status("1050", "The order has no products")))
                    .put("TransactionStatus", ok());
        }
        JSONObject total = totals(items, order.optString("ShipMethod", null));
        String declined = pay(content.optJSONObject("Payment"), total.getDouble("TotalAmount"));
        if (declined != null) {
            return new JSONObject().put("Order", new JSONObject().put("ResponseStatus", status("51", declined)))
                    .put("TransactionStatus", status("51", declined));
        }
        String id = newId();
        order.put("OrderID", id).put("OrderTotal", total).put("ResponseStatus", new JSONObject());
        orders.put(id, order);
        keepCard(order.optString("CorporateID", ""), content.optJSONObject("Payment"));
        return new JSONObject().put("Order", order).put("TransactionStatus", ok());
    }
}
