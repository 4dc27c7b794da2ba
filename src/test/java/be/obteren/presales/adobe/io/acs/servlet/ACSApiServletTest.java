/*
 * Posts to and gets from the /services/api/acs/ servlet paths, and checks each answer against the
 * profile, service and link records that servers.campaignStandard holds, read directly through
 * storedProfiles, records and lastEvent. Emails, CRM ids, labels and tags come from unique, so
 * records left by earlier tests never match a lookup. The helpers build the request bodies: a full
 * profile, a service whose name is its lowercased label, and a form that nests the identity under
 * the profile. A missing record is reported with status 200 and a result text; only an endpoint on
 * another host raises ServletException.
 */
package be.obteren.presales.adobe.io.acs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.servlet.ServletException;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

import be.obteren.presales.HostTest;

public class ACSApiServletTest extends HostTest {

    private static final String ACS = "/services/api/acs/";

    /**
     * Creates a profile with a CRM id and a musical preference of jazz, and returns the server's
     * answer. Later tests reuse its PKey, href and cusInterestlink href.
     */
    private static JSONObject createProfile(String email, String crmId) throws Exception {
        return post(ACS + "createprofile", null, new JSONObject().put("email", email).put("firstName", "Ann")
                .put("lastName", "Peeters").put("cusCrmid", crmId).put("cusMusicalPreference", "jazz").toString());
    }

    private static JSONObject createService(String label) throws Exception {
        return post(ACS + "createservice", null, new JSONObject().put("label", label).put("name", label.toLowerCase()).toString());
    }

    /**
     * The lab machine label and email sit under data.profile.identity, one level deeper than in a
     * plain profile form.
     */
    private static String labForm(String label, String email) throws Exception {
        JSONObject identity = new JSONObject().put("cusLabmachinelabel", label).put("email", email);
        return new JSONObject().put("afData", new JSONObject().put("afBoundData", new JSONObject().put("data",
                new JSONObject().put("profile", new JSONObject().put("identity", identity))))).toString();
    }

    @Test
    public void createProfileStoresIt() throws Exception {
        String email = unique("create") + "@example.com";
        JSONObject answer = post(ACS + "createprofile", null, new JSONObject().put("email", email).put("firstName", "Zoë").toString());
        assertEquals(email, answer.getString("email"));
        // The answer's PKey is the key the server stored. The first name keeps its accented letter
        // through both the stored record and the read by email.
        assertEquals(answer.getString("PKey"), storedProfiles("email", email).get(0).getString("PKey"));
        assertEquals("Zoë", storedProfiles("email", email).get(0).getString("firstName"));
        assertEquals("Zoë", get(ACS + "profileByEmail", "email=" + email).getJSONArray("content").getJSONObject(0).getString("firstName"));
    }

    @Test
    public void createOrUpdateByEmailCreatesOnceThenUpdates() throws Exception {
        String email = unique("upsert") + "@example.com";
        JSONObject created = post(ACS + "createpupdaterofile", null, new JSONObject().put("email", email).put("firstName", "Ann").toString());
        JSONObject updated = post(ACS + "createpupdaterofile", null, new JSONObject().put("email", email).put("firstName", "Anna").toString());
        // Both calls with the same email reach one profile. The second keeps the PKey and only
        // changes the first name, so exactly one record matches.
        assertEquals(created.getString("PKey"), updated.getString("PKey"));
        assertEquals(1, storedProfiles("email", email).size());
        assertEquals("Anna", storedProfiles("email", email).get(0).getString("firstName"));
    }

    @Test
    public void updateProfileMergesByPKey() throws Exception {
        String email = unique("update") + "@example.com";
        String pkey = createProfile(email, unique("crm")).getString("PKey");
        // Only mobilePhone is sent in profilePayload. The firstName stored by createProfile must
        // survive, which shows the update merges rather than replaces.
        post(ACS + "updateprofile", null, "{\"profileKey\":\"" + pkey + "\",\"profilePayload\":{\"mobilePhone\":\"0470\"}}");
        JSONObject stored = storedProfiles("email", email).get(0);
        assertEquals("0470", stored.getString("mobilePhone"));
        assertEquals("Ann", stored.getString("firstName"));
    }

    @Test
    public void updateByCrmIdMergesOrAnswersNoDataFound() throws Exception {
        String crmId = unique("crm");
        createProfile(unique("bycrm") + "@example.com", crmId);
        post(ACS + "updateprofileusingcrmid", null, "{\"cusCrmid\":\"" + crmId + "\",\"postalCode\":\"9000\"}");
        assertEquals("9000", storedProfiles("cusCrmid", crmId).get(0).getString("postalCode"));

        // An unknown CRM id still answers 200, with a result text that starts with that id, and it
        // creates no profile.
        JSONObject answer = post(ACS + "updateprofileusingcrmid", null, "{\"cusCrmid\":\"unknown-crm\",\"postalCode\":\"1000\"}");
        assertTrue(answer.getString("result").startsWith("no data found for crmId =>unknown-crm"));
        assertTrue(storedProfiles("cusCrmid", "unknown-crm").isEmpty());
    }

