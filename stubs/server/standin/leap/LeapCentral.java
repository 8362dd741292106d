/*
 * Stand-in: LeapCentral, the app's central server, reached by the leaplibrary client over
 * JSON-RPC 2.0 (POST /leapcentral) and serving feed files (GET /feeds/<feed>/<file>). State is kept
 * in memory and starts from the seed files beside this class (seed/*.json).
 */
package standin.leap;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Messages;
import standin.StandInServer;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;
import standin.pp.PartyPlanningMessages;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LeapCentral {

    /** LeapCentral's error codes, as the app reads them (domain "LeapCentral"). */
    static final int EMAIL_IN_USE = 6, INVALID_ACTIVATION_CODE = 12, FEED_NOT_FOUND = 14, SUBSCRIBER_EXISTS = 19,
            WRONG_PIN = 25, SUBSCRIBER_NOT_FOUND = 26, RESOURCE_NOT_FOUND = 27, WRONG_SECRET_ANSWER = 31,
            NOT_ACTIVATED = 37, ACCOUNT_INACTIVE = 42, SESSION_NEEDED = 330, UNKNOWN_MESSAGE_TYPE = 404;

    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Account {
        String corporateId;
        boolean active = true;
        final JSONArray clearances = new JSONArray();
    }

    static final class Subscriber {
        String id, email, guid, firstName, lastName, homePhone, mobilePhone, pin, secretQuestion, secretAnswer, pushToken;
        int type;
        JSONArray extensions = new JSONArray(), settings = new JSONArray();
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final List<String> messagesToUser = new ArrayList<>();
        final Set<String> feeds = new LinkedHashSet<>();
        /** Pending wipe command per account code. */
        final Map<String, String> wipes = new LinkedHashMap<>();
    }

    static final class Feed {
        String name, type;
        boolean onDemand, onlyWifi;
        JSONArray headers = new JSONArray();
        /** Entries in sequence order; each carries its "Seq". */
        final List<JSONObject> entries = new ArrayList<>();
    }

    private static JSONObject accounts;
    private static final Map<String, Subscriber> SUBSCRIBERS = new LinkedHashMap<>();
    private static final Map<String, String> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, Feed> FEEDS = new LinkedHashMap<>();
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    private static final List<JSONObject> POLL_ANSWERS = new ArrayList<>();
    private static final List<JSONObject> SUGGESTIONS = new ArrayList<>();
    private static long sequence;

    private LeapCentral() {
    }

    public static void install() {
        synchronized (LeapCentral.class) {
            try {
                load();
            } catch (Exception e) {
                throw new IllegalStateException("LeapCentral seed", e);
            }
        }
        StandInServer.route("/leapcentral", LeapCentral::rpc);
        StandInServer.route("/feeds/", request -> {
            byte[] data = FILES.get(request.path.substring("/feeds/".length()));
            return data == null ? Reply.text(404, "no file " + request.path) : Reply.bytes(data, "application/octet-stream");
        });
        String account = accounts.keys().next();
        Messages.handle("SetClearances", LeapCentral::setClearances);
        Messages.handle(account + "PostPollAnswer", content -> {
            synchronized (LeapCentral.class) {
                POLL_ANSWERS.add(content);
            }
            return new JSONObject().put("Result", "OK");
        });
        Messages.handle(account + "Suggestion", content -> {
            synchronized (LeapCentral.class) {
                SUGGESTIONS.add(content);
            }
            return new JSONObject().put("Result", "OK");
        });
    }

    // Seed

    private static String seed(String name) throws Exception {
        InputStream in = LeapCentral.class.getResourceAsStream("seed/" + name);
        if (in != null) {
            try (InputStream s = in) {
                return new String(s.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Path path = Paths.get(System.getProperty("standin.leap.seed", "stubs/server/standin/leap/seed"), name);
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private static void load() throws Exception {
        SUBSCRIBERS.clear();
        SESSIONS.clear();
        FEEDS.clear();
        FILES.clear();
        JSONObject main = new JSONObject(seed("accounts.json"));
        accounts = main.getJSONObject("Accounts");
        JSONArray subscribers = main.getJSONArray("Subscribers");
        for (int i = 0; i < subscribers.length(); i++) {
            JSONObject s = subscribers.getJSONObject(i);
            Subscriber sub = newSubscriber(0);
            sub.email = s.getString("Email");
            sub.firstName = s.optString("FirstName");
            sub.lastName = s.optString("LastName");
            sub.pin = s.getString("Pin");
            sub.secretQuestion = s.optString("SecretQuestion");
            sub.secretAnswer = s.optString("SecretAnswer");
            Account account = new Account();
            account.corporateId = s.optString("CorporateId");
            addClearances(account.clearances, s.optJSONArray("Clearances"));
            sub.accounts.put(s.getString("AccountCode"), account);
            if (s.has("Extensions"))
                sub.extensions = s.getJSONArray("Extensions");
            JSONArray messages = s.optJSONArray("MessagesToUser");
            for (int j = 0; messages != null && j < messages.length(); j++)
                sub.messagesToUser.add(messages.getString(j));
        }
        JSONArray feeds = new JSONObject(seed("feeds.json")).getJSONArray("Feeds");
        for (int i = 0; i < feeds.length(); i++)
            loadFeed(feeds.getJSONObject(i));
    }

    private static void loadFeed(JSONObject json) throws Exception {
        Feed feed = new Feed();
        feed.name = json.getString("Name");
        feed.type = json.getString("Type");
        feed.onDemand = json.optBoolean("OnDemand");
        feed.onlyWifi = json.optBoolean("OnlyWifi");
        FEEDS.put(feed.name, feed);
        if ("Table".equals(feed.type)) {
            feed.headers = json.getJSONArray("Headers");
            JSONArray rows = json.getJSONArray("Rows");
            for (int i = 0; i < rows.length(); i++)
                rows.getJSONObject(i).put("Action", 0);
            addEntry(feed, new JSONObject().put("Rows", rows));
            return;
        }
        JSONArray assets = json.getJSONArray("Assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            byte[] data = content(asset);
            String file = feed.name + "/" + asset.getString("AssetId");
            FILES.put(file, data);
            asset.remove("Text");
            asset.remove("Base64");
            asset.remove("Zip");
            asset.put("Name", asset.optString("Name", asset.getString("AssetId")));
            asset.put("Url", StandInServer.url("/feeds/" + file));
            asset.put("Checksum", md5(data));
            asset.put("FileLength", data.length);
            asset.put("Action", 0);
            asset.put("CreationDate", System.currentTimeMillis());
            asset.put("UpdateAt", System.currentTimeMillis());
            asset.put("OnDemand", feed.onDemand);
            asset.put("OnlyWifi", feed.onlyWifi);
            addEntry(feed, new JSONObject().put("Clearances", asset.optString("EntryClearances")).put("Asset", asset));
        }
    }

    /**
     * A file's bytes: "Text" (UTF-8), "Base64", or "Zip" (an object of entry name to its text, or
     * to "base64:" and its bytes).
     */
    private static byte[] content(JSONObject asset) throws Exception {
        if (asset.has("Base64"))
            return Base64.getDecoder().decode(asset.getString("Base64"));
        if (asset.has("Zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                JSONObject files = asset.getJSONObject("Zip");
                for (String name : (Iterable<String>) files::keys) {
                    zip.putNextEntry(new ZipEntry(name));
                    String text = files.getString(name);
                    zip.write(text.startsWith("base64:") ? Base64.getDecoder().decode(text.substring(7))
                            : text.getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        }
        return asset.optString("Text").getBytes(StandardCharsets.UTF_8);
    }

    private static void addEntry(Feed feed, JSONObject entry) throws Exception {
        entry.put("Seq", ++sequence);
        entry.put("IdFeedEntry", feed.name + ":" + sequence);
        feed.entries.add(entry);
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // JSON-RPC

    private static Reply rpc(Request request) throws Exception {
        Object id = JSONObject.NULL;
        JSONObject answer = new JSONObject().put("jsonrpc", "2.0");
        try {
            JSONObject call = new JSONObject(request.body);
            id = call.opt("id");
            JSONArray params = call.optJSONArray("params");
            Object result;
            synchronized (LeapCentral.class) {
                result = dispatch(call.getString("method"), params == null ? new JSONArray() : params, request.headers.get("session"));
            }
            answer.put("result", result == null ? JSONObject.NULL : result);
        } catch (Fault f) {
            answer.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
        } catch (Exception e) {
            // A body that is not JSON, a call without a "method" member or params of the wrong
            // shape all end here as -32603, whereas JSON-RPC 2.0 gives -32700 for a parse error,
            // -32600 for an invalid request and -32602 for invalid params.
            answer.put("error", new JSONObject().put("code", -32603).put("message", String.valueOf(e)));
        }
        // A call with no "id" (a JSON-RPC 2.0 notification) still gets an answer here, with no
        // "id" member because org.json's put drops a null value, whereas JSON-RPC 2.0 sends no
        // reply to a notification.
        return Reply.json(answer.put("id", id));
    }

    private static Object dispatch(String method, JSONArray p, String session) throws Exception {
        switch (method) {
            case "GlobalAddressing.getLeapCentralRegion":
                return "local";
            case "Login.validateActivationCode":
                return validCode(p.getString(1), p.getString(0));
            case "Login.isEmailInUse":
                return findByEmail(p.getString(0)) != null;
            case "Login.signup":
                return signup(p.getJSONObject(0));
            case "Login.anonymousSignup":
                return anonymousSignup(p.getString(0), p.getString(1), p.optString(2), p.optJSONArray(3));
            case "Login.login":
                return login(findByEmail(p.getString(0)), p.getString(1), p.getString(2));
            case "Login.subscriberLogin": {
                String name = p.getString(0);
                int hash = name.indexOf('#');
                return login(findByEmail(name.substring(0, hash)), name.substring(hash + 1), p.getString(1));
            }
            case "Login.anonymousLogin":
                return login(findByGuid(p.getString(0)), p.getString(1), p.getString(2));
            case "Login.secretQuestion":
                return known(findByEmail(p.getString(0))).secretQuestion;
            case "Login.resetPassword": {
                // A flavour that proved the member elsewhere (the back office's forgot PIN) sends
                // no secret answer; the new 6-digit PIN goes to the subscriber's e-mail.
                Subscriber s = known(findByEmail(p.getString(0)));
                if (!p.getString(2).isEmpty() && !p.getString(2).equalsIgnoreCase(s.secretAnswer))
                    throw new Fault(WRONG_SECRET_ANSWER, "Wrong secret answer");
                s.pin = String.format("%06d", (int) (Math.random() * 1000000));
                PartyPlanningMessages.send(s.email, "Your new PIN", s.pin);
                return true;
            }
            case "Login.recoverPassword":
                known(findByEmail(p.getString(0))).messagesToUser.add("A PIN recovery was requested for this account.");
                return true;
            case "Login.logout":
                SESSIONS.remove(p.getString(0));
                return true;
            case "Utility.checkVersion":
                return checkVersion(p.getString(1), p.getInt(2));
            case "Feeding.synchronizeFeed":
                return synchronize(feed(p.getString(0)), Long.parseLong(p.getString(1)));
            default:
                // Every method not named in this switch, whether or not it exists, first needs a
                // session, so an unknown method called without a session answers SESSION_NEEDED
                // (330) rather than JSON-RPC 2.0's -32601, which it gets only from a logged-in
                // caller.
                return withSession(method, p, caller(session));
        }
    }

    /** Methods for a logged-in caller. */
    private static Object withSession(String method, JSONArray p, Subscriber s) throws Exception {
        switch (method) {
            case "Login.changePassword":
                s.pin = p.getString(0);
                return true;
            case "Profile.retrieveProfile":
                return profile(s);
            case "Profile.updateProfile": {
                JSONObject json = p.getJSONObject(0);
                s.firstName = json.optString("FirstName", s.firstName);
                s.lastName = json.optString("LastName", s.lastName);
                s.homePhone = json.optString("HomePhone", s.homePhone);
                s.mobilePhone = json.optString("MobilePhone", s.mobilePhone);
                s.extensions = json.optJSONArray("Extensions") != null ? json.getJSONArray("Extensions") : s.extensions;
                s.settings = json.optJSONArray("Settings") != null ? json.getJSONArray("Settings") : s.settings;
                return true;
            }
            case "Subscriber.activateUserAccount":
            case "Subscriber.activateUserAccountWithClearances": {
                JSONObject json = p.getJSONObject(0);
                String code = json.getString("AccountCode");
                if (!validCode(code, json.getString("ActivationCode")))
                    throw new Fault(INVALID_ACTIVATION_CODE, "Invalid activation code");
                Account account = s.accounts.computeIfAbsent(code, k -> new Account());
                account.corporateId = json.optString("SubscriberAlias");
                account.active = true;
                addClearances(account.clearances, json.optJSONArray("Clearances"));
                return new JSONObject().put("AccountCode", code);
            }
            case "Subscriber.deactivateUserAccount": {
                Account account = s.accounts.get(p.getJSONObject(0).getString("AccountCode"));
                if (account == null)
                    throw new Fault(NOT_ACTIVATED, "Not activated on this account");
                account.active = false;
                return true;
            }
            case "Subscriber.getClearances":
                return activeAccount(s, p.getString(0)).clearances;
            case "Subscriber.wipeCommandACK":
                s.wipes.values().remove(p.getString(0));
                return true;
            case "Account.getResource": {
                JSONObject resources = account(p.getString(1)).optJSONObject("Resources");
                if (resources == null || !resources.has(p.getString(0)))
                    throw new Fault(RESOURCE_NOT_FOUND, "No resource " + p.getString(0));
                return new JSONObject().put("Key", p.getString(0)).put("Value", resources.getString(p.getString(0)));
            }
            case "Account.validateSwitch":
                return s.wipes.getOrDefault(p.getString(0), "");
            case "Utility.registerPushToken":
                s.pushToken = p.getString(0);
                return true;
            case "Messaging.getMessagesToUser": {
                JSONArray messages = new JSONArray();
                for (String text : s.messagesToUser)
                    messages.put(new JSONObject().put("Id", UUID.randomUUID().toString()).put("MessageText", text));
                s.messagesToUser.clear();
                return messages;
            }
            case "Messaging.sendMessage":
                return sendMessage(p.getJSONObject(0));
            case "Feeding.subscribeToFeed": {
                Feed feed = feed(p.getString(0));
                s.feeds.add(feed.name);
                return describe(feed);
            }
            case "Feeding.cancelSubscription":
                s.feeds.remove(feed(p.getString(0)).name);
                return true;
            case "Feeding.retrieveSubscribedFeeds": {
                JSONArray feeds = new JSONArray();
                for (String name : s.feeds)
                    feeds.put(describe(FEEDS.get(name)));
                return feeds;
            }
            default:
                throw new Fault(-32601, "Method not found: " + method);
        }
    }

    // Subscribers

    private static Subscriber newSubscriber(int type) {
        Subscriber s = new Subscriber();
        s.id = UUID.randomUUID().toString();
        s.type = type;
        SUBSCRIBERS.put(s.id, s);
        return s;
    }

    private static Subscriber findByEmail(String email) {
        for (Subscriber s : SUBSCRIBERS.values())
            if (email.equalsIgnoreCase(s.email))
                return s;
        return null;
    }

    private static Subscriber findByGuid(String guid) {
        for (Subscriber s : SUBSCRIBERS.values())
            if (guid.equals(s.guid))
                return s;
        return null;
    }

    private static Subscriber known(Subscriber s) throws Fault {
        if (s == null)
            throw new Fault(SUBSCRIBER_NOT_FOUND, "Subscriber not found");
        return s;
    }

    private static Subscriber caller(String session) throws Fault {
        String id = session == null ? null : SESSIONS.get(session);
        if (id == null)
            throw new Fault(SESSION_NEEDED, "Login needed");
        return SUBSCRIBERS.get(id);
    }

    private static JSONObject account(String code) throws Exception {
        JSONObject account = accounts.optJSONObject(code);
        if (account == null)
            throw new Fault(NOT_ACTIVATED, "Unknown account " + code);
        return account;
    }

    private static boolean validCode(String accountCode, String activationCode) throws Exception {
        JSONArray codes = account(accountCode).getJSONArray("ActivationCodes");
        for (int i = 0; i < codes.length(); i++)
            if (codes.getString(i).equals(activationCode))
                return true;
        return false;
    }

    private static Account activeAccount(Subscriber s, String code) throws Exception {
        Account account = s.accounts.get(code);
        if (account == null)
            throw new Fault(NOT_ACTIVATED, "Not activated on account " + code);
        if (!account.active)
            throw new Fault(ACCOUNT_INACTIVE, "Deactivated on account " + code);
        return account;
    }

    /** Assigns ("Action":"Assign" or none) or removes ("Remove", as the app sends it) realm/ring clearances. */
    private static void addClearances(JSONArray target, JSONArray changes) throws Exception {
        for (int i = 0; changes != null && i < changes.length(); i++) {
            JSONObject c = changes.getJSONObject(i);
            String realm = c.getString("Realm");
            int ring = Integer.parseInt(String.valueOf(c.opt("Ring")));
            for (int j = target.length() - 1; j >= 0; j--)
                if (target.getJSONObject(j).getString("Realm").equals(realm))
                    target.remove(j);
            if (!"Remove".equalsIgnoreCase(c.optString("Action")))
                target.put(new JSONObject().put("Realm", realm).put("Ring", ring));
        }
    }

    private static String signup(JSONObject json) throws Exception {
        String code = json.getString("AccountCode");
        if (!validCode(code, json.optString("ActivationCode")))
            throw new Fault(INVALID_ACTIVATION_CODE, "Invalid activation code");
        Subscriber existing = findByEmail(json.getString("Email"));
        if (existing != null)
            throw existing.accounts.containsKey(code) ? new Fault(EMAIL_IN_USE, "E-mail already in use")
                    : new Fault(SUBSCRIBER_EXISTS, "Subscriber already exists");
        Subscriber s = newSubscriber(0);
        s.email = json.getString("Email");
        s.firstName = json.optString("FirstName");
        s.lastName = json.optString("LastName");
        s.pin = json.getString("Pin");
        s.secretQuestion = json.optString("SecretQuestion");
        s.secretAnswer = json.optString("SecretAnswer");
        Account account = new Account();
        account.corporateId = json.optString("CorporateId");
        addClearances(account.clearances, json.optJSONArray("Clearances"));
        s.accounts.put(code, account);
        JSONArray welcome = account(code).optJSONArray("WelcomeMessages");
        for (int i = 0; welcome != null && i < welcome.length(); i++)
            s.messagesToUser.add(welcome.getString(i));
        return s.id;
    }

    private static String anonymousSignup(String pin, String code, String activationCode, JSONArray clearances) throws Exception {
        if (!validCode(code, activationCode))
            throw new Fault(INVALID_ACTIVATION_CODE, "Invalid activation code");
        Subscriber s = newSubscriber(1);
        s.guid = UUID.randomUUID().toString();
        s.pin = pin;
        Account account = new Account();
        addClearances(account.clearances, clearances);
        s.accounts.put(code, account);
        return s.guid;
    }

    private static JSONObject login(Subscriber s, String accountCode, String pin) throws Exception {
        known(s);
        activeAccount(s, accountCode);
        if (!s.pin.equals(pin))
            throw new Fault(WRONG_PIN, "Wrong PIN");
        String session = UUID.randomUUID().toString();
        SESSIONS.put(session, s.id);
        JSONObject answer = new JSONObject().put("Session", session).put("Profile", profile(s));
        String wipe = s.wipes.get(accountCode);
        return wipe == null ? answer : answer.put("WipeCommand", wipe);
    }

    private static JSONObject profile(Subscriber s) throws Exception {
        JSONArray accountList = new JSONArray();
        for (Map.Entry<String, Account> a : s.accounts.entrySet())
            accountList.put(new JSONObject().put("AccountCode", a.getKey()).put("CorporateId", a.getValue().corporateId)
                    .put("Active", a.getValue().active));
        return new JSONObject().put("SubscriberId", s.id).put("Email", s.email).put("AnonymousId", s.guid)
                .put("FirstName", s.firstName).put("LastName", s.lastName).put("HomePhone", s.homePhone)
                .put("MobilePhone", s.mobilePhone).put("SubscriberType", s.type).put("Extensions", s.extensions)
                .put("Settings", s.settings).put("SubscribedAccounts", accountList);
    }

    /** "SetClearances": {"SubscriberEmail": "email" or "anonymous<guid>#ACCOUNT", "Clearances": [...]}. */
    private static Object setClearances(JSONObject content) throws Exception {
        synchronized (LeapCentral.class) {
            String name = content.getString("SubscriberEmail");
            int hash = name.indexOf('#');
            String code = hash < 0 ? accounts.keys().next() : name.substring(hash + 1);
            String id = hash < 0 ? name : name.substring(0, hash);
            Subscriber s = id.startsWith("anonymous") && findByGuid(id.substring("anonymous".length())) != null
                    ? findByGuid(id.substring("anonymous".length())) : known(findByEmail(id));
            Account account = activeAccount(s, code);
            addClearances(account.clearances, content.getJSONArray("Clearances"));
            return new JSONObject().put("Result", "OK").put("Clearances", account.clearances);
        }
    }

    private static JSONObject checkVersion(String application, int version) throws Exception {
        JSONObject versions = null;
        for (String code : (Iterable<String>) accounts::keys)
            if (accounts.getJSONObject(code).optJSONObject("Versions") != null)
                versions = accounts.getJSONObject(code).getJSONObject("Versions").optJSONObject(application);
        if (versions == null)
            throw new Fault(-32602, "Unknown application " + application);
        int current = versions.getInt("Current"), minimum = versions.getInt("Minimum");
        return new JSONObject().put("NewerVersion", version < current).put("RequiresUpdate", version < minimum)
                .put("IsValidVersion", version >= minimum).put("Message", versions.optString("Message"))
                .put("Url", versions.optString("Url"));
    }

    // Messages

    private static JSONObject sendMessage(JSONObject message) throws Exception {
        String type = message.getString("MessageType");
        String content = message.optString("Content", "{}");
        Object reply = Messages.reply(type, content.trim().startsWith("{") ? new JSONObject(content)
                : new JSONObject().put("Content", content));
        if (reply == null)
            throw new Fault(UNKNOWN_MESSAGE_TYPE, "No service for message type " + type);
        return new JSONObject().put("Id", message.optString("Id")).put("MessageType", type).put("Message", reply.toString());
    }

    // Feeds

    private static Feed feed(String id) throws Fault {
        Feed feed = FEEDS.get(id);
        if (feed == null)
            throw new Fault(FEED_NOT_FOUND, "No feed " + id);
        return feed;
    }

    private static JSONObject describe(Feed feed) throws Exception {
        return new JSONObject().put("IdFeed", feed.name).put("Name", feed.name).put("Type", feed.type)
                .put("OnDemand", feed.onDemand).put("OnlyWifi", feed.onlyWifi).put("Optimized", true);
    }

    /** The feed's entries after sequence number "after" (-1: all). */
    private static JSONObject synchronize(Feed feed, long after) throws Exception {
        JSONArray entries = new JSONArray();
        long last = Math.max(after, 0);
        for (JSONObject entry : feed.entries) {
            long seq = entry.getLong("Seq");
            if (seq > after) {
                entries.put(entry);
                last = Math.max(last, seq);
            }
        }
        JSONObject answer = new JSONObject().put("SequenceNumber", String.valueOf(last)).put("Entries", entries);
        return "Table".equals(feed.type) ? answer.put("Headers", feed.headers) : answer;
    }

    /** The poll answers posted so far ("<account>PostPollAnswer" message contents). */
    public static synchronized List<JSONObject> pollAnswers() {
        return new ArrayList<>(POLL_ANSWERS);
    }

    /**
     * Writes an extension of the account to the anonymous subscriber's profile (replacing the one of
     * the same key), as the back office does for a customer who signs in on an anonymous profile.
     */
    public static synchronized void writeExtension(String anonymousId, String key, String value) throws Exception {
        Subscriber s = known(findByGuid(anonymousId));
        String code = s.accounts.keySet().iterator().next();
        JSONObject versions = account(code).optJSONObject("Versions");
        for (int i = s.extensions.length() - 1; i >= 0; i--)
            if (key.equals(s.extensions.getJSONObject(i).optString("Key")) && code.equals(s.extensions.getJSONObject(i).optString("AccountCode")))
                s.extensions.remove(i);
        s.extensions.put(new JSONObject().put("Key", key).put("Value", value).put("Type", "String").put("AccountCode", code)
                .put("Application", versions == null || versions.length() == 0 ? JSONObject.NULL : versions.keys().next()));
    }

    /**
     * Adds rows to a table feed as a new entry (action 0 insert, 1 update, 2 delete), as LeapCentral
     * does when the back office publishes changes; the next synchronization delivers them.
     */
    public static synchronized void publishRows(String feedName, JSONArray rows) throws Exception {
        addEntry(feed(feedName), new JSONObject().put("Rows", rows));
    }
}
