/*
 * Runs as a workflow step whose payload is the repository path of a saved-form metadata node, and
 * builds a Message Center event carrying a link to the saved draft plus the email found in the
 * form data. It reads formPath, draftID and userdataID from that node, takes title and description
 * from the form's jcr:content/metadata node, and parses the stored form data as JSON to reach
 * afData.afBoundData.data.profile.email. The assembled mcEvent/mcPayload object is passed to
 * AdobeIORequestProcessor.processMC. Repository reads go through a resolver built on the
 * workflow's own session and closed in finally, and every failure becomes a WorkflowException.
 */
package be.obteren.presales.adobe.io.acs.workflow;

import be.obteren.presales.adobe.io.jwt.utils.core.AdobeIORequestProcessor;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
        @Property(name = "service.description", value = "Send link to save form via ACS MC"),
        @Property(name = "service.vendor", value = "Adobe Presales Belgium"),
        @Property(name = "process.label", value = "Send link to save form via ACS MC")
})
public class SendSavedFormEmailLinkWorkflowStep implements WorkflowProcess {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(SendSavedFormEmailLinkWorkflowStep.class);

    @Reference
    private WorkflowService workflowService;

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private AdobeIORequestProcessor adobeIORequestProcessor;

    @Override
    public void execute(WorkItem workitem, WorkflowSession wfSession, MetaDataMap metadataMap) throws WorkflowException {
        WorkflowData workflowData = workitem.getWorkflowData();

        // The payload is used by its string form, which must be a path that getResource can
        // resolve.
        String pathToFormMetadata = workflowData.getPayload().toString();

        LOGGER.info("Workflow started");
        LOGGER.info("pathToFormMetadata : " + pathToFormMetadata);

        ResourceResolver resourceResolver = null;
        try {
            // Handing the workflow's JCR session to the factory under user.jcr.session makes the
            // resolver wrap that session instead of logging in again, so reads see what the
            // workflow session can see.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("user.jcr.session", wfSession.getSession());
            resourceResolver = resolverFactory.getResourceResolver(map);


            // If the path does not resolve, getResource returns null and the resulting
            // NullPointerException ends in the WorkflowException below.
            Node pathToFormMetadatNode = resourceResolver.getResource(pathToFormMetadata).adaptTo(Node.class);

            LOGGER.info("pathToFormMetadatNode.getPath() :" + pathToFormMetadatNode.getPath());

            // Empty defaults mean a missing property yields an empty string in the payload rather
            // than null.
            String formTitle = "";
            String formDescription = "";
            String formDataPath = "";
            String formPath = "";
            String formDraftId = "";


            Node formDataPathNode = null;
            Node formPathNode = null;

            if(pathToFormMetadatNode.hasProperty("formPath")) {
                LOGGER.info(">> formPath property is avialble");
                formPath = pathToFormMetadatNode.getProperty("formPath").getString();
                LOGGER.info(">> formPath : " + formPath);
                // Metadata lives under the form path, e.g. formPath /x/form gives
                // /x/form/jcr:content/metadata; that resource must exist or the step fails here.
                formPathNode = resourceResolver.getResource(formPath + "/jcr:content/metadata").adaptTo(Node.class);
                LOGGER.info("formPathNode.getPath() : " + formPathNode.getPath());
            }

            // formPathNode stays null when the node has no formPath, so title and description then
            // keep their empty defaults.
            if(formPathNode != null && formPathNode.hasProperty("title")) {
                formTitle = formPathNode.getProperty("title").getString();
            }

            if(formPathNode != null && formPathNode.hasProperty("description")) {
                formDescription = formPathNode.getProperty("description").getString();
            }

            if(pathToFormMetadatNode.hasProperty("draftID")) {
                formDraftId = pathToFormMetadatNode.getProperty("draftID").getString();
            }

            // userdataID is read as a repository path to a node whose jcr:data binary holds the
            // stored form data.
            if(pathToFormMetadatNode.hasProperty("userdataID")) {
                formDataPath = pathToFormMetadatNode.getProperty("userdataID").getString();
                formDataPathNode = resourceResolver.getResource(formDataPath).adaptTo(Node.class);
            }

            LOGGER.info("formTitle : " +  formTitle);
            LOGGER.info("formDescription : " +  formDescription);
            LOGGER.info("formDraftId : " +  formDraftId);
            LOGGER.info("formDataPath : " +  formDataPath);
            LOGGER.info("formPath : " +  formPath);

            StringBuffer jsonString = new StringBuffer();

            if(formDataPathNode != null) {

                // Lines are joined without separators; JSON only allows line breaks between
                // tokens, so the joined text parses the same.
                InputStream formDataInputStream = formDataPathNode.getProperty("jcr:data").getBinary().getStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(formDataInputStream));
                String line;
                while ((line = rd.readLine()) != null) {
                    jsonString.append(line);
                }
                rd.close();
            }



            // With no userdataID the buffer stays empty, parsing throws JSONException and the step
            // fails, so userdataID is in effect required.
            JSONTokener jsonTokener = new JSONTokener(jsonString.toString());
            JSONObject jsonData = new JSONObject(jsonTokener);

            // Each getJSONObject throws if its key is missing, so the stored data must hold this
            // nesting with an email string at its end.
            JSONObject identity = jsonData.getJSONObject("afData")
                    .getJSONObject("afBoundData")
                    .getJSONObject("data")
                    .getJSONObject("profile");

            String email = identity.getString("email");
            LOGGER.info("Email : " + email);


            // Resulting shape:
            // {"mcEvent":"EVTsendSavedAEMFormLink","mcPayload":{"ctx":{...},"email":...}}.
            JSONObject mcData = new JSONObject();
            JSONObject mcPayload = new JSONObject();


            mcData.put("mcEvent", "EVTsendSavedAEMFormLink");
            JSONObject data = new JSONObject();

            // The draft id is appended to a relative render path, e.g. draftID d42 gives
            // content/forms/portal/render.html/draft/d42; with no draftID the URL ends in /draft/.
            data.put("draftFormUrl","content/forms/portal/render.html/draft/"+formDraftId);
            data.put("title",formTitle);
            data.put("description", formDescription);
            data.put("draftId", formDraftId);
            // The same two query flags go out both as one params string and as separate keys.
            data.put("params","fpNewInstance=true&wcmmode=disabled");
            data.put("fpNewInstance","true");
            data.put("wcmmode","disabled");


            mcPayload.put("ctx", data);
            mcPayload.put("email", email);

            mcData.put("mcPayload", mcPayload);

            LOGGER.info("JSON MC Payload : " + mcData.toString());

            adobeIORequestProcessor.processMC(mcData.toString());

            LOGGER.info("Workflow completed");

        } catch (Exception e) {
            // Any failure, including an unresolved resource or a missing JSON key, is printed and
            // rethrown with its message only.
            e.printStackTrace();
            throw new WorkflowException("Error during workflow execution : " + e.getMessage());
        } finally {
            // The resolver is closed whether or not the event was sent; the null check covers a
            // failure before it was obtained.
            if (resourceResolver != null) {
                resourceResolver.close();
            }
        }

    }


    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }


    protected void unbindWorkflowService(WorkflowService service) {
        if (workflowService == service) {
            workflowService = null;
        }
    }



    // Called by the component runtime to inject the factory used to build the session-backed
    // resolver.
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }


    // Clears the field only when the withdrawn factory is the one held, so a replacement bound
    // first stays.
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }


    // Called by the component runtime to inject the processor that sends the built event.
    protected void bindAdobeIORequestProcessor(AdobeIORequestProcessor adobeIORequestProcessor) {
        this.adobeIORequestProcessor = adobeIORequestProcessor;
    }


    // Same identity check as the other unbind methods, so a newer processor is not cleared by an
    // older one leaving.
    protected void unbindAdobeIORequestProcessor(AdobeIORequestProcessor processor) {
        if (this.adobeIORequestProcessor == processor) {
            this.adobeIORequestProcessor = null;
        }
    }
}