    @Test
    public void createOrUpdateByLabMachineLabel() throws Exception {
        String label = unique("LAB");
        // Keyed on the lab machine label: the second form updates the email of the profile the
        // first one created, and the label lookup counts exactly one.
        JSONObject created = post(ACS + "createpupdaterofilebylabmachinelabel", null, labForm(label, "first@example.com"));
        JSONObject updated = post(ACS + "createpupdaterofilebylabmachinelabel", null, labForm(label, "second@example.com"));
        assertEquals(created.getString("PKey"), updated.getString("PKey"));
        assertEquals("second@example.com", storedProfiles("cusLabmachinelabel", label).get(0).getString("email"));
        assertEquals(1, get(ACS + "profileByLabmachinelabel", "labmachinelabel=" + label).getJSONObject("count").getInt("value"));
    }

    @Test
    public void subscribeProfileToServiceOnceAndOnlyWhenBothExist() throws Exception {
        String email = unique("sub") + "@example.com";
        String label = unique("Newsletter");
        createProfile(email, unique("crm"));
        JSONObject service = createService(label);

        // Both the email and the service label go in the query string, and the body is empty.
        String query = "email=" + email + "&service=" + label;
        JSONObject subscription = post(ACS + "subscribeProfileToService", query, "");
        assertEquals(email, subscription.getJSONObject("subscriber").getString("email"));
        assertEquals(service.getString("PKey"), subscription.getJSONObject("service").getString("PKey"));
        // A repeat subscription answers already subscribed with the email and adds no second
        // subscription, so the service text lookup counts one.
        assertEquals("already subscribed : " + email, post(ACS + "subscribeProfileToService", query, "").getString("result"));
        assertEquals(1, get(ACS + "serviceByText/subscriptions", "text=" + label).getJSONObject("count").getInt("value"));
        // Each missing side gives its own result text, naming the value that matched nothing.
        assertEquals("no profile matching email : nobody@example.com",
                post(ACS + "subscribeProfileToService", "email=nobody@example.com&service=" + label, "").getString("result"));
        assertEquals("no service matching serviceLabel : NoSuchService",
                post(ACS + "subscribeProfileToService", "email=" + email + "&service=NoSuchService", "").getString("result"));
    }

    @Test
    public void interestsAreRecordedAndPublishedToMatchingProfiles() throws Exception {
        String tag = unique("bonds");
        String email = unique("interested") + "@example.com";
        // The profile's interest link href is passed as pkey. The created interest links back to
        // the profile href, which is that href without the /cusInterestlink suffix.
        String interestHref = createProfile(email, unique("crm")).getJSONObject("cusInterestlink").getString("href");
        // A second profile with no interest, so the published event has to pick the interested
        // one.
        createProfile(unique("other") + "@example.com", unique("crm"));
        JSONObject interest = post(ACS + "createinterest", "pkey=" + interestHref,
                new JSONObject().put("service", tag).put("instrument", "equity").put("entity", "BE").toString());
        assertEquals(interestHref.replace("/cusInterestlink", ""), interest.getJSONObject("link").getString("href"));

        // The tag is unique, so the lookup by service and instrument finds exactly the one
        // interest created above.
        JSONArray byTags = get(ACS + "interest/byTags", "service=" + tag + "&instrument=equity&title=x").getJSONArray("content");
        assertEquals(1, byTags.length());
        // The count is at least one, since interests from other tests are counted too.
        assertTrue(get(ACS + "interest", null).getJSONObject("count").getInt("value") >= 1);

        // The HTML body becomes ctx.content and the title query value becomes ctx.title of the
        // event sent to the matching profile's email.
        post(ACS + "interest/publishForInterests", "title=Rates&service=" + tag + "&instrument=equity&entity=BE", "<p>Rates up</p>");
        JSONObject event = lastEvent("EVTEuroclear_Transactional_Message");
        assertEquals(email, event.getString("email"));
        assertEquals("Rates", event.getJSONObject("ctx").getString("title"));
        assertEquals("<p>Rates up</p>", event.getJSONObject("ctx").getString("content"));
    }

    @Test
    public void updateOfferInsertsThenUpdatesTheProfilesOffer() throws Exception {
        String crmId = unique("crm");
        createProfile(unique("offer") + "@example.com", crmId);
        // The second offer update for the same CRM id keeps the PKey and merges: doel is replaced,
        // while oppervlakte from the first call stays.
        JSONObject inserted = post(ACS + "updateoffer", "crmid=" + crmId, "{\"doel\":\"rent\",\"oppervlakte\":\"80\"}");
        JSONObject updated = post(ACS + "updateoffer", "crmid=" + crmId, "{\"doel\":\"own\"}");
        assertEquals(inserted.getString("PKey"), updated.getString("PKey"));

        JSONArray offers = get(ACS + "offers", "crmid=" + crmId).getJSONArray("content");
        assertEquals(1, offers.length());
        assertEquals("own", offers.getJSONObject(0).getString("doel"));
        assertEquals("80", offers.getJSONObject(0).getString("oppervlakte"));

        // The forms prefill carries the CRM id, but it leaves out cusMusicalPreference from the
        // profile and offerId from the offer.
        JSONObject prefill = get(ACS + "aemformsprofile", "crmid=" + crmId).getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data");
        assertEquals(crmId, prefill.getJSONObject("profile").getString("cusCrmid"));
        assertFalse(prefill.getJSONObject("profile").has("cusMusicalPreference"));
        assertEquals("own", prefill.getJSONObject("offer").getString("doel"));
        assertFalse(prefill.getJSONObject("offer").has("offerId"));
    }

