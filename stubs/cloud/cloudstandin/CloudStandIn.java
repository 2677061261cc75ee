/*
 * Stand-in for the app's cloud service: finn (sign-in), dex (endpoints, urls, versions), obiwan (users, OAuth,
 * invitations, access), yoda (GraphQL query), rey (mutations), bobbajo (actions), hansolo, watoo and the viper
 * notification websocket. The real service commands the switches in a home; it is not rebuilt here. This plain
 * stand-in keeps users and homes in memory, so that what the app sends changes what it reads back, and pushes each
 * change back over the websocket as the viper notification the app parses; it also plays the directors' reports
 * (current sampling, an extension bonded in scanning mode, new lines guids after a change of lines). It runs on
 * MockWebServer in the JVM of the tests and of the start command, on port 443 for the service's host names
 * (stubs/cloud/hosts and truststore.p12, passed to the JVM by pom.xml, point those names at this machine and trust
 * its certificate).
 */
package cloudstandin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers each HTTP request from in-memory accounts, homes (structures), leases and invitations,
 * all under the instance lock. dispatch strips the query and leading slash, answers the paths that
 * need no sign-in, then takes as signed in the account whose latest token appears in any header
 * value, and routes through signedIn, byGuid and structurePart; a runtime exception becomes a 400.
 * Each home is one JSON tree that find searches depth-first by guid. set and push send changes as
 * one notification to every open websocket. Setup helpers reuse the request paths, so a home must
 * exist before its rooms, a room before its lines, and lines before scenes.
 */
public final class CloudStandIn extends Dispatcher {

