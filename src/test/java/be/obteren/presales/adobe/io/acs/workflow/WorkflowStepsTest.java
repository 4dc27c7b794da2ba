/*
 * Each test starts a workflow by its model title on a repository path, passing the process
 * arguments as a JSON string or null. It then inspects the last message-center event that
 * servers.campaignStandard recorded under the expected event id.
 */
package be.obteren.presales.adobe.io.acs.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

import com.day.cq.workflow.WorkflowException;

import be.obteren.presales.HostTest;

/** The three workflow process steps, started as the workflow engine does on content of stubs/content.json. */
public class WorkflowStepsTest extends HostTest {

    @Test
    public void eventTriggerSendsItsProcessArgumentsAsAnEvent() throws Exception {
        // mcEvent names the event, and mcPayload supplies the email and ctx that get recorded.
        host.runWorkflow("ACS Event Trigger Workflow", "/content",
                "{\"mcEvent\":\"EVTWorkflowTrigger\",\"mcPayload\":{\"email\":\"wf@example.com\",\"ctx\":{\"step\":\"review\"}}}");
        JSONObject event = lastEvent("EVTWorkflowTrigger");
        assertEquals("wf@example.com", event.getString("email"));
        assertEquals("review", event.getJSONObject("ctx").getString("step"));

        // Arguments with mcEvent but no mcPayload make the step fail with WorkflowException.
        assertThrows(WorkflowException.class, () -> host.runWorkflow("ACS Event Trigger Workflow", "/content", "{\"mcEvent\":\"EVTNoPayload\"}"));
    }

    @Test
    public void eventTriggerWithoutProcessArgumentsSendsNothing() throws Exception {
        // The pattern .* counts every record of any kind. Equal counts before and after show that
        // null arguments send nothing.
        int events = servers.campaignStandard.records(".*").size();
        host.runWorkflow("ACS Event Trigger Workflow", "/content", null);
        assertEquals(events, servers.campaignStandard.records(".*").size());
    }

    @Test
    public void savedFormLinkIsMailedToTheFormsUser() throws Exception {
        host.runWorkflow("Send link to save form via ACS MC", "/content/forms/fp/admin/drafts/metadata/draft1", null);
        JSONObject event = lastEvent("EVTsendSavedAEMFormLink");
        assertEquals("ann.peeters@example.com", event.getString("email"));
        JSONObject ctx = event.getJSONObject("ctx");
        // The link is the draft id appended to a fixed relative path with no leading slash. The
        // title and description come from the draft's content.
        assertEquals("content/forms/portal/render.html/draft/draft1", ctx.getString("draftFormUrl"));
        assertEquals("Open an account", ctx.getString("title"));
        assertEquals("Account opening form", ctx.getString("description"));
    }

    @Test
    public void savedFormLinkFailsWithoutUserData() {
        // draft2 carries no user data, so the step fails, and its message starts with the fixed
        // prefix.
        WorkflowException failed = assertThrows(WorkflowException.class, () -> host.runWorkflow(
                "Send link to save form via ACS MC", "/content/forms/fp/admin/drafts/metadata/draft2", null));
        assertTrue(failed.getMessage().startsWith("Error during workflow execution : "));
    }

    @Test
    public void letterIsMailedWithTheLinkToItsPdf() throws Exception {
        host.runWorkflow("Email Letter with ACS", "/content/letters/letter1", null);
        JSONObject event = lastEvent("EVTcmSendLetter");
        assertEquals("ann.peeters@example.com", event.getString("email"));
        assertEquals("Peeters", event.getJSONObject("ctx").getString("lastName"));
        // letterLink is a query string whose path is the payload path plus /pdf.
        assertEquals("p=0&origin=r&path=/content/letters/letter1/pdf", event.getJSONObject("ctx").getString("letterLink"));
    }
}
