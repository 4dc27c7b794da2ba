package be.obteren.presales;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;

import be.obteren.presales.adobe.io.jwt.utils.core.JWTServiceConfigImpl;
import standin.AemHost;
import standin.StandInServers;

/**
 * Wires the bundle as the host stand-in does: the stand-in servers on a free port, the endpoint
 * properties and the shipped JWT configuration pointed at them, and the components activated from
 * their SCR descriptors on a repository loaded with stubs/content.json. One for all tests.
 */
public abstract class HostTest {

    protected static final StandInServers servers;
    protected static final AemHost host;

    static {
        try {
            servers = new StandInServers(0, "stubs/interaction-offers.json");
            for (String property : new String[] {"adobe.io.url", "adobe.campaign.url", "adobe.interaction.url"}) {
                System.setProperty(property, servers.baseUrl());
            }
            Map<String, Map<String, Object>> configs = AemHost.loadConfigs("stubs/config");
            configs.get(JWTServiceConfigImpl.class.getName()).put(JWTServiceConfigImpl.JWT_ENDPOINT, servers.baseUrl() + "/ims/exchange/jwt");
            host = new AemHost(configs, "stubs/content.json");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected static MockSlingHttpServletResponse request(String method, String path, String query, String body) throws Exception {
        MockSlingHttpServletResponse response = host.service(method, path, query, body.getBytes(StandardCharsets.UTF_8), "application/json");
        assertEquals(200, response.getStatus());
        return response;
    }

    protected static JSONObject get(String path, String query) throws Exception {
        return new JSONObject(request("GET", path, query, "").getOutputAsString());
    }

    protected static JSONObject post(String path, String query, String body) throws Exception {
        return new JSONObject(request("POST", path, query, body).getOutputAsString());
    }

    private static int unique;

    /** A value no other test uses, for emails, CRM ids and tags. */
    protected static synchronized String unique(String prefix) {
        return prefix + (++unique);
    }

    /** The profiles the Campaign Standard stand-in holds with that field value. */
    protected static List<JSONObject> storedProfiles(String field, String value) {
        List<JSONObject> profiles = new ArrayList<>();
        for (JSONObject profile : servers.campaignStandard.records("profileAndServicesExt/profile")) {
            if (profile.optString(field).equals(value)) {
                profiles.add(profile);
            }
        }
        return profiles;
    }

    /** The last message-center event recorded by the Campaign Standard stand-in under that event id. */
    protected static JSONObject lastEvent(String eventId) {
        List<JSONObject> events = servers.campaignStandard.records("[^/]+/" + eventId);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}
