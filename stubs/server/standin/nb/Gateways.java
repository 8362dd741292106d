/*
 * Stand-in: the card payment gateways the networkbuilder, shopfactor and party screens call
 * (SmartPayments Auth/Force/Void, the recurring web service's AddRecurringCreditCard and
 * ProcessCreditCard, the card-payments REST gateway's auths/settlements/voidauths, and the ProPay
 * card tokeniser), plus the back-office answers to the networkbuilder message types.
 *
 * Every card that reaches a gateway is checked: the number must pass the Luhn check, the expiry
 * must not be past, a CVV, when sent, must have 3 digits (4 for Amex), and each card number has a
 * credit limit of LIMIT that approved charges use up (voids give it back). Anything else is
 * declined with the reason as the gateway's message.
 */
package standin.nb;

import org.json.JSONObject;

import standin.StandInServer;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Gateways {

    /** The credit every card number starts with. */
    static final double LIMIT = 2000.00;

    private static final Map<String, Double> used = new ConcurrentHashMap<>();
    /** Charges by reference (PNRef, auth id): card number, amount, state. */
    private static final Map<String, Charge> charges = new ConcurrentHashMap<>();
    /** Cards stored by the recurring service (CcInfoKey) and by the tokeniser (payment method id). */
    private static final Map<String, String[]> storedCards = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger(1000);

    private static final class Charge {
        final String card;
        final double amount;
        String state;

        Charge(String card, double amount, String state) {
            this.card = card;
            this.amount = amount;
            this.state = state;
        }
    }

    private Gateways() {
    }

    public static void install() throws Exception {
        StandInServer.route("/gateway/epayments", Gateways::epayments);
        StandInServer.route("/gateway/optimal/", Gateways::optimal);
        StandInServer.route("/gateway/propay/", Gateways::propay);
        BackOffice.install();
    }

    // ---- card checks ----

    /** null when the card can be charged, else the reason it is declined. */
    static String checkCard(String number, String month, String year, String cvv) {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}") || !luhn(digits)) {
            return "Invalid card number";
        }
        int m;
        int y;
        try {
            m = Integer.parseInt(month.trim());
            y = Integer.parseInt(year.trim());
        } catch (RuntimeException e) {
            return "Invalid expiration date";
        }
        if (y < 100) {
            y += 2000;
        }
        if (m < 1 || m > 12) {
            return "Invalid expiration date";
        }
        if (YearMonth.of(y, m).isBefore(YearMonth.now())) {
            return "Expired card";
        }
        if (cvv != null && !cvv.isEmpty()) {
            boolean amex = digits.startsWith("34") || digits.startsWith("37");
            if (!cvv.matches(amex ? "\\d{4}" : "\\d{3}")) {
                return "Invalid CVV";
            }
        }
        return null;
    }

    /** "MMYY" or "MMYYYY" split into month and year. */
    static String checkCard(String number, String mmyy, String cvv) {
        String e = mmyy == null ? "" : mmyy.replaceAll("[^0-9]", "");
        if (e.length() != 4 && e.length() != 6) {
            return "Invalid expiration date";
        }
        return checkCard(number, e.substring(0, 2), e.substring(2), cvv);
    }

    static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /** Takes amount from the card's credit: null when approved, else the decline reason. */
    static synchronized String charge(String number, double amount) {
        if (amount <= 0) {
            return "Invalid amount";
        }
        String key = number.replaceAll("[ -]", "");
        double spent = used.getOrDefault(key, 0.0);
        // The decline here comes only from a fixed credit limit per card number held in this
        // process's memory, unlike a real card gateway, whose approval or decline comes back from
        // the card's issuer.
        if (spent + amount > LIMIT + 0.005) {
            return "Insufficient funds";
        }
        used.put(key, spent + amount);
        return null;
    }

    static synchronized void refund(String number, double amount) {
        String key = number.replaceAll("[ -]", "");
        used.put(key, Math.max(0, used.getOrDefault(key, 0.0) - amount));
    }

    static String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    static double amount(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- SmartPayments (POST form, TransType Auth|Force|Void) and the recurring service (GET) ----

    private static Reply epayments(Request request) {
        if (request.path.endsWith("/AddRecurringCreditCard")) {
            return addRecurringCreditCard(request.query);
        }
        if (request.path.endsWith("/ProcessCreditCard") && request.query.containsKey("CcInfoKey")) {
            return processStoredCard(request.query);
        }
        Map<String, String> form = "POST".equals(request.method) ? request.form() : request.query;
        return smartPayments(form);
    }

    private static Reply smartPayments(Map<String, String> f) {
        String type = f.getOrDefault("TransType", "");
        String card = f.getOrDefault("CardNum", "");
        double amount = amount(f.getOrDefault("Amount", ""));
        String inv = f.getOrDefault("InvNum", "");
        String declined;
        String ref = "";
        if (f.getOrDefault("UserName", "").isEmpty() || f.getOrDefault("Password", "").isEmpty()) {
            declined = "Invalid Login Information";
        } else if (type.equals("Void")) {
            Charge c = findCharge(card, inv, "AUTH", "CAPTURED");
            declined = c == null ? "Original Transaction Not Found" : null;
            if (c != null) {
                c.state = "VOID";
                refund(c.card, c.amount);
            }
        } else if (type.equals("Auth") || type.equals("Force")) {
            Charge open = type.equals("Force") ? findCharge(card, inv, "AUTH") : null;
            if (open != null) {
                open.state = "CAPTURED";
                declined = null;
            } else {
                declined = checkCard(card, f.getOrDefault("ExpDate", ""), f.get("CVNum"));
                if (declined == null) {
                    declined = charge(card, amount);
                }
                if (declined == null) {
                    ref = newId("P");
                    charges.put(ref, new Charge(card + "|" + inv, amount, type.equals("Auth") ? "AUTH" : "CAPTURED"));
                }
            }
        } else {
            declined = "Invalid Transaction Type";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response xmlns=\"http://TPISoft.com/SmartPayments/\">"
                + "<Result>" + (declined == null ? "0" : "12") + "</Result>"
                + "<RespMSG>" + (declined == null ? "Approved" : "Declined: " + declined) + "</RespMSG>"
                + "<Message>" + (declined == null ? "AP" : declined) + "</Message>"
                + "<PNRef>" + ref + "</PNRef></Response>";
        return xml(xml);
    }

    private static Charge findCharge(String card, String inv, String... states) {
        for (Charge c : charges.values()) {
            if (c.card.equals(card + "|" + inv)) {
                for (String s : states) {
                    if (s.equals(c.state)) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    private static Reply addRecurringCreditCard(Map<String, String> q) {
        String error;
        String key = "";
        if (q.getOrDefault("CcNameOnCard", "").trim().isEmpty()) {
            error = "Name on card required";
        } else {
            error = checkCard(q.get("CcAccountNum"), q.getOrDefault("CcExpdate", ""), null);
        }
        if (error == null) {
            key = newId("K");
            storedCards.put(key, new String[]{q.get("CcAccountNum").replaceAll("[ -]", ""), q.get("CcExpdate")});
        }
        return recurringResult(error, key);
    }

    private static Reply processStoredCard(Map<String, String> q) {
        String[] card = storedCards.get(q.getOrDefault("CcInfoKey", ""));
        String error;
        if (card == null) {
            error = "Invalid CcInfoKey";
        } else {
            error = checkCard(card[0], card[1], null);
            if (error == null) {
                error = charge(card[0], amount(q.getOrDefault("Amount", "")));
            }
        }
        return recurringResult(error, card == null ? "" : q.get("CcInfoKey"));
    }

    private static Reply recurringResult(String error, String key) {
        return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<RecurringResult xmlns=\"http://www.tpisoft.com/SmartPayments/\">"
                + "<CcInfoKey>" + key + "</CcInfoKey><code>" + (error == null ? "OK" : "Fail") + "</code>"
                + "<error>" + (error == null ? "" : error) + "</error></RecurringResult>");
    }

    private static Reply xml(String body) {
        return new Reply(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- card-payments REST gateway: auths, auths/{id}/settlements, auths/{id}/voidauths ----

    private static Reply optimal(Request request) throws Exception {
        String[] parts = request.path.substring("/gateway/optimal/".length()).split("/");
        JSONObject body = request.body.isEmpty() ? new JSONObject() : new JSONObject(request.body);
        JSONObject out = new JSONObject();
        String error = null;
        if (parts.length == 1 && parts[0].equals("auths")) {
            JSONObject card = body.optJSONObject("card");
            JSONObject expiry = card == null ? null : card.optJSONObject("cardExpiry");
            double amount = amount(body.optString("amount", "")) / 100.0;
            if (card == null || expiry == null) {
                error = "Card details required";
            } else {
                error = checkCard(card.optString("cardNum"), expiry.optString("month"), expiry.optString("year"), card.optString("cvv"));
            }
            if (error == null) {
                error = charge(card.optString("cardNum"), amount);
            }
            if (error == null) {
                String id = newId("A");
                charges.put(id, new Charge(card.optString("cardNum"), amount, "AUTH"));
                out.put("id", id).put("merchantRefNum", body.optString("merchantRefNum")).put("status", "COMPLETED");
            }
        } else if (parts.length == 3 && parts[0].equals("auths")) {
            Charge auth = charges.get(parts[1]);
            if (auth == null || !"AUTH".equals(auth.state)) {
                error = "The authorization is not open";
            } else if (parts[2].equals("settlements")) {
                auth.state = "CAPTURED";
                out.put("id", newId("S")).put("status", "PENDING");
            } else if (parts[2].equals("voidauths")) {
                auth.state = "VOID";
                refund(auth.card, auth.amount);
                out.put("id", newId("V")).put("status", "COMPLETED");
            } else {
                error = "Unknown operation " + parts[2];
            }
        } else {
            error = "Unknown operation";
        }
        if (error != null) {
            out.put("error", new JSONObject().put("code", "3009").put("message", error));
            return new Reply(402, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Reply.json(out);
    }

    // ---- ProPay card tokeniser ----

    private static Reply propay(Request request) throws Exception {
        JSONObject r = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
        String error;
        if (r.optString("accountName").trim().isEmpty()) {
            error = "Account name required";
        } else {
            error = checkCard(r.optString("accountNumber"), r.optString("expirationDate"), null);
        }
        JSONObject out = new JSONObject();
        if (error == null) {
            String id = newId("PM");
            storedCards.put(id, new String[]{r.optString("accountNumber").replaceAll("[ -]", ""), r.optString("expirationDate")});
            out.put("resultCode", "00").put("resultMessage", "Success").put("paymentMethodId", id);
        } else {
            out.put("resultCode", "48").put("resultMessage", error);
        }
        return Reply.json(out);
    }

    /** The card stored under a token (payment method id or CcInfoKey), or null. */
    static String[] storedCard(String token) {
        return token == null ? null : storedCards.get(token);
    }
}
