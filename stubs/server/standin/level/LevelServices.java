/*
 * Stand-in: the Level flavour's remote services on the local stand-in server, all state in
 * memory: the back office (members, cart totals, orders, payment methods with the ProPay card
 * page, autoships, support tickets, terms), the chat token service, the chat REST service (users,
 * kept in the chat SDK stand-in's store, com.twilio.chat.ChatStore, as one service has one store)
 * and the Level API (users, contacts, may-contact, broadcasts) with its token service.
 */
package standin.level;

import com.twilio.chat.ChatStore;
import com.twilio.chat.User;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Messages;
import standin.StandInServer;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;
import standin.leap.LeapCentral;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class LevelServices {

    /** The keys the app is configured with (values/level.xml). */
    static final String BACK_OFFICE_AUTH = "Basic bGV2ZWw6c3RhbmQtaW4tYmFjay1vZmZpY2U=";
    static final String LF_AUTH = "level-stand-in-lfauth";
    static final String CHAT_REST_AUTH = "Basic bGV2ZWw6c3RhbmQtaW4tY2hhdA==";
    static final String CHAT_SERVICE_SID = "IS0000000000000000000000000000level";
    static final long CHAT_TOKEN_TTL = 3600;
    static final double TAX_RATE = 0.07;
    static final double SHIPPING = 7.95;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Members by member id (corporate id). */
    static final Map<String, JSONObject> MEMBERS = new LinkedHashMap<>();
    static final Map<String, List<JSONObject>> PAYMENT_METHODS = new HashMap<>();
    static final Map<String, List<JSONObject>> AUTOSHIPS = new HashMap<>();
    static final List<JSONObject> ORDERS = new ArrayList<>();
    static final Map<Long, JSONObject> TICKETS = new LinkedHashMap<>();
    /** ProPay: payload auth tokens by member, and cards stored under the cipher the page returns. */
    static final Map<String, String> PAYLOAD_TOKENS = new HashMap<>();
    static final Map<String, JSONObject> PROPAY_CARDS = new HashMap<>();
    /** Level API access tokens handed out by backoffice/token. */
    static final Set<String> API_TOKENS = new HashSet<>();
    /** Zip code broadcast lists by id, and the messages sent to broadcast lists. */
    static final Map<Integer, JSONObject> BROADCASTS = new LinkedHashMap<>();
    static final List<JSONObject> BROADCAST_MESSAGES = new ArrayList<>();
    static final List<JSONObject> CHAT_BROADCASTS = new ArrayList<>();
    /** Customers (the back office's named shoppers) by user name. */
    static final Map<String, JSONObject> CUSTOMERS = new LinkedHashMap<>();
    /** Download campaigns by attribution id. */
    static final Map<String, JSONObject> CAMPAIGNS = new HashMap<>();
    static final String API_KEY = "level-stand-in-apikey";
    private static int nextId = 10000;

    private LevelServices() {
    }

    public static void install() {
        try {
            seed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StandInServer.route("/level/backoffice/", LevelServices::backOffice);
        StandInServer.route("/level/propay/", LevelServices::propay);
        StandInServer.route("/level/chat/token", LevelServices::chatToken);
        StandInServer.route("/level/chat/v2/Services/", LevelServices::chatRest);
        StandInServer.route("/level/lf/", LevelServices::lf);
        StandInServer.route("/level/api/", r -> levelApi(r, path(r, "/level/api/")));
        // The may-contact call names its path from the host root ("/users/...").
        StandInServer.route("/users/", r -> levelApi(r, path(r, "/")));
        StandInServer.route("/level/download/confirmation", LevelServices::downloadConfirmation);
        StandInServer.route("/level/about", r -> page("About Level", "Level keeps promoters and customers in touch."));
        StandInServer.route("/level/requestaccess", r -> page("Request access", "Ask your sponsor for an activation code."));
        StandInServer.route("/level/terms", r -> page("Terms and conditions", "Use of Level is subject to these terms."));
        // Message types the back office answers through the messaging path.
        Messages.handle("PPValidateMember", LevelServices::validateMemberMessage);
        Messages.handle("AnonymousNamed", LevelServices::anonymousNamed);
        Messages.handle("ResetPassword", LevelServices::resetPassword);
        Messages.handle("PPFindMember", LevelServices::findMember);
        Messages.handle("PPBecomeAPromoter", LevelServices::becomeAPromoter);
        Messages.handle("PPDeletePaymentMethod", LevelServices::deletePaymentMethod);
    }

    // ---- seed

    private static synchronized void seed() throws Exception {
        if (!MEMBERS.isEmpty()) return;
        member("1001", "5001", "Dana", "Demo", "demo@level.example", null, "Director", "84101");
        member("1002", "5002", "Ben", "Level", "ben@level.example", "1001", "Manager", "84102");
        member("1003", "5003", "Cara", "Level", "cara@level.example", "1001", "Associate", "84101");
        member("1004", "5004", "Dan", "Level", "dan@level.example", "1002", "Associate", "84103");
        JSONObject card = new JSONObject().put("CardNumber", "4111111111111111").put("CardHolderName", "Dana Demo")
                .put("ExpMonth", "11").put("ExpYear", "30").put("CID", "").put("Address1", "1 Main St")
                .put("City", "Salt Lake City").put("State", "UT").put("PostalCode", "84101").put("Country", "US");
        String paymentMethodId = addPaymentMethod("1001", card).getString("Id");
        JSONObject autoship = new JSONObject()
                .put("UserID", 1001)
                .put("ShoppingCart", new JSONObject().put("CartProductsAS", new JSONArray()
                        .put(new JSONObject().put("Qty", 2).put("Product", new JSONObject().put("ProductSKU", "LV-100")
                                .put("ProductName", "Level Shake").put("Price", 45.0).put("QV_PCT", 0.8)))))
                .put("ShippingAddress", MEMBERS.get("1001").getJSONObject("ShipAddress"));
        createAutoship("1001", autoship, paymentMethodId, "2027-01-15");
        CUSTOMERS.put("casey@level.example", new JSONObject().put("UserId", "2001").put("CustomerId", "2001")
                .put("FirstName", "Casey").put("LastName", "Customer").put("Email", "casey@level.example")
                .put("Mobile", "8015550201").put("Username", "casey@level.example").put("Password", "secret1")
                .put("SponsorId", "1001")
                .put("ShippingAddress", new JSONObject().put("Address1", "2001 Market St").put("Address2", "")
                        .put("City", "Salt Lake City").put("State", "UT").put("Zip", "84101").put("Country", "US")));
        // Casey's autoship of Citrus mist (an "A::" product) at the customer price list's price
        createAutoship("2001", new JSONObject().put("ShoppingCart", new JSONObject().put("CartProductsAS", new JSONArray()
                        .put(new JSONObject().put("Qty", 2).put("Product", new JSONObject().put("ProductSKU", "SP-2")
                                .put("ProductName", "Citrus mist").put("Price", 11.5).put("QV_PCT", 0.8)))))
                .put("ShippingAddress", new JSONObject().put("Street1", "2001 Market St").put("Street2", "").put("City", "Salt Lake City")
                        .put("State", "UT").put("PostalCode", "84101").put("Country", "US")), "", "2027-02-01");
        CAMPAIGNS.put("LEVEL-CAMPAIGN-1", new JSONObject().put("AccountCode", "LEVEL").put("AffiliateId", "1001")
                .put("CampaignId", "1").put("Content", "Welcome to Level").put("Module", "Share").put("Action", "ShareApp"));
    }

    private static void member(String id, String repId, String first, String last, String email, String sponsorId,
                               String rank, String zip) throws Exception {
        JSONObject address = new JSONObject().put("Street1", id + " Level Way").put("Street2", "").put("City", "Salt Lake City")
                .put("State", "UT").put("PostalCode", zip).put("Country", "US").put("IsComplete", true);
        JSONObject m = new JSONObject()
                .put("Id", id).put("RepId", repId).put("CustomerId", "0").put("UserName", email)
                .put("FirstName", first).put("LastName", last).put("DisplayName", first + " " + last)
                .put("EmailAddress", email).put("Phone", "80155501" + id.substring(2)).put("Type", "REP").put("IsActive", "True")
                .put("BillAddress", address).put("ShipAddress", new JSONObject(address.toString()))
                .put("TermsAgreement", new JSONObject().put("CurrentVersion", "1").put("MustAgree", false).put("InitialAgreement", true))
                .put("SponsorId", sponsorId == null ? JSONObject.NULL : sponsorId)
                .put("PayoutLevelType", "Rank").put("PayoutLevelName", rank)
                .put("EnableInAppMessaging", true).put("Rewards", 25.0).put("Password", "secret1");
        MEMBERS.put(id, m);
    }

    // ---- back office

    private static Reply backOffice(Request r) throws Exception {
        String p = path(r, "/level/backoffice/");
        if (p.startsWith("invoice/")) return invoice(r, p.substring("invoice/".length()));
        if (p.equals("user/validate")) {
            if (!LF_AUTH.equals(r.headers.get("lfauth"))) return Reply.text(401, "LFAuth required");
            return validateUsername(new JSONObject(r.body));
        }
        if (p.equals("forgotpin") && r.method.equals("POST")) return forgotPin(r.form());
        if (p.equals("authenticate") && r.method.equals("POST")) {
            if (!LF_AUTH.equals(r.headers.get("lfauth"))) return Reply.text(401, "LFAuth required");
            return authenticate(new JSONObject(r.body));
        }
        if (!BACK_OFFICE_AUTH.equals(r.headers.get("authorization"))) return Reply.text(401, "Authorization required");
        String[] s = p.split("/");
        synchronized (LevelServices.class) {
            if (r.method.equals("GET") && p.startsWith("user/Id/")) {
                JSONObject m = MEMBERS.get(s.length > 2 ? s[2] : "");
                return Reply.json(m == null ? "null" : memberView(m));
            }
            if (r.method.equals("POST") && p.equalsIgnoreCase("Order/CalculateShoppingCart")) {
                return Reply.json(calculate(new JSONObject(r.body)));
            }
            if (r.method.equals("POST") && p.equalsIgnoreCase("Order/PlaceOrder")) {
                return Reply.json(placeOrder(new JSONObject(r.body)));
            }
            if (r.method.equals("GET") && p.startsWith("paymentmethod/user/")) {
                // a member's or a customer's methods (an empty list when none); an unknown id (or
                // none named) has no payer: null, as user/Id/ answers
                if (!MEMBERS.containsKey(s.length > 2 ? s[2] : "") && customer(s.length > 2 ? s[2] : "") == null) return Reply.json("null");
                JSONArray list = new JSONArray();
                for (JSONObject pm : PAYMENT_METHODS.getOrDefault(s[2], new ArrayList<>())) list.put(pm);
                return Reply.json(list);
            }
            if (r.method.equals("POST") && p.equals("paymentmethod/add")) {
                return Reply.json(addPaymentMethodDirect(new JSONObject(r.body)));
            }
            if (r.method.equals("GET") && p.startsWith("paymentmethod/addPaymentMethodPayload/")) {
                String memberId = s[2];
                if (!MEMBERS.containsKey(memberId) && customer(memberId) == null) return Reply.json(new JSONObject().put("CID", "").put("AuthToken", "").put("SettingsCipher", ""));
                String token = token();
                PAYLOAD_TOKENS.put(token, memberId);
                return Reply.json(new JSONObject().put("CID", "CID" + memberId).put("AuthToken", token).put("SettingsCipher", token()));
            }
            if (r.method.equals("POST") && p.equals("paymentmethod/addPaymentMethod")) {
                return Reply.json(addPaymentMethodFromCipher(new JSONObject(r.body)));
            }
            if (r.method.equals("GET") && p.startsWith("order/autoships/user/")) {
                JSONArray list = new JSONArray();
                for (JSONObject a : AUTOSHIPS.getOrDefault(s[3], new ArrayList<>())) list.put(a);
                return Reply.json(list);
            }
            if (r.method.equals("PUT") && p.startsWith("order/autoship/toggleactive/")) {
                JSONObject a = autoship(s[3], s[4]);
                if (a == null) return Reply.json("false");
                JSONObject info = a.getJSONObject("Info");
                info.put("IsActive", !info.getBoolean("IsActive"));
                return Reply.json("true");
            }
            if (r.method.equals("DELETE") && p.startsWith("order/autoship/delete/")) {
                JSONObject a = autoship(s[3], s[4]);
                return Reply.json(String.valueOf(a != null && AUTOSHIPS.get(s[3]).remove(a)));
            }
            if (r.method.equals("PUT") && p.startsWith("order/autoship/nextrundate/")) {
                JSONObject a = autoship(s[3], s[4]);
                if (a == null || s.length < 6 || !s[5].matches("\\d{8}")) return Reply.json("false");
                String d = s[5];
                a.getJSONObject("Info").put("NextRunDate", d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6));
                return Reply.json("true");
            }
            if (r.method.equals("PUT") && p.equals("order/autoships/edit")) {
                return Reply.json(String.valueOf(editAutoship(new JSONObject(r.body))));
            }
            if (r.method.equals("GET") && p.startsWith("Support/GetTicketTypes")) {
                return Reply.json(ticketReply(true, new JSONArray().put("Orders").put("Payments").put("Autoship").put("Other")));
            }
            if (r.method.equals("GET") && p.equals("Support/SupportAvailability")) {
                return Reply.json(ticketReply(true, new JSONObject().put("SupportClosed", false).put("ClosedMessage", "")));
            }
            if (r.method.equals("POST") && p.startsWith("Support/")) {
                return Reply.json(support(s[1], new JSONObject(r.body)));
            }
            if (r.method.equals("POST") && p.equals("user/rep/terms")) {
                JSONObject body = new JSONObject(r.body);
                for (JSONObject m : MEMBERS.values()) {
                    if (m.getString("RepId").equals(body.optString("RepId"))) {
                        m.getJSONObject("TermsAgreement").put("MustAgree", false).put("CurrentVersion", body.optString("Version"));
                        return Reply.json("true");
                    }
                }
                return Reply.json("false");
            }
        }
        return Reply.text(404, "no back office route " + r.method + " " + p);
    }

    /** The member as the back office returns it, with its sponsor's summary. */
    private static JSONObject memberView(JSONObject m) throws Exception {
        JSONObject view = new JSONObject(m.toString());
        view.remove("Password");
        JSONObject sponsor = MEMBERS.get(m.optString("SponsorId", ""));
        if (sponsor != null) {
            view.put("Sponsor", new JSONObject().put("Id", sponsor.get("Id")).put("RepId", sponsor.get("RepId"))
                    .put("FirstName", sponsor.get("FirstName")).put("LastName", sponsor.get("LastName"))
                    .put("DisplayName", sponsor.get("DisplayName")).put("UserName", sponsor.get("UserName")));
        }
        return view;
    }

    private static Reply validateUsername(JSONObject body) throws Exception {
        String userName = body.optString("UserName");
        for (JSONObject m : MEMBERS.values()) {
            if (m.getString("UserName").equalsIgnoreCase(userName)) {
                return Reply.json(new JSONObject().put("memberId", m.get("Id")).put("firstName", m.get("FirstName"))
                        .put("lastName", m.get("LastName")).put("email", m.get("EmailAddress")).put("userName", m.get("UserName")));
            }
        }
        return Reply.json("null");
    }

    /** Prices each cart of the request: "Regular" for CartProducts, "Autoship" for CartProductsAS. */
    private static JSONArray calculate(JSONObject request) throws Exception {
        JSONObject cart = request.optJSONObject("ShoppingCart");
        JSONObject checkout = request.optJSONObject("Checkout");
        String memberId = String.valueOf(cart != null ? cart.optInt("UserID") : checkout == null ? 0 : checkout.optInt("UserID"));
        JSONObject member = MEMBERS.get(memberId);
        double rewards = member == null ? 0 : member.getDouble("Rewards");
        boolean useRewards = cart != null && cart.optBoolean("UseRewards");
        boolean addTax = request.optBoolean("AddTax", true);
        JSONArray answer = new JSONArray();
        if (cart == null) return answer;
        JSONArray regular = cart.optJSONArray("CartProducts");
        JSONArray autoship = cart.optJSONArray("CartProductsAS");
        // Rewards go to the regular order first; the autoship cart may use what is left.
        if (regular != null && regular.length() > 0) {
            JSONObject priced = priceCart("Regular", regular, rewards, useRewards, addTax);
            rewards -= priced.getDouble("RewardsApplied");
            answer.put(priced);
        }
        if (autoship != null && autoship.length() > 0) answer.put(priceCart("Autoship", autoship, rewards, useRewards, addTax));
        return answer;
    }

    private static JSONObject priceCart(String type, JSONArray lines, double rewards, boolean useRewards, boolean addTax) throws Exception {
        double subTotal = 0;
        double volume = 0;
        int qty = 0;
        JSONArray products = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject product = line.optJSONObject("Product");
            if (product == null) continue;
            int q = line.optInt("Qty");
            double price = product.optDouble("Price", 0);
            subTotal += price * q;
            volume += product.optDouble("QV_PCT", 0) * price * q;
            qty += q;
            JSONObject p = new JSONObject(product.toString());
            if (line.has("PackageNumber")) p.put("PackageNumber", line.getInt("PackageNumber"));
            if (line.has("ParentSKU")) p.put("ParentSKU", line.get("ParentSKU"));
            products.put(new JSONObject().put("Product", p).put("Quantity", q).put("PromotionItem", line.optBoolean("PromotionItem")));
        }
        double applied = useRewards ? Math.min(rewards, subTotal) : 0;
        double tax = addTax ? round((subTotal - applied) * TAX_RATE) : 0;
        double shipping = qty > 0 ? SHIPPING : 0;
        return new JSONObject().put("Type", type).put("IsCartValid", qty > 0).put("Qty", qty)
                .put("SubTotal", round(subTotal)).put("Tax", tax).put("Shipping", shipping).put("Volume", round(volume))
                .put("RewardsAvailable", rewards).put("RewardsApplied", applied)
                .put("OrderTotal", round(subTotal - applied + tax + shipping))
                .put("HasProp65Items", false).put("Products", products).put("PromoCodes", new JSONArray())
                .put("Messages", new JSONArray()).put("ModalMessage", new JSONObject().put("Type", "None"))
                .put("EligibleSamples", new JSONArray()).put("SampleLimit", 0);
    }

    /** Places the order with one of the member's or customer's payment methods; an autoship cart also starts an autoship. */
    private static JSONObject placeOrder(JSONObject request) throws Exception {
        JSONObject checkout = request.optJSONObject("Checkout");
        JSONObject cart = request.optJSONObject("ShoppingCart");
        JSONObject fail = new JSONObject().put("Success", false);
        if (checkout == null || cart == null) return fail.put("ErrorReason", "Checkout and ShoppingCart are required");
        String memberId = String.valueOf(checkout.optInt("UserID"));
        if (!MEMBERS.containsKey(memberId) && customer(memberId) == null) return fail.put("ErrorReason", "Unknown member " + memberId);
        String paymentMethodId = String.valueOf(checkout.optInt("PaymentMethodId"));
        if (paymentMethod(memberId, paymentMethodId) == null) return fail.put("ErrorReason", "Unknown payment method " + paymentMethodId);
        JSONArray priced = calculate(request);
        if (priced.length() == 0) return fail.put("ErrorReason", "The cart is empty");
        String orderId = String.valueOf(++nextId);
        JSONObject order = new JSONObject().put("OrderID", orderId).put("UserID", memberId).put("PaymentMethodId", paymentMethodId)
                .put("Date", now()).put("Totals", priced).put("ShippingAddress", checkout.opt("ShippingAddress"));
        ORDERS.add(order);
        JSONObject member = MEMBERS.get(memberId);
        JSONObject first = priced.getJSONObject(0);
        if (member != null && first.getString("Type").equals("Regular")) {
            member.put("Rewards", round(member.getDouble("Rewards") - first.getDouble("RewardsApplied")));
        }
        JSONArray autoshipLines = cart.optJSONArray("CartProductsAS");
        if (autoshipLines != null && autoshipLines.length() > 0) {
            String runDate = checkout.optString("AutoshipRunDate", "");
            // a customer keeps one autoship: the one she places (her change of it) replaces it
            if (member == null) AUTOSHIPS.remove(memberId);
            createAutoship(memberId, request, paymentMethodId, runDate.isEmpty() ? nextMonth() : runDate);
        }
        return new JSONObject().put("Success", true).put("OrderID", orderId);
    }

    private static void createAutoship(String memberId, JSONObject request, String paymentMethodId, String nextRun) throws Exception {
        JSONObject member = MEMBERS.containsKey(memberId) ? MEMBERS.get(memberId) : customer(memberId);
        JSONObject pm = paymentMethod(memberId, paymentMethodId);
        JSONObject ship = request.optJSONObject("ShippingAddress");
        if (ship == null && request.optJSONObject("Checkout") != null) ship = request.getJSONObject("Checkout").optJSONObject("ShippingAddress");
        if (ship == null) ship = member.getJSONObject("ShipAddress");
        // a customer keeps no billing address: her shipping one stands for it
        JSONObject bill = member.has("BillAddress") ? member.getJSONObject("BillAddress") : ship;
        JSONObject info = new JSONObject().put("OrderID", ++nextId).put("FirstName", member.get("FirstName"))
                .put("LastName", member.get("LastName")).put("ShipMethod", "Standard").put("IsActive", true)
                .put("NextRunDate", nextRun).put("PaymentMethodId", paymentMethodId)
                .put("PaymentMethodLast4", pm == null ? "" : pm.get("Last4"))
                .put("PaymentMethodExpiration", pm == null ? "0000" : pm.get("Expiration"))
                .put("PaymentMethodNameONCard", pm == null ? "" : pm.get("NameOnCard"))
                .put("BillStreet1", bill.get("Street1")).put("BillStreet2", bill.get("Street2")).put("BillCity", bill.get("City"))
                .put("BillState", bill.get("State")).put("BillPostalCode", bill.get("PostalCode")).put("BillCountry", bill.get("Country"));
        setShipping(info, ship);
        JSONObject autoship = new JSONObject().put("Info", info).put("EditDate", now());
        setCart(autoship, request.getJSONObject("ShoppingCart").getJSONArray("CartProductsAS"), memberId);
        AUTOSHIPS.computeIfAbsent(memberId, k -> new ArrayList<>()).add(autoship);
    }

    private static void setShipping(JSONObject info, JSONObject address) throws Exception {
        info.put("ShipStreet1", address.opt("Street1")).put("ShipStreet2", address.opt("Street2"))
                .put("ShipCity", address.opt("City")).put("ShipState", address.opt("State"))
                .put("ShipPostalCode", address.opt("PostalCode")).put("ShipCountry", address.opt("Country"))
                .put("Address", address);
    }

    /** Replaces an autoship's lines and recomputes its totals. */
    private static void setCart(JSONObject autoship, JSONArray lines, String memberId) throws Exception {
        JSONArray details = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject product = line.getJSONObject("Product");
            details.put(new JSONObject().put("ProductID", i + 1).put("ProductSKU", product.optString("ProductSKU"))
                    .put("ProductName", product.optString("ProductName")).put("Price", product.optDouble("Price", 0))
                    .put("Quantity", line.optInt("Qty")).put("QV", (int) Math.round(product.optDouble("QV_PCT", 0) * product.optDouble("Price", 0)))
                    .put("PackageNumber", line.optInt("PackageNumber")).put("ParentSku", line.opt("ParentSKU")));
        }
        JSONObject totals = priceCart("Autoship", lines, 0, false, true);
        autoship.put("Details", details);
        autoship.getJSONObject("Info").put("NetPrice", totals.getDouble("SubTotal")).put("TaxCost", totals.getDouble("Tax"))
                .put("ShippingCost", totals.getDouble("Shipping")).put("OrderTotal", totals.getDouble("OrderTotal"))
                .put("OrderVolume", (int) Math.round(totals.getDouble("Volume")));
    }

    private static boolean editAutoship(JSONObject edit) throws Exception {
        String memberId = String.valueOf(edit.optInt("UserID"));
        JSONObject autoship = autoship(memberId, String.valueOf(edit.optInt("OrderID")));
        if (autoship == null) return false;
        JSONObject info = autoship.getJSONObject("Info");
        JSONObject pm = edit.optJSONObject("PaymentMethod");
        if (pm != null) {
            JSONObject method = paymentMethod(memberId, String.valueOf(pm.optInt("PaymentMethodId")));
            if (method == null) return false;
            info.put("PaymentMethodId", method.get("Id")).put("PaymentMethodLast4", method.get("Last4"))
                    .put("PaymentMethodExpiration", method.get("Expiration")).put("PaymentMethodNameONCard", method.get("NameOnCard"));
        }
        JSONObject shipping = edit.optJSONObject("ShippingInfo");
        if (shipping != null && shipping.optJSONObject("Address") != null) setShipping(info, shipping.getJSONObject("Address"));
        JSONObject cart = edit.optJSONObject("ShoppingCart");
        if (cart != null && cart.optJSONArray("CartProductsAS") != null && cart.getJSONArray("CartProductsAS").length() > 0) {
            setCart(autoship, cart.getJSONArray("CartProductsAS"), memberId);
        }
        autoship.put("EditDate", now());
        return true;
    }

    private static JSONObject autoship(String memberId, String orderId) throws Exception {
        for (JSONObject a : AUTOSHIPS.getOrDefault(memberId, new ArrayList<>())) {
            if (String.valueOf(a.getJSONObject("Info").getInt("OrderID")).equals(orderId)) return a;
        }
        return null;
    }

    /** The customer whose back-office user id this is; null when none. */
    private static JSONObject customer(String userId) {
        for (JSONObject c : CUSTOMERS.values()) {
            if (c.optString("UserId").equals(userId)) return c;
        }
        return null;
    }

    private static JSONObject paymentMethod(String memberId, String id) throws Exception {
        for (JSONObject pm : PAYMENT_METHODS.getOrDefault(memberId, new ArrayList<>())) {
            if (pm.getString("Id").equals(id)) return pm;
        }
        return null;
    }

    /** Stores a card as a payment method of the member; only its last four digits are kept. */
    private static JSONObject addPaymentMethod(String memberId, JSONObject card) throws Exception {
        String number = card.optString("CardNumber");
        String id = String.valueOf(++nextId);
        JSONObject pm = new JSONObject().put("Id", id).put("PaymentMethodId", Integer.parseInt(id))
                .put("UserID", Integer.parseInt(memberId)).put("CardType", brand(number))
                .put("NameOnCard", card.optString("CardHolderName")).put("Last4", number.substring(number.length() - 4))
                .put("Expiration", card.optString("ExpMonth") + card.optString("ExpYear")).put("Verified", "True")
                .put("BillAddress", new JSONObject().put("Street1", card.optString("Address1")).put("Street2", card.optString("Address2"))
                        .put("City", card.optString("City")).put("State", card.optString("State"))
                        .put("PostalCode", card.optString("PostalCode")).put("Country", card.optString("Country")));
        PAYMENT_METHODS.computeIfAbsent(memberId, k -> new ArrayList<>()).add(pm);
        return pm;
    }

    /** paymentmethod/add: the card comes in clear as a PaymentMethod. */
    private static JSONObject addPaymentMethodDirect(JSONObject body) throws Exception {
        String memberId = String.valueOf(body.optInt("UserID"));
        String number = body.optString("CreditCardNumber");
        String expiration = body.optString("Expiration");
        if (!MEMBERS.containsKey(memberId)) return new JSONObject().put("Message", "Unknown member " + memberId);
        if (!validCard(number) || !expiration.matches("\\d{4}")) return new JSONObject().put("Message", "Invalid card");
        JSONObject address = body.optJSONObject("BillAddress") == null ? new JSONObject() : body.getJSONObject("BillAddress");
        return addPaymentMethod(memberId, new JSONObject().put("CardNumber", number).put("CardHolderName", body.optString("NameOnCard"))
                .put("ExpMonth", expiration.substring(0, 2)).put("ExpYear", expiration.substring(2))
                .put("Address1", address.optString("Street1")).put("Address2", address.optString("Street2"))
                .put("City", address.optString("City")).put("State", address.optString("State"))
                .put("PostalCode", address.optString("PostalCode")).put("Country", address.optString("Country")));
    }

    /** paymentmethod/addPaymentMethod: the card the ProPay page stored under ResponseCipher. */
    private static JSONObject addPaymentMethodFromCipher(JSONObject body) throws Exception {
        JSONObject answer = new JSONObject().put("Success", false).put("PaymentMethodId", "");
        String memberId = PAYLOAD_TOKENS.remove(body.optString("AuthToken"));
        if (memberId == null || !memberId.equals(String.valueOf(body.optInt("UserId")))) {
            return answer.put("ErrorMessage", "Invalid AuthToken");
        }
        JSONObject card = PROPAY_CARDS.remove(body.optString("ResponseCipher"));
        if (card == null) return answer.put("ErrorMessage", "Invalid ResponseCipher");
        return new JSONObject().put("Success", true).put("ErrorMessage", "")
                .put("PaymentMethodId", addPaymentMethod(memberId, card).getString("Id"));
    }

    private static JSONObject support(String action, JSONObject body) throws Exception {
        String userId = body.optString("UserId", body.optString("MemberId"));
        switch (action) {
            case "UpsertTicket": {
                long ticketId = body.optLong("TicketID", 0);
                JSONObject ticket = ticketId == 0 ? null : TICKETS.get(ticketId);
                if (ticketId != 0 && (ticket == null || !ticket.getString("UserId").equals(userId))) {
                    return ticketError("Unknown ticket " + ticketId);
                }
                if (ticket == null) {
                    if (body.optString("TicketBody").isEmpty()) return ticketError("TicketBody is required");
                    ticketId = ++nextId;
                    ticket = new JSONObject().put("TicketID", ticketId).put("UserId", userId)
                            .put("TicketSubject", body.optString("Subject")).put("TicketDetails", body.optString("TicketBody"))
                            .put("DateCreated", now()).put("StatusName", "Open").put("TicketOpen", true)
                            .put("Responses", new JSONArray());
                    TICKETS.put(ticketId, ticket);
                } else {
                    JSONObject member = MEMBERS.get(userId);
                    ticket.getJSONArray("Responses").put(new JSONObject().put("ResponseID", ++nextId).put("TicketID", ticketId)
                            .put("DateCreated", now()).put("ResponseDetails", body.optString("TicketBody")).put("IsUser", true)
                            .put("ResponseBy", member == null ? userId : member.getString("DisplayName")));
                }
                ticket.put("DateUpdated", now());
                return ticketReply(true, ticketView(ticket));
            }
            case "GetTickets": {
                JSONArray list = new JSONArray();
                for (JSONObject t : TICKETS.values()) {
                    if (t.getString("UserId").equals(userId)) list.put(ticketView(t));
                }
                return ticketReply(true, list);
            }
            case "GetTicket": {
                JSONObject t = TICKETS.get(body.optLong("TicketID"));
                return t == null ? ticketError("Unknown ticket") : ticketReply(true, ticketView(t));
            }
            case "UpdateTicketStatus": {
                JSONObject t = TICKETS.get(body.optLong("TicketID"));
                if (t == null || !t.getString("UserId").equals(userId)) return ticketError("Unknown ticket");
                String status = body.optString("Status");
                t.put("StatusName", status).put("TicketOpen", !status.equalsIgnoreCase("Closed")).put("DateUpdated", now());
                return ticketReply(true, ticketView(t));
            }
            default:
                return ticketError("Unknown support action " + action);
        }
    }

    private static JSONObject ticketView(JSONObject ticket) throws Exception {
        JSONObject view = new JSONObject(ticket.toString());
        view.remove("UserId");
        return view;
    }

    private static JSONObject ticketReply(boolean ok, Object data) throws Exception {
        return new JSONObject().put("IsSuccessful", ok).put("Error", JSONObject.NULL).put("Data", data);
    }

    private static JSONObject ticketError(String error) throws Exception {
        return new JSONObject().put("IsSuccessful", false).put("Error", error).put("Data", JSONObject.NULL);
    }

    private static Reply invoice(Request r, String rest) throws Exception {
        if (!BACK_OFFICE_AUTH.equals("Basic " + r.query.get("Basic"))) return Reply.text(401, "Authorization required");
        String[] s = rest.split("/");
        synchronized (LevelServices.class) {
            for (JSONObject order : ORDERS) {
                if (s.length == 2 && order.getString("UserID").equals(s[0]) && order.getString("OrderID").equals(s[1])) {
                    StringBuilder html = new StringBuilder("<html><body><h1>Invoice ").append(s[1]).append("</h1><table>");
                    JSONArray totals = order.getJSONArray("Totals");
                    for (int i = 0; i < totals.length(); i++) {
                        JSONObject t = totals.getJSONObject(i);
                        html.append("<tr><td>").append(t.getString("Type")).append("</td><td>").append(t.getDouble("OrderTotal")).append("</td></tr>");
                    }
                    return new Reply(200, "text/html; charset=utf-8", html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return Reply.text(404, "no such invoice");
    }

    /** The member whose user name (any case) is userName, or null. */
    private static JSONObject memberByUserName(String userName) throws Exception {
        for (JSONObject m : MEMBERS.values()) {
            if (m.getString("UserName").equalsIgnoreCase(userName)) return m;
        }
        return null;
    }

    private static synchronized Reply forgotPin(Map<String, String> form) throws Exception {
        if (!API_KEY.equals(form.get("apikey"))) return Reply.json(new JSONObject().put("ERRORCODE", 401).put("DETAIL", "Invalid apikey"));
        JSONObject m = MEMBERS.get(form.getOrDefault("DTSUSERID", ""));
        if (m == null) m = memberByUserName(form.getOrDefault("DTSUSERID", ""));
        if (m == null || !m.getString("Password").equals(form.get("DTSPASSWORD"))) {
            return Reply.json(new JSONObject().put("ERRORCODE", 101).put("DETAIL", "Invalid member id or password"));
        }
        return Reply.json(new JSONObject().put("EVOSUBSCRIPTIONEMAIL", m.getString("EmailAddress")));
    }

    private static synchronized Reply authenticate(JSONObject body) throws Exception {
        JSONObject m = memberByUserName(body.optString("Username"));
        if (m == null || !m.getString("Password").equals(body.optString("Password"))) {
            return Reply.json(new JSONObject().put("error", new JSONObject().put("errorCode", "101")
                    .put("message", "Invalid user name or password").put("args", new JSONArray())));
        }
        return Reply.json(new JSONObject().put("corporateId", m.get("Id")).put("email", m.get("EmailAddress"))
                .put("firstName", m.get("FirstName")).put("lastName", m.get("LastName")).put("memberType", "Promoter")
                .put("clearances", new JSONArray().put("Promoter|0").put("Std|0"))
                .put("error", new JSONObject().put("errorCode", "").put("message", "").put("args", new JSONArray())));
    }

    /**
     * The campaign of the attribution id with its Content as the app's receiver reads it: the
     * referring member (the campaign's affiliate) as originator, greeting with the campaign's text,
     * and the campaign's action.
     */
    private static synchronized Reply downloadConfirmation(Request r) throws Exception {
        JSONObject campaign = CAMPAIGNS.get(new JSONObject(r.body.isEmpty() ? "{}" : r.body).optString("AttributionId"));
        if (campaign == null) return Reply.json(new JSONObject().put("Data", JSONObject.NULL));
        JSONObject referrer = MEMBERS.get(campaign.getString("AffiliateId"));
        JSONObject content = new JSONObject()
                .put("originator", new JSONObject().put("firstName", referrer.get("FirstName")).put("lastName", referrer.get("LastName"))
                        .put("corporateId", referrer.get("Id")).put("email", referrer.get("EmailAddress"))
                        .put("welcomeMessage", campaign.getString("Content")))
                .put("actions", new JSONArray().put(new JSONObject().put("module", campaign.getString("Module"))
                        .put("action", campaign.getString("Action")).put("parameters", new JSONObject().put("OriginatorExtraInfo",
                                new JSONObject().put("Username", referrer.get("UserName")).put("Type", "Promoter").toString()))));
        return Reply.json(new JSONObject().put("Data", new JSONObject(campaign.toString()).put("Content", content.toString())));
    }

    private static Reply page(String title, String text) {
        String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- message types

    /** PPValidateMember sent through the messaging path: the member's status and terms. */
    private static synchronized Object validateMemberMessage(JSONObject content) throws Exception {
        JSONObject m = MEMBERS.get(content.optString("MemberId"));
        if (m == null) {
            return new JSONObject().put("Status", "NotFound").put("MemberId", content.optString("MemberId"))
                    .put("Error", new JSONObject().put("ErrorCode", "100").put("Message", "Member not found"));
        }
        JSONObject terms = m.getJSONObject("TermsAgreement");
        return new JSONObject().put("MemberId", m.get("Id")).put("FirstName", m.get("FirstName")).put("LastName", m.get("LastName"))
                .put("Email", m.get("EmailAddress")).put("UserName", m.get("UserName"))
                .put("Status", "True".equals(m.getString("IsActive")) ? "Active" : "Inactive")
                .put("AdditionalData", new JSONObject().put("MustAgree", String.valueOf(terms.getBoolean("MustAgree")))
                        .put("CurrentVersion", terms.getString("CurrentVersion")).put("RepId", m.get("RepId")));
    }

    /** A customer signs in with user name and password; the answer is the customer's information. */
    private static synchronized Object anonymousNamed(JSONObject content) throws Exception {
        String userName = content.optString("UserName", content.optString("Username"));
        JSONObject c = CUSTOMERS.get(userName.toLowerCase(Locale.US));
        if (c == null || !c.getString("Password").equals(content.optString("Password"))) {
            return new JSONObject().put("AnonymousId", content.optString("AnonymousId"))
                    .put("Error", new JSONObject().put("ErrorCode", "101").put("Message", "Invalid user name or password"));
        }
        JSONObject info = new JSONObject(c.toString());
        info.remove("Password");
        JSONObject sponsor = MEMBERS.get(c.getString("SponsorId"));
        info.put("AnonymousId", content.optString("AnonymousId")).put("UserName", c.get("Username"))
                .put("SponsorUsername", sponsor.get("UserName")).put("SponsorFullName", sponsor.get("DisplayName"))
                .put("SponsorPhone", sponsor.get("Phone"));
        // The customer is kept on the anonymous profile at LeapCentral, where the app reads it.
        LeapCentral.writeExtension(info.getString("AnonymousId"), "AnonymousUserInfo", info.toString());
        LeapCentral.writeExtension(info.getString("AnonymousId"), "AnonymousMemberType", "Customer");
        return info;
    }

    /** A customer enrolled elsewhere (the enrolment messages) joins this back office's customers. */
    public static synchronized void addCustomer(JSONObject customer) throws Exception {
        CUSTOMERS.put(customer.getString("Username").toLowerCase(Locale.US), customer);
    }

    private static synchronized Object resetPassword(JSONObject content) throws Exception {
        String userName = content.optString("Username").toLowerCase(Locale.US);
        if (!CUSTOMERS.containsKey(userName) && memberByUserName(userName) == null) {
            return new JSONObject().put("Error", new JSONObject().put("ErrorCode", "404").put("Message", "No account for " + userName));
        }
        return new JSONObject().put("Error", new JSONObject().put("ErrorCode", "").put("Message", ""));
    }

    /** A sponsor looked up by user name. */
    private static synchronized Object findMember(JSONObject content) throws Exception {
        JSONObject m = memberByUserName(content.optString("UserName"));
        if (m == null) {
            return new JSONObject().put("Error", new JSONObject().put("ErrorCode", "100")
                    .put("Message", "No promoter named " + content.optString("UserName")));
        }
        return new JSONObject().put("Member", new JSONObject().put("MemberId", m.get("Id")).put("FirstName", m.get("FirstName"))
                .put("LastName", m.get("LastName")).put("UserName", m.get("UserName")));
    }

    /** A customer becomes a promoter: a new member under the given sponsor. */
    private static synchronized Object becomeAPromoter(JSONObject content) throws Exception {
        JSONObject error = new JSONObject().put("ErrorCode", "").put("Message", "");
        String sponsorId = content.optString("SponsorId");
        if (!MEMBERS.containsKey(sponsorId)) {
            error.put("ErrorCode", "100").put("Message", "Unknown sponsor " + sponsorId);
        } else if (memberByUserName(content.optString("Username")) != null) {
            error.put("ErrorCode", "409").put("Message", "The user name is already a promoter");
        } else if (content.optString("Password").isEmpty()) {
            error.put("ErrorCode", "400").put("Message", "A password is required");
        }
        if (!error.getString("ErrorCode").isEmpty()) return new JSONObject().put("Error", error);
        String id = String.valueOf(++nextId);
        member(id, String.valueOf(++nextId), content.optString("FirstName"), content.optString("LastName"),
                content.optString("Username"), sponsorId, "Associate", "");
        JSONObject m = MEMBERS.get(id);
        m.put("Password", content.optString("Password")).put("Phone", content.optString("Phone"))
                .put("EmailAddress", content.optString("Email"));
        JSONObject answer = new JSONObject(content.toString()).put("UserId", id).put("MemberId", id).put("Error", error);
        answer.remove("Password");
        answer.remove("Pin");
        return answer;
    }

    private static synchronized Object deletePaymentMethod(JSONObject content) throws Exception {
        String memberId = content.optString("MemberId");
        JSONObject pm = paymentMethod(memberId, content.optString("PaymentMethodId"));
        if (pm == null) {
            return new JSONObject().put("Error", new JSONObject().put("ErrorCode", "404").put("Message", "Unknown payment method"));
        }
        PAYMENT_METHODS.get(memberId).remove(pm);
        return new JSONObject().put("Error", new JSONObject().put("ErrorCode", "").put("Message", ""));
    }

    // ---- ProPay card page

    /** Takes the card form; a valid card is kept under a new cipher, which the page returns. */
    private static Reply propay(Request r) throws Exception {
        if (!path(r, "/level/propay/").equals("pmi/spr.aspx") || !r.method.equals("POST")) return Reply.text(404, "no ProPay route");
        Map<String, String> form = r.form();
        String cipher = "";
        String error = "";
        String number = form.getOrDefault("CardNumber", "");
        synchronized (LevelServices.class) {
            if (form.getOrDefault("CID", "").isEmpty() || form.getOrDefault("SettingsCipher", "").isEmpty()) {
                error = "Missing CID or SettingsCipher";
            } else if (!validCard(number)) {
                error = "Invalid card number";
            } else {
                cipher = token();
                PROPAY_CARDS.put(cipher, new JSONObject(form));
            }
        }
        String html = "<html><body><form><input type=\"hidden\" name=\"ResponseCipher\" value=\"" + cipher + "\"/>"
                + "<input type=\"hidden\" name=\"Error\" value=\"" + error + "\"/></form></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- chat token service and chat REST service

    /** An access token (unsigned JWT) naming the identity; its user is made on first issue. */
    private static Reply chatToken(Request r) throws Exception {
        String identity = r.query.getOrDefault("identity", "");
        if (identity.isEmpty()) return Reply.text(400, "identity is required");
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("jti", "SK-" + token()).put("iss", "SK-level-stand-in").put("sub", "AC-level")
                .put("iat", now).put("exp", now + CHAT_TOKEN_TTL)
                .put("grants", new JSONObject().put("identity", identity).put("chat", new JSONObject().put("service_sid", CHAT_SERVICE_SID)));
        synchronized (LevelServices.class) {
            chatUser(identity, null);
        }
        // The header names alg "none" and the signature part after the last dot is left empty, so
        // this stub's access token is unsigned, unlike a Twilio access token, which is signed with
        // HS256 using the API key's secret.
        String header = b64(new JSONObject().put("typ", "JWT").put("alg", "none").toString());
        return Reply.text(200, header + "." + b64(payload.toString()) + ".");
    }

    private static Reply chatRest(Request r) throws Exception {
        if (!CHAT_REST_AUTH.equals(r.headers.get("authorization"))) return restError(401, 20003, "Authenticate");
        String[] s = path(r, "/level/chat/v2/Services/").split("/");
        if (!CHAT_SERVICE_SID.equals(s[0]) || s.length < 2 || !s[1].equals("Users")) return restError(404, 20404, "Not found");
        synchronized (LevelServices.class) {
            if (s.length == 3 && r.method.equals("GET")) {
                User user = ChatStore.existing(s[2]);
                return user == null ? restError(404, 20404, "User not found") : Reply.json(ChatStore.restView(user, CHAT_SERVICE_SID));
            }
            if (s.length == 2 && r.method.equals("POST")) {
                Map<String, String> form = r.form();
                String identity = form.getOrDefault("Identity", "");
                if (identity.isEmpty()) return restError(400, 20001, "Identity is required");
                if (ChatStore.existing(identity) != null) return restError(409, 50201, "User already exists");
                return Reply.json(chatUser(identity, form.get("Attributes")));
            }
            if (s.length == 2 && r.method.equals("GET")) {
                int size = Math.max(1, Integer.parseInt(r.query.getOrDefault("PageSize", "50")));
                int page = Integer.parseInt(r.query.getOrDefault("Page", "0"));
                List<User> all = ChatStore.users();
                JSONArray users = new JSONArray();
                for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) users.put(ChatStore.restView(all.get(i), CHAT_SERVICE_SID));
                String base = StandInServer.url("/level/chat/v2/Services/" + CHAT_SERVICE_SID + "/Users");
                Object next = (page + 1) * size < all.size()
                        ? base + "?PageSize=" + size + "&Page=" + (page + 1) + "&PageToken=PT" + (page + 1) : JSONObject.NULL;
                return Reply.json(new JSONObject().put("users", users).put("meta", new JSONObject().put("page", page)
                        .put("page_size", size).put("key", "users").put("next_page_url", next)
                        .put("first_page_url", base + "?PageSize=" + size + "&Page=0")));
            }
        }
        return restError(405, 20004, "Method not allowed");
    }

    /** The chat user (in the chat service's one user store, the chat SDK stand-in's), made on first use. */
    private static JSONObject chatUser(String identity, String attributes) throws Exception {
        User user = ChatStore.user(identity);
        if (attributes != null) user.setAttributes(new JSONObject(attributes), null);
        return ChatStore.restView(user, CHAT_SERVICE_SID);
    }

    private static Reply restError(int status, int code, String message) throws Exception {
        byte[] body = new JSONObject().put("code", code).put("message", message).put("status", status).toString().getBytes(StandardCharsets.UTF_8);
        return new Reply(status, "application/json; charset=utf-8", body);
    }

    // ---- LF service: Level API tokens and chat broadcasts

    private static Reply lf(Request r) throws Exception {
        String p = path(r, "/level/lf/");
        if (p.equals("backoffice/token") && r.method.equals("GET")) {
            if (!validLfToken(r.headers.get("lfauth"))) return Reply.text(401, "LFAuth required");
            String accessToken = token();
            synchronized (LevelServices.class) {
                API_TOKENS.add(accessToken);
            }
            return Reply.json(new JSONObject().put("accessToken", accessToken).put("tokenType", "Bearer"));
        }
        if (p.equals("chat/broadcastusers/message") && r.method.equals("POST")) {
            if (!validLfToken(r.headers.get("lfauth")) && !validApiToken(r.headers.get("lfauth"))) return Reply.text(401, "LFAuth required");
            JSONObject body = new JSONObject(r.body);
            JSONArray users = body.optJSONArray("broadcastUsers");
            if (body.optString("text").isEmpty() || users == null) return Reply.json(new JSONObject().put("statusCode", 400));
            if (users.length() == 0) return Reply.json(new JSONObject().put("statusCode", 204));
            synchronized (LevelServices.class) {
                CHAT_BROADCASTS.add(body.put("sentDate", now()));
            }
            return Reply.json(new JSONObject().put("statusCode", 200));
        }
        return Reply.text(404, "no LF route " + p);
    }

    /** The app's LFAuth is a JWT of the LEVEL account that has not expired. */
    private static boolean validLfToken(String token) throws Exception {
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            return "LEVEL".equals(payload.optString("AccountCode")) && payload.getLong("exp") > System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized boolean validApiToken(String authorization) throws Exception {
        return authorization != null && authorization.startsWith("Bearer ") && API_TOKENS.contains(authorization.substring(7));
    }

    // ---- Level API

    private static Reply levelApi(Request r, String p) throws Exception {
        if (!validApiToken(r.headers.get("authorization"))) return Reply.text(401, "Unauthorized");
        String[] s = p.split("/");
        synchronized (LevelServices.class) {
            if (s[0].equals("users") && s.length >= 2) {
                JSONObject user = MEMBERS.get(s[1]);
                if (user == null) return Reply.text(404, "Unknown user " + s[1]);
                if (s.length == 2 && r.method.equals("GET")) return api(contact(user));
                if (s.length == 2 && r.method.equals("PATCH")) {
                    user.put("EnableInAppMessaging", Boolean.parseBoolean(r.form().get("enableInAppMessaging")));
                    return new Reply(204, "text/plain", new byte[0]);
                }
                if (s.length == 2 && r.method.equals("DELETE")) {
                    user.put("EnableInAppMessaging", false).put("Phone", "").put("EmailAddress", "");
                    return api("Personal information removed for " + s[1]);
                }
                if (s.length == 3 && s[2].equals("contacts")) {
                    String search = r.query.getOrDefault("searchText", "").toLowerCase(Locale.US);
                    return api(contactsByRank(s[1], search));
                }
                if (s.length == 4 && s[3].equals("filters")) return api(filters(s[1]));
                if (s.length == 5 && s[3].equals("maycontact")) {
                    JSONObject sender = MEMBERS.get(s[4]);
                    return api(sender != null && user.getBoolean("EnableInAppMessaging"));
                }
            }
            if (s[0].equals("broadcast") && s.length == 1 && r.method.equals("POST")) {
                JSONObject model = new JSONObject(r.body);
                if (!MEMBERS.containsKey(model.optString("userId")) || model.optJSONArray("postalCodes") == null) {
                    return Reply.text(400, "userId and postalCodes are required");
                }
                int id = ++nextId;
                model.put("id", String.valueOf(id));
                BROADCASTS.put(id, model);
                return api(model);
            }
            if (s[0].equals("broadcast") && s.length == 2 && s[1].equals("messages") && r.method.equals("POST")) {
                Map<String, String> form = r.form();
                if (!MEMBERS.containsKey(form.get("userId")) || form.getOrDefault("text", "").isEmpty()) {
                    return Reply.text(400, "userId and text are required");
                }
                JSONObject message = new JSONObject().put("id", String.valueOf(++nextId)).put("userId", form.get("userId"))
                        .put("broadcastListId", form.getOrDefault("broadcastListId", "")).put("text", form.get("text"))
                        .put("sentDate", form.getOrDefault("sentDate", now()));
                BROADCAST_MESSAGES.add(message);
                return api(message);
            }
            if (s[0].equals("broadcast") && s.length == 5 && s[1].equals("messages") && s[3].equals("filters")) {
                JSONArray messages = new JSONArray();
                for (JSONObject m : BROADCAST_MESSAGES) {
                    if (m.getString("userId").equals(s[2]) && m.getString("broadcastListId").equals(s[4])) messages.put(m);
                }
                JSONArray contacts = new JSONArray();
                for (JSONObject m : listMembers(s[2], s[4])) contacts.put(contact(m));
                return api(new JSONObject().put("messages", messages).put("contacts", contacts));
            }
        }
        return Reply.text(404, "no Level API route " + r.method + " " + p);
    }

    private static Reply api(Object result) throws Exception {
        return Reply.json(new JSONObject().put("statusCode", 200).put("result", result));
    }

    private static JSONObject contact(JSONObject m) throws Exception {
        return new JSONObject().put("id", m.get("Id")).put("repId", m.get("RepId")).put("firstName", m.get("FirstName"))
                .put("lastName", m.get("LastName")).put("payoutLevelType", m.get("PayoutLevelType"))
                .put("payoutLevelName", m.get("PayoutLevelName")).put("hasChildren", !downline(m.getString("Id"), false).isEmpty())
                .put("enableInAppMessaging", m.getBoolean("EnableInAppMessaging"));
    }

    /** The member's downline (all levels, or first level only). */
    private static List<JSONObject> downline(String id, boolean all) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : MEMBERS.values()) {
            if (id.equals(m.optString("SponsorId", ""))) {
                found.add(m);
                if (all) found.addAll(downline(m.getString("Id"), true));
            }
        }
        return found;
    }

    /**
     * The member's contacts: "UPL" holds the sponsor, "DWN" the first-level downline; a search
     * looks through the whole downline.
     */
    private static JSONArray contactsByRank(String id, String search) throws Exception {
        JSONArray upline = new JSONArray();
        JSONObject sponsor = MEMBERS.get(MEMBERS.get(id).optString("SponsorId", ""));
        if (sponsor != null && search.isEmpty()) upline.put(contact(sponsor));
        JSONArray downline = new JSONArray();
        for (JSONObject m : downline(id, !search.isEmpty())) {
            String name = (m.getString("FirstName") + " " + m.getString("LastName")).toLowerCase(Locale.US);
            if (search.isEmpty() || name.contains(search) || m.getString("Id").contains(search)) downline.put(contact(m));
        }
        return new JSONArray()
                .put(new JSONObject().put("broadcastListId", "UPL").put("name", "Upline").put("contacts", upline))
                .put(new JSONObject().put("broadcastListId", "DWN").put("name", "Downline").put("contacts", downline));
    }

    private static String rankListId(String rank) throws Exception {
        return String.valueOf(Math.abs(rank.hashCode() % 1000));
    }

    /** Broadcast lists: one per rank in the downline, plus the zip code lists the member made. */
    private static JSONArray filters(String id) throws Exception {
        JSONArray answer = new JSONArray();
        Map<String, Integer> ranks = new LinkedHashMap<>();
        for (JSONObject m : downline(id, true)) ranks.merge(m.getString("PayoutLevelName"), 1, Integer::sum);
        for (Map.Entry<String, Integer> e : ranks.entrySet()) {
            answer.put(new JSONObject().put("id", Integer.parseInt(rankListId(e.getKey()))).put("name", e.getKey())
                    .put("filterType", "Rank").put("totalContacts", e.getValue()));
        }
        for (Map.Entry<Integer, JSONObject> e : BROADCASTS.entrySet()) {
            if (e.getValue().getString("userId").equals(id)) {
                answer.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue().optString("name"))
                        .put("filterType", "ZipCode").put("totalContacts", listMembers(id, String.valueOf(e.getKey())).size()));
            }
        }
        return answer;
    }

    private static List<JSONObject> listMembers(String id, String listId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONObject zipList = listId.matches("\\d+") ? BROADCASTS.get(Integer.parseInt(listId)) : null;
        for (JSONObject m : downline(id, true)) {
            if (zipList != null) {
                String zip = m.getJSONObject("ShipAddress").getString("PostalCode");
                JSONArray codes = zipList.getJSONArray("postalCodes");
                for (int i = 0; i < codes.length(); i++) {
                    if (codes.getString(i).equals(zip)) found.add(m);
                }
            } else if (rankListId(m.getString("PayoutLevelName")).equals(listId)) {
                found.add(m);
            }
        }
        return found;
    }

    // ---- helpers

    /** The path after prefix, with repeated slashes folded. */
    private static String path(Request r, String prefix) throws Exception {
        return r.path.substring(prefix.length()).replaceAll("/+", "/").replaceAll("^/", "");
    }

    private static boolean validCard(String number) throws Exception {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) throws Exception {
        if (number.startsWith("4")) return "VISA";
        if (number.startsWith("5")) return "MASTERCARD";
        if (number.startsWith("34") || number.startsWith("37")) return "AMEX";
        if (number.startsWith("6")) return "DISCOVER";
        return "";
    }

    private static String token() throws Exception {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String b64(String text) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static double round(double value) throws Exception {
        return Math.round(value * 100) / 100.0;
    }

    private static String now() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String nextMonth() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
    }
}
