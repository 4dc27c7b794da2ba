/*
 * Routes a fixed list of Sling paths to the injected request processor, one processor call per
 * path, and returns its string reply as a JSON-typed body. POST buffers the request body and hands
 * it, sometimes with query parameters, to create, update or publish calls. GET reads query
 * parameters and either calls a named lookup or builds a relative backend path for processGet. An
 * exact match on the request URI chooses the branch, so a registered path with no branch for the
 * method used answers an empty body. Failures are logged and rethrown as a ServletException naming
 * the path, and two services arrive through paired bind and unbind methods.
 */
package be.obteren.presales.adobe.io.acs.servlet;

import be.obteren.presales.adobe.io.jwt.utils.core.AdobeIORequestProcessor;
import be.obteren.presales.adobe.io.jwt.utils.core.JWTService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Properties({
        @Property(name = "service.vendor", value = "Example Vendor"),
        @Property(name = "service.description", value = "ACS Api Servlet")
})

@SlingServlet(paths = {
        "/services/api/acs/createprofile",
        "/services/api/acs/createpupdaterofile",        
        "/services/api/acs/createservice",
        "/services/api/acs/createinterest",
        "/services/api/acs/createbuy",
        "/services/api/acs/updateprofile",
        "/services/api/acs/updateprofileusingcrmid",
        "/services/api/acs/updateoffer",
        "/services/api/acs/profileByEmail",
        "/services/api/acs/allprofiles",
        "/services/api/acs/allprofilescondensed",
        "/services/api/acs/profileByCrmId",
        "/services/api/acs/aemformsprofile",
        "/services/api/acs/services",
        "/services/api/acs/offers",
        "/services/api/acs/serviceById",
        "/services/api/acs/serviceByText",
        "/services/api/acs/interest",
        "/services/api/acs/subscribeProfileToService",
        "/services/api/acs/interest/byTags",
        "/services/api/acs/interest/publishForInterests",
        "/services/api/acs/serviceByText/subscriptions",
        "/services/api/acs/registerTicket",
        "/services/api/acs/mc",
        "/services/api/draft/mail",
        "/services/api/acs/createpupdaterofilebylabmachinelabel",
        "/services/api/acs/profileByLabmachinelabel"
})

public class ACSApiServlet extends SlingAllMethodsServlet {

	private static final Logger logger = LoggerFactory
			.getLogger(ACSApiServlet.class);

    private static final String ADOBE_IO = "https://mc.adobe.io";

    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

    @Reference
    protected JWTService jwtService;  
    
    // Makes every backend call of both request methods; null between an unbind and the next bind.
    @Reference
    protected AdobeIORequestProcessor adobeIORequestProcessor;

