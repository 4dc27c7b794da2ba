/*
 * Calls the ACS request processor from the shared host's registry the way form actions do. It then
 * checks the profiles, linked records and message-center events that servers.campaignStandard
 * recorded. The request-based methods read their parameters through a form loaded once under FORM,
 * whose field nodes map each parameter name to a profile key. The JSON-based methods take afData
 * documents built by formData, and linked reads records under the PKey from the answer of
 * createProfile.
 */
package be.obteren.presales.adobe.io.jwt.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;

import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.mock.sling.loader.ContentLoader;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import be.obteren.presales.HostTest;
import be.obteren.presales.adobe.forms.v7.AdobeV7RequestProcessor;
import be.obteren.presales.adobe.forms.v7.AdobeV7RequestProcessorImpl;

/**
 * The service calls that the site's form actions and scripts make, through the registered service.
 * sendSavedFormLink and sendLetter run in ACSApiServletTest.draftMailSendsTheSavedFormsLink and
 * WorkflowStepsTest.letterIsMailedWithTheLinkToItsPdf.
 */
public class AdobeIORequestProcessorTest extends HostTest {

    /**
     * Repository path of the registration form; every request points at its start node.
     */
    private static final String FORM = "/content/site/register";
    private static final String PROFILES = "profileAndServicesExt/profile";
    /**
     * Resolved per test instance from the one static host.
     */
    private final AdobeIORequestProcessor acs = host.getService(AdobeIORequestProcessor.class);

