/*
 * Serves a fixed set of Sling paths by reading each request, passing its data to the injected
 * processor and writing the processor's string reply back as a JSON-typed body. POST reads the
 * whole body into a string first, but only the form-submit path uses it. GET chooses a branch by
 * exact request URI, and the interaction path redirects instead of returning data. For the offer
 * path, the processor's XML reply is parsed, and the attributes and view children of every
 * proposition are merged into one JSON object with a callback URL added. Any failure is logged and
 * rethrown as a ServletException naming the path.
 */
package be.obteren.presales.adobe.forms.v7;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Properties({
        @Property(name = "service.vendor", value = "Example Vendor"),
        @Property(name = "service.description", value = "ACS Api Servlet")
})

@SlingServlet(paths = {
        "/services/api/v7/aemformssubmit",
        "/services/api/v7/profileByCrmId",
        "/services/api/v7/liveprefill",
        "/services/interaction",
        "/services/offer",
        "/services/offer/accept",
        "/services/offer/reject"
})

public class V7ApiServlet extends SlingAllMethodsServlet {

	private static final Logger logger = LoggerFactory
			.getLogger(V7ApiServlet.class);

    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

    private static final String CONTENT_TYPE_XML = "text/xml";

    // Passed as the third argument of updateInteractionOffer, the first by the accept path and the
    // second by the reject path.
    private static final String ACCEPT_OFFER = "3";
    private static final String REJECT_OFFER = "5";

    // Performs every backend call of both request methods; the bind and unbind methods below set
    // and clear it, so it is null between an unbind and the next bind.
    @Reference
    protected AdobeV7RequestProcessor adobeV7RequestProcessor;
    