    /**
     * The doPost method of the servlet. <br>
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
                   
        System.out.println("ACSAPiServlet doPost()");
    	
    	String path = request.getRequestURI();
		logger.info("request.getRequestURI() : " + path);

        System.out.println("request.getRequestURI() : " + path);

        // The whole body is buffered before dispatch, 128 characters per read, decoded with the
        // platform default charset; the loop stops when read returns -1, and an empty body yields
        // an empty string rather than null.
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
            // A failed read ends the request here, before any processor call.
            e1.printStackTrace();
            throw new ServletException("Error processing payload : " + e1.getMessage());
        } 

        logger.info("Payload : " + payload.toString());

        // Stays empty for a POST to a path without a branch below, for example a GET-only lookup
        // path, which then answers an empty body.
        String processResponse = "";

		try {
			if (path.equals("/services/api/acs/createprofile")) {
                processResponse = adobeIORequestProcessor.createProfile(payload.toString());
			} else if (path.equals("/services/api/acs/createservice")) {
                processResponse = adobeIORequestProcessor.createService(payload.toString());
            } else if (path.equals("/services/api/acs/updateprofile")) {
                processResponse = adobeIORequestProcessor.updateProfile(payload.toString());
            } else if (path.equals("/services/api/acs/updateprofileusingcrmid")) {
                processResponse = adobeIORequestProcessor.updateProfileUsingCrmId(payload.toString());
            } else if (path.equals("/services/api/acs/updateoffer")) {
                // Here the record key comes from the crmid query parameter, while the update data
                // comes from the body.
                String crmId = request.getParameter("crmid");
                processResponse = adobeIORequestProcessor.updateOffer(crmId, payload.toString());
            } else if (path.equals("/services/api/acs/createinterest")) {
                // The pkey query parameter, null when absent, is passed after the body.
                String pkey = request.getParameter("pkey");
                processResponse = adobeIORequestProcessor.createInterestForProfile(payload.toString(), pkey);
            } else if (path.equals("/services/api/acs/createpupdaterofile")) {
                processResponse = adobeIORequestProcessor.createUpdateProfile(payload.toString());
            } else if (path.equals("/services/api/acs/mc")) {
                processResponse = adobeIORequestProcessor.processMC(payload.toString());
            } else if (path.equals("/services/api/acs/subscribeProfileToService")) {
                String email = request.getParameter("email");
                String serviceLabel = request.getParameter("service");
                // On this path only the email and service query parameters reach the processor;
                // the buffered body is not part of the call.
                processResponse = adobeIORequestProcessor.subscribeProfileToServiceM2(email, serviceLabel);
            } else if (path.equals("/services/api/acs/interest/publishForInterests")) {
                String title =  request.getParameter("title");
                String service = request.getParameter("service");
                String instrument =request.getParameter("instrument");
                String entity = request.getParameter("entity");
                // The argument order is title, body, instrument, service, entity, which differs
                // from the order in which the parameters are read above.
                processResponse = adobeIORequestProcessor.publishForInterest(title, payload.toString(), instrument, service, entity);
            } else if (path.equals("/services/api/acs/createbuy")) {
                processResponse = adobeIORequestProcessor.storeBuy(payload.toString());  
            } else if (path.equals("/services/api/acs/registerTicket")) {
                String crmId = request.getParameter("crmid");
                processResponse = adobeIORequestProcessor.registerTicket(crmId, payload.toString()); 
            } else if (path.equals("/services/api/acs/createpupdaterofilebylabmachinelabel")) {
                processResponse = adobeIORequestProcessor.createUpdateProfileByLabMachineLabel(payload.toString()); 
            }
        } catch (Exception e) {
    		logger.info(e.getMessage());
    		e.printStackTrace();
    		// Every failure in any branch ends here, carrying the path and the original message.
    		throw new ServletException("Error processing Post for path : " + path + " -> " + e.getMessage());
		} 
        
        // Reached only when processing succeeded, so a failed request never gets this content type
        // from this method.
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

		// Default empty body for a GET to a path without a branch below, such as any of the
		// POST-only create or update paths.
		String processResponse = "";

		try {
			if (path.equals("/services/api/acs/profileByEmail")) {
				String email = request.getParameter("email");
                processResponse = adobeIORequestProcessor.getProfileByEmail(email);
			} else if (path.equals("/services/api/acs/services")) {
				// Relative backend paths like this one are handed to processGet with null as the
				// second argument.
				processResponse = adobeIORequestProcessor.processGet("/campaign/profileAndServices/service", null);
            } else if (path.equals("/services/api/acs/offers")) {
				String crmId = request.getParameter("crmid");
				processResponse = adobeIORequestProcessor.getOffers(crmId);
			} else if (path.equals("/services/api/acs/aemformsprofile")) {
				String crmId = request.getParameter("crmid");
                System.out.println("/services/api/acs/aemformsprofile for " + crmId);
				// The crmid parameter is passed as read, null when absent.
				processResponse = adobeIORequestProcessor.getAEMFormsBelfiusOffer(crmId);
			} else if (path.equals("/services/api/acs/serviceById")) {
				String id = request.getParameter("id");
				// The id must name one service: a "/", "?", "#" or dot segment would leave the service path.
				if (id != null && id.matches(".*[/?#].*|\\.\\.?")) {
					// matches requires the whole id to fit the pattern: ab/c, a?b and x#y fit the
					// first alternative, and exactly . or .. fit the second, while ..x and a.b fit
					// neither and are accepted.
					throw new IllegalArgumentException("Not a service id : " + id);
				}
				// A null id skips the check above, and string concatenation then appends the text
				// null to the path.
				processResponse = adobeIORequestProcessor.processGet("/campaign/profileAndServices/service/" + id, null);
			} else if (path.equals("/services/api/acs/serviceByText")) {
				String text = request.getParameter("text");
                processResponse = adobeIORequestProcessor.getServiceByText(text);
			} else if (path.equals("/services/api/acs/serviceByText/subscriptions")) {
				String text = request.getParameter("text");
                processResponse = adobeIORequestProcessor.processGetSubscriptionsForServiceByText(text);
			} else if (path.equals("/services/api/acs/interest")) {
				processResponse = adobeIORequestProcessor.processGet("/campaign/profileAndServicesExt/cusInterest", null);
			} else if (path.equals("/services/api/acs/interest/byTags")) {
                String title =  request.getParameter("title");
                String service = request.getParameter("service");
                String instrument =request.getParameter("instrument");
                String entity = request.getParameter("entity");
                // Each present tag parameter adds name_parameter=value& in the order service,
                // instrument, entity, and title, if present, closes the string. With service=s and
                // title=t the path ends in ?service_parameter=s&title=t; with only instrument=i it
                // ends in ?instrument_parameter=i&; with none of them it ends in a bare ?.
                String queryStr = (service != null ? "service_parameter=" + service + "&" : "") +
					(instrument != null ? "instrument_parameter=" + instrument + "&" : "") + 
					(entity != null ? "entity_parameter=" + entity + "&" : "");
                processResponse = adobeIORequestProcessor.processGet("/campaign/profileAndServicesExt/cusInterest/byTags?" + queryStr + (title != null ? "title=" + title : ""), null);
			} else if (path.equals("/services/api/acs/profileByCrmId")) {
				String crmid = request.getParameter("crmid");
				// crmid is appended to the query as received; when absent, the text null is sent
				// as its value.
				processResponse = adobeIORequestProcessor.processGet("/campaign/profileAndServicesExt/profile/byCrmid?crmid_parameter=" + crmid, null);
			} else if (path.equals("/services/api/acs/allprofiles")) {
                processResponse = adobeIORequestProcessor.getAllProfiles();

            } else if (path.equals("/services/api/acs/allprofilescondensed")) {
                processResponse = adobeIORequestProcessor.getAllProfilesCondensed();
            } else if (path.equals("/services/api/draft/mail")) {
                String draftId = request.getParameter("draftId");                
                // This is the only branch that hands the request object itself to the processor,
                // together with the draftId parameter.
                processResponse = adobeIORequestProcessor.sendSavedFormLink(request, draftId);
            } else if (path.equals("/services/api/acs/profileByLabmachinelabel")) {
				String labMachineLabel = request.getParameter("labmachinelabel");
                processResponse = adobeIORequestProcessor.getProfileByLabMachineLabel(labMachineLabel);
			}
		} catch (Exception e) {
    		logger.info(e.getMessage());
    		e.printStackTrace();
    		throw new ServletException("Error processing Get for path : " + path + " -> " + e.getMessage());
		}
        
    	response.setContentType(CONTENT_TYPE_APPLICATION_JSON);
    	PrintWriter pw = new PrintWriter(response.getWriter());
    	pw.print(processResponse);
    	pw.flush();
    }


	// Called by the component runtime for the jwtService @Reference field; it replaces any service
	// held before.
	protected void bindJwtService(JWTService jwtService) {
		this.jwtService = jwtService;
	}
	
	protected void unbindJwtService(JWTService service) {
		// Clears the field only when the departing service is the one currently held, so an unbind
		// of an older instance after a newer bind keeps the newer one.
		if (jwtService == service){
			jwtService = null;
		}
	}

	// Runtime bind for the processor field; it replaces any processor held before.
	protected void bindAdobeIORequestProcessor(AdobeIORequestProcessor adobeIORequestProcessor) {
		this.adobeIORequestProcessor = adobeIORequestProcessor;
	}
	
	protected void unbindAdobeIORequestProcessor(AdobeIORequestProcessor processor) {
		// Same guarded clear as for jwtService: only the currently held instance is dropped, so a
		// later-bound processor survives an earlier one's unbind.
		if (adobeIORequestProcessor == processor){
			adobeIORequestProcessor = null;
		}
	}
}