    /**
     * Runs once for the class, before any test's formRequest resolves FORM/start.
     */
    @BeforeClass
    public static void loadRegistrationForm() {
        String field = "{\"acMapping\":\"profile.%s\",\"name\":\"%s\"}";
        String tags = "{\"sling:resourceType\":\"foundation/components/form/tags\",\"name\":\"%s\"}";
        // String.format fills each field template with a profile key and then a parameter name,
        // and each tags template with a name, in order. The result maps email to email, firstName
        // to fname, lastName to lname and cusCrmid to crmid, followed by the tags service,
        // instrument and entity.
        String form = "{\"start\":{}," + String.format("\"email\":" + field + ",\"fname\":" + field + ",\"lname\":" + field
                + ",\"crmid\":" + field + ",\"service\":" + tags + ",\"instrument\":" + tags + ",\"entity\":" + tags,
                "email", "email", "firstName", "fname", "lastName", "lname", "cusCrmid", "crmid", "service", "instrument", "entity") + "}";
        new ContentLoader(host.resolver).json(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)), FORM);
    }

    /**
     * Parameters use the short names the form maps, and the resource is the form's start node. The
     * service tag gets a + prefix and is left out when null; the register test expects it back
     * without the +.
     */
    private static MockSlingHttpServletRequest formRequest(String email, String crmId, String service) {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(host.resolver, host.bundleContext);
        request.setResource(host.resolver.getResource(FORM + "/start"));
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("fname", "Ann");
        parameters.put("lname", "Peeters");
        parameters.put("crmid", crmId);
        if (service != null) {
            parameters.put("service", "+" + service);
        }
        parameters.put("instrument", "equity");
        parameters.put("entity", "BE");
        request.setParameterMap(parameters);
        return request;
    }

    /**
     * Wraps one part under afData.afBoundData.data, the layout that the processor's form readers
     * take.
     */
    private static String formData(String part, JSONObject content) throws Exception {
        return new JSONObject().put("afData", new JSONObject().put("afBoundData", new JSONObject().put("data",
                new JSONObject().put(part, content)))).toString();
    }

    /**
     * The email is the CRM id at a fixed domain. Returns the answer's JSON text, which holds PKey
     * and href.
     */
    private String createProfile(String crmId, String mobilePhone) throws Exception {
        return acs.createProfile(new JSONObject().put("email", crmId + "@example.com").put("firstName", "Ann")
                .put("lastName", "Peeters").put("cusCrmid", crmId).put("mobilePhone", mobilePhone).toString());
    }

    /**
     * Returns the records stored under that profile's PKey for the given link name.
     */
    private static List<JSONObject> linked(String profileAnswer, String link) throws Exception {
        return servers.campaignStandard.records(PROFILES + "/" + new JSONObject(profileAnswer).getString("PKey") + "/" + link);
    }

    @Test
    public void registerAndConfirmStoresProfileAndInterestsThenConfirms() throws Exception {
        String email = unique("register") + "@example.com";
        String service = unique("funds");
        // An empty crmid makes the processor generate one. The event's profileId must equal the
        // cusCrmid it stored, and the tag is stored as an interest record.
        acs.registerAndConfirm(formRequest(email, "", service), FORM + "/start");
        JSONObject event = lastEvent("EVTEuroclear_Registration_Confirmation_v2");
        assertEquals(email, event.getString("email"));
        assertEquals(service, event.getJSONObject("ctx").getString("service"));
        JSONObject profile = storedProfiles("email", email).get(0);
        assertEquals(profile.getString("cusCrmid"), event.getJSONObject("ctx").getString("profileId"));
        assertEquals(service, servers.campaignStandard.records(PROFILES + "/" + profile.getString("PKey") + "/cusInterestlink")
                .get(0).getString("service"));

        String other = unique("experience") + "@example.com";
        // The experience variant takes the event id as an argument and puts the generated id in
        // ctx.crmId.
        acs.experienceRegisterAndConfirm(formRequest(other, "", service), FORM + "/start", "EVTExperienceWelcome");
        assertEquals(storedProfiles("email", other).get(0).getString("cusCrmid"),
                lastEvent("EVTExperienceWelcome").getJSONObject("ctx").getString("crmId"));

        String untagged = unique("untagged") + "@example.com";
        // Without a service parameter the event is still sent, with an empty service in ctx.
        acs.registerAndConfirm(formRequest(untagged, "", null), FORM + "/start");
        assertEquals(untagged, lastEvent("EVTEuroclear_Registration_Confirmation_v2").getString("email"));
        assertEquals("", lastEvent("EVTEuroclear_Registration_Confirmation_v2").getJSONObject("ctx").getString("service"));
    }

    @Test
    public void generatedCustomerIdsDoNotRepeat() throws Exception {
        // Casts to the implementation class to reach generateCustomerId, then makes 5000 calls per
        // generator; a false from Set.add marks a repeat. The two sets are kept apart, so ACS ids
        // and v7 ids are never compared with each other.
        AdobeV7RequestProcessorImpl v7 = (AdobeV7RequestProcessorImpl) host.getService(AdobeV7RequestProcessor.class);
        Set<String> acsIds = new HashSet<>();
        Set<String> v7Ids = new HashSet<>();
        for (int i = 0; i < 5000; i++) {
            assertTrue(acsIds.add(acs.generateCustomerId()));
            assertTrue(v7Ids.add(v7.generateCustomerId()));
        }
    }

    @Test
    public void experienceUpdateAndConfirmUpdatesTheProfileWithThatCrmId() throws Exception {
        String crmId = unique("crm");
        createProfile(crmId, "");
        // The CRM id matches the profile created above, so the changed email is written onto that
        // profile rather than a new one.
        acs.experienceUpdateAndConfirm(formRequest("changed-" + crmId + "@example.com", crmId, unique("funds")), FORM + "/start",
                "EVTExperienceUpdated");
        assertEquals("changed-" + crmId + "@example.com", storedProfiles("cusCrmid", crmId).get(0).getString("email"));
        assertEquals(crmId, lastEvent("EVTExperienceUpdated").getJSONObject("ctx").getString("crmId"));
    }

    @Test
    public void aemFormsProfileIsInsertedThenUpdatedWithTheEventsContext() throws Exception {
        String email = unique("forms") + "@example.com";
        JSONObject profile = new JSONObject().put("email", email).put("firstName", "Ann").put("lastName", "Peeters")
                .put("gender", "female").put("cusShoeSize", "38");
        // No cusCrmid is given, so one is generated. The welcome ctx maps cusShoeSize to shoeSize
        // and passes gender and email through.
        acs.storeProfile(formData("profile", profile), AdobeIORequestProcessorImpl.AEMFORMS_SOURCE_TYPE, "EVTbrantanoWelcome");
        String crmId = storedProfiles("email", email).get(0).getString("cusCrmid");
        JSONObject ctx = lastEvent("EVTbrantanoWelcome").getJSONObject("ctx");
        assertEquals(crmId, ctx.getString("crmId"));
        assertEquals("female", ctx.getString("gender"));
        assertEquals("38", ctx.getString("shoeSize"));
        assertEquals(email, ctx.getString("email"));

        // profile.put changes the same object, now with the generated CRM id and a new last name.
        // One profile remains, updated, and this event's ctx uses emailAddress and ticketType and
        // has no gender.
        acs.registerAEMFormsProfile(formData("profile", profile.put("cusCrmid", crmId).put("lastName", "Maes")), "EVTttsRegistered");
        assertEquals(1, storedProfiles("email", email).size());
        assertEquals("Maes", storedProfiles("email", email).get(0).getString("lastName"));
        ctx = lastEvent("EVTttsRegistered").getJSONObject("ctx");
        assertEquals(email, ctx.getString("emailAddress"));
        assertEquals("standard", ctx.getString("ticketType"));
        assertFalse(ctx.has("gender"));
    }

    @Test
    public void aemFormsOfferIsStoredForTheLinkedProfile() throws Exception {
        String profile = createProfile(unique("crm"), "");
        // The offer is linked through the profile's href and lands in its cusOfferteprofileLink
        // records.
        acs.registerAEMFormsOffer(new JSONObject(profile).getString("href"), formData("offer", new JSONObject().put("gebouwType", "house")));
        assertEquals("house", linked(profile, "cusOfferteprofileLink").get(0).getString("gebouwType"));
    }

    @Test
    public void ticketFormIsPrefilledFromProfileAndPageThenStoredAndConfirmed() throws Exception {
        String crmId = unique("crm");
        String profile = createProfile(crmId, "");
        // The concert page comes from the repository content. Its price and text end up in the
        // prefilled profile and show parts.
        Node concert = host.resolver.getResource("/content/concerts/rock").adaptTo(Node.class);
        JSONObject form = new JSONObject(acs.prefillAEMFormsTicket(crmId, concert));
        JSONObject data = form.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data");
        assertEquals(35, data.getJSONObject("profile").getInt("price"));
        assertEquals("A night of rock", data.getJSONObject("show").getString("concertText"));

        // The prefilled form is submitted after a ticket count is set. The venue is stored on the
        // linked ticket record, and the event ctx carries the count and the concert image URL.
        data.getJSONObject("profile").put("nbrOfTickets", 2);
        acs.storeTicket(form.toString(), AdobeIORequestProcessorImpl.AEMFORMS_SOURCE_TYPE, "EVTttsTicket");
        assertEquals("Arena", linked(profile, "cusTtsTicketsttsProfileLink").get(0).getString("venue"));
        JSONObject ctx = lastEvent("EVTttsTicket").getJSONObject("ctx");
        assertEquals(2, ctx.getInt("nbrOfTickets"));
        assertEquals("http://publish.example/content/dam/concerts/rock.jpg", ctx.getString("concertImageUrl"));
    }

    @Test
    public void accountOpeningIsPrefilledThenStoredWithEmailSmsAndProfileUpdate() throws Exception {
        String crmId = unique("crm");
        // Created with a mobile phone, so that the SMS activation event has a number to carry.
        String profile = createProfile(crmId, "0470123456");
        JSONObject form = new JSONObject(acs.prefillAEMFormsAccountOpening(crmId, host.resolver.getResource("/content").adaptTo(Node.class)));
        JSONObject data = form.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data");
        assertEquals(crmId + "@example.com", data.getJSONObject("profile").getString("email"));

        // Only inclusiefBankkaart is set. The stored account still has inclusiefCreditkaart false,
        // and the profile's cusProfiel takes the account type.
        data.getJSONObject("account").put("typeAccount", "savings").put("inclusiefBankkaart", true);
        acs.storeAccountOpening(form.toString(), AdobeIORequestProcessorImpl.AEMFORMS_SOURCE_TYPE, "EVTaccountOpened");
        JSONObject account = linked(profile, "cusAccountopeningprofileLink").get(0);
        assertEquals("savings", account.getString("typeAccount"));
        assertTrue(account.getBoolean("inclusiefBankkaart"));
        assertFalse(account.getBoolean("inclusiefCreditkaart"));
        assertEquals("savings", lastEvent("EVTaccountOpened").getJSONObject("ctx").getString("accountType"));
        assertEquals("0470123456", lastEvent("EVTargentaSMSActivation").getString("mobilePhone"));
        assertEquals("savings", storedProfiles("cusCrmid", crmId).get(0).getString("cusProfiel"));
    }

    @Test
    public void formDataReaders() throws Exception {
        JSONObject data = new JSONObject().put("profile", new JSONObject().put("cusCrmid", "C7").put("email", "r@example.com"))
                .put("offer", new JSONObject().put("doel", "rent"));
        String form = new JSONObject().put("afData", new JSONObject().put("afBoundData", new JSONObject().put("data", data))).toString();
        assertEquals("C7", acs.getCrmIdFromForm(form));
        assertEquals("r@example.com", new JSONObject(acs.getProfileFromForm(form)).getString("email"));
        assertEquals("rent", new JSONObject(acs.getOfferFromForm(form)).getString("doel"));
        // getProperty and getObjectHref read the first element of a content array, or else the
        // top-level object. An empty content array gives an empty href.
        assertEquals("b", acs.getProperty("{\"content\":[{\"a\":\"b\"}]}", "a"));
        assertEquals("b", acs.getProperty("{\"a\":\"b\"}", "a"));
        assertEquals("h1", acs.getObjectHref("{\"content\":[{\"href\":\"h1\"}]}"));
        assertEquals("", acs.getObjectHref("{\"content\":[]}"));
        assertEquals("h2", acs.getObjectHref("{\"href\":\"h2\"}"));
    }

    @Test
    public void subscribeProfileToServiceThroughTheProfilesSubscriptions() throws Exception {
        String crmId = unique("crm");
        createProfile(crmId, "");
        String label = unique("Alerts");
        acs.createService(new JSONObject().put("label", label).toString());
        // The subscription answer names the service by its label, and the count for that label is
        // one. An unknown email yields a no profile matching email message instead of a
        // subscription.
        JSONObject subscription = new JSONObject(acs.subscribeProfileToService(crmId + "@example.com", label));
        assertEquals(label, subscription.getJSONObject("service").getString("label"));
        assertEquals(1, new JSONObject(acs.processGetSubscriptionsForServiceByText(label)).getJSONObject("count").getInt("value"));
        assertTrue(acs.subscribeProfileToService("nobody@example.com", label).contains("no profile matching email"));
    }
}
