/*
 * Runs as a workflow process step whose payload is the path of a letter metadata node. It reads
 * the XML stored in that node's "data" file child and passes it to
 * AdobeIORequestProcessor.sendLetter, together with the path of the "pdf" child and the event name
 * "EVTcmSendLetter". The resource resolver is built on the workflow's own JCR session and is
 * closed whether the step succeeds or fails. Any exception is rethrown as a WorkflowException.
 */
package be.obteren.presales.adobe.forms.cm;

import be.obteren.presales.adobe.io.jwt.utils.core.AdobeIORequestProcessor;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;

import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
	@Property(name = "service.description", value = "Email Letter with ACS"),
	@Property(name = "service.vendor", value = "Adobe Presales Belgium"),
	@Property(name = "process.label", value = "Email Letter with ACS") })
public class EmailLetterWorkflowStep implements WorkflowProcess {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailLetterWorkflowStep.class);

	@Reference
	private WorkflowService workflowService;

	@Reference
	private ResourceResolverFactory resolverFactory;
	
	@Reference
	private AdobeIORequestProcessor adobeIORequestProcessor;

	@Override
	public void execute(WorkItem workitem, WorkflowSession wfSession, MetaDataMap metadataMap)
			throws WorkflowException {
		WorkflowData workflowData = workitem.getWorkflowData();
		String pathToLetterMetadata = workflowData.getPayload().toString();

		LOGGER.info("Workflow started");
		LOGGER.info("pathToFormMetadata : " + pathToLetterMetadata);
		ResourceResolver resourceResolver = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			// Passing the workflow session under "user.jcr.session" makes the resolver use that
			// session, so reads run with the workflow session's rights.
			map.put("user.jcr.session", wfSession.getSession());
			resourceResolver = resolverFactory.getResourceResolver(map);
			// If nothing exists at the payload path, getResource returns null. The resulting
			// exception is turned into a WorkflowException below.
			Node pathToLetterMetadataNode = resourceResolver.getResource(pathToLetterMetadata).adaptTo(Node.class);
			LOGGER.info("pathToFormMetadatNode.getPath() :" + pathToLetterMetadataNode.getPath());
			// Both "data" and "pdf" children are required; getNode throws PathNotFoundException if
			// either is absent.
			Node xmlDataNode = pathToLetterMetadataNode.getNode("data");
			Node pdfNode = pathToLetterMetadataNode.getNode("pdf");
			LOGGER.info("xmlDataNode.getPath() :" + xmlDataNode.getPath());
			LOGGER.info("xmlDataNode/jcr:content.getPath()" + xmlDataNode.getNode("jcr:content").getPath());
			// The XML bytes sit in jcr:content/jcr:data, the usual nt:file layout.
			InputStream xmlDataNodeDataIs = xmlDataNode.getNode("jcr:content").getProperty("jcr:data").getBinary()
					.getStream();
			// The bytes are decoded as UTF-8, whatever encoding the XML declares.
			String xmlString = IOUtils.toString(xmlDataNodeDataIs, StandardCharsets.UTF_8);
			xmlDataNodeDataIs.close();
			LOGGER.info("xmlDataNodeDataIs stream : " + xmlString);
			LOGGER.info("adobeIORequestProcessor : " + (adobeIORequestProcessor != null ? "Not Null" : "Null"));
			// Builds the parameter string from the pdf node path, e.g. "/content/l1/pdf" gives
			// "p=0&origin=r&path=/content/l1/pdf".
			adobeIORequestProcessor.sendLetter(xmlString, "p=0&origin=r&path=" + pdfNode.getPath(), "EVTcmSendLetter");
			LOGGER.info("Workflow completed");
		} catch (Exception e) {
			// Only the original message is kept in the WorkflowException. The full stack trace
			// goes to standard error first.
			e.printStackTrace();
			throw new WorkflowException("Error during workflow execution : " + e.getMessage());
		} finally {
			// The resolver stays null when the factory call failed, so there is nothing to close.
			if (resourceResolver != null) {
				resourceResolver.close();
			}
		}

	}

	protected void bindWorkflowService(final WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	// The field is cleared only if it still holds the instance being unbound, so a late unbind of
	// a replaced service leaves the newer one in place.
	protected void unbindWorkflowService(final WorkflowService workflowService) {
		if (this.workflowService == workflowService) {
			this.workflowService = null;
		}
	}

	protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(final ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindAdobeIORequestProcessor(final AdobeIORequestProcessor adobeIORequestProcessor) {
		this.adobeIORequestProcessor = adobeIORequestProcessor;
	}

	protected void unbindAdobeIORequestProcessor(final AdobeIORequestProcessor adobeIORequestProcessor) {
		if (this.adobeIORequestProcessor == adobeIORequestProcessor) {
			this.adobeIORequestProcessor = null;
		}
	}

}
