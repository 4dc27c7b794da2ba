/*
 * Calls the v7 request processor taken from the shared host's service registry and checks the
 * effects on servers.campaignV7. Each test looks either in the recipients map, keyed by customer
 * id, or at the payload and signal recorded per called page. Customer ids come from unique, so no
 * two tests share a recipient.
 */
package be.obteren.presales.adobe.forms.v7;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.junit.Test;

import be.obteren.presales.HostTest;

/** The Campaign v7 service calls that the site's form actions make, through the registered service. */
public class AdobeV7RequestProcessorTest extends HostTest {

    /**
     * JUnit builds a new test instance for each test method, so this lookup runs before each test
     * against the one static host.
     */
    private final AdobeV7RequestProcessor v7 = host.getService(AdobeV7RequestProcessor.class);

    /**
     * Returns the newest entry recorded for that page. Unlike lastEvent it never returns null: an
     * unknown page fails on the null list, and an empty list fails on index -1.
     */
    private static JSONObject recorded(String page) {
        List<JSONObject> entries = servers.campaignV7.recorded.get(page);
        return entries.get(entries.size() - 1);
    }

    @Test
    public void liveFormFromRequestIsSubmittedThenPrefillsTheContest() throws Exception {
        String customerId = unique("live");
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(host.resolver, host.bundleContext);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("customerId", customerId);
        parameters.put("firstName", "Lien");
        parameters.put("email", "lien@example.com");
        request.setParameterMap(parameters);
        String form = v7.generateAEMFormsProfileFromRequest(request);

        // Submits the JSON that the request was turned into. The first name then appears on the
        // recipient stored under that customer id.
        v7.aemFormsKBCLiveSubmit(form, "profile", "live");
        assertEquals("Lien", servers.campaignV7.recipients.get(customerId).getString("firstName"));

        // The contest prefill, read back by customer id, carries the submitted email and the
        // recipientId the server assigned.
        JSONObject contest = new JSONObject(v7.aemFormsContestPrefill(customerId)).getJSONObject("afData")
                .getJSONObject("afBoundData").getJSONObject("data").getJSONObject("contest");
        assertEquals("lien@example.com", contest.getString("email"));
        assertEquals(servers.campaignV7.recipients.get(customerId).getString("recipientId"), contest.getString("recipientId"));
    }

    @Test
    public void contestScoreIsTheSumOfTheAnswers() throws Exception {
        // The answers are strings under afUnboundData, and the expected score of 7 is 2 + 0 + 5.
        String payload = "{\"afData\":{\"afUnboundData\":{\"data\":{\"q1\":\"2\",\"q2\":\"0\",\"q3\":\"5\"}},"
                + "\"afBoundData\":{\"data\":{\"contest\":{\"customerId\":\"C1\"}}}}}";
        // The label lands in contest.contest, the internal name in contest.contestInternal, and
        // the signal argument in the entry's signal.
        v7.aemFormsContestSubmit(payload, "contest", "contestSignal", "Summer quiz", "SUMMER_QUIZ");
        JSONObject entry = recorded("mmeAEMFormsContestSubmit.jssp");
        JSONObject contest = entry.getJSONObject("payload").getJSONObject("afData").getJSONObject("afBoundData")
                .getJSONObject("data").getJSONObject("contest");
        assertEquals(7, contest.getInt("score"));
        assertEquals("Summer quiz", contest.getString("contest"));
        assertEquals("SUMMER_QUIZ", contest.getString("contestInternal"));
        assertEquals("contestSignal", entry.getString("signal"));
    }

    @Test
    public void triggerActionIsSentWithItsSignal() throws Exception {
        // The payload is forwarded as it is, and the signal is recorded beside it.
        v7.aemFormsTriggerAction("{\"action\":\"callback\"}", "triggerSignal");
        JSONObject entry = recorded("mmeAEMFormsTriggerAction.jssp");
        assertEquals("callback", entry.getJSONObject("payload").getString("action"));
        assertEquals("triggerSignal", entry.getString("signal"));
    }
}
