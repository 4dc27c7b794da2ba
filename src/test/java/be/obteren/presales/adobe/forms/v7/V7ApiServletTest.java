/*
 * Drives the v7 servlet paths through HostTest's get and post, which fail on any status other than
 * 200, and checks the answers against servers.campaignV7. Profiles go in as afData form JSON, and
 * offers are read through /services/offer with a per-test target. The redirect test calls
 * host.service directly so that it can assert a 302.
 */
package be.obteren.presales.adobe.forms.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.Test;

import be.obteren.presales.HostTest;

public class V7ApiServletTest extends HostTest {

    /**
     * Builds afData.afBoundData.data.profile with a fixed last name and an email whose local part
     * is the lowercased first name. Because of this, the second post changes the email too.
     */
    private static String profileForm(String customerId, String firstName) throws Exception {
        JSONObject profile = new JSONObject().put("customerId", customerId).put("firstName", firstName)
                .put("lastName", "Janssens").put("email", firstName.toLowerCase() + "@example.com");
        return new JSONObject().put("afData", new JSONObject().put("afBoundData", new JSONObject().put("data",
                new JSONObject().put("profile", profile)))).toString();
    }

    @Test
    public void submitMakesACustomerIdOnlyWhenEmptyThenReads() throws Exception {
        // An empty customerId asks the servlet to make one. The answer returns it as digits only,
        // along with the signal from the query.
        JSONObject inserted = post("/services/api/v7/aemformssubmit", "signal=sig1", profileForm("", "Jan"));
        String customerId = inserted.getString("customerId");
        assertTrue(customerId.matches("\\d+"));
        assertEquals("sig1", inserted.getString("signal"));

        // Posting again with that id updates the same recipient: customerId and recipientId stay,
        // and only the first name changes.
        JSONObject updated = post("/services/api/v7/aemformssubmit", "signal=sig1", profileForm(customerId, "Zoë"));
        assertEquals(customerId, updated.getString("customerId"));
        assertEquals(inserted.getString("recipientId"), updated.getString("recipientId"));
        assertEquals("Zoë", servers.campaignV7.recipients.get(customerId).getString("firstName"));

        JSONObject profile = get("/services/api/v7/profileByCrmId", "crmid=" + customerId);
        assertEquals("zoë@example.com", profile.getString("email"));
        // A field the form never set is read back as an empty string, not left out.
        assertEquals("", profile.getString("mobile"));
        JSONObject prefill = get("/services/api/v7/liveprefill", "crmid=" + customerId).getJSONObject("afData")
                .getJSONObject("afBoundData").getJSONObject("data").getJSONObject("profile");
        assertEquals("Zoë", prefill.getString("firstName"));
        assertEquals(inserted.getString("recipientId"), prefill.getString("recipientId"));
    }

    @Test
    public void interactionRedirectsToTheProposedOffersUrl() throws Exception {
        // Sends an empty body and no content type. host.service is called directly because request
        // would fail on the 302.
        MockSlingHttpServletResponse response = host.service("GET", "/services/interaction",
                "oe=rt_env&spc=homepage&crmid=" + unique("visitor"), new byte[0], null);
        assertEquals(302, response.getStatus());
        assertEquals("http://localhost:4502/content/offers/savings.html", response.getHeader("Location"));
    }

    @Test
    public void offerIsProposedAndARejectedOfferIsNotProposedAgain() throws Exception {
        // A fresh target keeps offers rejected or accepted in other tests out of this proposal
        // sequence.
        String target = unique("target");
        JSONObject first = get("/services/offer", "oe=rt_env&spc=homepage&t=" + target);
        assertEquals("OF100", first.getString("offer-id"));
        assertEquals("Savings account", first.getString("title"));
        assertEquals("http://localhost:4502/content/offers/savings.html", first.getString("url"));
        String callback = first.getString("interactionCallback");
        assertEquals(servers.baseUrl() + "/interaction/rt_env/homepage", callback);

        // Reject and accept take the proposition id and the callback URL from the answers. The
        // server then holds status 5 for the rejected proposition and 3 for the accepted one.
        request("GET", "/services/offer/reject", "id=" + first.getString("id") + "&c=" + callback, "");
        assertEquals("5", servers.campaignV7.propositions.get(first.getString("id")).getString("status"));
        JSONObject second = get("/services/offer", "oe=rt_env&spc=homepage&t=" + target);
        // With OF100 rejected for this target, the next proposal falls to OF200.
        assertEquals("OF200", second.getString("offer-id"));

        request("GET", "/services/offer/accept", "id=" + second.getString("id") + "&c=" + callback, "");
        assertEquals("3", servers.campaignV7.propositions.get(second.getString("id")).getString("status"));
        // An accepted offer is not proposed again either.
        assertNotEquals("OF200", get("/services/offer", "oe=rt_env&spc=homepage&t=" + target).getString("offer-id"));
    }
}
