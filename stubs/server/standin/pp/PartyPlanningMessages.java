/*
 * Stand-in: the party-planning back office as the party, sampler-order, shop-factor and share
 * screens reach it through typed messages (MessengerTask -> LeapCentral sendMessage) and the
 * cart e-mail (LevelSendCart), plus the attribution-link service (/deeplink), the shared-asset
 * links (/shared), the campaign list (/pp/campaigns) and the profiling questionnaire's pages
 * (/pp/profiling). Everything is computed from what it holds in memory: members, parties, orders,
 * zip codes, specials, the sampler inventory, taste profiles, shared links and the e-mails it has
 * "sent".
 */
package standin.pp;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Messages;
import standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public final class PartyPlanningMessages {

    /** A placed sampler order ships after this many milliseconds. */
    private static final long SAMPLER_SHIP_MILLIS = Long.getLong("standin.pp.samplerShipMillis", 1000L);
    private static final double SAMPLER_SHIPPING = 5.00;
    private static final double TAX_RATE = 0.0725;

    private static final AtomicLong IDS = new AtomicLong(1000);
    private static final Random RANDOM = new Random();

    /** Members by member id (hosts registered with their parties). */
    static final Map<String, JSONObject> MEMBERS = new LinkedHashMap<>();
    /** Parties by party id; each holds the registered party and its state. */
    static final Map<String, JSONObject> PARTIES = new LinkedHashMap<>();
    /** Orders placed for parties, by order id. */
    static final Map<String, JSONObject> ORDERS = new LinkedHashMap<>();
    /** Sampler orders by party id. */
    static final Map<String, JSONObject> SAMPLER_ORDERS = new LinkedHashMap<>();
    /** Inventory id -> [kind, description, price, quantity on hand]. */
    static final Map<String, Object[]> INVENTORY = new LinkedHashMap<>();
    /** Zip -> list of {City, County, State}. */
    static final Map<String, List<JSONObject>> ZIPS = new LinkedHashMap<>();
    /** Specials: sku -> [description, price, promo price, party sales needed]. */
    static final Map<String, Object[]> SPECIALS = new LinkedHashMap<>();
    /** Taste profiles by e-mail. */
    static final Map<String, JSONObject> PROFILES = new LinkedHashMap<>();
    /** Confirmation codes and PINs by e-mail / subscriber. */
    static final Map<String, String> CODES = new LinkedHashMap<>();
    /** Generated attribution links: id -> link request. */
    static final Map<String, JSONObject> LINKS = new LinkedHashMap<>();
    /** Shared asset links: id -> the shared file and its sender. */
    static final Map<String, JSONObject> SHARED = new LinkedHashMap<>();
    /** Every e-mail the back office has sent: {To, Subject, Body}. */
    static final List<JSONObject> OUTBOX = new ArrayList<>();

    private PartyPlanningMessages() {
    }

    public static void install() throws Exception {
        seed();
        Messages.handle("PPRegisterParty", PartyPlanningMessages::registerParty);
        Messages.handle("PPZipLookup", PartyPlanningMessages::zipLookup);
        Messages.handle("PPVerifyAddress", PartyPlanningMessages::verifyAddress);
        Messages.handle("PPSyncProcess", PartyPlanningMessages::syncProcess);
        Messages.handle("PPGetPartyTotals", PartyPlanningMessages::partyTotals);
        Messages.handle("PPGetSpecials", PartyPlanningMessages::specials);
        Messages.handle("PPGetOutsideOrders", PartyPlanningMessages::outsideOrders);
        Messages.handle("PPConciliateOrder", PartyPlanningMessages::conciliateOrder);
        Messages.handle("PPVoidOrder", PartyPlanningMessages::voidOrder);
        Messages.handle("PPCloseParty", PartyPlanningMessages::closeParty);
        Messages.handle("PPOrderTracking", PartyPlanningMessages::orderTracking);
        Messages.handle("PPGetBookings", PartyPlanningMessages::bookings);
        Messages.handle("PPSamplerOrderStatus", PartyPlanningMessages::samplerOrderStatus);
        Messages.handle("PPSamplerInventory", PartyPlanningMessages::samplerInventory);
        Messages.handle("PPCalculateSamplerOrder", PartyPlanningMessages::calculateSamplerOrder);
        Messages.handle("PPPlaceSamplerOrder", PartyPlanningMessages::placeSamplerOrder);
        Messages.handle("PPCustomizeProfile", PartyPlanningMessages::customizeProfile);
        Messages.handle("ConfirmationCode", PartyPlanningMessages::confirmationCode);
        Messages.handle("AnonymousResetPin", PartyPlanningMessages::resetPin);
        Messages.handle("CheckPhoneNumber", PartyPlanningMessages::checkPhoneNumber);
        Messages.handle("ShareApp", PartyPlanningMessages::shareApp);
        Messages.handle("ShareAssetRequest", PartyPlanningMessages::shareAsset);
        Messages.handle("LevelSendCart", PartyPlanningMessages::sendCart);
        StandInServer.route("/pp/profiling", PartyPlanningMessages::profilingPage);
        Messages.handle("ShareAssetLinkRequest", PartyPlanningMessages::shareAssetLink);
        StandInServer.route("/shared/", PartyPlanningMessages::sharedAsset);
        StandInServer.route("/deeplink", PartyPlanningMessages::deepLink);
        StandInServer.route("/pp/campaigns", request -> StandInServer.Reply.json(campaigns()));
    }

    private static synchronized void seed() throws Exception {
        if (!ZIPS.isEmpty()) {
            return;
        }
        zip("10001", "New York", "New York", "NY");
        zip("60601", "Chicago", "Cook", "IL");
        zip("73301", "Austin", "Travis", "TX");
        zip("90210", "Beverly Hills", "Los Angeles", "CA");
        zip("30301", "Atlanta", "Fulton", "GA");
        zip("64101", "Kansas City", "Jackson", "MO");
        zip("64101", "Kansas City", "Wyandotte", "KS");
        INVENTORY.put("S-100", new Object[]{"Sampler", "Classic tasting sampler", 25.00, 20});
        INVENTORY.put("S-200", new Object[]{"Sampler", "Premium tasting sampler", 45.00, 5});
        INVENTORY.put("G-10", new Object[]{"Gift", "Host thank-you gift", 0.00, 10});
        INVENTORY.put("G-20", new Object[]{"Gift", "Recipe booklet", 0.00, 30});
        INVENTORY.put("A-1", new Object[]{"AddOn", "Extra tasting glasses", 8.50, 15});
        INVENTORY.put("A-2", new Object[]{"AddOn", "Serving tray", 12.00, 3});
        SPECIALS.put("SP-01", new Object[]{"Host special: gift box", 30.00, 15.00, 0.0});
        SPECIALS.put("SP-02", new Object[]{"Host special: deluxe set", 80.00, 40.00, 300.0});
        SPECIALS.put("SP-03", new Object[]{"Host special: collector edition", 150.00, 60.00, 600.0});
    }

    private static void zip(String zip, String city, String county, String state) throws Exception {
        ZIPS.computeIfAbsent(zip, k -> new ArrayList<>())
                .add(new JSONObject().put("City", city).put("County", county).put("State", state));
    }

    private static JSONObject ok(JSONObject reply) throws Exception {
        return reply.put("Error", new JSONObject().put("ErrorCode", "").put("Message", ""));
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("Error", new JSONObject().put("ErrorCode", code).put("Message", message));
    }

    private static String newId() {
        return String.valueOf(IDS.incrementAndGet());
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ---- parties

    static synchronized Object registerParty(JSONObject party) throws Exception {
        if (party.optString("PartyName").trim().isEmpty()) {
            return error("PP100", "The party needs a name");
        }
        JSONObject host = party.optJSONObject("Host");
        if (host == null || host.optString("FirstName").isEmpty() || host.optString("LastName").isEmpty()) {
            return error("PP101", "The party needs a host");
        }
        String partyId = party.optString("PartyId", "");
        JSONObject stored = PARTIES.get(partyId);
        if (stored == null) {
            partyId = newId();
            String hostId = host.optString("MemberId", "");
            if (hostId.isEmpty() || !MEMBERS.containsKey(hostId)) {
                hostId = newId();
            }
            stored = new JSONObject().put("PartyId", partyId).put("HostId", hostId)
                    .put("HostOrderId", newId()).put("HostCartId", newId()).put("PartyStatus", "Open");
            PARTIES.put(partyId, stored);
        } else if ("Closed".equals(stored.getString("PartyStatus"))) {
            return error("PP102", "The party is closed");
        }
        host.put("MemberId", stored.getString("HostId"));
        MEMBERS.put(stored.getString("HostId"), host);
        party.put("PartyId", partyId);
        stored.put("Party", party).put("CorporateId", party.optString("CorporateId"));
        return ok(new JSONObject().put("PartyId", partyId).put("HostId", stored.getString("HostId"))
                .put("HostOrderId", stored.getString("HostOrderId")).put("HostCartId", stored.getString("HostCartId")));
    }

    static synchronized Object syncProcess(JSONObject request) throws Exception {
        JSONArray parties = request.optJSONArray("Parties");
        for (int i = 0; parties != null && i < parties.length(); i++) {
            JSONObject party = PARTIES.get(parties.getString(i));
            if (party != null) {
                party.put("SyncId", request.optString("SyncId"));
            }
        }
        return ok(new JSONObject().put("SyncId", request.optString("SyncId")));
    }

    /** Records an order placed for a party (a guest, host or outside order). */
    public static synchronized void orderPlaced(JSONObject submitOrder) throws Exception {
        String orderId = submitOrder.optString("OrderId", "");
        if (orderId.isEmpty()) {
            orderId = newId();
            submitOrder.put("OrderId", orderId);
        }
        ORDERS.put(orderId, submitOrder);
    }

    private static double itemsAmount(JSONArray items) throws Exception {
        double amount = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            double price = item.has("PromoPrice") && item.optDouble("PromoPrice", 0) > 0 ? item.optDouble("PromoPrice") : item.optDouble("Price", 0);
            amount += price * item.optDouble("Qty", 0);
        }
        return round(amount);
    }

    private static double orderAmount(JSONObject order) throws Exception {
        JSONObject payment = order.optJSONObject("Payment");
        double paid = 0;
        JSONArray cards = payment == null ? null : payment.optJSONArray("Cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            paid += cards.getJSONObject(i).optDouble("Amount", 0);
        }
        return paid > 0 ? round(paid) : itemsAmount(order.optJSONArray("Items"));
    }

    private static boolean isHostOrder(JSONObject party, JSONObject order) throws Exception {
        JSONObject data = order.optJSONObject("AdditionalData");
        return (data != null && "YES".equals(data.optString("IsHostOrder")))
                || (party != null && party.optString("HostOrderId").equals(order.optString("OrderId")));
    }

    /** Guest, host and outside sales of a party, and the rewards its sales earn the host. */
    static synchronized Object partyTotals(JSONObject request) throws Exception {
        String partyId = request.optString("PartyId", "");
        JSONObject party = PARTIES.get(partyId);
        if (party == null) {
            return error("PP200", "Unknown party " + partyId);
        }
        double guest = 0;
        double outside = 0;
        int guestOrders = 0;
        int outsideOrders = 0;
        for (JSONObject order : ORDERS.values()) {
            if (!partyId.equals(order.optString("PartyId")) || isHostOrder(party, order)) {
                continue;
            }
            if (order.optBoolean("Outside")) {
                outside += orderAmount(order);
                outsideOrders++;
            } else {
                guest += orderAmount(order);
                guestOrders++;
            }
        }
        JSONObject hostOrder = request.optJSONObject("HostOrder");
        double host = hostOrder == null ? 0 : itemsAmount(hostOrder.optJSONArray("Items"));
        double sales = round(guest + host + outside);
        JSONArray rewards = new JSONArray();
        if (sales >= 200) {
            rewards.put(new JSONObject().put("RewardId", "R-CREDIT").put("Description", "Host credit")
                    .put("Type", "Credit").put("MaxAmount", round(sales * 0.10)).put("Discount", 0).put("MaxItems", 0)
                    .put("Categories", new JSONArray()).put("Products", new JSONArray()));
        }
        if (sales >= 400) {
            JSONArray products = new JSONArray();
            for (Map.Entry<String, Object[]> special : SPECIALS.entrySet()) {
                products.put(new JSONObject().put("Sku", special.getKey()).put("Description", special.getValue()[0])
                        .put("Price", special.getValue()[1]).put("RewardPrice", round((Double) special.getValue()[1] / 2)));
            }
            rewards.put(new JSONObject().put("RewardId", "R-HALF").put("Description", "Half-price items")
                    .put("Type", "Product").put("Discount", 50).put("MaxItems", (int) (sales / 400)).put("MaxAmount", 0)
                    .put("Categories", new JSONArray()).put("Products", products));
        }
        party.put("TotalSales", sales);
        return ok(new JSONObject().put("PartyId", partyId).put("PartyStatus", party.getString("PartyStatus"))
                .put("HostId", party.getString("HostId")).put("HostCartId", party.getString("HostCartId"))
                .put("HostOrderId", party.getString("HostOrderId"))
                .put("AmountHostOrder", host).put("AmountGuestOrders", round(guest)).put("GuestOrders", guestOrders)
                .put("AmountOutsideOrders", round(outside)).put("OutsideOrders", outsideOrders)
                .put("GuestBags", guestOrders).put("TotalSales", sales).put("PartyRewards", rewards)
                .put("ApplicableRewardAmount", sales >= 200 ? round(sales * 0.10) : 0));
    }

    /** The host specials the party's sales have unlocked. */
    static synchronized Object specials(JSONObject request) throws Exception {
        JSONObject party = PARTIES.get(request.optString("PartyId"));
        if (party == null) {
            return error("PP200", "Unknown party " + request.optString("PartyId"));
        }
        double sales = party.optDouble("TotalSales", 0);
        JSONArray items = new JSONArray();
        JSONArray promotions = new JSONArray();
        for (Map.Entry<String, Object[]> special : SPECIALS.entrySet()) {
            Object[] s = special.getValue();
            if (sales < (Double) s[3]) {
                continue;
            }
            items.put(new JSONObject().put("Sku", special.getKey()).put("Description", s[0]).put("Price", s[1])
                    .put("PromoPrice", s[2]).put("OriginPrice", s[1]).put("Qty", 0).put("AvailQty", 10));
            promotions.put(new JSONObject().put("PromotionId", "P-" + special.getKey()).put("Description", s[0])
                    .put("Type", "Special").put("Discount", round(100 - 100 * (Double) s[2] / (Double) s[1])).put("MaxItems", 1));
        }
        return ok(new JSONObject().put("PartyId", request.optString("PartyId")).put("OrderType", request.optString("OrderType"))
                .put("CustomerId", request.optString("HostId")).put("Items", items).put("Promotions", promotions));
    }

    /** Orders placed for the party that the device does not hold yet. */
    static synchronized Object outsideOrders(JSONObject request) throws Exception {
        String partyId = request.optString("PartyId");
        JSONArray known = request.optJSONArray("OrderIds");
        List<String> knownIds = new ArrayList<>();
        for (int i = 0; known != null && i < known.length(); i++) {
            knownIds.add(known.getString(i));
        }
        JSONArray orders = new JSONArray();
        for (JSONObject order : ORDERS.values()) {
            if (partyId.equals(order.optString("PartyId")) && !knownIds.contains(order.optString("OrderId"))) {
                orders.put(order);
            }
        }
        String processId = request.optString("ProcessId", "");
        return ok(new JSONObject().put("ProcessId", processId.isEmpty() ? newId() : processId)
                .put("ProcessStatus", "Finished").put("Orders", orders));
    }

    /** Compares the device's order with the one the back office holds. */
    static synchronized Object conciliateOrder(JSONObject request) throws Exception {
        String orderId = request.optString("OrderId");
        JSONObject stored = ORDERS.get(orderId);
        JSONArray mobile = request.optJSONArray("Items");
        JSONArray backEnd = stored == null ? new JSONArray() : stored.optJSONArray("Items");
        JSONArray match = new JSONArray();
        JSONArray onlyMobile = new JSONArray();
        JSONArray onlyBackEnd = new JSONArray();
        for (int i = 0; mobile != null && i < mobile.length(); i++) {
            JSONObject item = mobile.getJSONObject(i);
            (indexOf(backEnd, item) >= 0 ? match : onlyMobile).put(item);
        }
        for (int i = 0; backEnd != null && i < backEnd.length(); i++) {
            JSONObject item = backEnd.getJSONObject(i);
            if (indexOf(mobile, item) < 0) {
                onlyBackEnd.put(item);
            }
        }
        return ok(new JSONObject().put("PartyId", request.optString("PartyId")).put("OrderId", orderId)
                .put("Status", onlyMobile.length() == 0 && onlyBackEnd.length() == 0 ? "Match" : "Different")
                .put("Match", new JSONObject().put("Items", match))
                .put("DiffMobile", new JSONObject().put("Items", onlyMobile))
                .put("DiffBackEnd", new JSONObject().put("Items", onlyBackEnd)));
    }

    private static int indexOf(JSONArray items, JSONObject item) throws Exception {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject other = items.getJSONObject(i);
            if (other.optString("Sku").equals(item.optString("Sku")) && other.optInt("Qty") == item.optInt("Qty")) {
                return i;
            }
        }
        return -1;
    }

    static synchronized Object voidOrder(JSONObject request) throws Exception {
        JSONObject order = ORDERS.remove(request.optString("OrderId"));
        if (order == null) {
            return error("PP300", "Unknown order " + request.optString("OrderId"));
        }
        return ok(new JSONObject().put("OrderId", request.optString("OrderId")).put("Status", "Void"));
    }

    static synchronized Object closeParty(JSONObject request) throws Exception {
        JSONObject party = PARTIES.get(request.optString("PartyId"));
        if (party == null) {
            return error("PP200", "Unknown party " + request.optString("PartyId"));
        }
        if ("Closed".equals(party.getString("PartyStatus"))) {
            return error("PP201", "The party is already closed");
        }
        party.put("PartyStatus", "Closed");
        return ok(new JSONObject().put("PartyStatus", "Closed"));
    }

    /** The shipment of a placed order: one track per package, numbered from the order id. */
    static synchronized Object orderTracking(JSONObject request) throws Exception {
        String orderId = request.optString("OrderId");
        JSONArray tracks = new JSONArray();
        if (ORDERS.containsKey(orderId)) {
            String number = String.format(Locale.US, "1Z%012d", Math.abs((long) orderId.hashCode()));
            tracks.put(new JSONObject().put("Company", "UPS").put("TrackNumber", number)
                    .put("Url", StandInServer.url("/pp/track/" + number)));
        }
        return ok(new JSONObject().put("Time", System.currentTimeMillis()).put("Tracks", tracks));
    }

    /** Parties booked at a party of the consultant: the open parties with their hosts. */
    static synchronized Object bookings(JSONObject request) throws Exception {
        JSONArray bookings = new JSONArray();
        for (JSONObject party : PARTIES.values()) {
            JSONObject registered = party.optJSONObject("Party");
            if (registered == null || !"Open".equals(party.getString("PartyStatus"))
                    || !registered.optString("CorporateId").equals(request.optString("CorporateId", registered.optString("CorporateId")))) {
                continue;
            }
            bookings.put(new JSONObject().put("BookId", party.getString("PartyId")).put("BookName", registered.optString("PartyName"))
                    .put("EventDate", registered.optString("PartyDate")).put("StartTime", registered.optString("StartTime"))
                    .put("EndTime", registered.optString("EndTime")).put("Status", "Open")
                    .put("Host", MEMBERS.get(party.getString("HostId"))));
        }
        return ok(new JSONObject().put("Bookings", bookings));
    }

    // ---- zip codes and addresses

    static synchronized Object zipLookup(JSONObject request) throws Exception {
        List<JSONObject> blocks = ZIPS.get(request.optString("Zip").trim());
        if (blocks == null) {
            return error("ZIP404", "Unknown zip code " + request.optString("Zip"));
        }
        return new JSONObject().put("ZipBlocks", new JSONArray(blocks));
    }

    private static JSONObject checkAddress(JSONObject address) throws Exception {
        if (address == null) {
            return null;
        }
        String zip = address.optString("Zip").trim();
        if (address.optString("Address1").trim().isEmpty() || address.optString("City").trim().isEmpty()) {
            return new JSONObject().put("ErrorCode", "ADDR01").put("Message", "Street and city are required");
        }
        if (!zip.matches("\\d{5}(-\\d{4})?")) {
            return new JSONObject().put("ErrorCode", "ADDR02").put("Message", "Invalid zip code " + zip);
        }
        List<JSONObject> blocks = ZIPS.get(zip.substring(0, 5));
        if (blocks != null) {
            for (JSONObject block : blocks) {
                if (block.getString("State").equalsIgnoreCase(address.optString("State").trim())) {
                    return null;
                }
            }
            return new JSONObject().put("ErrorCode", "ADDR03").put("Message", "Zip code " + zip + " is not in " + address.optString("State"));
        }
        return null;
    }

    static Object verifyAddress(JSONObject request) throws Exception {
        JSONObject addresses = request.optJSONObject("Addresses");
        JSONObject ship = addresses == null ? null : addresses.optJSONObject("ShipAddress");
        JSONObject bill = addresses == null ? null : addresses.optJSONObject("BillAddress");
        JSONObject shipResult = new JSONObject();
        JSONObject billResult = new JSONObject();
        if (ship == null) {
            shipResult.put("Result", new JSONObject().put("ErrorCode", "ADDR00").put("Message", "A shipping address is required"));
        } else if (checkAddress(ship) != null) {
            shipResult.put("Result", checkAddress(ship));
        }
        if (checkAddress(bill) != null) {
            billResult.put("Result", checkAddress(bill));
        }
        return new JSONObject().put("Addresses", new JSONObject().put("ShipAddress", shipResult).put("BillAddress", billResult));
    }

    // ---- sampler orders

    static synchronized JSONObject samplerOrder(String partyId) throws Exception {
        JSONObject order = SAMPLER_ORDERS.get(partyId);
        if (order == null) {
            return new JSONObject().put("PartyId", partyId).put("SamplerStatus", "Empty");
        }
        if ("Created".equals(order.getString("SamplerStatus"))
                && System.currentTimeMillis() - order.getLong("PlacedAt") >= SAMPLER_SHIP_MILLIS) {
            order.put("SamplerStatus", "Shipped");
        }
        return order;
    }

    static synchronized Object samplerOrderStatus(JSONObject request) throws Exception {
        return new JSONObject(samplerOrder(request.optString("PartyId")).toString());
    }

    static synchronized Object samplerInventory(JSONObject request) throws Exception {
        JSONArray samples = new JSONArray();
        JSONArray gifts = new JSONArray();
        JSONArray addOns = new JSONArray();
        for (Map.Entry<String, Object[]> entry : INVENTORY.entrySet()) {
            Object[] item = entry.getValue();
            if ((Integer) item[3] <= 0) {
                continue;
            }
            if ("Sampler".equals(item[0])) {
                samples.put(new JSONObject().put("InventoryId", entry.getKey()).put("Name", item[1])
                        .put("Description", item[1]).put("Price", String.valueOf(item[2])));
            } else if ("Gift".equals(item[0])) {
                gifts.put(new JSONObject().put("GiftInventoryId", entry.getKey()).put("Description", item[1]));
            } else {
                addOns.put(new JSONObject().put("InventoryId", entry.getKey()).put("Description", item[1])
                        .put("Price", String.valueOf(item[2])));
            }
        }
        return new JSONObject().put("Samples", samples).put("Gifts", gifts).put("AddOns", addOns);
    }

    /** Prices a sampler order, or names the item that is unknown or sold out. */
    private static JSONObject price(JSONObject order, String samplerId, String giftId, String addOnId) throws Exception {
        double subtotal = 0;
        for (String id : new String[]{samplerId, giftId, addOnId}) {
            if (id == null || id.isEmpty()) {
                continue;
            }
            Object[] item = INVENTORY.get(id);
            if (item == null || (Integer) item[3] <= 0) {
                return error("SO100", "Item " + id + " is not available");
            }
            subtotal += (Double) item[2];
        }
        if (samplerId == null || samplerId.isEmpty()) {
            return error("SO101", "Choose a sampler");
        }
        double tax = round(subtotal * TAX_RATE);
        return order.put("SubtotalAmount", round(subtotal)).put("ShipCost", SAMPLER_SHIPPING).put("TaxAmount", tax)
                .put("TotalAmount", round(subtotal + SAMPLER_SHIPPING + tax));
    }

    static synchronized Object calculateSamplerOrder(JSONObject request) throws Exception {
        JSONObject order = new JSONObject().put("PartyId", request.optString("PartyId"))
                .put("CorporateId", request.optString("CorporateID")).put("SamplerStatus", samplerOrder(request.optString("PartyId")).getString("SamplerStatus"));
        return price(order, request.optString("Sampler_InventoryId"), request.optString("GiftInventoryId"), request.optString("AddOnInventoryId"));
    }

    static synchronized Object placeSamplerOrder(JSONObject request) throws Exception {
        String partyId = request.optString("PartyId");
        if (!"Empty".equals(samplerOrder(partyId).getString("SamplerStatus"))
                && !"Void".equals(samplerOrder(partyId).getString("SamplerStatus"))) {
            return error("SO102", "The party already has a sampler order");
        }
        JSONObject card = request.optJSONObject("PaymentCard");
        String cardError = checkCard(card);
        if (cardError != null) {
            return error("SO103", cardError);
        }
        JSONObject order = new JSONObject(request.toString());
        JSONObject priced = price(order, request.optString("Sampler_InventoryId"), request.optString("HostGiftInventoryId"), request.optString("AddOnInventoryId"));
        if (priced.has("Error")) {
            return priced;
        }
        for (String id : new String[]{request.optString("Sampler_InventoryId"), request.optString("HostGiftInventoryId"), request.optString("AddOnInventoryId")}) {
            if (!id.isEmpty()) {
                INVENTORY.get(id)[3] = (Integer) INVENTORY.get(id)[3] - 1;
            }
        }
        JSONObject storedCard = order.getJSONObject("PaymentCard");
        String number = storedCard.optString("Number");
        storedCard.put("Number", "************" + number.substring(number.length() - 4));
        storedCard.remove("CVV");
        storedCard.remove("CVV2");
        order.put("SamplerOrderId", newId()).put("SamplerStatus", "Created").put("PlacedAt", System.currentTimeMillis());
        SAMPLER_ORDERS.put(partyId, order);
        return ok(new JSONObject(order.toString()));
    }

    /** Null for a card that passes the Luhn check and has not expired. */
    static String checkCard(JSONObject card) throws Exception {
        if (card == null) {
            return "A payment card is required";
        }
        String number = card.optString("Number").replaceAll("\\s", "");
        if (!number.matches("\\d{13,19}")) {
            return "Invalid card number";
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        if (sum % 10 != 0) {
            return "Invalid card number";
        }
        try {
            int month = Integer.parseInt(card.optString("ExpirationMonth"));
            int year = Integer.parseInt(card.optString("ExpirationYear"));
            if (year < 100) {
                year += 2000;
            }
            Calendar now = Calendar.getInstance();
            if (year < now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1)) {
                return "The card has expired";
            }
        } catch (NumberFormatException e) {
            return "Invalid expiration date";
        }
        return null;
    }

    // ---- profiles and accounts

    /** Scores the answered preferences (1 sweet .. 4 hypersensitive) into a classification. */
    static synchronized Object customizeProfile(JSONObject request) throws Exception {
        String email = request.optString("Email");
        JSONObject profile = PROFILES.get(email);
        JSONArray preferences = request.optJSONArray("Preferences");
        if (profile == null) {
            profile = new JSONObject().put("ProfileId", newId()).put("Preferences", new JSONArray());
            PROFILES.put(email, profile);
        }
        if (preferences != null && preferences.length() > 0) {
            profile.put("Preferences", preferences);
        }
        JSONArray answers = profile.getJSONArray("Preferences");
        double total = 0;
        int count = 0;
        String strongest = "";
        double strongestValue = -1;
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            try {
                double value = Double.parseDouble(answer.optString("Value"));
                total += value;
                count++;
                if (value > strongestValue) {
                    strongestValue = value;
                    strongest = answer.optString("Name");
                }
            } catch (NumberFormatException ignored) {
                // non-numeric answers do not score
            }
        }
        if (count > 0) {
            double average = total / count;
            profile.put("Classification", average <= 1.5 ? "SWEET" : average <= 2.5 ? "SENSITIVE" : average <= 3.5 ? "TOLERANT" : "HYPERSENSITIVE");
            profile.put("Aspiration", strongest);
        }
        return new JSONObject(profile.toString());
    }

    /** Puts an e-mail in the outbox; the other stand-ins send their mails here too. */
    public static synchronized void send(String to, String subject, String body) throws Exception {
        // Only appends to the in-memory outbox and delivers nothing, unlike the back office it
        // imitates, whose confirmation codes, PINs, invitations and carts reach their recipients
        // by e-mail or SMS.
        OUTBOX.add(new JSONObject().put("To", to).put("Subject", subject).put("Body", body));
    }

    static synchronized Object confirmationCode(JSONObject request) throws Exception {
        String email = request.optString("Email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("AC100", "Invalid e-mail address");
        }
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        CODES.put(email, code);
        // the code goes by SMS to the mobile number when the request asks so, else by e-mail
        String sentBy = "SMS".equals(request.optString("NotificationType")) ? request.optString("Mobile") : email;
        send(sentBy, "Your confirmation code", code);
        return ok(new JSONObject().put("ConfirmationCode", code).put("SentBy", sentBy));
    }

    static synchronized Object resetPin(JSONObject request) throws Exception {
        String subscriber = request.optString("SubscriberId");
        if (subscriber.isEmpty()) {
            return error("AC101", "Unknown account");
        }
        String pin = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        CODES.put(subscriber, pin);
        send(subscriber, "Your new PIN", pin);
        return ok(new JSONObject().put("AnonymousPin", pin));
    }

    /** US numbers of ten digits (optionally with country code 1) are mobiles; others are not. */
    static Object checkPhoneNumber(JSONObject request) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray numbers = request.optJSONArray("PhNumbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            String digits = numbers.getString(i).replaceAll("\\D", "");
            boolean mobile = digits.length() == 10 || (digits.length() == 11 && digits.startsWith("1"));
            result.put(numbers.getString(i), mobile ? "mobile" : "landline");
        }
        return ok(new JSONObject().put("PhNumbers", result));
    }

    /** E-mails the app link to each recipient. */
    static synchronized Object shareApp(JSONObject request) throws Exception {
        JSONArray recipients = request.optJSONArray("ShareToEmail");
        String link = request.optString("AttributionLink", "");
        if (recipients == null || recipients.length() == 0) {
            return error("SH100", "No recipients");
        }
        if (link.isEmpty() || "null".equals(link)) {
            return error("SH101", "No link to share");
        }
        for (int i = 0; i < recipients.length(); i++) {
            if (!recipients.getJSONObject(i).optString("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error("SH102", "Invalid e-mail address " + recipients.getJSONObject(i).optString("Email"));
            }
        }
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject to = recipients.getJSONObject(i);
            send(to.getString("Email"), "An invitation from " + request.optString("SenderId"),
                    "Hello " + to.optString("FirstName") + ", get the app: " + link);
        }
        return ok(new JSONObject().put("Sent", recipients.length()));
    }

    /** E-mails the selected assets' links; the addresses come joined with "|". */
    static synchronized Object shareAsset(JSONObject request) throws Exception {
        String to = request.optString("toMail", request.optString("ToMail"));
        if (to.isEmpty()) {
            return error("SH100", "No recipients");
        }
        for (String address : to.split("\\|")) {
            send(address.trim(), request.optString("subject", "Shared content"), String.valueOf(request.opt("files")));
        }
        return ok(new JSONObject());
    }

    /** E-mails the carts (each line: quantity, sku, description, unit price) to the address typed. */
    static synchronized Object sendCart(JSONObject request) throws Exception {
        JSONObject email = request.optJSONObject("EMail");
        String to = email == null ? "" : email.optString("destination");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("SC100", "Invalid e-mail address " + to);
        }
        StringBuilder body = new StringBuilder("Hello " + email.optString("name") + ", " + email.optString("notes"));
        JSONArray carts = request.optJSONArray("Carts");
        for (int i = 0; carts != null && i < carts.length(); i++) {
            JSONObject cart = carts.getJSONObject(i);
            body.append("\n").append(cart.optString("name"));
            JSONArray items = cart.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                body.append("\n").append(item.optInt("quantity")).append(" x ").append(item.optString("sku"))
                        .append(" ").append(item.optString("description")).append(" ").append(item.optString("basePrice"));
            }
        }
        send(to, "A cart from " + email.optString("profFirstName") + " " + email.optString("profLastName"), body.toString());
        return ok(new JSONObject().put("Sent", carts == null ? 0 : carts.length()));
    }

    /**
     * The profiling site: /pp/profiling/?email=..&Q1=.. is the questionnaire, whose Save hands the
     * answers to the app's page bridge (Android.processPreferences); /pp/profiling/details/<type>
     * shows a classification, whose Close calls Android.processClose.
     */
    static StandInServer.Reply profilingPage(StandInServer.Request request) throws Exception {
        String html;
        if (request.path.startsWith("/pp/profiling/details/")) {
            String type = request.path.substring("/pp/profiling/details/".length());
            html = "<h1>" + type.replaceAll("[^A-Za-z]", "") + "</h1><button onclick=\"Android.processClose()\">Close</button>";
        } else {
            StringBuilder page = new StringBuilder("<h1>Your skin</h1>");
            String[] questions = {"Q1", "How does your skin feel after washing?", "Q2", "How often does it redden?",
                    "Q3", "How does it take the sun?", "Q4", "How does it take new products?"};
            for (int i = 0; i < questions.length; i += 2) {
                page.append("<p>").append(questions[i + 1]).append("<select id=\"").append(questions[i]).append("\">");
                for (int value = 1; value <= 4; value++) {
                    page.append("<option").append(String.valueOf(value).equals(request.query.get(questions[i])) ? " selected>" : ">")
                            .append(value).append("</option>");
                }
                page.append("</select></p>");
            }
            page.append("<button onclick=\"save()\">Save</button><script>function save() {")
                    .append("var answers = 'email=' + ").append(JSONObject.quote(request.query.getOrDefault("email", "")))
                    .append(" + ',profileId=' + ").append(JSONObject.quote(request.query.getOrDefault("profileId", "")))
                    .append("; ['Q1', 'Q2', 'Q3', 'Q4'].forEach(function (q) { answers += ',' + q + '=' + document.getElementById(q).value; });")
                    .append(" Android.processPreferences(answers); }</script>");
            html = page.toString();
        }
        return StandInServer.Reply.bytes(("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html; charset=utf-8");
    }

    /** A public link for each shared file, [{filename, url}]; the link answers the file's details. */
    static synchronized Object shareAssetLink(JSONObject request) throws Exception {
        JSONArray files = request.optJSONArray("files");
        if (files == null || files.length() == 0) {
            return error("SH103", "No files to share");
        }
        JSONArray links = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String id = Long.toString(IDS.incrementAndGet(), 36);
            SHARED.put(id, new JSONObject(file.toString()).put("from", request.optString("from")));
            links.put(new JSONObject().put("filename", file.optString("filename")).put("url", StandInServer.url("/shared/" + id)));
        }
        return links;
    }

    /** GET /shared/<id>: the shared file's details, or 404 for a link never made. */
    static synchronized StandInServer.Reply sharedAsset(StandInServer.Request request) throws Exception {
        JSONObject file = SHARED.get(request.path.substring("/shared/".length()));
        return file == null ? StandInServer.Reply.text(404, "unknown link " + request.path) : StandInServer.Reply.json(file);
    }

    // ---- attribution links and campaigns

    /** POST /deeplink/generate registers a link; GET /deeplink/<id> answers its attribution data. */
    static StandInServer.Reply deepLink(StandInServer.Request request) throws Exception {
        synchronized (PartyPlanningMessages.class) {
            if ("POST".equals(request.method) && request.path.equals("/deeplink/generate")) {
                JSONObject link = new JSONObject(request.body);
                String id = Long.toString(IDS.incrementAndGet(), 36);
                LINKS.put(id, link);
                return StandInServer.Reply.json(new JSONObject().put("Link", StandInServer.url("/deeplink/" + id)));
            }
            String id = request.path.substring(request.path.lastIndexOf('/') + 1);
            JSONObject link = LINKS.get(id);
            if (link == null) {
                return StandInServer.Reply.text(404, "unknown link " + id);
            }
            return StandInServer.Reply.json(new JSONObject().put("Data", link.optJSONObject("Data"))
                    .put("GooglePlayUrl", link.optString("GooglePlayUrl")).put("AppleStoreUrl", link.optString("AppleStoreUrl"))
                    .put("OriginalLink", StandInServer.url("/deeplink/" + id)));
        }
    }

    /** Lets a test (or the start) register a link whose Content JSON it chooses; returns the link. */
    public static synchronized String addLink(JSONObject content) throws Exception {
        String id = Long.toString(IDS.incrementAndGet(), 36);
        LINKS.put(id, new JSONObject().put("Data", new JSONObject().put("Content", content.toString()))
                .put("GooglePlayUrl", "https://play.google.com/store/apps/details?id=com.nordenia.level"));
        return StandInServer.url("/deeplink/" + id);
    }

    /** The campaigns (schools) a shopper may support: one per registered party, and a general one. */
    static synchronized JSONObject campaigns() throws Exception {
        JSONArray data = new JSONArray();
        data.put(new JSONObject().put("Id", "1").put("Name", "General campaign").put("Realm", "general"));
        for (JSONObject party : PARTIES.values()) {
            JSONObject registered = party.optJSONObject("Party");
            if (registered != null && "Open".equals(party.getString("PartyStatus"))) {
                data.put(new JSONObject().put("Id", party.getString("PartyId")).put("Name", registered.optString("PartyName"))
                        .put("Realm", "party-" + party.getString("PartyId")));
            }
        }
        return new JSONObject().put("data", data);
    }

    /** Whether a sampler order was placed for the party (for the tests). */
    public static synchronized boolean hasSamplerOrder(String partyId) {
        return SAMPLER_ORDERS.containsKey(partyId);
    }

    /** Whether the party's sampler order has shipped (for the tests). */
    public static synchronized boolean samplerShipped(String partyId) throws Exception {
        return "Shipped".equals(samplerOrder(partyId).getString("SamplerStatus"));
    }

    /** The e-mails sent so far (for the tests). */
    public static synchronized List<JSONObject> outbox() {
        return new ArrayList<>(OUTBOX);
    }
}
