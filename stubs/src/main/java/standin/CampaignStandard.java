/*
 * Stand-in for the Adobe I/O Campaign Standard API at /<tenant>/campaign/...: profiles with their
 * linked records, interests, services with subscriptions, and message-center events, kept in memory.
 * Every record is stored under its path; a collection is the path its records hang under.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class CampaignStandard {

    static final String PROFILES = "profileAndServicesExt/profile";
    static final String SERVICES = "profileAndServices/service";
    static final List<String> PROFILE_FIELDS = Arrays.asList("email", "firstName", "lastName", "gender", "mobilePhone",
            "postalCode", "cusCrmid", "cusAgentId", "cusProfiel", "cusMusicalPreference", "cusLabmachinelabel");
    static final List<String> PROFILE_LINKS = Arrays.asList("subscriptions", "cusInterestlink", "cusOfferteprofileLink",
            "cusTtsTicketsttsProfileLink", "cusAccountopeningprofileLink", "cusBbf_buyerbffProfileLink");

    private final Map<String, String> tokens;
    /** Records by path; internal fields start with "_". */
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    private int nextKey = 1000;

    CampaignStandard(Map<String, String> tokens) {
        this.tokens = tokens;
    }

    synchronized void handle(HttpExchange ex, String body) throws Exception {
        String bearer = String.valueOf(ex.getRequestHeaders().getFirst("authorization")).replaceFirst("^Bearer ", "");
        String apiKey = ex.getRequestHeaders().getFirst("x-api-key");
        // The only check is that x-api-key equals the client id stored for the bearer token; here
        // tokens never expire and carry no scope, unlike Adobe I/O access tokens.
        if (apiKey == null || !apiKey.equals(tokens.get(bearer))) {
            StandInServers.send(ex, 401, "application/json", "{\"error\":\"invalid or missing access token or api key\"}");
            return;
        }
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String[] parts = path.split("/");
        Map<String, String> query = StandInServers.query(ex.getRequestURI().getRawQuery());
        String base = StandInServers.base(ex);
        if (parts.length < 5 || !parts[2].equals("campaign")) {
            StandInServers.send(ex, 404, "application/json", "{\"error\":\"no such resource : " + path + "\"}");
            return;
        }
        String campaign = "/" + parts[1] + "/campaign/";
        String rest = path.substring(campaign.length());
        String method = ex.getRequestMethod();
        JSONObject answer = null;
        if (rest.equals(PROFILES + "/byCrmid")) {
            answer = list(base, r -> isIn(r, campaign + PROFILES) && r.optString("cusCrmid").equals(query.get("crmid_parameter")));
        } else if (rest.equals(PROFILES + "/byEmail")) {
            answer = list(base, r -> isIn(r, campaign + PROFILES) && r.optString("email").equals(query.get("email")));
        } else if (rest.equals(PROFILES + "/byLabmachinelabel")) {
            answer = list(base, r -> isIn(r, campaign + PROFILES)
                    && r.optString("cusLabmachinelabel").equals(query.get("labmachinelabel_parameter")));
        } else if (rest.equals(SERVICES + "/byText")) {
            answer = list(base, r -> isIn(r, campaign + SERVICES)
                    && (r.optString("label").equals(query.get("text")) || r.optString("name").equals(query.get("text"))));
        } else if (rest.equals("profileAndServicesExt/cusInterest") || rest.equals("profileAndServicesExt/cusInterest/byTags")) {
            answer = list(base, r -> r.optString("_parent").endsWith("/cusInterestlink")
                    && matches(r, query, "service") && matches(r, query, "instrument") && matches(r, query, "entity"));
        } else if (rest.matches(PROFILES + "/[^/]+/subscriptions") && records.containsKey(parent(path))) {
            if (method.equals("POST")) {
                JSONObject service = records.get(campaign + SERVICES + "/" + new JSONObject(body).getJSONObject("service").getString("PKey"));
                answer = subscribe(base, service, parent(path));
            } else {
                answer = list(base, r -> parent(path).equals(r.optString("_subscriber")));
            }
        } else if (rest.matches(SERVICES + "/[^/]+/subscriptions") && records.containsKey(parent(path)) && method.equals("POST")) {
            answer = subscribe(base, records.get(parent(path)),
                    campaign + PROFILES + "/" + new JSONObject(body).getJSONObject("subscriber").getString("PKey"));
        } else if (isCollection(rest, path)) {
            if (method.equals("POST")) {
                answer = out(base, create(path, new JSONObject(body)));
            } else {
                answer = list(base, r -> isIn(r, path));
            }
        } else if (records.containsKey(path)) {
            JSONObject record = records.get(path);
            // Any method other than PATCH, DELETE included, only returns the record with status
            // 200; the Campaign Standard API deletes the record on DELETE.
            if (method.equals("PATCH")) {
                merge(record, new JSONObject(body));
            }
            answer = out(base, record);
        }
        if (answer == null) {
            StandInServers.send(ex, 404, "application/json", "{\"error\":\"no such resource : " + path + "\"}");
        } else {
            StandInServers.send(ex, 200, "application/json", answer.toString());
        }
    }

    /**
     * The records stored under a collection below /<tenant>/campaign/, given as a regular expression, such as
     * "profileAndServicesExt/profile" or "[^/]+/<eventId>" for the events recorded for an event id.
     */
    public synchronized List<JSONObject> records(String collection) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records.values()) {
            if (record.optString("_parent").matches("/[^/]+/campaign/" + collection)) {
                found.add(record);
            }
        }
        return found;
    }

    // Profiles, services, a profile's links, a service's subscriptions and <messageCenter>/<eventId>.
    private boolean isCollection(String rest, String path) {
        String[] parts = rest.split("/");
        if (rest.equals(PROFILES) || rest.equals(SERVICES)) {
            return true;
        }
        if (parts.length == 4 && records.containsKey(parent(path))) {
            return rest.startsWith(PROFILES + "/") && PROFILE_LINKS.contains(parts[3])
                    || rest.startsWith(SERVICES + "/") && parts[3].equals("subscriptions");
        }
        return parts.length == 2 && !parts[0].startsWith("profileAndServices");
    }

    private JSONObject create(String collection, JSONObject fields) throws Exception {
        JSONObject record = new JSONObject();
        merge(record, fields);
        // Keys here are readable counters such as @1000 and then @1001, where Campaign Standard
        // hands out opaque encoded PKeys.
        String key = "@" + (nextKey++);
        record.put("PKey", key);
        record.put("_parent", collection);
        record.put("_path", collection + "/" + key);
        if (collection.contains("/" + PROFILES + "/")) {
            record.put("_link", parent(collection));
        } else if (!collection.contains("/profileAndServices")) {
            record.put("status", "pending");
        }
        records.put(record.getString("_path"), record);
        return record;
    }

    private JSONObject subscribe(String base, JSONObject service, String profilePath) throws Exception {
        if (service == null || !records.containsKey(profilePath)) {
            return null;
        }
        JSONObject subscription = create(service.getString("_path") + "/subscriptions", new JSONObject());
        subscription.put("_subscriber", profilePath);
        subscription.put("_service", service.getString("_path"));
        return out(base, subscription);
    }

    /**
     * Every match goes into one page, and paging parameters such as _lineCount are ignored, while
     * the Campaign Standard API pages its lists.
     */
    private JSONObject list(String base, Predicate<JSONObject> filter) throws Exception {
        JSONArray content = new JSONArray();
        for (JSONObject record : records.values()) {
            if (filter.test(record)) {
                content.put(out(base, record));
            }
        }
        JSONObject count = new JSONObject();
        count.put("value", content.length());
        JSONObject answer = new JSONObject();
        answer.put("content", content);
        answer.put("count", count);
        return answer;
    }

    /** A record as the API answers it: absolute hrefs, the links it carries, no internal fields. */
    private JSONObject out(String base, JSONObject record) throws Exception {
        JSONObject answer = new JSONObject();
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("_")) {
                answer.put(key, record.get(key));
            }
        }
        String path = record.getString("_path");
        answer.put("href", base + path);
        if (path.matches("/[^/]+/campaign/" + PROFILES + "/[^/]+")) {
            for (String field : PROFILE_FIELDS) {
                answer.put(field, record.optString(field));
            }
            for (String link : PROFILE_LINKS) {
                answer.put(link, new JSONObject().put("href", base + path + "/" + link));
            }
        } else if (path.matches("/[^/]+/campaign/" + SERVICES + "/[^/]+")) {
            answer.put("subscriptions", new JSONObject().put("href", base + path + "/subscriptions"));
        }
        if (record.has("_link")) {
            answer.put("link", new JSONObject().put("href", base + record.getString("_link")));
        }
        if (record.has("_subscriber")) {
            answer.put("service", out(base, records.get(record.getString("_service"))));
            answer.put("subscriber", out(base, records.get(record.getString("_subscriber"))));
        }
        return answer;
    }

    private static void merge(JSONObject record, JSONObject fields) throws Exception {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("_") && !key.equals("PKey") && !key.equals("href")) {
                record.put(key, fields.get(key));
            }
        }
    }

    private static boolean matches(JSONObject record, Map<String, String> query, String tag) {
        String wanted = query.get(tag + "_parameter");
        return wanted == null || wanted.equals(record.optString(tag));
    }

    private static boolean isIn(JSONObject record, String collection) {
        return collection.equals(record.optString("_parent"));
    }

    private static String parent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }
}