    /**
     * The doPost method of the servlet. <br>
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
                   
        System.out.println("V7APiServlet doPost()");
    	
    	String path = request.getRequestURI();
		logger.info("request.getRequestURI() : " + path);

        System.out.println("request.getRequestURI() : " + path);

        // The body is buffered in memory before any dispatch, 128 characters per read, decoded
        // with the platform default charset; read returns -1 at end of stream, which ends the
        // loop, and an empty body gives an empty string.
        StringBuffer payload = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            InputStream inputStream = request.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            char[] charBuffer = new char[128];
            int bytesRead = -1;
            while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                payload.append(charBuffer, 0, bytesRead);
            }
        } catch (Exception e1) {
            // A failed read ends the request here, before any processor call is made.
            e1.printStackTrace();
            throw new ServletException("Error processing payload : " + e1.getMessage());
        } 

        logger.info("Payload : " + payload.toString());

        // Stays empty for a POST to any registered path other than the form-submit one, so those
        // answer an empty body.
        String processResponse = "";

		try {
			if (path.equals("/services/api/v7/aemformssubmit")) {
                // The signal query parameter is passed on as read, null when absent, together with
                // the fixed type string "profile".
                String signal = request.getParameter("signal");
				processResponse = adobeV7RequestProcessor.aemFormsProfileSubmit(payload.toString(), "profile", signal);
		    } 
		} catch (Exception e) {
    		logger.info(e.getMessage());
    		e.printStackTrace();
    		throw new ServletException("Error processing Post for path : " + path + " -> " + e.getMessage());
		} 
        
        // Reached only when no exception was thrown above; on failure the ServletException leaves
        // the response to the container's error handling.
        response.setContentType(CONTENT_TYPE_APPLICATION_JSON);
    	PrintWriter pw = new PrintWriter(response.getWriter());
    	pw.print(processResponse);
    	pw.flush();
    }

    /**
     * The doGet method of the servlet. <br>
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {

		logger.info("request.getContextPath() : " + request.getContextPath());
        
		String path = request.getRequestURI();
		logger.info("request.getRequestURI() : " + path);

		// Default empty body for a GET to a registered path that has no branch below, such as the
		// form-submit path.
		String processResponse = "";
		// No branch changes this value, so every GET answer is typed as JSON.
		String contentType = CONTENT_TYPE_APPLICATION_JSON;

		try {
			if (path.equals("/services/api/v7/profileByCrmId")) {
				String customerId = request.getParameter("crmid");
                processResponse = adobeV7RequestProcessor.getProfileByCrmId(customerId);
            } else if (path.equals("/services/api/v7/liveprefill")) {
                String customerId = request.getParameter("crmid");
                processResponse = adobeV7RequestProcessor.aemFormsKBCLivePrefill(customerId);
            } else if (path.equals("/services/interaction")) {
                // forward the query to the interaction server, extract the url from its response and redirect to it
                String queryString = request.getQueryString();
                System.out.println("ineraction queryString : " + queryString);
                // The interaction host comes from the system property adobe.interaction.url,
                // falling back to a built-in default, and the client's raw query string is
                // appended unchanged after /interaction/?.
                String v7request = System.getProperty("adobe.interaction.url", "https://interaction-host.example") + "/interaction/?" + queryString;
                System.out.println("v7request : " + v7request);
                processResponse = adobeV7RequestProcessor.processGet(v7request, null);
                System.out.println("interaction response : " + processResponse);
                // For a null or empty reply no redirect is sent, and the reply is written as the
                // body by the common code at the end of the method.
                if (processResponse != null && processResponse.length() > 0) {
                    // The target URL is cut out of the reply by position: everything after the
                    // first '=', then minus its first two and its last three characters. For a
                    // reply x = 'abc';\n the steps give  'abc';\n, then abc';\n, then abc.
                    String url = processResponse.substring(processResponse.indexOf("=")+1);
                    url = url.substring(2);
                    url = url.substring(0,url.length()-3);
                    System.out.println("url : " + url);
                    // After the redirect, execution still continues to the common writing code at
                    // the end of the method.
                    response.sendRedirect(url);
                }
            } else if (path.equals("/services/offer")) {
                // Collects data from every proposition into one object; put replaces an existing
                // key, so with several propositions only the last value for each key remains.
                JSONObject propositionJson = new JSONObject();

                // pick up the parameters
                String oe = request.getParameter("oe");              
                String spc = request.getParameter("spc");      
                String t = request.getParameter("t");  

                // first get the offer
                processResponse = adobeV7RequestProcessor.getInteractionOffer(oe, spc , t);

                System.out.println("offer result " + processResponse);

                // Loading of external general entities, external parameter entities and external
                // DTDs is switched off before the reply is parsed.
                DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document document = db.parse(new InputSource(new StringReader(processResponse))); 
                // getElementsByTagName returns proposition elements at any depth, in document
                // order.
                NodeList propositions = document.getElementsByTagName("proposition");

                // all propositions are merged into a single json object
                for (int p = 0; p < propositions.getLength(); p++) {
                    Node proposition = propositions.item(p);

                    NamedNodeMap attributes = proposition.getAttributes();

                    // Each attribute of the proposition becomes a string entry keyed by its
                    // attribute name.
                    for (int a = 0; a < attributes.getLength(); a++) {
                        Node attribute = attributes.item(a);
                        propositionJson.put(attribute.getNodeName(), attribute.getNodeValue());
                    }

                    // Only the first direct child named view is kept; whitespace text nodes and
                    // other children fail the name check and are passed over.
                    Node view = null;
                    NodeList propositionChildren = proposition.getChildNodes();
                    for (int pc = 0; pc < propositionChildren.getLength(); pc++) {                                                                                                                                                                                                                                                                                                                        
                        Node propositionChild = propositionChildren.item(pc);
                        System.out.println("propositionChild : " + propositionChild.getNodeName());
                        if (propositionChild.getNodeName().equals("view")) {
                            view = propositionChild;
                            break;
                        }
                    }

                    System.out.println("view node : " + view.toString() + ", name : " + view.getNodeName());

                    NodeList viewChildren = view.getChildNodes();

                    System.out.println("Found view chidren : " + viewChildren.getLength());

                    // Every child of view becomes an entry keyed by its node name with its text
                    // content as the value; whitespace text nodes between elements are included
                    // and land under the DOM name #text.
                    for (int v = 0; v < viewChildren.getLength(); v++) {
                        Node viewChild = viewChildren.item(v);
                        System.out.println("found view child : " + viewChild.getNodeName());

                        if (viewChild.getNodeName().equals("trackedUrls")) {
                            System.out.println("trackedUrls => get url child : " + viewChild.getChildNodes().item(0).getNodeName());
                            // For trackedUrls the container is not stored; instead its first
                            // element child is found by skipping leading text nodes and stored
                            // under that child's own name.
                            Node url = viewChild.getFirstChild();
                            while (url.getNodeType() != Node.ELEMENT_NODE) {
                                url = url.getNextSibling();
                            }
                            propositionJson.put(url.getNodeName(), url.getTextContent());
                        } else {
                            propositionJson.put(viewChild.getNodeName(), viewChild.getTextContent());
                        }
                    }
                
                }

                // Added after the loop, so it is present even when the reply held no proposition;
                // it is built from the same oe and spc parameters as the offer request.
                propositionJson.put("interactionCallback", adobeV7RequestProcessor.getInteractionUrl(oe,spc));

                processResponse = propositionJson.toString();

            } else if (path.equals("/services/offer/accept")) {
				// id and c are passed through as read, null when absent, with the accept value as
				// the status.
				String id = request.getParameter("id");
                String callback = request.getParameter("c");

				processResponse = adobeV7RequestProcessor.updateInteractionOffer(callback, id, ACCEPT_OFFER);         

            } else if (path.equals("/services/offer/reject")) {
				// Same call as the accept path, differing only in the reject value as the status.
				String id = request.getParameter("id");
                String callback = request.getParameter("c");

				processResponse = adobeV7RequestProcessor.updateInteractionOffer(callback, id, REJECT_OFFER);         
				
            }
		} catch (Exception e) {
    		logger.info(e.getMessage());
    		e.printStackTrace();
    		// Every failure in any branch, including XML parsing, DOM traversal and JSON errors,
    		// ends here with the path and the original message in the ServletException.
    		throw new ServletException("Error processing Get for path : " + path + " -> " + e.getMessage());
		}
        
    	response.setContentType(contentType);
    	PrintWriter pw = new PrintWriter(response.getWriter());
    	pw.print(processResponse);
    	pw.flush();
    }

	// Called by the component runtime for the @Reference field; it simply replaces whatever
	// processor was held before.
	protected void bindAdobeV7RequestProcessor(AdobeV7RequestProcessor adobeV7RequestProcessor) {
		this.adobeV7RequestProcessor = adobeV7RequestProcessor;
	}
	
	protected void unbindAdobeV7RequestProcessor(AdobeV7RequestProcessor processor) {
		// Clears the field only when the departing service is the one currently held, so an unbind
		// of an older instance after a newer bind leaves the newer one in place.
		if (adobeV7RequestProcessor == processor){
			adobeV7RequestProcessor = null;
		}
	}
}