    /** Where the service's URLs lead once dex has handed them out. */
    private static final String LOOPBACK = "https://localhost/";
    /** How many invitations one user may send in 24 hours. */
    private static final int INVITATIONS_PER_DAY = 10;
    private static final String[] ALL_GRANTS =
            {"userManagement", "structureManagement", "deviceConfig", "lightControl", "lightConfig"};
    private static final Pattern ROOT = Pattern.compile("\\s*([A-Za-z]+)\\s*(\\(\\s*guid\\s*:\\s*\"([^\"]*)\"\\s*\\))?");

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    /** email → {password, token, user} */
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> structures = new LinkedHashMap<>();
    /** {user: guid, grants: [...], structure: guid} */
    private final List<JsonObject> leases = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> invitations = new LinkedHashMap<>();
    private final Map<String, JsonObject> provisionedKeys = new LinkedHashMap<>();
    private final List<JsonObject> telemetry = new CopyOnWriteArrayList<>();
    private final JsonArray hueBulbs = new JsonArray();
    private final JsonArray lifxBulbs = new JsonArray();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    /** Starts the stand-in on port 443 of this machine, with the certificate kept in stubs/cloud. */
    public static CloudStandIn start() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore", "stubs/cloud/cloud.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        cloud.server.useHttps(tls.getSocketFactory(), false);
        cloud.server.setDispatcher(cloud);
        cloud.server.start(InetAddress.getByName("localhost"), 443);
        return cloud;
    }

    public void stop() throws IOException {
        for (WebSocket socket : sockets) {
            socket.close(1000, "bye");
        }
        server.shutdown();
    }

    // ---- state that tests and the start command set up, and read back ----

    /** A user the service knows; returns the user as the model reads it. */
    public synchronized JsonObject addUser(String email, String password, String name, boolean emailValid) {
        JsonObject user = new JsonObject();
        user.addProperty("guid", newGuid());
        user.addProperty("name", name);
        user.addProperty("emailValid", emailValid);
        user.add("incomingInvitations", new JsonArray());
        user.add("outgoingInvitations", new JsonArray());
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.add("user", user);
        account.add("preferences", new JsonArray());
        accounts.put(email, account);
        return user;
    }

    /** A home owned by the user with this email; returns the structure. */
    public synchronized JsonObject addHome(String email, String name) {
        JsonObject home = newStructure(name, null);
        addLease(user(email), home, ALL_GRANTS);
        return home;
    }

    /** A room in a home; returns the space. */
    public synchronized JsonObject addRoom(String homeGuid, String name, String type) {
        JsonObject space = newSpace(name, null, type);
        structures.get(homeGuid).getAsJsonArray("spaces").add(space);
        return space;
    }

    /** A room's master switch driving one line (one ceiling light) of this bulb type; returns the line as stored. */
    public synchronized JsonObject addLine(String spaceGuid, String name, String bulbType) {
        JsonObject device = new JsonObject();
        device.addProperty("space", spaceGuid);
        device.addProperty("serial", "S" + newGuid().substring(0, 8));
        device.addProperty("displayName", name);
        device.addProperty("isMaster", true);
        device.addProperty("type", "sativa");
        String deviceGuid = string(createDevice(device), "guid");
        find(deviceGuid).addProperty("scenesAllowed", true);
        JsonObject req = new JsonObject();
        req.addProperty("space", spaceGuid);
        req.addProperty("displayName", name);
        req.addProperty("bulbType", bulbType);
        JsonArray devices = new JsonArray();
        devices.add(deviceGuid);
        req.add("devices", devices);
        JsonObject light = new JsonObject();
        light.add("line", createLine(req).get("guid"));
        light.addProperty("fixtureType", "ceiling");
        light.addProperty("bulbType", bulbType);
        light.addProperty("bulbQuantity", 1);
        createLight(light);
        return find(string(light, "line"));
    }

    /** A scene of a room (type "default", "nightLight" …) setting each of its lines to this level; returns it. */
    public synchronized JsonObject addScene(String spaceGuid, String name, String type, long level) {
        JsonObject req = new JsonObject();
        req.addProperty("space", spaceGuid);
        req.addProperty("name", name);
        req.addProperty("icon", "scene_relax");
        req.addProperty("type", type);
        JsonArray levels = new JsonArray();
        for (JsonElement line : find(spaceGuid).getAsJsonArray("lines")) {
            JsonObject l = new JsonObject();
            l.add("line", line.getAsJsonObject().get("guid"));
            l.addProperty("value", level);
            l.addProperty("lineState", "on");
            levels.add(l);
        }
        req.add("lightLevels", levels);
        return find(string(createScene(req), "guid"));
    }

    /** A whole-home scene; spaces as requests say them ({space, scene} or {space, allOff}), every room a director. */
    public synchronized JsonObject addWholeHomeScene(String homeGuid, String name, JsonArray spaces) {
        JsonObject structure = structures.get(homeGuid);
        JsonObject scene = wholeHomeScene(newGuid(), name, guids(structure.get("spaces")), spaces);
        structure.getAsJsonArray("scenes").add(scene);
        return scene;
    }

    /** The object (structure, space, line, light, device, scene, schedule …) with this guid, as stored. */
    public synchronized JsonObject find(String guid) {
        for (JsonObject structure : structures.values()) {
            JsonObject found = find(structure, guid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public synchronized JsonObject user(String email) {
        return accounts.get(email).getAsJsonObject("user");
    }

    /** Turns a feature flag of this user on or off. */
    public synchronized void setFeature(String email, String name, boolean on) {
        JsonObject account = accounts.get(email);
        if (!account.has("features")) {
            account.add("features", new JsonArray());
        }
        JsonObject feature = new JsonObject();
        feature.addProperty("name", name);
        feature.addProperty("status", on);
        account.getAsJsonArray("features").add(feature);
    }

    public synchronized List<JsonObject> homesOf(String email) {
        List<JsonObject> homes = new ArrayList<>();
        String userGuid = user(email).get("guid").getAsString();
        for (JsonObject lease : leases) {
            if (userGuid.equals(lease.get("user").getAsString())) {
                homes.add(structures.get(lease.get("structure").getAsString()));
            }
        }
        return homes;
    }

    /** The user clicks the link in the verification email. */
    public synchronized void verifyEmail(String email) {
        JsonObject user = user(email);
        user.addProperty("emailValid", true);
        push(user.get("guid").getAsString(), null, "emailValid", new JsonPrimitive(true));
    }

    public synchronized void addSmartBulb(boolean hue, String id, String label) {
        JsonObject bulb = new JsonObject();
        bulb.addProperty("id", id);
        bulb.addProperty("name", label);
        (hue ? hueBulbs : lifxBulbs).add(bulb);
    }

    /** The user linked a service ("alexa", "google-home", "lifx", "hue"); returns the account's list, as stored. */
    public synchronized JsonArray addOAuthClient(String email, String id) {
        JsonObject account = accounts.get(email);
        if (!account.has("oauth-clients")) {
            account.add("oauth-clients", new JsonArray());
        }
        JsonObject client = new JsonObject();
        client.addProperty("id", id);
        account.getAsJsonArray("oauth-clients").add(client);
        return account.getAsJsonArray("oauth-clients");
    }

    /** The switch with this device guid holds this key (its Bluetooth side hands it over). */
    public synchronized void setProvisionedKey(String deviceGuid, String key, String serial) {
        JsonObject holder = new JsonObject();
        holder.addProperty("key", key);
        holder.addProperty("serial", serial);
        provisionedKeys.put(deviceGuid, holder);
    }

    public List<JsonObject> telemetry() {
        return telemetry;
    }

    public synchronized JsonObject invitation(String guid) {
        return invitations.get(guid);
    }

    /** An invitation ("transfer" or "access") to a home, sent by one user to an email; returns it as stored, or null if refused. */
    public synchronized JsonObject invite(String fromEmail, String homeGuid, String toEmail, String type) {
        JsonObject req = new JsonObject();
        req.addProperty("structure", homeGuid);
        req.addProperty("email", toEmail);
        req.add("permissions", gson.toJsonTree(ALL_GRANTS));
        MockResponse response = invite(user(fromEmail), req, type);
        return response.getStatus().contains(" 200 ")
                ? invitations.get(string(parse(response.getBody().readUtf8()).getAsJsonObject(), "guid")) : null;
    }

    /** A switch reports a change by itself (it came online, its firmware moved on …). */
    public synchronized void deviceReports(String guid, String field, JsonElement value) {
        set(find(guid), guid, null, field, value);
    }

    // ---- HTTP ----

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String method = request.getMethod();
        String path = request.getPath().replaceFirst("\\?.*", "").replaceFirst("^/", "");
        String[] p = path.split("/");
        String body = request.getBody().readUtf8();
        JsonElement in = path.equals("api/query") ? new JsonPrimitive(body)
                : body.isEmpty() ? JsonNull.INSTANCE : parse(body);
        try {
            if (path.equals("api/notifications")) {
                return new MockResponse().withWebSocketUpgrade(new Viper());
            }
            if (path.equals("api/login")) {
                return login(in.getAsJsonObject());
            }
            if (path.equals("api/create-user")) {
                String email = in.getAsJsonObject().get("email").getAsString();
                if (accounts.containsKey(email)) {
                    return status(409);
                }
                addUser(email, in.getAsJsonObject().get("password").getAsString(), email, false);
                return ok(new JsonObject());
            }
            if (path.equals("api/forgot-password") || path.equals("api/verify-request")
                    || path.equals("invitation")) {
                return ok(new JsonObject());
            }
            if (path.startsWith("verify/")) {
                for (JsonObject account : accounts.values()) {
                    if (p[1].equals(string(account, "token"))) {
                        verifyEmail(account.get("email").getAsString());
                    }
                }
                return ok(new JsonObject());
            }
            if (path.equals("api/endpoints")) {
                JsonObject e = new JsonObject();
                for (String key : new String[]{"action", "device", "mutation", "notification", "query", "external-device"}) {
                    e.addProperty(key, LOOPBACK);
                }
                e.addProperty("notification-ws", "wss://localhost");
                JsonObject dex = new JsonObject();
                dex.add("endpoints", e);
                return ok(dex);
            }
            if (path.equals("api/urls")) {
                JsonObject urls = new JsonObject();
                for (String key : new String[]{"privacyPolicy", "termsOfService", "emailVerificationKB", "dimmingKB",
                        "alexaKB", "schedulingKB", "googleAssistantKB", "pairingKB", "support", "contact"}) {
                    urls.addProperty(key, LOOPBACK + "help/" + key);
                }
                return ok(urls);
            }
            if (path.equals("api/versions")) {
                JsonObject v = new JsonObject();
                v.addProperty("currentVersion", "1");
                v.addProperty("recommendedVersion", "1");
                v.addProperty("requiredVersion", "1");
                return ok(v);
            }
            JsonObject account = account(request);
            if (path.equals("api/token/renew")) {
                return account == null ? status(401) : ok(token(account));
            }
            if (account == null) {
                return status(401);
            }
            return signedIn(method, path, p, in, account);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return status(400);
        }
    }

    private MockResponse signedIn(String method, String path, String[] p, JsonElement in, JsonObject account) {
        JsonObject user = account.getAsJsonObject("user");
        JsonObject req = in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        String tid = req.has("tid") ? req.get("tid").getAsString() : null;
        switch (path) {
            case "api/query":
                return query(account, request(in));
            case "api/change-password":
            case "api/reset-password":
                account.addProperty("password", req.has("newPassword")
                        ? req.get("newPassword").getAsString() : req.get("password").getAsString());
                return ok(new JsonObject());
            case "api/user/name":
                user.addProperty("name", (string(req, "givenName") + " " + string(req, "familyName")).trim());
                return ok(new JsonObject());
            case "api/user/oauth-clients":
            case "api/user/oauth-resources":
                return ok(account.has(p[2]) ? account.get(p[2]) : new JsonArray());
            case "oauth/hue/authorize-info":
            case "oauth-integration/lifx/authorize-info":
                JsonObject link = new JsonObject();
                link.addProperty("url", LOOPBACK + path);
                return ok(link);
            case "api/user/feature-flags":
                JsonObject flags = new JsonObject();
                flags.add("features", account.has("features") ? account.get("features") : new JsonArray());
                return ok(flags);
            case "api/hue/lights":
                return ok(hueBulbs);
            case "api/lifx/lights":
                return ok(lifxBulbs);
            case "api/structure/transfer":
            case "api/structure/access":
                return invite(user, req, p[2]);
            case "api/invitation":
                return answerInvitation(user, req);
            case "api/preferences":
                JsonArray prefs = req.has("preferences") ? req.getAsJsonArray("preferences") : in.getAsJsonArray();
                for (JsonElement pref : prefs) {
                    removeByKey(account.getAsJsonArray("preferences"), string(pref.getAsJsonObject(), "key"));
                    account.getAsJsonArray("preferences").add(pref);
                }
                return ok(in);
            case "api/notification/register":
                account.getAsJsonObject("user").add("notification", req);
                return ok(new JsonObject());
            case "api/mobileTelemetry":
                telemetry.add(req);
                return ok(new JsonObject());
            case "api/structure":
                JsonObject home = newStructure(string(req, "name"), req);
                addLease(user, home, ALL_GRANTS);
                return ok(home);
            case "api/sort-order/space":
                JsonObject s = structures.get(string(req, "structure"));
                reorder(s.getAsJsonArray("spaces"), req.getAsJsonArray("order"));
                return ok(s);
            case "api/space":
                return ok(createSpace(req));
            case "api/default-scenes":
                return ok(defaultScenes(find(string(req, "space"))));
            case "api/scene":
                return ok(createScene(req));
            case "api/line":
                return ok(createLine(req));
            case "api/lines":
                JsonArray lines = new JsonArray();
                for (JsonElement line : in.getAsJsonArray()) {
                    lines.add(createLine(line.getAsJsonObject()));
                }
                return ok(lines);
            case "api/lights":
                JsonArray lights = new JsonArray();
                for (JsonElement light : in.getAsJsonArray()) {
                    lights.add(createLight(light.getAsJsonObject()));
                }
                return ok(lights);
            case "api/device":
                return ok(createDevice(req));
            case "api/scene/schedule":
                return ok(createSchedule(req));
            case "api/action/space/scene":
                return ok(setScene(string(req, "space"), string(req, "activeScene"), bool(req, "on"), tid));
            case "api/action/space/light":
                return ok(set(find(string(req, "space")), string(req, "space"), tid, "lightsOn", req.get("lightsOn")));
            case "api/action/line/lightsOn":
                return ok(set(find(string(req, "line")), string(req, "line"), tid, "lineState",
                        new JsonPrimitive(bool(req, "lightsOn") ? "on" : "off")));
            case "api/action/line/lightLevel":
                return ok(set(find(string(req, "line")), string(req, "line"), tid, "dimmingLevel", req.get("lightLevel")));
            case "api/action/structure/scene":
                return ok(wholeHomeScene(string(req, "structure"), string(req, "scene")));
            case "api/action/device/mode":
                JsonObject director = set(find(string(req, "device")), string(req, "device"), tid, "mode", req.get("mode"));
                if ("scanning".equals(string(req, "mode"))) {
                    bondExtension(director, string(req, "line"));
                }
                return ok(director);
            case "api/action/line/currentSampling":
                for (JsonObject device : devicesOfLine(string(req, "line"))) {
                    set(device, string(device, "guid"), tid, "currentSamplingState", new JsonPrimitive("completed"));
                }
                return ok(new JsonObject());
            case "api/action/line/bulbDetection":
                // The switch's samples match the bulbs the line holds; a line with none matches nothing.
                JsonObject detected = new JsonObject();
                detected.add("line", req.get("line"));
                String held = string(find(string(req, "line")), "bulbType");
                detected.addProperty("bulbType", held == null ? "unknown" : held);
                return ok(detected);
            case "api/action/device/firmware/download":
                return ok(set(find(string(req, "guid")), string(req, "guid"), tid, "otaInstallState",
                        new JsonPrimitive("objectStagedInTarget")));
            case "api/action/device/firmware/deploy":
                JsonObject device = find(string(req, "guid"));
                set(device, string(req, "guid"), tid, "otaInstallState", new JsonPrimitive("deployingObject"));
                return ok(set(device, string(req, "guid"), tid, "softwareVersion", device.get("expectedSoftwareVersion")));
            case "api/action/structure/geofence":
                return ok(req);
            default:
                return byGuid(method, p, req, account, tid);
        }
    }

    /** The paths that name an object: api/{kind}/{guid}, api/structure/{s}/…, api/invitation/{g} … */
    private MockResponse byGuid(String method, String[] p, JsonObject req, JsonObject account, String tid) {
        if (p.length == 4 && p[1].equals("notification") && method.equals("DELETE")) {
            JsonObject user = account.getAsJsonObject("user");
            if (!user.has("notification") || !p[3].equals(string(user.getAsJsonObject("notification"), "notificationToken"))) {
                return status(404);
            }
            user.remove("notification");
            return ok(new JsonObject());
        }
        if (p.length >= 3 && p[1].equals("invitation")) {
            JsonObject invitation = invitations.get(p[2]);
            if (invitation == null) {
                return status(404);
            }
            if (method.equals("DELETE")) {
                invitation.addProperty("state", "cancelled");
                invitations.remove(p[2]);
            }
            return ok(invitation);
        }
        if (p.length >= 4 && p[1].equals("user") && account.has(p[2])) {
            removeById(account.getAsJsonArray(p[2]), p[3]);
            return ok(new JsonObject());
        }
        if (p.length >= 3 && p[1].equals("preferences")) {
            removeByKey(account.getAsJsonArray("preferences"), p[2]);
            return ok(new JsonObject());
        }
        if (p.length >= 4 && p[1].equals("structure")) {
            return structurePart(method, p, req);
        }
        if (p.length >= 4 && p[1].equals("external-lines")) {
            return ok(new JsonArray());
        }
        String guid = p[p.length - 1];
        JsonObject target = find(guid);
        if (target == null) {
            return status(404);
        }
        if (method.equals("DELETE")) {
            delete(guid);
            return ok(new JsonObject());
        }
        if (p[1].equals("structure")) {
            alterStructure(target, req);
        } else if (p[1].equals("device")) {
            set(target, guid, tid, "displayName", req.get("displayName"));
        } else if (p[1].equals("scene") && p.length == 4) {
            merge(target, guid, tid, req, "enabled", "onTime", "offTime", "daysOfWeek", "name");
            if (req.has("scene")) {
                JsonObject sceneRef = new JsonObject();
                sceneRef.add("guid", req.get("scene"));
                set(target, guid, tid, "scene", sceneRef);
            }
        } else {
            merge(target, guid, tid, req, "name", "icon", "type", "displayName", "bulbType", "remoteControllable",
                    "multiwayMaster", "fixtureType", "bulbBrand", "bulbQuantity", "lightLevels");
            if (p[1].equals("scene")) {
                // the alter reply names each level's line by guid (NoonAlterSceneResponse)
                JsonObject response = target.deepCopy();
                for (JsonElement level : response.getAsJsonArray("lightLevels")) {
                    JsonObject l = level.getAsJsonObject();
                    if (l.has("line") && l.get("line").isJsonObject()) {
                        l.add("line", l.getAsJsonObject("line").get("guid"));
                    }
                }
                return ok(response);
            }
        }
        return ok(target);
    }

    private MockResponse structurePart(String method, String[] p, JsonObject req) {
        JsonObject structure = structures.get(p[2]);
        if (structure == null) {
            return status(404);
        }
        String what = p[3];
        if (what.equals("access")) {
            if (method.equals("DELETE")) {
                for (JsonObject lease : leases) {
                    if (lease.get("structure").getAsString().equals(p[2]) && lease.get("user").getAsString().equals(p[4])) {
                        leases.remove(lease);
                    }
                }
                return ok(new JsonObject());
            }
            JsonObject list = new JsonObject();
            JsonArray users = new JsonArray();
            for (JsonObject lease : leases) {
                if (lease.get("structure").getAsString().equals(p[2])) {
                    JsonObject u = new JsonObject();
                    u.addProperty("guid", lease.get("user").getAsString());
                    u.addProperty("email", emailOf(lease.get("user").getAsString()));
                    u.add("permissions", lease.get("grants"));
                    users.add(u);
                }
            }
            list.add("users", users);
            return ok(list);
        }
        JsonArray scenes = structure.getAsJsonArray("scenes");
        if (what.equals("default-scenes")) {
            scenes.add(wholeHomeSceneOf(string(req, "welcomeHomeName"), req.get("controlSpaces"), structure, false));
            scenes.add(wholeHomeSceneOf(string(req, "allOffName"), req.get("controlSpaces"), structure, true));
        } else if (what.equals("scenes")) {
            for (JsonElement scene : req.getAsJsonArray("scenes")) {
                JsonObject s = scene.getAsJsonObject();
                scenes.add(wholeHomeScene(newGuid(), string(s, "name"), s.get("controlSpaces"), s.get("spaces")));
            }
        } else if (what.equals("scene-order")) {
            // kept as the service writes it and the app parses it: (#uuid "a" #uuid "b")
            List<String> order = new ArrayList<>();
            for (JsonElement guid : req.getAsJsonArray("order")) {
                order.add("#uuid \"" + guid.getAsString() + "\"");
            }
            structure.addProperty("sceneOrder", "(" + String.join(" ", order) + ")");
        } else if (method.equals("DELETE")) {
            removeById(scenes, p[4]);
        } else {
            JsonObject scene = find(structure, p[4]);
            if (req.has("name")) {
                scene.add("name", req.get("name"));
            }
            if (req.has("controlSpaces")) {
                scene.add("controlSpaces", guids(req.get("controlSpaces")));
            }
            if (req.has("spaces")) {
                scene.add("spaces", wholeHomeSpaces(req.get("spaces")));
            }
        }
        push(p[2], null, "scenes", scenes);
        JsonObject response = new JsonObject();
        response.add("scenes", scenes);
        return ok(response);
    }

    // ---- the query (yoda) ----

    private MockResponse query(JsonObject account, String q) {
        JsonObject out = new JsonObject();
        String user = account.getAsJsonObject("user").get("guid").getAsString();
        int depth = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (depth == 1 && Character.isLetter(c)) {
                Matcher m = ROOT.matcher(q).region(i, q.length());
                m.lookingAt();
                String root = m.group(1);
                String guid = m.group(3);
                i = m.end() - 1;
                if (root.equals("user")) {
                    out.add("user", account.get("user"));
                } else if (root.equals("preferences")) {
                    out.add("preferences", account.get("preferences"));
                } else if (root.equals("leases")) {
                    JsonArray list = new JsonArray();
                    for (JsonObject lease : leases) {
                        if (lease.get("user").getAsString().equals(user)) {
                            JsonObject l = new JsonObject();
                            l.add("grants", lease.get("grants"));
                            l.add("structure", structures.get(lease.get("structure").getAsString()));
                            list.add(l);
                        }
                    }
                    out.add("leases", list);
                } else if (root.equals("structure")) {
                    out.add("structure", structures.get(guid));
                } else if (root.equals("spaces")) {
                    JsonArray list = new JsonArray();
                    list.add(find(guid));
                    out.add("spaces", list);
                } else if (root.equals("provisionedKey")) {
                    out.add("provisionedKey", provisionedKeys.get(guid));
                }
            }
        }
        return ok(out);
    }

    // ---- mutations ----

    private JsonObject newStructure(String name, JsonObject req) {
        JsonObject s = new JsonObject();
        s.addProperty("guid", newGuid());
        s.addProperty("name", name);
        for (String key : new String[]{"icon", "timezone", "zipcode"}) {
            if (req != null && req.has(key)) {
                s.add(key, req.get(key));
            }
        }
        s.add("spaces", new JsonArray());
        s.add("scenes", new JsonArray());
        s.add("sceneSchedules", new JsonArray());
        s.add("accountInvitations", new JsonArray());
        s.add("vacationMode", mode());
        JsonObject night = mode();
        night.add("scheduleOn", time(23, 0));
        night.add("scheduleOff", time(7, 0));
        s.add("nightLightMode", night);
        structures.put(s.get("guid").getAsString(), s);
        return s;
    }

    private static JsonObject mode() {
        JsonObject m = new JsonObject();
        m.addProperty("enabled", false);
        m.add("spaces", new JsonArray());
        return m;
    }

    private static JsonObject time(int hour, int minute) {
        JsonObject t = new JsonObject();
        t.addProperty("hour", hour);
        t.addProperty("minute", minute);
        return t;
    }

    private void addLease(JsonObject user, JsonObject home, String... grants) {
        JsonObject lease = new JsonObject();
        lease.add("user", user.get("guid"));
        lease.add("structure", home.get("guid"));
        JsonArray g = new JsonArray();
        for (String grant : grants) {
            g.add(grant);
        }
        lease.add("grants", g);
        leases.add(lease);
    }

    private JsonObject newSpace(String name, String icon, String type) {
        JsonObject space = new JsonObject();
        space.addProperty("guid", newGuid());
        space.addProperty("name", name);
        space.addProperty("icon", icon);
        space.addProperty("type", type);
        space.addProperty("lightsOn", false);
        space.add("lines", new JsonArray());
        space.add("scenes", new JsonArray());
        space.add("devices", new JsonArray());
        space.add("subspaces", new JsonArray());
        return space;
    }

    private JsonObject createSpace(JsonObject req) {
        JsonObject space = newSpace(string(req, "name"), string(req, "icon"), string(req, "type"));
        String parent = string(req, "parent");
        if (parent != null) {
            find(parent).getAsJsonArray("subspaces").add(space);
        } else {
            JsonObject structure = structures.get(string(req, "structure"));
            structure.getAsJsonArray("spaces").add(space);
            push(string(req, "structure"), null, "spaces", guids(structure.get("spaces")));
        }
        return space;
    }

    private JsonObject createScene(JsonObject req) {
        JsonObject space = find(string(req, "space"));
        JsonObject scene = new JsonObject();
        scene.addProperty("guid", newGuid());
        for (String key : new String[]{"name", "icon", "type"}) {
            scene.add(key, req.get(key));
        }
        scene.add("lightLevels", levels(req.get("lightLevels")));
        space.getAsJsonArray("scenes").add(scene);
        push(string(req, "space"), null, "scenes", guids(space.get("scenes")));
        JsonObject response = scene.deepCopy();
        response.add("space", req.get("space"));
        // the create reply names each level's line by guid, as the request did
        response.add("lightLevels", req.has("lightLevels") ? req.get("lightLevels") : new JsonArray());
        return response;
    }

    /** A scene's levels name their line by guid; the model reads them as {line: {guid}}. */
    private static JsonArray levels(JsonElement requested) {
        JsonArray levels = new JsonArray();
        if (requested != null && requested.isJsonArray()) {
            for (JsonElement l : requested.getAsJsonArray()) {
                JsonObject level = l.getAsJsonObject().deepCopy();
                if (level.has("line") && level.get("line").isJsonPrimitive()) {
                    JsonObject line = new JsonObject();
                    line.add("guid", level.get("line"));
                    level.add("line", line);
                }
                levels.add(level);
            }
        }
        return levels;
    }

    private JsonArray defaultScenes(JsonObject space) {
        JsonArray created = new JsonArray();
        String[][] defaults = {{"Bright", "100"}, {"Relax", "40"}, {"Night", "10"}};
        for (String[] d : defaults) {
            JsonObject req = new JsonObject();
            req.add("space", space.get("guid"));
            req.addProperty("name", d[0]);
            req.addProperty("icon", d[0].toLowerCase());
            req.addProperty("type", "default");
            JsonArray levels = new JsonArray();
            for (JsonElement line : space.getAsJsonArray("lines")) {
                JsonObject level = new JsonObject();
                level.add("line", line.getAsJsonObject().get("guid"));
                level.addProperty("value", Long.parseLong(d[1]));
                level.addProperty("lineState", "on");
                levels.add(level);
            }
            req.add("lightLevels", levels);
            created.add(createScene(req));
        }
        return created;
    }

    private JsonObject createLine(JsonObject req) {
        JsonObject space = find(string(req, "space"));
        JsonObject line = new JsonObject();
        line.addProperty("guid", newGuid());
        line.add("displayName", req.get("displayName"));
        line.add("bulbType", req.get("bulbType"));
        line.addProperty("lineState", "off");
        line.addProperty("dimmingLevel", 100);
        line.add("lights", new JsonArray());
        line.add("externalDevices", req.has("externalDevices") ? req.get("externalDevices") : new JsonArray());
        space.getAsJsonArray("lines").add(line);
        if (req.has("devices")) {
            for (JsonElement d : req.getAsJsonArray("devices")) {
                JsonObject device = find(d.getAsString());
                if (device != null) {
                    JsonObject ref = new JsonObject();
                    ref.add("guid", line.get("guid"));
                    device.add("line", ref);
                }
            }
        }
        linesChanged(space);
        JsonObject response = line.deepCopy();
        response.add("devices", req.get("devices"));
        return response;
    }

    /**
     * A director in scanning mode bonds the extension held near it: the extension joins the director's room on the
     * line asked for (else the director's own), and the director reports it, in one change, as the child it bonded.
     */
    private void bondExtension(JsonObject director, String lineGuid) {
        String directorGuid = string(director, "guid");
        JsonObject space = parentOf(structureOf(directorGuid), directorGuid);
        JsonObject req = new JsonObject();
        req.add("space", space.get("guid"));
        req.addProperty("serial", "EX" + newGuid().substring(0, 8));
        req.addProperty("name", "Elvis");
        req.addProperty("type", "elvis");
        req.addProperty("isMaster", false);
        JsonObject child = createDevice(req);
        JsonObject line = new JsonObject();
        line.addProperty("guid", lineGuid != null ? lineGuid : string(director.getAsJsonObject("line"), "guid"));
        find(string(child, "guid")).add("line", line);
        JsonArray children = new JsonArray();
        children.add(child.get("guid"));
        JsonObject bonded = new JsonObject();
        bonded.add("children", guids(children));
        bonded.addProperty("mode", "bonded");
        bonded.entrySet().forEach(e -> director.add(e.getKey(), e.getValue()));
        push(directorGuid, null, bonded);
        linesChanged(space);
    }

    /**
     * The lines of a space changed: the cloud gives each director of the space a new lines guid (expected), and each
     * director reports it back (actual) once it has downloaded the new lines, a moment later.
     */
    private void linesChanged(JsonObject space) {
        JsonPrimitive linesGuid = new JsonPrimitive(newGuid());
        for (JsonElement d : space.getAsJsonArray("devices")) {
            JsonObject director = d.getAsJsonObject();
            if ("sativa".equals(string(director, "type"))) {
                set(director, string(director, "guid"), null, "expectedLinesGuid", linesGuid);
                CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> {
                    synchronized (this) {
                        set(director, string(director, "guid"), null, "actualLinesGuid", linesGuid);
                    }
                });
            }
        }
    }

    private JsonObject createLight(JsonObject req) {
        JsonObject light = new JsonObject();
        light.addProperty("guid", newGuid());
        for (String key : new String[]{"fixtureType", "bulbType", "bulbBrand", "bulbQuantity"}) {
            light.add(key, req.get(key));
        }
        find(string(req, "line")).getAsJsonArray("lights").add(light);
        JsonObject response = light.deepCopy();
        response.add("device", req.get("device"));
        return response;
    }

    private JsonObject createDevice(JsonObject req) {
        JsonObject space = find(string(req, "space") != null ? string(req, "space") : string(req, "parent"));
        JsonObject device = new JsonObject();
        device.addProperty("guid", newGuid());
        for (String key : new String[]{"serial", "displayName", "name", "type", "isMaster", "baseSerial"}) {
            device.add(key, req.get(key));
        }
        device.addProperty("isOnline", true);
        device.addProperty("softwareVersion", "1.0");
        device.addProperty("expectedSoftwareVersion", "1.0");
        space.getAsJsonArray("devices").add(device);
        push(string(space, "guid"), null, "devices", guids(space.get("devices")));
        JsonObject response = new JsonObject();
        response.add("guid", device.get("guid"));
        response.add("expectedSoftwareVersion", device.get("expectedSoftwareVersion"));
        return response;
    }

    private JsonObject createSchedule(JsonObject req) {
        JsonObject space = find(string(req, "space"));
        JsonObject structure = structureOf(string(req, "space"));
        JsonObject schedule = new JsonObject();
        schedule.addProperty("guid", newGuid());
        for (String key : new String[]{"name", "enabled", "onTime", "offTime", "daysOfWeek"}) {
            schedule.add(key, req.get(key));
        }
        JsonObject spaceRef = new JsonObject();
        spaceRef.add("guid", space.get("guid"));
        spaceRef.add("name", space.get("name"));
        schedule.add("space", spaceRef);
        JsonObject sceneRef = new JsonObject();
        sceneRef.add("guid", req.get("scene"));
        schedule.add("scene", sceneRef);
        structure.getAsJsonArray("sceneSchedules").add(schedule);
        JsonObject response = new JsonObject();
        response.add("guid", schedule.get("guid"));
        return response;
    }

    private void alterStructure(JsonObject s, JsonObject req) {
        String guid = string(s, "guid");
        if (req.has("name")) {
            set(s, guid, null, "name", req.get("name"));
        }
        for (String key : new String[]{"icon", "timezone", "zipcode"}) {
            if (req.has(key)) {
                set(s, guid, null, key, req.get(key));
            }
        }
        if (req.has("vacationOn") || req.has("vacationSpaces")) {
            JsonObject vacation = s.getAsJsonObject("vacationMode");
            if (req.has("vacationOn")) {
                vacation.add("enabled", req.get("vacationOn"));
            }
            if (req.has("vacationSpaces")) {
                vacation.add("spaces", guids(req.get("vacationSpaces")));
            }
            push(guid, null, "vacationMode", vacation);
        }
        if (req.has("nightLightOn") || req.has("nightLightSpaces") || req.has("nightLightTimeOn")
                || req.has("nightLightTimeOff")) {
            JsonObject night = s.getAsJsonObject("nightLightMode");
            if (req.has("nightLightOn")) {
                night.add("enabled", req.get("nightLightOn"));
            }
            if (req.has("nightLightSpaces")) {
                night.add("spaces", guids(req.get("nightLightSpaces")));
            }
            if (req.has("nightLightTimeOn")) {
                night.add("scheduleOn", req.get("nightLightTimeOn"));
            }
            if (req.has("nightLightTimeOff")) {
                night.add("scheduleOff", req.get("nightLightTimeOff"));
            }
            push(guid, null, "nightLightMode", night);
        }
    }

    private JsonObject wholeHomeSceneOf(String name, JsonElement controlSpaces, JsonObject structure, boolean allOff) {
        JsonArray spaces = new JsonArray();
        for (JsonElement space : structure.getAsJsonArray("spaces")) {
            JsonObject s = new JsonObject();
            s.add("space", space.getAsJsonObject().get("guid"));
            JsonArray scenes = space.getAsJsonObject().getAsJsonArray("scenes");
            if (!allOff && scenes.size() > 0) {
                s.add("scene", scenes.get(0).getAsJsonObject().get("guid"));
            } else {
                s.addProperty("allOff", true);
            }
            spaces.add(s);
        }
        return wholeHomeScene(newGuid(), name, controlSpaces, spaces);
    }

    private static JsonObject wholeHomeScene(String guid, String name, JsonElement controlSpaces, JsonElement spaces) {
        JsonObject scene = new JsonObject();
        scene.addProperty("guid", guid);
        scene.addProperty("name", name);
        scene.add("controlSpaces", guids(controlSpaces));
        scene.add("spaces", wholeHomeSpaces(spaces));
        return scene;
    }

    /** Requests say {space, scene, allOff}; the model reads {spaceGuid, sceneGuid, allOff}. */
    private static JsonArray wholeHomeSpaces(JsonElement requested) {
        JsonArray spaces = new JsonArray();
        if (requested != null && requested.isJsonArray()) {
            for (JsonElement e : requested.getAsJsonArray()) {
                JsonObject r = e.getAsJsonObject();
                if (r.has("delete") && r.get("delete").getAsBoolean()) {
                    continue;
                }
                JsonObject s = new JsonObject();
                s.add("spaceGuid", r.has("space") ? r.get("space") : r.get("spaceGuid"));
                s.add("sceneGuid", r.has("scene") ? r.get("scene") : r.get("sceneGuid"));
                if (r.has("allOff")) {
                    s.add("allOff", r.get("allOff"));
                }
                spaces.add(s);
            }
        }
        return spaces;
    }

    private JsonObject setScene(String spaceGuid, String sceneGuid, boolean on, String tid) {
        JsonObject space = find(spaceGuid);
        JsonObject active = new JsonObject();
        active.addProperty("guid", sceneGuid);
        set(space, spaceGuid, tid, "activeScene", active);
        set(space, spaceGuid, tid, "lightsOn", new JsonPrimitive(on));
        return space;
    }

    private JsonObject wholeHomeScene(String structureGuid, String sceneGuid) {
        JsonObject scene = find(structures.get(structureGuid), sceneGuid);
        for (JsonElement e : scene.getAsJsonArray("spaces")) {
            JsonObject s = e.getAsJsonObject();
            boolean allOff = s.has("allOff") && s.get("allOff").getAsBoolean();
            setScene(string(s, "spaceGuid"), allOff ? null : string(s, "sceneGuid"), !allOff, null);
        }
        return scene;
    }

    private MockResponse invite(JsonObject from, JsonObject req, String type) {
        String email = string(req, "email");
        JsonObject home = structures.get(string(req, "structure"));
        boolean switches = false;
        for (JsonElement space : home == null ? new JsonArray() : home.getAsJsonArray("spaces")) {
            switches |= space.getAsJsonObject().getAsJsonArray("devices").size() > 0;
        }
        if (home == null || "access".equals(type) && !switches) {
            return status(400);
        }
        int today = 0;
        for (JsonElement sent : from.getAsJsonArray("outgoingInvitations")) {
            today += sent.getAsJsonObject().get("createdAt").getAsLong() > System.currentTimeMillis() - 86_400_000L ? 1 : 0;
        }
        if (today >= INVITATIONS_PER_DAY) {
            return status(429);
        }
        if ("access".equals(type) && accounts.containsKey(email) && homesOf(email).contains(home)) {
            return status(409);
        }
        for (JsonElement sent : home.getAsJsonArray("accountInvitations")) {
            JsonObject i = sent.getAsJsonObject();
            if (type.equals(string(i, "type")) && "sent".equals(string(i, "state")) && email.equals(string(i, "recipient"))) {
                return status(409);
            }
        }
        JsonObject invitation = new JsonObject();
        invitation.addProperty("guid", newGuid());
        invitation.addProperty("type", type);
        invitation.addProperty("state", "sent");
        invitation.addProperty("createdAt", System.currentTimeMillis());
        invitation.addProperty("token", newGuid());
        invitation.addProperty("recipient", email);
        invitation.addProperty("sender", string(from, "guid"));
        JsonObject structure = new JsonObject();
        structure.add("guid", req.get("structure"));
        invitation.add("structure", structure);
        invitation.add("permissions", req.has("permissions") ? req.get("permissions") : new JsonArray());
        invitations.put(string(invitation, "guid"), invitation);
        from.getAsJsonArray("outgoingInvitations").add(invitation);
        if (accounts.containsKey(email)) {
            user(email).getAsJsonArray("incomingInvitations").add(invitation);
        }
        home.getAsJsonArray("accountInvitations").add(invitation);
        JsonObject response = new JsonObject();
        response.add("guid", invitation.get("guid"));
        return ok(response);
    }

    private MockResponse answerInvitation(JsonObject user, JsonObject req) {
        JsonObject invitation = invitations.get(string(req, "invitation"));
        if (invitation == null) {
            return status(404);
        }
        boolean accept = "accept".equalsIgnoreCase(string(req, "action"));
        invitation.addProperty("state", accept ? "accepted" : "rejected");
        if (accept) {
            String structureGuid = string(invitation.getAsJsonObject("structure"), "guid");
            JsonObject home = structures.get(structureGuid);
            if ("transfer".equals(string(invitation, "type"))) {
                for (JsonObject lease : leases) {
                    if (lease.get("structure").getAsString().equals(structureGuid)) {
                        leases.remove(lease);
                    }
                }
                addLease(user, home, ALL_GRANTS);
            } else {
                List<String> grants = new ArrayList<>();
                for (JsonElement g : invitation.getAsJsonArray("permissions")) {
                    grants.add(g.getAsString());
                }
                addLease(user, home, grants.toArray(new String[0]));
            }
        }
        push(string(invitation, "guid"), null, "state", invitation.get("state"));
        return ok(new JsonObject());
    }

    private void delete(String guid) {
        if (structures.remove(guid) != null) {
            for (JsonObject lease : leases) {
                if (lease.get("structure").getAsString().equals(guid)) {
                    leases.remove(lease);
                }
            }
            push(guid, null, "deleted", new JsonPrimitive(true));
            return;
        }
        for (JsonObject structure : structures.values()) {
            JsonObject parent = parentOf(structure, guid);
            if (parent != null) {
                for (Map.Entry<String, JsonElement> e : parent.entrySet()) {
                    if (e.getValue().isJsonArray() && removeById(e.getValue().getAsJsonArray(), guid)) {
                        JsonArray gone = new JsonArray();
                        JsonObject item = new JsonObject();
                        item.addProperty("guid", guid);
                        item.addProperty("deleted", true);
                        gone.add(item);
                        push(string(parent, "guid"), null, e.getKey(), gone);
                        if (e.getKey().equals("lines") || e.getKey().equals("devices")) {
                            linesChanged(parent);
                        }
                        return;
                    }
                }
            }
        }
    }

    // ---- the viper stream ----

    private final class Viper extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (text.contains("ping")) {
                webSocket.send("{\"pong\":\"milk shake\"}");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }

    /** Sets one field of a stored object and tells the app. */
    private JsonObject set(JsonObject target, String guid, String tid, String field, JsonElement value) {
        target.add(field, value);
        push(guid, tid, field, value);
        return target;
    }

    private void merge(JsonObject target, String guid, String tid, JsonObject req, String... fields) {
        for (String field : fields) {
            if (req.has(field)) {
                set(target, guid, tid, field, field.equals("lightLevels") ? levels(req.get(field)) : req.get(field));
            }
        }
    }

    private void push(String guid, String tid, String field, JsonElement value) {
        JsonObject values = new JsonObject();
        values.add(field, value);
        push(guid, tid, values);
    }

    /** One viper notification: {"event": "notification", "data": {"changes": [{guid, tid, fields: [{name, value}]}]}}. */
    private void push(String guid, String tid, JsonObject values) {
        JsonArray fields = new JsonArray();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            JsonObject f = new JsonObject();
            f.addProperty("name", e.getKey());
            f.add("value", e.getValue());
            fields.add(f);
        }
        JsonObject change = new JsonObject();
        change.addProperty("guid", guid);
        if (tid != null) {
            change.addProperty("tid", Long.parseLong(tid));
        }
        change.add("fields", fields);
        JsonArray changes = new JsonArray();
        changes.add(change);
        JsonObject data = new JsonObject();
        data.add("changes", changes);
        JsonObject viper = new JsonObject();
        viper.addProperty("event", "notification");
        viper.add("data", data);
        String text = gson.toJson(viper);
        for (WebSocket socket : sockets) {
            socket.send(text);
        }
    }

    // ---- helpers ----

    private JsonObject account(RecordedRequest request) {
        for (String name : request.getHeaders().names()) {
            String value = request.getHeader(name);
            for (JsonObject account : accounts.values()) {
                String token = string(account, "token");
                if (token != null && value.contains(token)) {
                    return account;
                }
            }
        }
        return null;
    }

    private MockResponse login(JsonObject req) {
        JsonObject account = accounts.get(string(req, "email"));
        if (account == null || !string(account, "password").equals(string(req, "password"))) {
            return status(401);
        }
        return ok(token(account));
    }

    private JsonObject token(JsonObject account) {
        account.addProperty("token", UUID.randomUUID().toString());
        JsonObject token = new JsonObject();
        token.add("token", account.get("token"));
        token.addProperty("lifetime", 3600);
        token.addProperty("renewLifetime", 86400);
        return token;
    }

    private String emailOf(String userGuid) {
        for (JsonObject account : accounts.values()) {
            if (userGuid.equals(string(account.getAsJsonObject("user"), "guid"))) {
                return string(account, "email");
            }
        }
        return null;
    }

    private JsonObject structureOf(String guid) {
        for (JsonObject structure : structures.values()) {
            if (find(structure, guid) != null) {
                return structure;
            }
        }
        return null;
    }

    private List<JsonObject> devicesOfLine(String lineGuid) {
        List<JsonObject> devices = new ArrayList<>();
        JsonObject structure = structureOf(lineGuid);
        for (JsonElement space : structure.getAsJsonArray("spaces")) {
            for (JsonElement d : space.getAsJsonObject().getAsJsonArray("devices")) {
                JsonObject line = d.getAsJsonObject().getAsJsonObject("line");
                if (line != null && lineGuid.equals(string(line, "guid"))) {
                    devices.add(d.getAsJsonObject());
                }
            }
        }
        return devices;
    }

    /** Depth-first search of the stored tree for an object with this guid (references hold no more than a guid). */
    private static JsonObject find(JsonObject node, String guid) {
        if (guid == null) {
            return null;
        }
        if (guid.equals(string(node, "guid")) && node.size() > 1) {
            return node;
        }
        for (Map.Entry<String, JsonElement> e : node.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) {
                JsonObject found = find(v.getAsJsonObject(), guid);
                if (found != null) {
                    return found;
                }
            } else if (v.isJsonArray()) {
                for (JsonElement item : v.getAsJsonArray()) {
                    if (item.isJsonObject()) {
                        JsonObject found = find(item.getAsJsonObject(), guid);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject parentOf(JsonObject node, String guid) {
        for (Map.Entry<String, JsonElement> e : node.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    if (item.isJsonObject()) {
                        if (guid.equals(string(item.getAsJsonObject(), "guid"))) {
                            return node;
                        }
                        JsonObject found = parentOf(item.getAsJsonObject(), guid);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean removeById(JsonArray array, String guid) {
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            JsonElement item = it.next();
            if (item.isJsonObject() && (guid.equals(string(item.getAsJsonObject(), "guid"))
                    || guid.equals(string(item.getAsJsonObject(), "id")))) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static void removeByKey(JsonArray array, String key) {
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            if (key.equals(string(it.next().getAsJsonObject(), "key"))) {
                it.remove();
            }
        }
    }

    private static void reorder(JsonArray items, JsonArray order) {
        List<JsonElement> sorted = new ArrayList<>();
        for (JsonElement guid : order) {
            for (JsonElement item : items) {
                if (guid.getAsString().equals(string(item.getAsJsonObject(), "guid"))) {
                    sorted.add(item);
                }
            }
        }
        for (JsonElement item : items) {
            if (!sorted.contains(item)) {
                sorted.add(item);
            }
        }
        // Set in place, so a reader on another thread never sees the list empty.
        for (int i = 0; i < items.size(); i++) {
            items.set(i, sorted.get(i));
        }
    }

    /** [guid, …] or [{guid}, …] → [{guid}, …] */
    private static JsonArray guids(JsonElement list) {
        JsonArray out = new JsonArray();
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject ref = new JsonObject();
                ref.add("guid", e.isJsonObject() ? e.getAsJsonObject().get("guid") : e);
                out.add(ref);
            }
        }
        return out;
    }

    private static String string(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && !v.isJsonNull() && v.getAsBoolean();
    }

    private static JsonElement parse(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return new JsonPrimitive(body);
        }
    }

    private static String request(JsonElement in) {
        return in.isJsonPrimitive() ? in.getAsString() : in.toString();
    }

    private static String newGuid() {
        return UUID.randomUUID().toString();
    }

    private MockResponse ok(JsonElement body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json")
                .setBody(gson.toJson(body));
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code).setBody("{}");
    }
}
