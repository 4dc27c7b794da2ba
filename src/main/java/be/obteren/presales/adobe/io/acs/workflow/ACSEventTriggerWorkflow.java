/*
 * Runs as a workflow process step that takes a JSON payload from the step's PROCESS_ARGS argument,
 * parses it and passes the re-serialized text to AdobeIORequestProcessor.processMC, logging
 * whatever that call returns. Without the argument the step only logs and returns normally, so the
 * workflow carries on. Any failure, from parsing or from the request, is rethrown as a
 * WorkflowException carrying the original message.
 */
package be.obteren.presales.adobe.io.acs.workflow;

import be.obteren.presales.adobe.io.jwt.utils.core.AdobeIORequestProcessor;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a WorkflowProcess service; process.label is the name under which this step is
 * offered when building a workflow model.
 */
@Component
@Service
@Properties({
    @Property(name = "service.description", value = "ACS Event Trigger Workflow"),
    @Property(name = "service.vendor", value = "Adobe Presales Belgium"),
    @Property(name = "process.label", value = "ACS Event Trigger Workflow")
})
public class ACSEventTriggerWorkflow implements WorkflowProcess {


    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ACSEventTriggerWorkflow.class);

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private AdobeIORequestProcessor adobeIORequestProcessor;

    @Override
    public void execute(WorkItem workitem, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        try {
            if (args.containsKey("PROCESS_ARGS")) {
                // The second argument is a default of type String, which also fixes the type of
                // the returned value.
                String acsEventPayload = args.get("PROCESS_ARGS", "string");
                LOGGER.info("Workflow : acsEventPayload => "+acsEventPayload);

                // Parsing first means text that is not a JSON object fails with a JSONException
                // before any request is made; toString then sends a compact form, e.g. { "a" : 1 }
                // goes out as {"a":1}.
                JSONTokener jT = new JSONTokener(acsEventPayload);
                JSONObject acsEventObject = new JSONObject(jT);

                String response = adobeIORequestProcessor.processMC(acsEventObject.toString());

                LOGGER.info("ACS Response : \n" + response);
            } else {
                LOGGER.info("No process arguments specified, provide json payload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new WorkflowException("Error during workflow execution : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new WorkflowException("Error during workflow execution : " + e.getMessage());
        }
    }


    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }

    // Called by the component runtime to inject the request processor that execute depends on.
    protected void bindAdobeIORequestProcessor(AdobeIORequestProcessor adobeIORequestProcessor) {
        this.adobeIORequestProcessor = adobeIORequestProcessor;
    }
    // Clears the field only when the withdrawn instance is the one held, so a replacement bound
    // first is not dropped.
    protected void unbindAdobeIORequestProcessor(AdobeIORequestProcessor processor) {
        if (this.adobeIORequestProcessor == processor) {
            this.adobeIORequestProcessor = null;
        }
    }
}