    @Test
    public void buyAndTicketAreRecordedOnTheProfile() throws Exception {
        String crmId = unique("crm");
        JSONObject profile = createProfile(unique("buyer") + "@example.com", crmId);
        // The buy finds its profile through customerId equal to the CRM id, and is stored under
        // that profile's PKey in the cusBbf_buyerbffProfileLink records.
        JSONObject buy = post(ACS + "createbuy", null, "{\"customerId\":\"" + crmId + "\",\"product\":\"boots\"}");
        assertEquals(profile.getString("href"), buy.getJSONObject("link").getString("href"));
        assertEquals("boots", servers.campaignStandard.records("profileAndServicesExt/profile/" + profile.getString("PKey")
                + "/cusBbf_buyerbffProfileLink").get(0).getString("product"));

        // nbrOfTickets stays a number. One ticket record is linked, and the profile's musical
        // preference is left as created.
        JSONObject ticket = post(ACS + "registerTicket", "crmid=" + crmId, "{\"nbrOfTickets\":2,\"show\":\"Evening\"}");
        assertEquals(2, ticket.getInt("nbrOfTickets"));
        assertEquals(1, servers.campaignStandard.records("profileAndServicesExt/profile/" + profile.getString("PKey")
                + "/cusTtsTicketsttsProfileLink").size());
        assertEquals("jazz", storedProfiles("cusCrmid", crmId).get(0).getString("cusMusicalPreference"));
    }

    @Test
    public void messageCenterEventIsSent() throws Exception {
        JSONObject answer = post(ACS + "mc", null, "{\"mcEvent\":\"EVTServletTest\",\"mcPayload\":{\"email\":\"mc@example.com\",\"ctx\":{\"code\":\"42\"}}}");
        // The event answer is pending, and the ctx from mcPayload reaches the recorded event
        // unchanged.
        assertEquals("pending", answer.getString("status"));
        assertEquals("42", lastEvent("EVTServletTest").getJSONObject("ctx").getString("code"));
    }

    @Test
    public void profileReads() throws Exception {
        String email = unique("read") + "@example.com";
        String crmId = unique("crm");
        createProfile(email, crmId);
        assertEquals(crmId, get(ACS + "profileByEmail", "email=" + email).getJSONArray("content").getJSONObject(0).getString("cusCrmid"));
        assertEquals(email, get(ACS + "profileByCrmId", "crmid=" + crmId).getJSONArray("content").getJSONObject(0).getString("email"));
        // allprofiles counts every stored profile, so its count equals the record count at that
        // moment.
        assertEquals(servers.campaignStandard.records("profileAndServicesExt/profile").size(),
                get(ACS + "allprofiles", null).getJSONObject("count").getInt("value"));
        JSONArray condensed = get(ACS + "allprofilescondensed", null).getJSONArray("profiles");
        // The newest profile is last in the condensed list. Its customerId is the CRM id, and
        // profiel is empty because it was never set.
        JSONObject last = condensed.getJSONObject(condensed.length() - 1);
        assertEquals(crmId, last.getString("customerId"));
        assertEquals("", last.getString("profiel"));
    }

    @Test
    public void serviceReads() throws Exception {
        String label = unique("Service");
        String pkey = createService(label).getString("PKey");
        assertEquals(label, get(ACS + "serviceById", "id=" + pkey).getString("label"));
        assertEquals(pkey, get(ACS + "serviceByText", "text=" + label).getJSONArray("content").getJSONObject(0).getString("PKey"));
        // services likewise counts every stored service record.
        assertEquals(servers.campaignStandard.records("profileAndServices/service").size(),
                get(ACS + "services", null).getJSONObject("count").getInt("value"));
    }

    @Test
    public void draftMailSendsTheSavedFormsLink() throws Exception {
        // draft1 is looked up in the repository content. The event goes to the email stored with
        // that draft and carries the draft id in ctx.
        assertEquals("success", get("/services/api/draft/mail", "draftId=draft1").getString("status"));
        JSONObject event = lastEvent("EVTSenfFormsDraftLink");
        assertEquals("ann.peeters@example.com", event.getString("email"));
        assertEquals("draft1", event.getJSONObject("ctx").getString("draftId"));
    }

    @Test
    public void endpointOutsideAdobeIOIsRefused() {
        // A pkey URL on any host other than the configured base URL is refused with a
        // ServletException that names that base.
        ServletException refused = assertThrows(ServletException.class, () -> post(ACS + "createinterest",
                "pkey=http://foreign.example/demotenant/campaign/profileAndServicesExt/profile/@1/cusInterestlink", "{}"));
        assertTrue(refused.getMessage().contains("Endpoint is not located on " + servers.baseUrl()));
    }
}
