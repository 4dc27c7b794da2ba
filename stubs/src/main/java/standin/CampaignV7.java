/*
 * Stand-in for Adobe Campaign v7: the JSSP pages this bundle posts to (recipients upserted by
 * customerId, other submissions recorded) and Interaction (offers per environment and space from a
 * data file, SOAP Propose and UpdateStatus, and the interaction server's URL answer), kept in memory.
 */
package standin;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;

public class CampaignV7 {

    private static final String ACCEPTED = "3";
    private static final String REJECTED = "5";

    private final JSONObject offers;
    /** Recipients by customerId. */
    public final Map<String, JSONObject> recipients = new LinkedHashMap<>();
    /** What each recording JSSP page was sent, by page name. */
    public final Map<String, List<JSONObject>> recorded = new LinkedHashMap<>();
    /** Propositions by id: targetId, offerId and status. */
    public final Map<String, JSONObject> propositions = new LinkedHashMap<>();

    CampaignV7(String offersFile) throws Exception {
        offers = new JSONObject(new String(Files.readAllBytes(Paths.get(offersFile)), StandardCharsets.UTF_8));
    }

    synchronized void handle(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = StandInServers.query(ex.getRequestURI().getRawQuery());
        String page = path.substring(path.lastIndexOf('/') + 1);
        String[] parts = path.split("/");
        if (path.equals("/jssp/cus/mmeAEMFormsProfileSubmit.jssp")) {
            json(ex, submitProfile(new JSONObject(body), query.get("signal")));
        } else if (path.equals("/jssp/cus/mmeGetProfileByCustomerId.jssp")) {
            JSONObject recipient = recipients.get(query.get("customerId"));
            if (recipient == null) {
                json(ex, new JSONObject().put("error", "no recipient with customerId " + query.get("customerId")));
            } else {
                JSONObject answer = new JSONObject();
                for (String field : new String[] {"recipientId", "customerId", "firstName", "lastName", "email", "mobile"}) {
                    answer.put(field, recipient.optString(field));
                }
                json(ex, answer);
            }
        } else if (path.matches("/jssp/cus/mme(AEMFormsContestSubmit|AEMFormsTriggerAction|MC)\\.jssp")) {
            JSONObject entry = new JSONObject().put("signal", query.containsKey("signal") ? query.get("signal") : "");
            entry.put("payload", new JSONObject(body));
            recorded.computeIfAbsent(page, p -> new ArrayList<>()).add(entry);
            json(ex, new JSONObject().put("status", "recorded").put("page", page).put("count", recorded.get(page).size()));
        } else if (path.equals("/interaction/") && query.containsKey("crmid")) {
            // The interaction server: one line that assigns the URL of the offer proposed to the customer.
            JSONObject proposition = propose(query.get("oe"), query.get("spc"), query.get("crmid"));
            StandInServers.send(ex, 200, "text/javascript",
                    "var url = \"" + (proposition == null ? "" : proposition.getString("url")) + "\";\n");
        } else if (parts.length == 4 && parts[1].equals("interaction") && ex.getRequestMethod().equals("POST")) {
            soap(ex, parts[2], parts[3], body);
        } else {
            StandInServers.send(ex, 404, "application/json", "{\"error\":\"no such page : " + path + "\"}");
        }
    }

    // Upserts afData.afBoundData.data.profile by customerId; a recipientId is given at first insert.
    private JSONObject submitProfile(JSONObject formData, String signal) throws Exception {
        JSONObject profile = formData.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data").getJSONObject("profile");
        String customerId = profile.getString("customerId");
        JSONObject recipient = recipients.get(customerId);
        if (recipient == null) {
            recipient = new JSONObject().put("recipientId", String.valueOf(recipients.size() + 1));
            recipients.put(customerId, recipient);
        }
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            String key = keys.next();
            recipient.put(key, profile.get(key));
        }
        return new JSONObject().put("status", "ok").put("signal", signal)
                .put("recipientId", recipient.getString("recipientId")).put("customerId", customerId);
    }

    private void soap(HttpExchange ex, String environment, String space, String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        String answer;
        if (request.getElementsByTagNameNS("*", "UpdateStatus").getLength() > 0) {
            String id = text(request, "proposition");
            String status = text(request, "status");
            JSONObject proposition = propositions.get(id);
            if (proposition == null || !(status.equals(ACCEPTED) || status.equals(REJECTED))) {
                StandInServers.send(ex, 500, "text/xml", fault("unknown proposition " + id + " or status " + status));
                return;
            }
            proposition.put("status", status);
            answer = "<UpdateStatusResponse xmlns=\"urn:nms:interaction\"/>";
        } else if (request.getElementsByTagNameNS("*", "Propose").getLength() > 0) {
            JSONObject proposition = propose(environment, space, text(request, "targetId"));
            StringBuilder xml = new StringBuilder("<ProposeResponse xmlns=\"urn:nms:interaction\"><propositions>");
            if (proposition != null) {
                xml.append("<proposition id=\"").append(proposition.getString("id")).append("\" offer-id=\"")
                        .append(proposition.getString("offerId")).append("\" rank=\"1\" weight=\"")
                        .append(proposition.get("weight")).append("\"><view><title>").append(escape(proposition.getString("title")))
                        .append("</title><htmlSource>").append(escape(proposition.getString("htmlSource")))
                        .append("</htmlSource><trackedUrls>\n  <url>").append(escape(proposition.getString("url")))
                        .append("</url>\n</trackedUrls></view></proposition>");
            }
            answer = xml.append("</propositions></ProposeResponse>").toString();
        } else {
            StandInServers.send(ex, 500, "text/xml", fault("unknown SOAP call"));
            return;
        }
        StandInServers.send(ex, 200, "text/xml", envelope(answer));
    }

    // The heaviest offer of the space that the target has not accepted or rejected, as a new proposition.
    private JSONObject propose(String environment, String space, String targetId) throws Exception {
        JSONArray spaceOffers = offers.has(environment) ? offers.getJSONObject(environment).optJSONArray(space) : null;
        JSONObject best = null;
        for (int i = 0; spaceOffers != null && i < spaceOffers.length(); i++) {
            JSONObject offer = spaceOffers.getJSONObject(i);
            if (!isDecided(targetId, offer.getString("id")) && (best == null || offer.getInt("weight") > best.getInt("weight"))) {
                best = offer;
            }
        }
        if (best == null) {
            return null;
        }
        String id = String.valueOf(propositions.size() + 1);
        propositions.put(id, new JSONObject().put("targetId", targetId).put("offerId", best.getString("id")).put("status", "1"));
        return new JSONObject(best.toString()).put("id", id).put("offerId", best.getString("id"));
    }

    private boolean isDecided(String targetId, String offerId) throws Exception {
        for (JSONObject proposition : propositions.values()) {
            if (proposition.getString("targetId").equals(targetId) && proposition.getString("offerId").equals(offerId)
                    && !proposition.getString("status").equals("1")) {
                return true;
            }
        }
        return false;
    }

    private static String text(Document document, String localName) {
        return document.getElementsByTagNameNS("*", localName).getLength() == 0 ? ""
                : document.getElementsByTagNameNS("*", localName).item(0).getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String fault(String message) {
        return envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></SOAP-ENV:Fault>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, JSONObject answer) throws Exception {
        StandInServers.send(ex, 200, "application/json", answer.toString());
    }
}
