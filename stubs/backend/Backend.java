// Stand-in for the app's backend server: the endpoints. Every answer is computed from the
// in-memory state (accounts, tokens, registrations, photos, feedback, ...) and the operator data
// seeded from seed.json, with the methods, paths, fields and JSON names the app uses. Errors go
// out in the app's envelope {"Success":false,"Code":..,"Message":..}. Signatures are not checked.
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.Raw;
import backend.BackendServer.Req;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Answers the app's API calls from the seed JSON and from in-memory accounts, tokens, photos and
 * feedback. The constructor parses the seed, indexes each trip, guest and restaurant document by
 * kind and Id for the "~/files/" URLs, then fills the route table. dispatch serves ping, files and
 * web pages first, then drops the version segment and matches the rest case-insensitively, taking
 * {name} segments as parameters. It authenticates by the route's Auth level, raises any held -40
 * message, and runs the handler. A path that matches only under another method gives 405,
 * otherwise 404. One nextId counter numbers accounts, photos, selections, surveys, recipients,
 * registrations and feedback.
 */
final class Backend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Codes the app reacts to (-1 deregister with photos, -2 account exists, -21, -40, -91/-92, 10) and our own. */
    static final int HAS_UPDATES = -1, EXISTS = -2, INVALID = -3, NOT_FOUND = -4,
            NOT_REGISTERED = -6, CLOSED = -21, MESSAGE = -40, EXPIRED = -91, BAD_TOKEN = -92, ALREADY_COMPLETE = 10;
    /** A social login whose holder's email has an account that the login isn't joined to yet. */
    static final int SOCIAL_EXISTS = 2;
    /** A refused sign-in: the login page shows it itself, and the app's error broadcast leaves 1 and 2 to their pages. */
    static final int BAD_LOGIN = 1;
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Seed keys of a trip that are served by their own endpoints, not inside the Trip object. */
    private static final Set<String> TRIP_INTERNAL = Set.of("GPSDeviceId", "Status", "Features", "Route", "CruiseInfos",
            "DayPlanners", "Offers", "Activities", "ActivitySelection", "Surveys");
    /** Each document kind's list (in a trip, guest or restaurant) and the key its MD5 goes under. */
    private static final Map<String, String> MD5_KEY = Map.of("tripinfo", "MD5Hash", "dayplanner", "MD5Hash",
            "guestdoc", "MD5Hash", "foodmenu", "Md5Hash", "offer", "MD5");

    enum Auth { NONE, REQUIRED, OPTIONAL }

    interface Handler { Object handle(Req r); }

    record Route(String method, String[] segments, Auth auth, Handler handler) {}

    record Token(String value, String secret, Account account, String platform, Instant expires) {}

    static final class Account {
        final String id;
        String key, email, password, firstName, lastName;
        boolean disabled;
        /** The id (in Messages) of the message the operator answers this account's next call with (-40). */
        String heldMessage;
        JsonObject deletion;
        final JsonObject status;
        final Set<String> trips = new LinkedHashSet<>(), confirmed = new HashSet<>(), viewed = new HashSet<>(), waivers = new HashSet<>();
        /** bookings: trip id -> {BookingId, GuestId, Cabin}; notes: notification id -> its state for this account. */
        final Map<String, JsonObject> bookings = new HashMap<>(), emails = new LinkedHashMap<>(), notes = new HashMap<>(),
                surveys = new HashMap<>(), selections = new HashMap<>();
        final Map<String, String> devices = new LinkedHashMap<>();
        final List<JsonObject> offerEmails = new ArrayList<>();
        int verificationEmails;

        Account(String id, JsonObject defaults) {
            this.id = id;
            this.status = defaults.deepCopy();
        }
    }

    static final class Photo {
        final int id;
        final Account owner;
        final String tripId;
        final JsonObject rec;
        String md5;
        byte[][] chunks;
        byte[] image;
        boolean deleted;

        Photo(int id, Account owner, String tripId, JsonObject rec) {
            this.id = id;
            this.owner = owner;
            this.tripId = tripId;
            this.rec = rec;
        }
    }

    final JsonObject seed;
    long tokenLifetime;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    /** What the social network reports about a social access token's holder (email), and the logins joined to email accounts. */
    final Map<String, String> socialEmails = new HashMap<>();
    private final Map<String, Account> socialLinks = new HashMap<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    private final Map<String, JsonObject> docs = new HashMap<>();
    private final Map<String, byte[]> fileCache = new HashMap<>();
    private int nextId = 1000;

    Backend(Path seedFile) throws IOException {
        seed = JsonParser.parseString(java.nio.file.Files.readString(seedFile)).getAsJsonObject();
        tokenLifetime = seed.has("TokenLifetimeSeconds") ? seed.get("TokenLifetimeSeconds").getAsLong() : 3600;
        objects(arr(seed, "Trips")).forEach(t -> {
            index("tripinfo", arr(t, "CruiseInfos"));
            index("dayplanner", arr(t, "DayPlanners"));
            index("offer", arr(t, "Offers"));
        });
        objects(arr(seed, "Bookings")).flatMap(b -> objects(arr(b, "Guests"))).forEach(g -> index("guestdoc", arr(g, "Documents")));
        objects(arr(seed, "Ships")).flatMap(s -> objects(arr(s, "Restaurants"))).forEach(r -> index("foodmenu", arr(r, "Menus")));
        routes();
    }

    private void index(String kind, JsonArray list) {
        objects(list).forEach(d -> docs.put(kind + "/" + str(d, "Id"), d));
    }

    // ---------------------------------------------------------------- the endpoints

    private void routes() {
        // Account and session
        open("POST", "Account/Login", this::login);
        open("POST", "Account/Register", r -> {
            String email = r.need("Username").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, INVALID, "Please enter a valid email address.");
            if (r.need("Password").length() < 6) throw new ApiError(400, INVALID, "The password must have at least 6 characters.");
            if (accounts.containsKey(email.toLowerCase())) throw new ApiError(409, EXISTS, "An account with this email address already exists.");
            Account a = newAccount(email.toLowerCase(), email, r.get("FirstName"), r.get("LastName"));
            a.password = r.get("Password");
            return issue(a, r.get("Platform"));
        });
        open("POST", "Account/Refresh", r -> {
            Token old = tokens.remove(r.need("Access_Token"));
            // Not -91/-92: the app answers those by refreshing, so a refused refresh would start another one.
            if (old == null || old.account().disabled) throw new ApiError(401, INVALID, "The access token cannot be refreshed.");
            return issue(old.account(), old.platform());
        });
        open("GET", "Account/ForgotPassword", r -> o("url", "~/web/forgot-password.html"));
        on("POST", "Account/Profile", r -> o("FirstName", r.account.firstName, "LastName", r.account.lastName, "Email", r.account.email));
        on("POST", "Account/Profile/Update", r -> {
            Account a = r.account;
            String email = r.need("Email").trim();
            Account other = accounts.get(email.toLowerCase());
            if (other != null && other != a) throw new ApiError(409, EXISTS, "This email address is used by another account.");
            if (!email.equalsIgnoreCase(a.email)) {
                accounts.remove(a.key);
                a.key = email.toLowerCase();
                accounts.put(a.key, a);
                a.status.addProperty("EmailVerified", false);
            }
            a.email = email;
            a.firstName = r.need("FirstName");
            a.lastName = r.get("LastName");
            return o("Success", true, "Message", "Your profile has been updated.", "Code", 0);
        });
        on("GET", "Account/Status", r -> {
            JsonObject s = r.account.status.deepCopy();
            return merge(s, o("FirstName", r.account.firstName, "Success", true, "Code", "0", "Message", ""));
        });
        on("POST", "Account/TermsRead", r -> {
            r.account.status.addProperty("HasReadTerms", r.flag("read"));
            return null;
        });
        on("POST", "Account/Settings", r -> {
            r.account.status.addProperty("PoiAutoPostingEnabled", r.flag("PoiAutoPostingEnabled"));
            return o("Success", true);
        });
        on("POST", "Account/ResendEmailVerification", r -> {
            boolean verified = bool(r.account.status, "EmailVerified", false);
            if (!verified) r.account.verificationEmails++;
            return o("Success", !verified, "Message", verified ? "Your email address is already verified."
                    : "A verification email has been sent to " + r.account.email + ".");
        });
        on("DELETE", "Account/Delete", r -> {
            Account a = r.account;
            boolean permanent = r.flag("Permanent");
            a.deletion = o("Permanent", permanent, "KeepMediaAssets", r.flag("KeepMediaAssets"), "Reason", r.get("Reason"),
                    "Comment", r.get("Comment"), "Date", STAMP.format(Instant.now()));
            tokens.values().removeIf(t -> t.account() == a);
            if (permanent) {
                accounts.remove(a.key);
                if (!r.flag("KeepMediaAssets")) photos.values().removeIf(p -> p.owner == a);
            } else {
                a.disabled = true;
            }
            return o("Success", true, "Message", permanent ? "Your account has been deleted." : "Your account has been archived.", "Code", "0");
        });
        open("GET", "message/startup", r -> or(obj(seed, "StartupMessages").get(r.need("os")), new JsonObject()));
        open("GET", "message/accountdeletion", r -> obj(seed, "AccountDeletionMessage"));
        open("GET", "message/{id}", r -> required(obj(seed, "Messages").get(r.get("id")), "Message"));

        // App content
        open("GET", "Features", r -> merge(obj(seed, "FeaturesContent").deepCopy(), o("ConnectionPingUrl", "~/ping.html")));
        open("GET", "About", r -> seed.get("ApiVersion"));
        open("GET", "questionanswers", r -> {
            if (!"array".equals(r.get("format"))) throw new ApiError(400, INVALID, "Only format=array is supported.");
            return o("Data", arr(seed, "Faqs"));
        });

        // Cruise discovery and registration
        open("GET", "operator/list", r -> arr(seed, "CruiseLines"));
        on("GET", "GPSDevice/List", r -> list(objects(arr(seed, "Ships"))
                .filter(s -> r.need("operatorId").equalsIgnoreCase(str(s, "OperatorId"))).map(this::ship)));
        on("GET", "trip/List", r -> list(objects(arr(seed, "Trips"))
                .filter(t -> r.need("gpsId").equalsIgnoreCase(str(t, "GPSDeviceId"))).map(t -> o("Id", str(t, "Id"),
                        "Name", str(t, "Name"), "Description", str(t, "Description"), "Code", str(t, "Code"),
                        "StartDate", str(t, "StartDate"), "Days", days(t)))));
        on("GET", "Trip/Registered", r -> list(r.account.trips.stream().map(id -> tripJson(trip(id), false))));
        on("POST", "trip/registerbooking", this::registerBooking);
        on("POST", "trip/{tripId}/register", r -> {
            JsonObject t = trip(r.get("tripId"));
            r.account.trips.add(str(t, "Id"));
            return o("UserId", r.account.id, "Trip", tripJson(t, r.flag("includeMap")));
        });
        on("POST", "trip/{tripId}/deregister", r -> {
            String id = registered(r, r.get("tripId"));
            if (photos.values().stream().anyMatch(p -> p.owner == r.account && p.tripId.equals(id) && !p.deleted)) {
                throw new ApiError(400, HAS_UPDATES, "This trip has photos. Delete them before removing the trip.");
            }
            r.account.trips.remove(id);
            r.account.bookings.remove(id);
            r.account.confirmed.remove(id);
            return o("Success", true);
        });
        on("POST", "trip/{tripId}/confirm", r -> {
            r.account.confirmed.add(registered(r, r.get("tripId")));
            return o("Success", true);
        });
        on("GET", "trip/{tripId}", r -> tripJson(trip(r.get("tripId")), r.flag("includeMap")));
        on("GET", "trip/{tripId}/status", r -> {
            JsonObject t = trip(r.get("tripId"));
            return merge(obj(t, "Status").deepCopy(), o("LastModified", str(t, "LastModified")));
        });
        on("GET", "trip/{tripId}/Features", r -> activeNow(obj(trip(r.get("tripId")), "Features").deepCopy()));
        on("GET", "trip/{tripId}/location", r -> {
            JsonArray route = arr(trip(r.get("tripId")), "Route");
            if (route.isEmpty()) throw new ApiError(404, NOT_FOUND, "This trip has no route.");
            return point(route.get(Math.max(0, reached(trip(r.get("tripId")), route.size()))));
        });
        on("GET", "trip/{tripId}/locations", r -> {
            JsonObject t = trip(r.get("tripId"));
            JsonArray route = arr(t, "Route");
            int reached = reached(t, route.size());
            return o("type", "FeatureCollection", "features", list(StreamSupport.stream(route.spliterator(), false)
                    .limit(reached + 1L).map(this::point)));
        });
        on("POST", "trip/{tripId}/booking", r -> bookingData(r.account, registered(r, r.get("tripId"))));
        on("POST", "trip/{tripId}/setcabin", r -> {
            String tripId = registered(r, r.get("tripId"));
            r.account.bookings.computeIfAbsent(tripId, k -> new JsonObject()).addProperty("Cabin", r.need("cabin"));
            return o("Success", true, "Cabin", r.get("cabin"));
        });
        on("POST", "trip/{tripId}/setguest", r -> {
            JsonObject link = r.account.bookings.get(registered(r, r.get("tripId")));
            if (link == null || !link.has("BookingId")) throw new ApiError(400, NOT_FOUND, "No booking is linked to this trip.");
            JsonObject booking = find(arr(seed, "Bookings"), "Id", str(link, "BookingId"));
            required(find(arr(booking, "Guests"), "Id", r.need("guestId")), "Guest");
            link.addProperty("GuestId", r.get("guestId"));
            return o("Success", true);
        });

        // Map, weather, excursions
        on("GET", "weather/get", r -> {
            trip(r.need("tid"));
            r.num("day");
            JsonArray forecast = arr(obj(seed, "Weather"), r.need("poi"));
            if (forecast.isEmpty()) return o("Type", 0, "Error", "No forecast is available for this port.");
            return o("Type", 1, "Day", forecast.get(0), "Data", forecast);
        });
        on("GET", "poi/maps", r -> list(objects(arr(obj(seed, "PoiMaps"), r.need("id"))).map(m ->
                merge(m.deepCopy(), o("MD5", Media.md5(media(str(m, "Path"))))))));
        on("GET", "activity/list", r -> {
            String tripId = str(trip(r.need("tripId")), "Id");
            Integer day = r.get("day") == null ? null : r.num("day");
            return list(objects(arr(trip(tripId), "Activities"))
                    .filter(x -> r.get("poiId") == null || r.get("poiId").equals(str(x, "POIId")))
                    .filter(x -> day == null || String.valueOf(day).equals(str(x, "Day")))
                    .map(x -> {
                        long guests = selected(r.account, tripId).filter(i -> str(x, "Id").equals(str(i, "id")))
                                .mapToLong(i -> arr(i, "guestIds").size()).sum();
                        return merge(x.deepCopy(), o("Registered", guests > 0,
                                "RegisteredDetails", guests > 0 ? "Registered for " + guests + " guest(s)" : ""));
                    }));
        });
        on("GET", "activity/selectionstatus", r -> {
            String tripId = str(trip(r.need("tripId")), "Id");
            JsonObject config = obj(trip(tripId), "ActivitySelection");
            JsonObject link = r.account.bookings.get(tripId);
            boolean allowed = bool(config, "Allowed", false) && link != null && link.has("BookingId");
            return o("Allowed", allowed, "StatusMessage", str(config, allowed ? "StatusMessage" : "NotAllowedMessage"),
                    "Success", true, "Message", "", "Code", "0");
        });
        on("GET", "activity/registrationstatus", r -> {
            JsonObject last = r.account.selections.get(str(trip(r.need("tripId")), "Id"));
            return last == null ? new JsonObject() : o("LastModified", str(last, "LastModified"), "LastTimestamp", str(last, "LastTimestamp"));
        });
        on("GET", "activity/registrations", r -> {
            String tripId = str(trip(r.need("tripId")), "Id");
            JsonObject last = r.account.selections.get(tripId);
            if (last == null) return new JsonArray();
            List<JsonObject> items = selected(r.account, tripId).toList();
            return list(java.util.stream.IntStream.range(0, items.size()).mapToObj(n -> {
                JsonObject i = items.get(n);
                return o("Id", str(last, "Id") + "-" + n, "ActivityId", str(i, "id"),
                    "POIId", str(i, "poiId"), "ItineraryDay", i.get("day"), "Date", str(i, "date"), "GuestIds", arr(i, "guestIds"),
                        "Cabin", str(obj(last, "Request"), "cabin"), "Pace", str(i, "pace"), "Paces", obj(i, "paces"));
            }));
        });
        on("GET", "activity/acceptedstatus", r -> {
            String tripId = str(trip(r.need("tripId")), "Id");
            String key = String.valueOf(r.num("activityKey")), guestId = r.need("guestId"), date = r.need("date");
            JsonObject activity = required(find(arr(trip(tripId), "Activities"), "Key", key), "Excursion");
            boolean accepted = selected(r.account, tripId).anyMatch(i -> str(activity, "Id").equals(str(i, "id"))
                    && r.need("poiId").equals(str(i, "poiId")) && String.valueOf(str(i, "date")).startsWith(date)
                    && arr(i, "guestIds").contains(new JsonPrimitive(guestId)) && bool(i, "accepted", false))
                    || r.account.waivers.contains(tripId + "|" + str(activity, "WaiverTypeKey") + "|" + guestId);
            return o("Accepted", accepted);
        });
        on("POST", "activity/register", r -> {
            JsonObject request = json(r);
            String tripId = registered(r, str(request, "tripId"));
            for (JsonObject item : objects(arr(request, "items")).toList()) {
                JsonObject activity = find(arr(trip(tripId), "Activities"), "Id", str(item, "id"));
                if (activity == null) throw new ApiError(400, INVALID, "Unknown excursion " + str(item, "id") + ".");
                String cutoff = str(activity, "CutoffUtc");
                if (cutoff != null && Instant.now().isAfter(instant(cutoff))) {
                    return o("Success", false, "Message", "Selections for " + str(activity, "Name") + " closed on " + cutoff + ".", "Code", "-3");
                }
            }
            String id = "AR" + nextId++;
            r.account.selections.put(tripId, o("Id", id, "Request", request.deepCopy(), "LastModified", STAMP.format(Instant.now()),
                    "LastTimestamp", str(request, "timeStamp")));
            return o("Id", id, "Success", true, "Message", "Your excursion selections have been saved.", "Code", "0");
        });

        // Waivers (the "id" of waiver/{id} and waiver/accepted is the trip id; waiver/{type} has no clientId)
        on("GET", "waiver/list", r -> {
            String tripId = str(trip(r.need("tripId")), "Id");
            return list(objects(arr(seed, "Waivers"))
                    .filter(w -> !w.has("TripIds") || arr(w, "TripIds").contains(new JsonPrimitive(tripId)))
                    .filter(w -> r.get("type") == null || r.get("type").equals(str(w, "Type")))
                    .filter(w -> !r.flag("active") || bool(w, "Active", true))
                    .filter(w -> !r.flag("published") || bool(w, "Published", true))
                    .map(w -> merge(waiver(w), o("Accepted", r.account.waivers.stream()
                            .anyMatch(k -> k.startsWith(tripId + "|" + str(w, "Type") + "|"))))));
        });
        on("POST", "waiver/accepted", r -> {
            r.account.waivers.add(registered(r, r.need("id")) + "|" + r.num("type") + "|" + r.need("clientId"));
            return o("Success", true, "Message", "Thank you, the waiver has been accepted.");
        });
        on("GET", "waiver/{id}", r -> r.get("clientId") != null
                ? o("Accepted", r.account.waivers.contains(str(trip(r.get("id")), "Id") + "|" + r.num("type") + "|" + r.get("clientId")))
                : waiver(required(objects(arr(seed, "Waivers")).filter(w -> r.get("id").equals(str(w, "Type")))
                        .reduce((a, b) -> b).orElse(null), "Waiver")));

        // Documents
        on("GET", "trip/{tripId}/tripinfos", r -> docList(r.account, "tripinfo", arr(trip(r.get("tripId")), "CruiseInfos")));
        on("GET", "trip/{tripId}/tripinfo/{id}", r -> download(r, "tripinfo", arr(trip(r.get("tripId")), "CruiseInfos"), r.get("id")));
        on("GET", "trip/{tripId}/dayplanners", r -> docList(r.account, "dayplanner", arr(trip(r.get("tripId")), "DayPlanners")));
        on("GET", "trip/{tripId}/dayplanner/{dailyId}", r -> download(r, "dayplanner", arr(trip(r.get("tripId")), "DayPlanners"), r.get("dailyId")));
        on("GET", "guestdocument/list/{tid}", r -> o("Items", docList(r.account, "guestdoc", guestDocs(r))));
        on("GET", "guestdocument/{tid}/{id}", r -> download(r, "guestdoc", guestDocs(r), r.get("id")));
        on("GET", "diningmenu/restaurants", r -> list(objects(arr(find(arr(seed, "Ships"), "Id", r.need("id")), "Restaurants"))
                .map(x -> o("Id", str(x, "Id"), "GPSDeviceId", r.get("id"), "Name", str(x, "Name")))));
        on("POST", "diningmenu/foodmenus", r -> {
            JsonArray menus = arr(restaurant(r.need("id")), "Menus");
            JsonArray day = list(objects(menus).filter(m -> String.valueOf(str(m, "Date")).startsWith(r.need("date"))));
            return list(objects(docList(r.account, "foodmenu", day)).map(m -> merge(m, o("RestaurantId", r.get("id")))));
        });
        on("GET", "diningmenu/{rid}/foodmenu/{id}", r -> download(r, "foodmenu", arr(restaurant(r.get("rid")), "Menus"), r.get("id")));
        on("GET", "leadgen/offers", r -> o("Items", docList(r.account, "offer", arr(trip(r.need("tripId")), "Offers"))));
        on("GET", "leadgen/offer/attachment/{id}", r -> download(r, "offer",
                list(objects(arr(seed, "Trips")).flatMap(t -> objects(arr(t, "Offers")))), r.get("id")));
        on("POST", "leadgen/offer/sendofferemail", r -> {
            String tripId = registered(r, r.need("TripId"));
            JsonObject offer = required(find(arr(trip(tripId), "Offers"), "Id", r.need("OfferId")), "Offer");
            r.account.offerEmails.add(o("OfferId", str(offer, "Id"), "TripId", tripId, "To", r.account.email, "Date", STAMP.format(Instant.now())));
            return o("Success", true, "Message", "The offer has been emailed to " + r.account.email + ".", "Code", "0");
        });

        // Surveys
        on("POST", "survey/submit", r -> {
            JsonObject request = json(r);
            String tripId = registered(r, str(request, "tripId"));
            JsonObject survey = survey(tripId, str(request, "surveyId"));
            JsonObject answers = new JsonObject();
            objects(arr(request, "items")).forEach(i -> answers.addProperty(str(i, "itemId"), str(i, "value")));
            JsonArray errors = list(objects(arr(survey, "Items"))
                    .filter(i -> bool(i, "Mandatory", false) && str(i, "Type") != null && str(i, "Type").matches("[5-9]|1[0-4]"))
                    .filter(i -> str(answers, str(i, "Id")) == null || str(answers, str(i, "Id")).isBlank())
                    .map(i -> o("ItemId", Integer.parseInt(str(i, "Id")), "Error", "Please answer this question.")));
            if (!errors.isEmpty()) return o("Success", false, "Error", "Some required questions are not answered.", "ValidationErrors", errors);
            r.account.surveys.put(tripId + "/" + str(survey, "Id"), answers);
            return o("Id", "SR" + nextId++, "Success", true);
        });
        on("GET", "survey/{id}", r -> {
            String tripId = str(trip(r.need("tripId")), "Id");
            JsonObject survey = survey(tripId, r.get("id")).deepCopy();
            JsonObject answers = r.account.surveys.get(tripId + "/" + str(survey, "Id"));
            objects(arr(survey, "Items")).forEach(i -> objects(arr(i, "SelectOptions")).forEach(opt -> opt.addProperty("Selected",
                    answers != null && str(answers, str(i, "Id")) != null
                            && Arrays.asList(str(answers, str(i, "Id")).split(",")).contains(str(opt, "Value")))));
            return merge(survey, o("Completed", answers != null, "IsCompleted", answers != null));
        });
        on("GET", "survey/{id}/status", r -> {
            String tripId = str(trip(r.need("tripId")), "Id");
            JsonObject survey = survey(tripId, r.get("id"));
            return o("Id", str(survey, "Id"), "Version", survey.get("Version"), "SurveyId", str(survey, "SurveyId"),
                    "Completed", r.account.surveys.containsKey(tripId + "/" + str(survey, "Id")), "CompletedMessage", survey.get("CompletedMessage"));
        });

        // Postcard recipients
        on("GET", "SocialEmail/List", r -> list(r.account.emails.values().stream()));
        on("POST", "SocialEmail/Add", r -> {
            String email = r.need("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, INVALID, "Please enter a valid email address.");
            if (r.account.emails.values().stream().anyMatch(e -> email.equalsIgnoreCase(str(e, "Email")))) {
                throw new ApiError(409, EXISTS, "This email address is already in your list.");
            }
            JsonObject recipient = o("Id", "E" + nextId++, "Email", email, "Subscribed", true);
            r.account.emails.put(str(recipient, "Id"), recipient);
            return o("Email", recipient);
        });
        on("DELETE", "SocialEmail/{id}/Delete", r -> {
            required(r.account.emails.remove(r.get("id")), "Recipient");
            return o("Success", true);
        });

        // Notifications
        on("GET", "notifications/list", r -> o("Items", list(notifications(r.account)
                .filter(n -> r.flag("archived") == bool(note(r.account, n), "Archived", false))
                .filter(n -> "true".equalsIgnoreCase(r.get("all")) || !bool(note(r.account, n), "Viewed", false))
                .map(n -> merge(n.deepCopy(), o("Viewed", bool(note(r.account, n), "Viewed", false),
                        "Acknowledged", bool(note(r.account, n), "Acknowledged", false)))))));
        on("POST", "notifications/register", r -> {
            String handle = r.need("Handle");
            String id = r.account.devices.entrySet().stream().filter(e -> e.getValue().equals(handle)).map(Map.Entry::getKey)
                    .findFirst().orElse("REG" + nextId++);
            r.account.devices.put(id, handle);
            return o("RegistrationId", id, "Success", true, "Message", "Registered for notifications.", "Retry", false);
        });
        on("POST", "notifications/update", r -> {
            boolean known = r.account.devices.containsKey(r.need("id"));
            return o("RegistrationId", r.get("id"), "Success", known, "Message", known ? "The registration is current." : "Unknown registration.", "Retry", !known);
        });
        on("POST", "notifications/viewed", r -> {
            JsonObject n = required(notifications(r.account).filter(x -> r.need("id").equals(str(x, "Id"))).findFirst().orElse(null), "Notification");
            note(r.account, n).addProperty("Viewed", true);
            if (r.flag("acknowledged")) note(r.account, n).addProperty("Acknowledged", true);
            return o("Success", true);
        });
        on("POST", "notifications/archive", r -> {
            List<JsonObject> viewed = notifications(r.account).map(n -> note(r.account, n))
                    .filter(s -> bool(s, "Viewed", false) && !bool(s, "Archived", false)).toList();
            viewed.forEach(s -> s.addProperty("Archived", true));
            return o("Success", true, "Archived", viewed.size());
        });

        // Photos (trip updates)
        on("GET", "tripupdate/list", r -> list(photos.values().stream().filter(p -> p.tripId.equals(r.need("tripId")))
                .filter(p -> visible(p, r.account)).map(p -> view(p, r.account))));
        on("GET", "tripupdate/deleted", r -> list(photos.values().stream()
                .filter(p -> p.owner == r.account && p.deleted && p.tripId.equals(r.need("tripId"))).map(p -> p.id)));
        on("GET", "tripupdate/syncstatus", r -> photos.values().stream()
                .filter(p -> p.owner == r.account && !p.deleted && r.need("id").equals(str(p.rec, "SyncId"))).findFirst()
                .map(p -> o("Success", true, "ImageSuccess", p.image != null, "Record", view(p, r.account)))
                .orElse(o("Success", false, "ImageSuccess", false)));
        on("POST", "tripupdate/postchunkstart", r -> {
            Photo p = photos.values().stream().filter(x -> x.owner == r.account && !x.deleted && r.need("SyncId").equals(str(x.rec, "SyncId")))
                    .findFirst().orElseGet(() -> newPhoto(r, r.need("TripId")));
            p.md5 = r.need("ImageHashMD5");
            return o("Id", p.id, "Message", "", "Code", "1", "Lat", p.rec.get("Lat"), "Lon", p.rec.get("Lon"), "Record", view(p, r.account));
        });
        on("POST", "tripupdate/postchunk", r -> {
            Photo p = ownPhoto(r, r.num("Id"));
            int index = r.num("ChunkIndex"), total = r.num("TotalChunks");
            byte[] data = r.files.get("file");
            if (p.image != null) throw new ApiError(400, ALREADY_COMPLETE, "This photo is already complete.");
            if (data == null || index < 0 || index >= total) throw new ApiError(400, INVALID, "A chunk file with a valid index is required.");
            if (!Media.md5(data).equalsIgnoreCase(r.need("ChunkHashMD5"))) throw new ApiError(400, INVALID, "Chunk " + index + " does not match its hash.");
            if (p.chunks == null || p.chunks.length != total) p.chunks = new byte[total][];
            p.chunks[index] = data;
            boolean complete = Arrays.stream(p.chunks).allMatch(Objects::nonNull);
            if (complete) {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                for (byte[] chunk : p.chunks) image.writeBytes(chunk);
                p.chunks = null;
                if (p.md5 != null && !p.md5.equalsIgnoreCase(Media.md5(image.toByteArray()))) {
                    throw new ApiError(400, INVALID, "The photo does not match its hash; send it again.");
                }
                p.image = image.toByteArray();
                p.rec.addProperty("Pending", false);
            }
            return o("Id", p.id, "Success", true, "Completed", complete);
        });
        on("POST", "tripupdate/post", r -> {
            byte[] file = r.files.get("file");
            if (file == null) throw new ApiError(400, INVALID, "A photo file is required.");
            Photo p = newPhoto(r, r.need("TripId"));
            p.image = file;
            p.rec.addProperty("Pending", false);
            return o("Id", p.id, "Message", "", "Code", 0, "Success", true);
        });
        on("GET", "tripupdate/{id}", r -> {
            Photo p = photos.get(r.num("id"));
            if (p == null || !visible(p, r.account)) throw new ApiError(404, NOT_FOUND, "Photo not found.");
            return view(p, r.account);
        });
        on("POST", "tripupdate/{id}/edit", r -> {
            Photo p = ownPhoto(r, r.num("id"));
            for (String key : List.of("Message", "ShortMessage", "EmailIds", "Platforms")) {
                if (r.get(key) != null) p.rec.addProperty(key, r.get(key));
            }
            for (String key : List.of("Visible", "AllowCompanyMarketing", "AllowGroupAlbum")) {
                if (r.get(key) != null) p.rec.addProperty(key, r.flag(key));
            }
            return o("Success", true);
        });
        on("DELETE", "tripupdate/{id}/delete", r -> {
            ownPhoto(r, r.num("id")).deleted = true;
            return o("Success", true);
        });
        on("GET", "emailtemplate/{id}", r -> required(find(arr(seed, "EmailTemplates"), "Id", r.get("id")), "Email template"));
        on("GET", "emailtemplate/{id}/status", r -> {
            JsonObject t = required(find(arr(seed, "EmailTemplates"), "Id", r.get("id")), "Email template");
            return o("Id", str(t, "Id"), "LastModified", str(t, "LastModified"));
        });

        // Feedback: taken with the current token, an expired one, or none
        add("POST", "Feedback/Submit", Auth.OPTIONAL, r -> {
            String syncId = "FB" + nextId++;
            feedback.add(o("SyncId", syncId, "Account", r.account == null ? null : r.account.id, "TripId", r.get("TripId"),
                    "Feedback", r.get("Feedback"), "Type", r.num("Type"), "Rating", r.num("Rating"), "Auto", r.flag("Auto"),
                    "AllowDiagnosticLogs", r.flag("AllowDiagnosticLogs"), "Date", STAMP.format(Instant.now()), "Logs", new JsonArray()));
            return o("Success", true, "Message", "Thank you for your feedback.", "SyncId", syncId);
        });
        add("POST", "Feedback/Log", Auth.OPTIONAL, r -> {
            JsonObject entry = feedback.stream().filter(f -> Objects.equals(str(f, "SyncId"), r.get("SyncId"))).findFirst().orElseGet(() -> {
                JsonObject f = o("SyncId", r.get("SyncId"), "Account", r.account == null ? null : r.account.id,
                        "TripId", r.get("TripId"), "Logs", new JsonArray());
                feedback.add(f);
                return f;
            });
            arr(entry, "Logs").add(r.need("Log"));
            return o("Success", true, "Message", "Log received.", "SyncId", r.get("SyncId"));
        });
    }

    private Object login(Req r) {
        String platform = or(r.get("Platform"), "ct");
        Account a;
        if ("fb".equalsIgnoreCase(platform)) {
            // The social token cannot be checked here; it names the account, and a new one opens one.
            String key = "fb:" + r.need("access_token");
            Account holder = accounts.get(or(socialEmails.get(r.get("access_token")), "").toLowerCase());
            if (holder != null && !socialLinks.containsKey(key)) {
                if (!r.flag("AddToExistingAccount")) throw new ApiError(409, SOCIAL_EXISTS, "An account with this email address already exists.");
                socialLinks.put(key, holder);
            }
            a = socialLinks.containsKey(key) ? socialLinks.get(key) : accounts.containsKey(key) ? accounts.get(key) : newAccount(key, null, "Guest", "");
        } else {
            a = accounts.get(r.need("Username").trim().toLowerCase());
            if (a == null || a.password == null || !a.password.equals(r.need("Password"))) {
                throw new ApiError(401, BAD_LOGIN, "The email address or password is incorrect.");
            }
        }
        held(a);
        if (a.disabled) throw new ApiError(403, CLOSED, "Account has been disabled");
        return issue(a, platform);
    }

    /** Drops every token of the account (its sessions revoked); its calls are refused from then on (-92). */
    void revokeTokens(String email) {
        Account a = required(accounts.get(email.toLowerCase()), "Account");
        tokens.values().removeIf(t -> t.account() == a);
    }

    /** Answers the account's next call with -40 and the id of the seeded message the app fetches (message/{id}). */
    void holdWithMessage(String email, String messageId) {
        required(obj(seed, "Messages").get(messageId), "Message");
        required(accounts.get(email.toLowerCase()), "Account").heldMessage = messageId;
    }

    private void held(Account a) {
        if (a == null || a.heldMessage == null) return;
        String id = a.heldMessage;
        a.heldMessage = null;
        throw new ApiError(400, MESSAGE, str(obj(obj(seed, "Messages"), id), "Message"), id);
    }

    JsonObject accountStatus(String email) {
        return required(accounts.get(email.toLowerCase()), "Account").status;
    }

    private Account newAccount(String key, String email, String firstName, String lastName) {
        Account a = new Account("U" + nextId++, obj(seed, "AccountDefaults"));
        a.key = key;
        a.email = email;
        a.firstName = firstName;
        a.lastName = lastName;
        accounts.put(key, a);
        return a;
    }

    private JsonObject issue(Account a, String platform) {
        Instant expires = Instant.now().plusSeconds(tokenLifetime);
        Token t = new Token(random(), random(), a, or(platform, "ct"), expires);
        tokens.put(t.value(), t);
        return o("Token", t.value(), "Token_Type", "bearer", "Expires_In", (double) tokenLifetime, "Expiry", EXPIRY.format(expires),
                "Proof_Secret", t.secret(), "Platform", t.platform(), "Uid", a.id);
    }

    private Object registerBooking(Req r) {
        String bookingId = r.need("bookingid"), lastName = r.need("lastname").trim();
        JsonObject b = find(arr(seed, "Bookings"), "Id", bookingId);
        JsonArray guests = arr(b, "Guests");
        boolean known = b != null && (lastName.equalsIgnoreCase(str(b, "LastName"))
                || objects(guests).anyMatch(g -> lastName.equalsIgnoreCase(str(g, "LastName"))));
        // The app shows Message when Guests is empty, so an unknown booking is answered this way.
        if (!known) return o("Guests", new JsonArray(), "Message", o("Title", "Booking not found",
                "Message", "We could not find booking " + bookingId + " for the last name " + lastName + ". Please check both and try again."));
        String tripId = str(b, "TripId");
        JsonObject booking = o("Id", str(b, "Id"), "TripId", tripId, "Cabin", str(b, "Cabin"), "LastName", str(b, "LastName"));
        JsonArray guestList = list(objects(guests).map(g -> guest(g, lastName)));
        String guestId = r.get("guestId");
        if (guestId == null) {
            return o("Guests", guestList, "Message", o("Title", "Booking found", "Message", "Please select your name."), "Booking", booking);
        }
        JsonObject guest = required(find(guests, "Id", guestId), "Guest");
        trip(tripId);
        r.account.trips.add(tripId);
        r.account.bookings.put(tripId, o("BookingId", str(b, "Id"), "GuestId", guestId, "Cabin", str(b, "Cabin")));
        merge(booking, o("guestId", guestId, "Guest", guest(guest, lastName)));
        return o("Guests", guestList, "Message", o("Title", "Booking added", "Message", "Your cruise has been added."), "Booking", booking);
    }

    private JsonObject bookingData(Account a, String tripId) {
        JsonObject link = a.bookings.get(tripId);
        if (link == null || !link.has("BookingId")) return o("Valid", false, "Message", "No booking is linked to this trip.");
        JsonObject b = find(arr(seed, "Bookings"), "Id", str(link, "BookingId"));
        JsonObject guest = find(arr(b, "Guests"), "Id", str(link, "GuestId"));
        return o("Valid", true, "Message", "", "Guests", list(objects(arr(b, "Guests")).map(g -> guest(g, str(b, "LastName")))),
                "Booking", o("Id", str(b, "Id"), "TripId", tripId, "Cabin", str(link, "Cabin"), "LastName", str(b, "LastName"),
                        "guestId", str(link, "GuestId"), "Guest", guest == null ? null : guest(guest, str(b, "LastName"))));
    }

    private JsonObject guest(JsonObject g, String lastName) {
        return o("Id", str(g, "Id"), "Name", str(g, "Name"), "Match", lastName.equalsIgnoreCase(str(g, "LastName")),
                "DoBRequired", bool(g, "DoBRequired", false), "DateOfBirth", str(g, "DateOfBirth"),
                "NoMatchMessage", o("Title", "Name does not match", "Message", "The last name you entered is not this guest's. Continue anyway?"));
    }

    private JsonArray guestDocs(Req r) {
        JsonObject link = r.account.bookings.get(registered(r, r.get("tid")));
        if (link == null || !link.has("GuestId")) return new JsonArray();
        JsonObject guest = find(arr(find(arr(seed, "Bookings"), "Id", str(link, "BookingId")), "Guests"), "Id", str(link, "GuestId"));
        return arr(guest, "Documents");
    }

    private JsonObject restaurant(String id) {
        return required(objects(arr(seed, "Ships")).flatMap(s -> objects(arr(s, "Restaurants")))
                .filter(x -> id.equals(str(x, "Id"))).findFirst().orElse(null), "Restaurant");
    }

    private JsonObject survey(String tripId, String id) {
        return required(objects(arr(trip(tripId), "Surveys")).filter(s -> id != null && (id.equals(str(s, "Id")) || id.equals(str(s, "SurveyId"))))
                .findFirst().orElse(null), "Survey");
    }

    private Stream<JsonObject> selected(Account a, String tripId) {
        JsonObject last = a.selections.get(tripId);
        return last == null ? Stream.empty() : objects(arr(obj(last, "Request"), "items"));
    }

    private Stream<JsonObject> notifications(Account a) {
        return objects(arr(seed, "Notifications")).filter(n -> str(n, "TripId") == null || a.trips.contains(str(n, "TripId")));
    }

    private JsonObject note(Account a, JsonObject n) {
        return a.notes.computeIfAbsent(str(n, "Id"), k -> new JsonObject());
    }

    private Photo newPhoto(Req r, String tripId) {
        String id = registered(r, tripId);
        if ("false".equalsIgnoreCase(str(trip(id), "CanSendTripUpdates"))) throw new ApiError(400, CLOSED, "Photos can no longer be added to this trip.");
        int photoId = nextId++;
        String image = "~/files/photo/" + photoId + ".jpg";
        JsonObject rec = o("Id", photoId, "TripId", id, "Message", or(r.get("Message"), ""), "ShortMessage", or(r.get("ShortMessage"), ""),
                "Image", image, "ShareLink", image, "Lat", r.dbl("Lat"), "Lon", r.dbl("Lon"), "Platforms", r.get("Platforms"),
                "Timestamp", r.get("Timestamp"), "ImageTimestamp", r.get("ImageTimestamp"), "SyncId", r.get("SyncId"),
                "Visible", r.get("Visible") == null || r.flag("Visible"), "IsCollage", r.flag("IsCollage"), "EmailIds", or(r.get("EmailIds"), ""),
                "AllowShareLink", r.flag("AllowShareLink"), "AllowCompanyMarketing", r.flag("AllowCompanyMarketing"),
                "AllowGroupAlbum", r.flag("AllowGroupAlbum"), "ImageExif", r.get("ImageExif"), "SentDate", STAMP.format(Instant.now()),
                "Pending", true, "Reactions", 0, "IsReacted", false);
        Photo p = new Photo(photoId, r.account, id, rec);
        photos.put(photoId, p);
        return p;
    }

    private Photo ownPhoto(Req r, int id) {
        Photo p = photos.get(id);
        if (p == null || p.owner != r.account || p.deleted) throw new ApiError(404, NOT_FOUND, "Photo not found.");
        return p;
    }

    /** Own photos, and finished visible group-album photos of a trip the account is on. */
    private boolean visible(Photo p, Account a) {
        return !p.deleted && (p.owner == a || (p.image != null && bool(p.rec, "AllowGroupAlbum", false)
                && bool(p.rec, "Visible", true) && a.trips.contains(p.tripId)));
    }

    private JsonObject view(Photo p, Account a) {
        return merge(p.rec.deepCopy(), o("IsOwnUpdate", p.owner == a));
    }

    // ---------------------------------------------------------------- trips, documents, files

    private JsonObject trip(String id) {
        return required(find(arr(seed, "Trips"), "Id", id), "Trip");
    }

    /** The trip's id as seeded, when the account has registered it. */
    private String registered(Req r, String tripId) {
        String id = str(trip(tripId), "Id");
        if (!r.account.trips.contains(id)) throw new ApiError(403, NOT_REGISTERED, "This trip is not registered to your account.");
        return id;
    }

    private JsonObject tripJson(JsonObject t, boolean includeMap) {
        JsonObject out = new JsonObject();
        t.entrySet().stream().filter(e -> !TRIP_INTERNAL.contains(e.getKey()) && (includeMap || !e.getKey().equals("Map")))
                .forEach(e -> out.add(e.getKey(), e.getValue().deepCopy()));
        JsonObject ship = find(arr(seed, "Ships"), "Id", str(t, "GPSDeviceId"));
        if (ship != null) out.add("GPSDevice", ship(ship));
        return out;
    }

    private JsonObject ship(JsonObject s) {
        JsonObject out = s.deepCopy();
        out.remove("Restaurants");
        return out;
    }

    private long days(JsonObject t) {
        return java.time.temporal.ChronoUnit.DAYS.between(instant(str(t, "StartDate")).atZone(ZoneOffset.UTC).toLocalDate(),
                instant(str(t, "EndDate")).atZone(ZoneOffset.UTC).toLocalDate()) + 1;
    }

    /** Index of the last route point reached by now, spread evenly over the trip; -1 before it starts. */
    private int reached(JsonObject t, int points) {
        long start = instant(str(t, "StartDate")).toEpochMilli(), end = instant(str(t, "EndDate")).toEpochMilli();
        long now = Instant.now().toEpochMilli();
        if (now < start || points == 0) return -1;
        return (int) Math.min(points - 1, (points - 1) * (now - start) / Math.max(1, end - start));
    }

    private JsonObject point(JsonElement lonLat) {
        return o("type", "Feature", "geometry", o("type", "Point", "coordinates", lonLat));
    }

    /** Features with an ActiveStartUtc/ActiveEndUtc window are Active only inside it. */
    private JsonObject activeNow(JsonObject features) {
        features.entrySet().stream().flatMap(e -> e.getValue().isJsonArray() ? objects(e.getValue().getAsJsonArray())
                : e.getValue().isJsonObject() ? Stream.of(e.getValue().getAsJsonObject()) : Stream.empty()).forEach(f -> {
            String from = str(f, "ActiveStartUtc"), to = str(f, "ActiveEndUtc");
            if (from != null || to != null) f.addProperty("Active", (from == null || Instant.now().isAfter(instant(from)))
                    && (to == null || Instant.now().isBefore(instant(to))));
        });
        return features;
    }

    private JsonObject waiver(JsonObject w) {
        JsonObject out = w.deepCopy();
        List.of("TripIds", "Active", "Published").forEach(out::remove);
        return out;
    }

    private JsonArray docList(Account a, String kind, JsonArray list) {
        return list(objects(list).map(d -> {
            JsonObject out = d.deepCopy();
            out.remove("Text");
            // A seeded Url (an offer's web page) is kept; otherwise the document's file.
            if (!d.has("Url")) out.addProperty("Url", "~/files/" + kind + "/" + str(d, "Id") + ".pdf");
            out.addProperty(MD5_KEY.get(kind), Media.md5(pdf(kind, d)));
            if (kind.equals("tripinfo")) out.addProperty("Viewed", a.viewed.contains(kind + "/" + str(d, "Id")));
            return out;
        }));
    }

    private Raw download(Req r, String kind, JsonArray list, String id) {
        JsonObject doc = find(list, "Id", id);
        if (doc == null) throw new ApiError(404, NOT_FOUND, "Not Found");
        r.account.viewed.add(kind + "/" + str(doc, "Id"));
        return new Raw("application/pdf", pdf(kind, doc));
    }

    private byte[] pdf(String kind, JsonObject doc) {
        String title = or(str(doc, "Title"), str(doc, "Name")), text = or(str(doc, "Text"), str(doc, "Description"));
        // Keyed by the content too, so a document the operator edits is served (and hashed) anew.
        return fileCache.computeIfAbsent(kind + "/" + str(doc, "Id") + "/" + title + "/" + text, k -> Media.pdf(title, text));
    }

    private byte[] media(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        return fileCache.computeIfAbsent("media/" + name, k -> Media.png(name));
    }

    /** Files named in the JSON by "~/files/..." URLs, and the pages under "~/web/"; no token needed. */
    private Raw file(String kind, String name) {
        String id = name.replaceFirst("\\.[a-z]+$", "");
        if (kind.equals("media")) return new Raw("image/png", media(name));
        if (kind.equals("photo")) {
            Photo p = photos.get(Integer.valueOf(id.matches("\\d+") ? id : "-1"));
            if (p == null || p.deleted || p.image == null) throw new ApiError(404, NOT_FOUND, "Not Found");
            return new Raw("image/jpeg", p.image);
        }
        JsonObject doc = docs.get(kind + "/" + id);
        if (doc == null) throw new ApiError(404, NOT_FOUND, "Not Found");
        return new Raw("application/pdf", pdf(kind, doc));
    }

    // ---------------------------------------------------------------- routing

    private void on(String method, String path, Handler h) {
        add(method, path, Auth.REQUIRED, h);
    }

    private void open(String method, String path, Handler h) {
        add(method, path, Auth.NONE, h);
    }

    private void add(String method, String path, Auth auth, Handler h) {
        routes.add(new Route(method, path.split("/"), auth, h));
    }

    /** path is the URL path in segments; API paths start with the version segment (R.string.apiVersion). */
    Object dispatch(Req r, List<String> path) {
        String first = path.get(0);
        if (path.size() == 1 && first.equalsIgnoreCase("ping.html")) return new Raw("text/html", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
        if (path.size() == 3 && first.equals("files")) return file(path.get(1), path.get(2));
        if (path.size() == 2 && first.equals("web")) {
            String page = str(obj(seed, "Pages"), path.get(1));
            if (page == null) throw new ApiError(404, NOT_FOUND, "Not Found");
            return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        List<String> api = path.subList(1, path.size());
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = match(route.segments(), api);
            if (params == null) continue;
            pathKnown = true;
            if (!route.method().equals(r.method)) continue;
            r.p.putAll(params);
            r.account = authenticate(r, route.auth());
            held(r.account);
            return route.handler().handle(r);
        }
        throw pathKnown ? new ApiError(405, INVALID, r.method + " is not allowed here.") : new ApiError(404, NOT_FOUND, "Not Found");
    }

    private static Map<String, String> match(String[] pattern, List<String> path) {
        if (pattern.length != path.size()) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{")) params.put(pattern[i].substring(1, pattern[i].length() - 1), path.get(i));
            else if (!pattern[i].equalsIgnoreCase(path.get(i))) return null;
        }
        return params;
    }

    private Account authenticate(Req r, Auth auth) {
        if (auth == Auth.NONE) return null;
        String header = r.headers.get("Authorization");
        Token token = header == null ? null : tokens.get(header.replaceFirst("(?i)^bearer\\s+", ""));
        if (token == null) {
            if (auth == Auth.OPTIONAL) return null;
            throw new ApiError(401, BAD_TOKEN, "Authorization has been denied for this request.");
        }
        if (auth == Auth.REQUIRED && Instant.now().isAfter(token.expires())) {
            throw new ApiError(401, EXPIRED, "The access token has expired.");
        }
        return token.account();
    }

    // ---------------------------------------------------------------- JSON helpers

    /** An object from key, value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    private static JsonElement el(Object v) {
        if (v instanceof JsonElement e) return e;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Collection<?> c) return list(c.stream());
        return GSON.toJsonTree(v);
    }

    private static JsonArray list(Stream<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(x -> a.add(el(x)));
        return a;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }

    private static Stream<JsonObject> objects(JsonArray a) {
        return StreamSupport.stream(a.spliterator(), false).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key, boolean otherwise) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? otherwise : e.getAsBoolean();
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        return value == null ? null : objects(a).filter(x -> value.equalsIgnoreCase(str(x, key))).findFirst().orElse(null);
    }

    private static JsonObject json(Req r) {
        if (r.json == null) throw new ApiError(400, INVALID, "A JSON body is required.");
        return r.json;
    }

    private static <T> T required(T value, String what) {
        if (value == null) throw new ApiError(404, NOT_FOUND, what + " not found.");
        return value;
    }

    private static <T> T or(T value, T otherwise) {
        return value != null ? value : otherwise;
    }

    /** Seed and request times: "yyyy-MM-ddTHH:mm:ss" in UTC, an optional "Z" or fraction allowed. */
    private static Instant instant(String s) {
        return LocalDateTime.parse(s.replaceFirst("Z$", "")).toInstant(ZoneOffset.UTC);
    }

    private static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
