/*
 * Sends JSON requests to the Adobe I/O Campaign REST API for form and page code, and builds the
 * JSON payloads those calls need. Every request ends in process. It resolves a relative endpoint
 * against ADOBE_IO and the tenant from jwtService, checks the host, adds the bearer token and API
 * key headers, and returns the response body as a string. Higher-level methods chain these calls:
 * look up a profile by crm id, email or label, take the PKey or an href from the first content
 * entry, then POST or PATCH, and often send a message center event through processMC. Form data is
 * read from, and prefill data written to, the nesting afData.afBoundData.data. jwtService must be
 * bound before any request method runs.
 */
package be.obteren.presales.adobe.io.jwt.utils.core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Registered as an immediate component and exposed as AdobeIORequestProcessor. Apart from static
 * constants and the injected jwtService, no fields are kept, so concurrent calls share only that
 * service reference.
 */
@Component(immediate = true, description = "Adobe IO Request Processor")
@Service(AdobeIORequestProcessor.class)
@Properties({
    @Property(name = "service.vendor", value = "Example Vendor"),
    @Property(name = "service.description", value = "Adobe IO Request Processor")})
public class AdobeIORequestProcessorImpl implements AdobeIORequestProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(AdobeIORequestProcessorImpl.class);
	
    // Read once at class load from the system property adobe.io.url, with a built-in default. It
    // is both the prefix for relative endpoints and the only protocol, host and port that
    // checkAdobeIOUrl accepts. Changing the property after the class has loaded has no effect.
    private static final String ADOBE_IO = System.getProperty("adobe.io.url", "https://mc.adobe.io");
    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    // The only sourceType value storeProfile acts on; any other value makes it return an empty
    // string.
    public static final String AEMFORMS_SOURCE_TYPE = "AEMFORMS";
    
    // Profile field that holds the generated customer id; the byCrmid lookups search on it.
    public static final String CRM_ID_KEY = "cusCrmid";
    // Name of the record key field. Profile PATCH URLs and link payloads are built from its value.
    public static final String PKEY = "PKey";
    
    // Whitelist used by filterJSON when building prefill form data. Only these profile keys are
    // copied and all others are dropped.
    private static final String[] profileFilter = {"cusAgentId","cusCrmid","email","firstName","lastName","mobilePhone","postalCode"};
    // Whitelist of offer keys kept by filterJSON for the offer section of the prefill form data.
    private static final String[] offerFilter = {"acceptedByAgent","agentId","doel","eersteHuur","eldersVerzekerd","gebouwType","hoedanigheid","hoofdverblijfplaats","oppervlakte","privaatGebruik","viewedByAgent"};
    // Prefixed to the concert image path in storeTicket, so an image path "/img.jpg" becomes
    // PUBLISH_SERVER followed by "/img.jpg".
    private static String PUBLISH_SERVER = "http://publish.example";
    
    // Supplies the tokens, API key, tenant and message center name for every request. It is set
    // through injection or bindJwtService and cleared by unbindJwtService.
    @Reference
    JWTService jwtService;

	// Sends payload as a UTF-8 request body. payload must not be null, because process wraps it in
	// a StringEntity.
	@Override
	public String processPost(String restEndpoint, String payload) throws Exception {
		return process(restEndpoint, payload, "POST");
	}
	
	// Same as processPost but uses the PATCH method; payload must be non-null for the same reason.
	@Override
	public String processPatch(String restEndpoint, String payload) throws Exception {
		logger.info("PATCH : (endpoint) " + restEndpoint);
		logger.info("PATCH : (url) " + payload);
		return process(restEndpoint, payload, "PATCH");
	}
	
	// The payload argument has no effect for GET, because only the POST and PATCH branches of
	// process attach a body; callers pass null.
	@Override
	public String processGet(String restEndpoint, String payload) throws Exception {
		return process(restEndpoint, payload, "GET");
	}
	
	// Clearing the sign bit gives a value from 0 to Long.MAX_VALUE, at most 19 decimal digits. For
	// example, a random value of -5 masked with Long.MAX_VALUE becomes 9223372036854775803. Offer
	// ids reuse this generator too.
	@Override
	public String generateCustomerId() throws Exception {
		return Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
	}

	// Expects a wrapper object {"profileKey": ..., "profilePayload": {...}}. Only the inner
	// profilePayload is sent, and a missing key throws JSONException before any request is made.
	@Override
	public String updateProfile(String payload) throws Exception {
		logger.info("updateProfile.. ");
		JSONTokener jsonTokener = new JSONTokener(payload);
		JSONObject json = new JSONObject(jsonTokener);
		String profileKey = json.getString("profileKey");
		JSONObject profilePayload = json.getJSONObject("profilePayload");
		logger.info("profileKey : " + profileKey);
		logger.info("profilePayload : " + profilePayload);
		// profileKey is used as the last path segment, so it must be the record's PKey value and
		// not its crm id.
		return processPatch("/campaign/profileAndServicesExt/profile/" + profileKey, profilePayload.toString());
	}

	// Resolves the endpoint, checks its host, and sends one request with JSON headers. Returns the
	// response body as text without looking at the HTTP status, so callers parse error bodies just
	// as they parse successful ones.
	@Override
	public String process(String restEndpoint, String payload, String requestMethod) throws Exception {
		String response = "";
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>> PROCESS <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		System.out.println(">>>>>>> restEndpoint : " + restEndpoint);
		System.out.println(">>>>>>> payload : " + payload);
		System.out.println(">>>>>>> requestMethod : " + requestMethod);
		// getJWSToken runs before getAccessToken, and its return value is not used; the access
		// token is read only after that call.
		jwtService.getJWSToken();
		String bearer = jwtService.getAccessToken();
		String apiKey = jwtService.getAPIKey();
        String acsUrl = ""; 
        // An endpoint that does not start with "http" is treated as a path under the tenant. With
        // tenant T, "/campaign/profileAndServicesExt/profile" becomes ADOBE_IO +
        // "/T/campaign/profileAndServicesExt/profile". Absolute hrefs taken from earlier responses
        // are used as they are.
        if (!restEndpoint.startsWith("http")) {
        	acsUrl = ADOBE_IO + "/" + jwtService.getTenant() + restEndpoint;
        } else {
        	acsUrl = restEndpoint;
        }
        URL url = new URL(acsUrl);
        // The check runs before any connection is made, for both relative and absolute endpoints,
        // so an href from a response must point at the same protocol, host and port as ADOBE_IO.
        checkAdobeIOUrl(url);
        // Rebuilding through the multi-argument URI constructor quotes characters that are illegal
        // in a URI. A query such as text=a b has its space encoded instead of making the URI parse
        // fail.
        URI acsUri = new URI(url.getProtocol(),url.getUserInfo(),url.getHost(),url.getPort(),url.getPath(),
                url.getQuery(),url.getRef());
        
        System.out.println("url.getProtocol() => " + url.getProtocol());
        System.out.println("url.getUserInfo() => " + url.getUserInfo());
        System.out.println("url.getHost() => " + url.getHost());
        System.out.println("url.getPort() => " + url.getPort());
        System.out.println("url.getPath() => " + url.getPath());
        System.out.println("url.getQuery() => " + url.getQuery());
        System.out.println("url.getRef() => " + url.getRef());
        
        logger.info("acsUri : " + acsUri.toString());
        System.out.println("acsUri : " + acsUri.toString());
        // The target host, with its scheme and port, is passed to execute separately from the
        // request that carries the URI.
        HttpHost httpHost = URIUtils.extractHost(acsUri);
        System.out.println("HttpHost : " + httpHost.getHostName() + " -- " + httpHost.getPort() + " -- " + httpHost.getSchemeName());
		// A new client is created for each call and closed in the finally block, so no connections
		// are reused between calls.
		CloseableHttpClient client = HttpClients.createDefault();

		HttpRequest acsRequest = null;
		// The method names match only in exact upper case, as passed by processPost, processPatch
		// and processGet.
		switch(requestMethod) {
			case "POST":
				HttpPost httpPost = new HttpPost(acsUri);
				acsRequest = httpPost;
				// StringEntity rejects a null string, so POST and PATCH need a non-null payload.
				httpPost.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
				break;
			case "PATCH":
				HttpPatch httpPatch = new HttpPatch(acsUri);
				acsRequest = httpPatch;
				httpPatch.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
				break;
			case "PUT":
				break;
			case "GET":
				HttpGet httpGet = new HttpGet(acsUri);
				acsRequest = httpGet;
				break;
		}
		try {
	        ArrayList<Header> headers = new ArrayList<>();
	        headers.add(new BasicHeader("authorization", "Bearer " + bearer));
	        headers.add(new BasicHeader("cache-control", "no-cache"));
	        headers.add(new BasicHeader("x-api-key", apiKey));
	        headers.add(new BasicHeader("content-type", CONTENT_TYPE_APPLICATION_JSON));
	        // setHeaders replaces any headers already on the request. The JSON content-type is
	        // also sent on GET requests that have no body.
	        acsRequest.setHeaders(headers.toArray(new Header[headers.size()]));
			CloseableHttpResponse httpResponse = client.execute(httpHost, acsRequest);
		    HttpEntity httpEntity = httpResponse.getEntity();
		    // The entity is read fully into a string before the finally block closes the client.
		    response = EntityUtils.toString(httpEntity);
		} finally {
		    client.close();
		}
		System.out.println("Response : " + response);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>> END PROCESS <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		return response;
	}
	
	
	
	// Resolves and checks the URL the same way as process, but sends the request through
	// HttpURLConnection. Lines of the response are joined with no separators, and the result is
	// returned.
	public String ORIGprocess(String restEndpoint, String payload, String requestMethod) throws Exception {
		jwtService.getJWSToken();
		String bearer = jwtService.getAccessToken();
		String apiKey = jwtService.getAPIKey();
        String acsUrl = ""; 
        if (!restEndpoint.startsWith("http")) {
        	acsUrl = ADOBE_IO + "/" + jwtService.getTenant() + restEndpoint;
        } else {
        	acsUrl = restEndpoint;
        }
        logger.info("acsUrl : " + acsUrl);
        URL url = new URL(acsUrl);
        checkAdobeIOUrl(url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // HttpURLConnection refuses PATCH as a request method, so PATCH is sent as POST and the
        // override header below carries the intended method.
        conn.setRequestMethod(requestMethod.equals("PATCH") ? "POST" : requestMethod);
        conn.setDoOutput(true);
        if (payload != null) {
            conn.setDoInput(true);
        }
        if (requestMethod.equals("PATCH")) {
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        conn.setRequestProperty("authorization", "Bearer " + bearer);
        conn.setRequestProperty("cache-control", "no-cache");
        conn.setRequestProperty("x-api-key", apiKey);
        conn.setRequestProperty("content-type", CONTENT_TYPE_APPLICATION_JSON);
        
        // A body is written only when payload is not null, and the stream is closed before the
        // response is read.
        if (payload != null) {
	        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
	        wr.writeBytes(payload);
	        wr.flush();
	        wr.close();
        }

        StringBuffer result = new StringBuffer();
        // For error statuses, getInputStream throws an IOException instead of returning the error
        // body.
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        rd.close();
        logger.info("Return Response : " + result.toString());
        return result.toString();
	}

	// Expects {"mcEvent": name, "mcPayload": {...}} and POSTs only the mcPayload object to the
	// message center endpoint for that event.
	@Override
	public String processMC(String payload) throws Exception {
		try {
	    	JSONTokener jsonTokener = new JSONTokener(payload);
			JSONObject json = new JSONObject(jsonTokener);
			String mcEvent = json.getString("mcEvent");
			logger.info("mcEvent : " + mcEvent);
			JSONObject mcPayload = json.getJSONObject("mcPayload");
			logger.info("mcPayload : " + mcPayload.toString());
			// With message center "mc" and event "EVTx", the endpoint becomes "/campaign/mc/EVTx",
			// which process then places under the tenant.
			String mcUrl = "/campaign/" + jwtService.getMessageCenter() + "/" + mcEvent;
			logger.info("mcUrl : " + mcUrl);
			return processPost(mcUrl, mcPayload.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException("Error processing message center payload");
		}
	}

	// Builds a profile from the submitted form fields and creates it with a new crm id. It POSTs
	// any tag-field interests to the new profile's interest link, then sends a fixed confirmation
	// event with the returned names and the interest values. Returns the message center response.
	@Override
	public String registerAndConfirm(SlingHttpServletRequest request, String path) throws Exception {
		ResourceResolver resourceResolver = request.getResource().getResourceResolver();
		logger.info("check resourceresolver : " );
		if (resourceResolver == null) {
			logger.info("resourceresolver is NULL!");
		}
		logger.info("Get Resource for path : " + path);
		// path names one component inside the form. Its parent is the form container, whose
		// children, including that component, are scanned.
		Node parentNode = resourceResolver.getResource(path).adaptTo(Node.class).getParent();
		logger.info("parentNode : " + parentNode.getPath());
		JSONObject profile = new JSONObject();
		JSONObject interest = new JSONObject();
		boolean hasInterests = false;
		NodeIterator childNodes = parentNode.getNodes();
		while (childNodes.hasNext()) {
			Node childNode = childNodes.nextNode();
			logger.info("childNode : " + childNode.getName());
			// A child with acMapping becomes a profile field. Its value is the request parameter
			// named by the child's name property.
			if (childNode.hasProperty("acMapping")) {
				String mapping = childNode.getProperty("acMapping").getString();
				// Only the text after the last dot is kept, so "profile.email" becomes "email".
				// With no dot, lastIndexOf returns -1 and the whole string is kept.
				mapping = mapping.substring(mapping.lastIndexOf('.') + 1);
				logger.info("mapped node : " + mapping);
				String fieldName = childNode.getProperty("name").getString();
				logger.info("fieldName : " + fieldName);
				String value = request.getParameter(fieldName);
				logger.info("value : " + value);
				// If the request lacks the parameter, the value is null, and put with a null value
				// leaves the key out of the JSON object.
				profile.put(mapping, value);
			} else {
				// Only tag components (resource type foundation/components/form/tags) without
				// acMapping feed the interest object; other children are ignored.
				if (childNode.hasProperty("sling:resourceType") && 
						childNode.getProperty("sling:resourceType").getString().equals("foundation/components/form/tags")) {
					hasInterests = true;
					String key = childNode.getProperty("name").getString();
					String value = request.getParameter(key);
					if (value != null) {
						// Every '+' is removed from the value, so "a+b" becomes "ab".
						value = value.replace("+","");
					}
					logger.info("Interest : " + key + " => " + value);
					interest.put(key, value);
				}
			}
		}
		logger.info("******************************* Interest payload : " + interest.toString());
		// A fresh crm id is generated on every call, so submitting the same form twice creates two
		// profiles.
		profile.put(CRM_ID_KEY, generateCustomerId());
		logger.info("profile : " + profile.toString());
		String processResponse = processPost("/campaign/profileAndServicesExt/profile", profile.toString());
		logger.info("processResponse : " + processResponse);
		JSONTokener jsonTokener = new JSONTokener(processResponse);
		JSONObject json = new JSONObject(jsonTokener);
		// The interest link href is read from the create response and POSTed to as an absolute
		// URL. If no tag field was found, no interest request is made.
		if (hasInterests) {
			String interestHref = json.getJSONObject("cusInterestlink").getString("href");
			createInterestForProfile(interest.toString(),interestHref);
		}

		// The names and email are read back from the create response, so they reflect what the
		// server stored.
		String crmid = json.getString("cusCrmid");
		String firstname = json.getString("firstName");
		String lastname = json.getString("lastName");
		String email = json.getString("email");

		JSONObject payload = new JSONObject();
		payload.put("mcEvent","EVTEuroclear_Registration_Confirmation_v2");
		JSONObject mcPayload = new JSONObject();
		mcPayload.put("email", email);
		JSONObject ctx = new JSONObject();
		ctx.put("profileId", crmid);
		ctx.put("lastname", lastname);
		ctx.put("firstname", firstname);
		ctx.put("email",email);
		// optString returns an empty string when the form had no tag field with that name.
		ctx.put("service",interest.optString("service"));
		ctx.put("instrument",interest.optString("instrument"));
		ctx.put("entity",interest.optString("entity"));
		mcPayload.put("ctx", ctx);
		payload.put("mcPayload", mcPayload);
		processResponse = processMC(payload.toString());
		logger.info("MC processResponse : " + processResponse);
		
		return processResponse;
	}
	
	// Same scan, profile creation and interest handling as registerAndConfirm. The confirmation
	// event is supplied by the caller and the context holds crmId and the names but no interests.
	@Override
	public String experienceRegisterAndConfirm(SlingHttpServletRequest request, String path, String confirmEvent) throws Exception {
		ResourceResolver resourceResolver = request.getResource().getResourceResolver();
		logger.info("check resourceresolver : " );
		if (resourceResolver == null) {
			logger.info("resourceresolver is NULL!");
		}
		logger.info("Get Resource for path : " + path);
		Node parentNode = resourceResolver.getResource(path).adaptTo(Node.class).getParent();
		logger.info("parentNode : " + parentNode.getPath());
		JSONObject profile = new JSONObject();
		JSONObject interest = new JSONObject();
		boolean hasInterests = false;
		NodeIterator childNodes = parentNode.getNodes();
		while (childNodes.hasNext()) {
			Node childNode = childNodes.nextNode();
			logger.info("childNode : " + childNode.getName());
			if (childNode.hasProperty("acMapping")) {
				String mapping = childNode.getProperty("acMapping").getString();
				mapping = mapping.substring(mapping.lastIndexOf('.') + 1);
				logger.info("mapped node : " + mapping);
				String fieldName = childNode.getProperty("name").getString();
				logger.info("fieldName : " + fieldName);
				String value = request.getParameter(fieldName);
				logger.info("value : " + value);
				profile.put(mapping, value);
			} else {
				if (childNode.hasProperty("sling:resourceType") && 
						childNode.getProperty("sling:resourceType").getString().equals("foundation/components/form/tags")) {
					hasInterests = true;
					String key = childNode.getProperty("name").getString();
					String value = request.getParameter(key);
					if (value != null) {
						value = value.replace("+","");
					}
					logger.info("Interest : " + key + " => " + value);
					interest.put(key, value);
				}
			}
		}
		logger.info("******************************* Interest payload : " + interest.toString());
		profile.put(CRM_ID_KEY, generateCustomerId());
		logger.info("profile : " + profile.toString());
		String processResponse = processPost("/campaign/profileAndServicesExt/profile", profile.toString());
		logger.info("processResponse : " + processResponse);
		JSONTokener jsonTokener = new JSONTokener(processResponse);
		JSONObject json = new JSONObject(jsonTokener);
		if (hasInterests) {
			String interestHref = json.getJSONObject("cusInterestlink").getString("href");
			createInterestForProfile(interest.toString(),interestHref);
		}

		String crmid = json.getString("cusCrmid");
		String firstname = json.getString("firstName");
		String lastname = json.getString("lastName");
		String email = json.getString("email");

		// With a null confirmEvent no message is sent, and the profile creation response is
		// returned instead.
		if (confirmEvent != null) {
			JSONObject payload = new JSONObject();
			payload.put("mcEvent",confirmEvent);
			JSONObject mcPayload = new JSONObject();
			mcPayload.put("email", email);
			JSONObject ctx = new JSONObject();
			ctx.put("crmId", crmid);
			ctx.put("lastname", lastname);
			ctx.put("firstname", firstname);
			ctx.put("email",email);
			mcPayload.put("ctx", ctx);
			payload.put("mcPayload", mcPayload);
			processResponse = processMC(payload.toString());
			logger.info("MC processResponse : " + processResponse);
		}
		
		return processResponse;
	}
	
	// Same form scan as registerAndConfirm, but it updates an existing profile found by the
	// cusCrmid value in the form instead of creating one. It sends the optional confirmation event
	// with the submitted values.
	@Override
	public String experienceUpdateAndConfirm(SlingHttpServletRequest request, String path, String confirmEvent) throws Exception {
		ResourceResolver resourceResolver = request.getResource().getResourceResolver();
		logger.info("check resourceresolver : " );
		if (resourceResolver == null) {
			logger.info("resourceresolver is NULL!");
		}
		logger.info("Get Resource for path : " + path);
		Node parentNode = resourceResolver.getResource(path).adaptTo(Node.class).getParent();
		logger.info("parentNode : " + parentNode.getPath());
		JSONObject profile = new JSONObject();
		JSONObject interest = new JSONObject();
		boolean hasInterests = false;
		NodeIterator childNodes = parentNode.getNodes();
		while (childNodes.hasNext()) {
			Node childNode = childNodes.nextNode();
			logger.info("childNode : " + childNode.getName());
			if (childNode.hasProperty("acMapping")) {
				String mapping = childNode.getProperty("acMapping").getString();
				mapping = mapping.substring(mapping.lastIndexOf('.') + 1);
				logger.info("mapped node : " + mapping);
				String fieldName = childNode.getProperty("name").getString();
				logger.info("fieldName : " + fieldName);
				String value = request.getParameter(fieldName);
				logger.info("value : " + value);
				profile.put(mapping, value);
			} else {
				if (childNode.hasProperty("sling:resourceType") && 
						childNode.getProperty("sling:resourceType").getString().equals("foundation/components/form/tags")) {
					hasInterests = true;
					String key = childNode.getProperty("name").getString();
					String value = request.getParameter(key);
					if (value != null) {
						value = value.replace("+","");
					}
					logger.info("Interest : " + key + " => " + value);
					interest.put(key, value);
				}
			}
		}
		logger.info("******************************* Interest payload : " + interest.toString());
		logger.info("--------------- ++++ profile : " + profile.toString());
		// No crm id is generated here. One of the form's acMapping fields must map to cusCrmid,
		// because updateProfileUsingCrmId reads it with getString.
		String processResponse = updateProfileUsingCrmId(profile.toString());	
		logger.info("processResponse : " + processResponse);
		JSONTokener jsonTokener = new JSONTokener(processResponse);
		JSONObject json = new JSONObject(jsonTokener);
		if (hasInterests) {
			String interestHref = json.getJSONObject("cusInterestlink").getString("href");
			createInterestForProfile(interest.toString(),interestHref);
		}

		// These values come from the submitted profile, not from the server response. The form
		// must map cusCrmid, firstName, lastName and email, or getString throws.
		String crmid = profile.getString(CRM_ID_KEY);
		String firstname = profile.getString("firstName");
		String lastname = profile.getString("lastName");
		String email = profile.getString("email");

		if (confirmEvent != null) {
			JSONObject payload = new JSONObject();
			payload.put("mcEvent",confirmEvent);
			JSONObject mcPayload = new JSONObject();
			mcPayload.put("email", email);
			JSONObject ctx = new JSONObject();
			ctx.put("crmId", crmid);
			ctx.put("lastname", lastname);
			ctx.put("firstname", firstname);
			ctx.put("email",email);
			mcPayload.put("ctx", ctx);
			payload.put("mcPayload", mcPayload);
			processResponse = processMC(payload.toString());
			logger.info("MC processResponse : " + processResponse);
		}
		
		return processResponse;
	}
	
	// Looks up services by text and follows the subscriptions link of the first match. Returns the
	// subscription list response as text.
	@Override
	public String processGetSubscriptionsForServiceByText(String text) throws Exception {
		logger.info("processGetSubscriptionsForServiceByText : " + text);
		String processResponse = processGet("/campaign/profileAndServices/service/byText?text=" + text, null);
		logger.info("processGetSubscriptionsForServiceByText response : \n" + processResponse);
		JSONTokener byTextTokener = new JSONTokener(processResponse);
		JSONObject byTextJson = new JSONObject(byTextTokener);
		JSONArray byTextContent = byTextJson.getJSONArray("content");
		// Only the first matching service is used. An empty content array makes getJSONObject(0)
		// throw JSONException.
		JSONObject content = byTextContent.getJSONObject(0);
		JSONObject byTextSubscriptions = content.getJSONObject("subscriptions");
		String subscriptionHref = byTextSubscriptions.getString("href");
		logger.info("subscriptionHref : " + subscriptionHref);
		// The subscriptions href is absolute and goes to process unchanged.
		processResponse = processGet(subscriptionHref, null);
		logger.info("subscriptionHref response : \n" + processResponse);
		return processResponse;
	}
	
	// POSTs the interest JSON to the given link href. The href must pass the host check in
	// process.
	@Override
	public String createInterestForProfile(String payload, String interestHref) throws Exception {
		logger.info("payload : " + payload);
		String processResponse = processPost(interestHref, payload);
		logger.info("createInterestForProfile : " + processResponse);
		return processResponse;
	}
	
	// Adds a newly generated offerId to the payload and POSTs it to offerHref. Any offerId already
	// in the payload is replaced.
	public String createOfferForProfile(String payload, String offerHref) throws Exception {
		logger.info("payload : " + payload);
		JSONObject payloadJson = getJSON(payload);
		payloadJson.put("offerId", generateCustomerId());
		logger.info("Modified offer payload for offerId : " + payloadJson.toString());
		String processResponse = processPost(offerHref, payloadJson.toString());
		logger.info("createOfferForProfile : " + processResponse);
		return processResponse;
	}
	
	// Finds interests matching the given tags and sends one transactional message per matching
	// profile, carrying the title and HTML content. Returns the last message center response.
	@Override
	public String publishForInterest(String title, String htmlPayloads, String instrument, String service, String entity) throws Exception {
		// Null arguments are left out of the query. With service "s", instrument null and entity
		// "e", the query is "service_parameter=s&entity_parameter=e"; with only service set, it
		// ends in a trailing '&'.
		String queryStr = (service != null ? "service_parameter=" + service + "&" : "") + 
				          (instrument != null ? "instrument_parameter=" + instrument + "&" : "") +
				          (entity != null ? "entity_parameter=" + entity : "");
		String processResponse = processGet("/campaign/profileAndServicesExt/cusInterest/byTags?" + queryStr, null);
		JSONTokener jsonTokener = new JSONTokener(processResponse);
		JSONObject interests = new JSONObject(jsonTokener);
		JSONArray content = interests.getJSONArray("content");
		String email = "";
		// When content is empty, the loop does not run and the byTags response itself is returned.
		for (int i = 0; i < content.length(); i++) {
			JSONObject interest = content.getJSONObject(i);
			JSONObject link = interest.getJSONObject("link");
			String profileHref = link.getString("href");
			String profileResponse = processGet(profileHref, null);
			JSONTokener profileJsonTokener = new JSONTokener(profileResponse);
			JSONObject profileJson = new JSONObject(profileJsonTokener);
			// The returned value is discarded, but getString still throws JSONException if a
			// profile lacks cusCrmid, which stops the loop.
			profileJson.getString(CRM_ID_KEY);
			String firstname = profileJson.getString("firstName");
			String lastname = profileJson.getString("lastName");
			email = profileJson.getString("email");

			JSONObject payload = new JSONObject();
			payload.put("mcEvent","EVTEuroclear_Transactional_Message");
			JSONObject mcPayload = new JSONObject();
			mcPayload.put("email", email);
			JSONObject ctx = new JSONObject();
			ctx.put("title", title);
			ctx.put("content", htmlPayloads);
			ctx.put("lastname", lastname);
			ctx.put("firstname", firstname);
			mcPayload.put("ctx", ctx);
			payload.put("mcPayload", mcPayload);
			processResponse = processMC(payload.toString());
			logger.info("MC processResponse : " + processResponse);
		}
		return processResponse;
	}
	
	
	
	// Copies the profile section of a submitted form into a new object. It updates the profile
	// when the form carries a crm id and inserts one otherwise, then optionally sends a
	// confirmation event. Returns the last response.
	@Override
	public String registerAEMFormsProfile(String data, String confirmationEvent) throws Exception {
		logger.info("forms profile data : " + data);
		JSONTokener tokener = new JSONTokener(data);
		JSONObject formData = new JSONObject(tokener);
		JSONObject jsonIdentity = formData.getJSONObject("afData")
				.getJSONObject("afBoundData").getJSONObject("data").getJSONObject("profile");
		JSONObject acsProfile = new JSONObject();
		// Copies each key and its value unchanged, including cusCrmid when present, so the PATCH
		// below also sends it.
		Iterator<String> keys = jsonIdentity.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			acsProfile.put(key, jsonIdentity.get(key));
		}
		logger.info("acsProfile from formData : " + acsProfile.toString());

		String processResponse = "";
		String crmId = "";
		// A missing or empty cusCrmid means insert; otherwise the existing profile's PKey is
		// looked up by crm id and the profile is PATCHed.
		if (jsonIdentity.has(CRM_ID_KEY) && !jsonIdentity.getString(CRM_ID_KEY).equals("")) {
			crmId = jsonIdentity.getString(CRM_ID_KEY);
			logger.info("Processing an update for : " + crmId);
			processResponse = processGet("/campaign/profileAndServicesExt/profile/byCrmid?crmid_parameter=" + crmId, null);
			// Takes PKey from the first content entry. If the lookup found nothing,
			// getJSONObject(0) throws JSONException.
			String pkey = getResponseKey(processResponse);
			logger.info("PKEY : " + pkey);
			processResponse = processPatch("/campaign/profileAndServicesExt/profile/" + pkey, acsProfile.toString());
		} else {
			logger.info("Processing an insert");
			crmId = generateCustomerId();
			acsProfile.put(CRM_ID_KEY, crmId);
			processResponse = processPost("/campaign/profileAndServicesExt/profile",acsProfile.toString());
		}
		logger.info("processResponse : " + processResponse);
		if (confirmationEvent != null) {
			// Trigger transactional message here
			logger.info("Preparing trasnactional message for event : " + confirmationEvent);
			JSONObject trp = new JSONObject();
			trp.put("mcEvent",confirmationEvent);
			JSONObject ctx = new JSONObject();
			ctx.put("lastName",jsonIdentity.getString("lastName"));
			ctx.put("firstName",jsonIdentity.getString("firstName"));
			// indexOf(...) > 0 is true only when the substring occurs after the first character.
			// "EVTtts" gives 3 and takes this branch, while an event name that begins with "tts"
			// gives 0 and does not.
			if (confirmationEvent.indexOf("tts") > 0) {
				ctx.put("emailAddress",jsonIdentity.getString("email"));
				ctx.put("ticketType","standard");
			} else {
				ctx.put("email",jsonIdentity.getString("email"));
			}
			// A second substring check, with the same position rule, adds gender from the form,
			// which must then contain it.
			if (confirmationEvent.indexOf("brantano") > 0) {
				ctx.put("gender",jsonIdentity.getString("gender"));
			}
			ctx.put("crmId",crmId);
			// Optional fields are copied into the context only when the form holds them.
			if (jsonIdentity.has("cusMusicalPreference")) {
				ctx.put("musicalPreference",jsonIdentity.getString("cusMusicalPreference"));
			}
			if (jsonIdentity.has("cusShoeSize")) {
				ctx.put("shoeSize",jsonIdentity.getString("cusShoeSize"));
			}
			JSONObject mcPayload = new JSONObject();
			mcPayload.put("email",jsonIdentity.getString("email"));
			mcPayload.put("ctx",ctx);
			trp.put("mcPayload",mcPayload);
			logger.info("Transactional payload : " + trp.toString());
			processResponse = processMC(trp.toString());
		}
		return processResponse;
	}
	
	
	// Reads the offer section from the form and fetches the profile at profileLink to get its crm
	// id. Passes both to updateOffer, which decides whether to insert or update.
	@Override
	public String registerAEMFormsOffer(String profileLink, String data) throws Exception {
		logger.info("forms offer data : " + data);
		JSONTokener tokener = new JSONTokener(data);
		JSONObject formData = new JSONObject(tokener);
		JSONObject jsonOffer = formData.getJSONObject("afData")
				.getJSONObject("afBoundData").getJSONObject("data").getJSONObject("offer");
		JSONObject acsOffer = new JSONObject();
		Iterator<String> keys = jsonOffer.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			acsOffer.put(key, jsonOffer.get(key));
		}
		logger.info("acsOffer from formData : " + acsOffer.toString());
		
		String processResponse = processGet(profileLink, null);
		logger.info("processResponse => " + processResponse);
		// getProperty reads the key from the first content entry for list responses, or from the
		// root for single-object responses.
		String crmId = getProperty(processResponse, CRM_ID_KEY);
		logger.info("crmId => " + crmId);
		String offerUpdateResponse = updateOffer(crmId, acsOffer.toString());
		logger.info("offerUpdateResponse => " + offerUpdateResponse);
		return offerUpdateResponse;
	}
	
	
	
	// Only the AEMFORMS source type is handled; any other value returns an empty string without a
	// request.
	@Override
	public String storeProfile(String data, String sourceType, String confirmationEvent) throws Exception {
		String response = "";
		if (sourceType.equals(AEMFORMS_SOURCE_TYPE)) {
			response = registerAEMFormsProfile(data, confirmationEvent);
		}
		return response;
	}
	
	// Accepts a URL only if its protocol and host match ADOBE_IO, ignoring case, and its effective
	// port matches as well.
	private void checkAdobeIOUrl(URL url) throws Exception {
		URL base = new URL(ADOBE_IO);
		// A missing port (-1) is replaced by the protocol default, so an https URL with no port
		// and one with port 443 compare equal. An http URL on the same host fails on protocol.
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
		if (!base.getProtocol().equalsIgnoreCase(url.getProtocol())
				|| !base.getHost().equalsIgnoreCase(url.getHost())
				|| port != basePort) {
			throw new IllegalArgumentException("Endpoint is not located on " + ADOBE_IO + " : " + url);
		}
	}
	
	// Reads PKey from the first entry of a list response. Throws JSONException when content is
	// empty or absent.
	private String getResponseKey(String acsProfileJson) throws Exception {
		JSONTokener tokener = new JSONTokener(acsProfileJson);
		JSONObject responseData = new JSONObject(tokener);
		JSONArray contents = responseData.getJSONArray("content");
		JSONObject content = contents.getJSONObject(0);
		return content.getString(PKEY);
	}
	
	private JSONObject getJSON(String data) throws Exception {
		JSONTokener tk = new JSONTokener(data);
		return new JSONObject(tk);
	}
	
	// Handles both response shapes. For a list response the link object is read from the first
	// content entry, and for a single record it is read from the root. Either way it returns that
	// link's href.
	private String getHrefForKey(JSONObject json, String key) throws Exception {
		String href = "";
		if (json.has("content")) {
			JSONArray array = json.getJSONArray("content");
			href = array.getJSONObject(0).getJSONObject(key).getString("href");
		} else {
			href = json.getJSONObject(key).getString("href");
		}
		return href;
	}
	
	// Returns the href of the first content entry; it expects a non-empty content array.
	private String getHrefFromContent(JSONObject json) throws Exception {
		JSONArray array = json.getJSONArray("content");
		return array.getJSONObject(0).getString("href");
	}
	
	private String getHref(JSONObject json) throws Exception {
		return json.getString("href");
	}
	
	// Returns the first content entry's href for a non-empty list, an empty string for an empty
	// list, and the root href for a single object. Callers treat the empty string as "nothing
	// exists yet".
	@Override
	public String getObjectHref(String data) throws Exception {
		String href = ""; 
		JSONObject json = getJSON(data);
		if (json.has("content")) {
			if (json.getJSONArray("content").length() > 0) {
				logger.info("Content length > 0 => Href from content");
				href = getHrefFromContent(json);
			} else {
				logger.info("Content length = 0 => no Href available");
				href = "";
			}
		} else {
			logger.info("Href from root");
			href = getHref(json);
		}
		logger.info("href : " + href);
		return href;
	}
	
	// crmId is appended to the query unencoded; the URI rebuild in process quotes characters that
	// are illegal in a URI.
	public String getProfile(String crmId) throws Exception {
		return processGet("/campaign/profileAndServicesExt/profile/byCrmid?crmid_parameter=" + crmId, null);
	}
	
	// Follows the profile's cusOfferteprofileLink and returns the raw offers response.
	@Override
	public String getOffers(String crmId) throws Exception {
		String profileResponse = getProfile(crmId);
		JSONObject profileJSON = getJSON(profileResponse);
		String offerHref = getHrefForKey(profileJSON, "cusOfferteprofileLink");
		String offers = processGet(offerHref, null);
		return offers;
	}
	
	// Creates or updates the single offer under the profile's offer collection. The payload gets a
	// new offerId each time, including on update.
	@Override
	public String updateOffer(String crmId, String payload) throws Exception {
		JSONObject payloadJson = getJSON(payload);
		payloadJson.put("offerId", generateCustomerId());
		payload = payloadJson.toString();
		logger.info("update offer for crmId => " + crmId);
		String profileResponse = getProfile(crmId);
		logger.info("profileResponse for crmId => " + profileResponse);
		JSONObject profileJSON = getJSON(profileResponse);
		String offersHref = getHrefForKey(profileJSON, "cusOfferteprofileLink");
		logger.info("cusOfferteprofileLink for crmId => " + offersHref);
		String offers = processGet(offersHref, null);
		logger.info("offers for cusOfferteprofileLink => " + offers);
		// getObjectHref returns an empty string when the offer collection is empty, which selects
		// the insert branch.
		String offerHref = getObjectHref(offers);
		logger.info("offerHref for offers => " + offerHref);
		String offerUpdateResponse = "";
		// Insert POSTs to the collection href; update PATCHes the first existing offer's own href.
		if (offerHref.equals("")) {
			logger.info ("[INSERT] offersHref => " + offersHref);
			offerUpdateResponse = processPost(offersHref, payload);
		} else {
			logger.info ("[UPDATE] offerHref => " + offerHref);
			offerUpdateResponse = processPatch(offerHref, payload);			
		}
		logger.info("offerUpdateResponse => " + offerUpdateResponse);
		return offerUpdateResponse;
	}

	// Builds form prefill data for a crm id from the first matching profile and its first offer,
	// if any. Each section is reduced to the whitelisted keys, and the unbound data is left empty.
	@Override
	public String getAEMFormsBelfiusOffer(String crmId) throws Exception {
		JSONObject formData = new JSONObject();
		JSONObject afData = new JSONObject();
		formData.put("afData",afData);
		logger.info("getProfile(crmId) : " + crmId);
		System.out.println("getProfile(crmId) : " + crmId);
		String profileResponse = getProfile(crmId);
		logger.info("profileResponse : " + crmId + " => " + profileResponse);
		System.out.println("profileResponse : " + crmId + " => " + profileResponse);
		JSONObject profilesJSON = getJSON(profileResponse);
		// Throws JSONException when no profile matches the crm id, because content has no entry 0.
		JSONObject profileJSON = profilesJSON.getJSONArray("content").getJSONObject(0);
		// At this point formData holds only an empty afData, so this log shows the skeleton before
		// the bound data is filled in.
		logger.info("formData : " + crmId + " => " + formData.toString());
		System.out.println("formData : " + crmId + " => " + formData.toString());
		String offersHref = getHrefForKey(profilesJSON,"cusOfferteprofileLink");
		String offers = processGet(offersHref, null);
		logger.info("offers : " + crmId + " => " + offers);
		System.out.println("offers : " + crmId + " => " + offers);
		String offerHref = getObjectHref(offers);
		logger.info("offerHref for offers => " + offerHref);
		JSONObject offerJSON = new JSONObject();
		// With no existing offer, offerJSON stays empty, and the offer section in the result is an
		// empty object.
		if (!offerHref.equals("")) {
			String offerResponse = processGet(offerHref, null);
			logger.info("offerResponse for offerHref => " + offerResponse);
			logger.info("offerResponse : " + crmId + " => " + offerResponse);
			System.out.println("offerResponse : " + crmId + " => " + offerResponse);
			offerJSON = getJSON(offerResponse);			
		}
		JSONObject afUnboundData = new JSONObject();
		JSONObject unbData = new JSONObject();
		afUnboundData.put("data", unbData);
		afData.put("afUnboundData",afUnboundData);
		JSONObject afBoundData = new JSONObject();
		JSONObject bData = new JSONObject();
		System.out.println("filterJSON(profileJSON, profileFilter))");
		bData.put("profile", filterJSON(profileJSON, profileFilter));
		System.out.println("filterJSON(offerJSON, offerFilter))");
		bData.put("offer", filterJSON(offerJSON, offerFilter));
		afBoundData.put("data", bData);
		afData.put("afBoundData",afBoundData);
		logger.info("formData complete : " + crmId + " => " + formData.toString());
		System.out.println("formData complete : " + crmId + " => " + formData.toString());
		return formData.toString();
	}
	
	// Returns a new object holding only the keys of json that appear in filter, with their values
	// unchanged. The input object is not changed.
	private JSONObject filterJSON(JSONObject json, String[] filter) throws Exception {
		JSONObject filteredJSON = new JSONObject();
		System.out.println("json to filter : " + json.toString());
		Set<String> filterSet = new HashSet<>(Arrays.asList(filter));
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			System.out.println("key => " + key);
			if (filterSet.contains(key)) {
				filteredJSON.put(key, json.get(key));
			}
		}
		System.out.println("filtered json : " + filteredJSON.toString());
		return filteredJSON;
	}
	
	// Reads key from the first content entry when the response is a list, otherwise from the root.
	// Throws JSONException if the key is absent.
	@Override
	public String getProperty(String json, String key) throws Exception {
		JSONTokener tk = new JSONTokener(json);
		JSONObject jsonData = new JSONObject(tk);
		JSONObject content;
		logger.info("does jsonData have a content node?");
		if (jsonData.has("content")) {
			logger.info("jsonData.has(content)");
			content = jsonData.getJSONArray("content").getJSONObject(0);
		} else {
			logger.info("jsonData.has(no content)");
			content = jsonData;
		}
		logger.info("jsonData's value for " + key + " => " + content.getString(key));
		return content.getString(key);
	}
	
	// Walks afData.afBoundData.data.<key> in a form submission; a missing level throws
	// JSONException.
	private JSONObject getDataFromForm(String formData, String key) throws Exception {
		JSONTokener tk = new JSONTokener(formData);
		JSONObject data = new JSONObject(tk).getJSONObject("afData"). 
			       getJSONObject("afBoundData").getJSONObject("data").getJSONObject(key);
		logger.info("formData => " + data.toString() + ", for key => " + key);
		return data;
	}

	@Override
	public String getCrmIdFromForm(String formData) throws Exception {
		// The crm id must be present as a string in the profile section, or getString throws.
		JSONObject profile = getDataFromForm(formData,"profile");
		logger.info("formData => profile => " + profile.toString());
		String crmId = profile.getString(CRM_ID_KEY);
		logger.info("crmId frpm formData => " + crmId);
		return crmId;
	}
	
	@Override
	public String getProfileFromForm(String formData) throws Exception {
		JSONObject profile = getDataFromForm(formData,"profile");
		logger.info("formData => profile => " + profile.toString());
		return profile.toString();
	}
	
	@Override
	public String getOfferFromForm(String formData) throws Exception {
		JSONObject offer = getDataFromForm(formData,"offer");
		logger.info("formData => offer => " + offer.toString());
		return offer.toString();
	}
	
	// email is appended to the query unencoded; the URI rebuild in process quotes only characters
	// that are illegal in a URI.
	@Override
	public String getProfileByEmail(String email) throws Exception {
		return processGet("/campaign/profileAndServicesExt/profile/byEmail?email=" + email, null);
	}
	
	@Override
	public String getServiceByText(String text) throws Exception {
		return processGet("/campaign/profileAndServices/service/byText?text=" + text, null);
	}
	
	// Subscribes a profile, found by email, to a service, found by label. It POSTs the service
	// PKey to the profile's subscriptions link, and returns either the POST response or a small
	// result JSON naming what was not found.
	@Override
	public String subscribeProfileToService(String email, String serviceLabel) throws Exception {
		System.out.println("START PROCESSING subscribeProfileToService for email : " + email + ", serviceLabel : " + serviceLabel);
		logger.info("START PROCESSING subscribeProfileToService for email : " + email + ", serviceLabel : " + serviceLabel);
		String response = "";
		String profileResponse = getProfileByEmail(email);
		logger.info("profileResponse : " + profileResponse);
		JSONTokener pT = new JSONTokener(profileResponse);
		JSONObject pJ = new JSONObject(pT);
		JSONObject pC = pJ.getJSONObject("count");
		// A count of 0 means no matching profile. Otherwise only the first content entry is used.
		if (pC.getInt("value") != 0) {
			JSONArray pA = pJ.getJSONArray("content");
			String profileSubHref = pA.getJSONObject(0).getJSONObject("subscriptions").getString("href");
			logger.info("profileSubHref : " + profileSubHref);
			String serviceResponse = getServiceByText(serviceLabel);
			JSONTokener sT = new JSONTokener(serviceResponse);
			JSONObject sJ = new JSONObject(sT);
			JSONObject sC = sJ.getJSONObject("count");
			if (sC.getInt("value") != 0) {
				JSONArray sA = sJ.getJSONArray("content");
				String servicePKey = sA.getJSONObject(0).getString("PKey");
				logger.info("servicePKey : " + servicePKey);
				// The body sent is {"service": {"PKey": <service PKey>}}.
				JSONObject servicePayload = new JSONObject();
				JSONObject service = new JSONObject();
				service.put("PKey", servicePKey);
				servicePayload.put("service",service);
				logger.info("servicePayload => " + servicePayload);
				response = processPost(profileSubHref, servicePayload.toString());
			} else {
				// The label is concatenated into the JSON text as is.
				response = "{ \"result\" : \" no service matching serviceLabel : " + serviceLabel + "\"}";
			}
		} else {
			response = "{ \"result\" : \" no profile matching email : " + email + "\"}";
		}
		logger.info("END PROCESSING subscribeProfileToService for email : " + email + ", serviceLabel : " + serviceLabel);
		System.out.println("END PROCESSING subscribeProfileToService for email : " + email + ", serviceLabel : " + serviceLabel);
		return response;
	}
	
	
	// Subscribes from the service side. It reads the first matching service's subscriber list, and
	// POSTs the profile's PKey only when no listed subscriber has the same email.
	@Override
	public String subscribeProfileToServiceM2(String email, String serviceLabel) throws Exception {
		System.out.println("START PROCESSING subscribeProfileToServiceM2 for email : " + email + ", serviceLabel : " + serviceLabel);
		logger.info("START PROCESSING subscribeProfileToService for email : " + email + ", serviceLabel : " + serviceLabel);
		String response = "";
		String profileResponse = getProfileByEmail(email);
		logger.info("profileResponse : " + profileResponse);
		JSONTokener pT = new JSONTokener(profileResponse);
		JSONObject pJ = new JSONObject(pT);
		JSONObject pC = pJ.getJSONObject("count");
		if (pC.getInt("value") != 0) {
			JSONArray pA = pJ.getJSONArray("content");
			String profilePKey = pA.getJSONObject(0).getString(PKEY);
			logger.info("profilePKey : " + profilePKey);
			String serviceResponse = getServiceByText(serviceLabel);
			JSONTokener sT = new JSONTokener(serviceResponse);
			JSONObject sJ = new JSONObject(sT);
			JSONObject sC = sJ.getJSONObject("count");
			if (sC.getInt("value") != 0) {
				JSONArray sA = sJ.getJSONArray("content");
				String subscriptionHref = sA.getJSONObject(0).getJSONObject("subscriptions").getString("href");
				logger.info("subscriptionHref : " + subscriptionHref);
				boolean doCreate = false;
				String subscribersResponse = processGet(subscriptionHref, null);
				logger.info("subscribersResponse => " + subscribersResponse);
				JSONTokener subT = new JSONTokener(subscribersResponse);
				JSONObject subJ = new JSONObject(subT);
				JSONObject subC = subJ.getJSONObject("count");
				// doCreate starts true when subscribers exist and is cleared on the first matching
				// email, so the loop stops as soon as the profile is found.
				if (subC.getInt("value") != 0) {
					doCreate = true;
					logger.info("Iterate over subscribers");
					JSONArray services = subJ.getJSONArray("content");
					logger.info("services => " + services);
					for (int i = 0; i < services.length(); i++) {
						JSONObject service = services.getJSONObject(i);
						logger.info("service => " + service.toString());
						JSONObject subscriber = service.getJSONObject("subscriber");
						logger.info("subscriber from service => " + subscriber.toString());
						// The comparison is exact and case-sensitive, so emails that differ only
						// in letter case count as different subscribers.
						if (subscriber.getString("email").equals(email)) {
							doCreate = false;
							break;
						}
					}
				} else {
					logger.info("no subscribers yet => let's create => " + email);
					doCreate = true;
				}
				if (doCreate) {
					logger.info("Create subscriber : " + email);
					// The body sent is {"subscriber": {"PKey": <profile PKey>}}.
					JSONObject subscriberPayload = new JSONObject();
					JSONObject subscriber = new JSONObject();
					subscriber.put("PKey", profilePKey);
					subscriberPayload.put("subscriber",subscriber);
					logger.info("servicePayload => " + subscriberPayload.toString());
					response = processPost(subscriptionHref, subscriberPayload.toString());
				} else {
					response = "{ \"result\" : \"already subscribed : " + email  + "\"}";
				}
			} else {
				response = "{ \"result\" : \"no service matching serviceLabel : " + serviceLabel + "\"}";
			}
		} else {
			response = "{ \"result\" : \"no profile matching email : " + email + "\"}";
		}
		logger.info("END PROCESSING subscribeProfileToService for email : " + email + ", serviceLabel : " + serviceLabel);
		System.out.println("END PROCESSING subscribeProfileToService for email : " + email + ", serviceLabel : " + serviceLabel);
		return response;
	}
	
	// Looks up a profile by the payload's email. It creates the profile when none is found, and
	// otherwise PATCHes the first match with the whole payload.
	@Override
	public String createUpdateProfile(String payload) throws Exception {
		JSONTokener tkP = new JSONTokener(payload);
		JSONObject jP = new JSONObject(tkP);
		String email = jP.getString("email");
		logger.info("email from payload => " + email);
		String response = getProfileByEmail(email);
		logger.info("response lookup by email => " + response);
		JSONTokener tkR = new JSONTokener(response);
		JSONObject jR = new JSONObject(tkR);
		JSONObject cR = jR.getJSONObject("count");
		int count = cR.getInt("value");
		if (count == 0) {
			logger.info("Profile not found => create");
			response = createProfile(payload);
		} else {
			logger.info("Profile found => update");
			JSONArray content = jR.getJSONArray("content");
			String pkey = content.getJSONObject(0).getString(PKEY);
			logger.info("PKey to update => " + pkey);
			response = updateProfile(pkey,payload);
		}
		return response;
	}
	
	// POSTs the payload unchanged; no crm id is added here.
	@Override
	public String createProfile(String payload) throws Exception {
		return processPost("/campaign/profileAndServicesExt/profile", payload);
	}
	
	// profileKey must be the record's PKey, used as the last path segment.
	public String updateProfile(String profileKey, String payload) throws Exception {
		return processPatch("/campaign/profileAndServicesExt/profile/"+profileKey, payload);
	}
	
	@Override
	public String createService(String payload) throws Exception {
		return processPost("/campaign/profileAndServices/service", payload);
	}
	
	// Finds a profile by the payload's cusCrmid and PATCHes the first match with the whole
	// payload. Returns a small result JSON when no profile matches.
	@Override
	public String updateProfileUsingCrmId(String payload) throws Exception {
		JSONTokener pTk = new JSONTokener(payload);
		JSONObject pJ = new JSONObject(pTk);
		String crmId = pJ.getString(CRM_ID_KEY);
		logger.info("Looking for profile with cusCrmId " + crmId);
		String crmIdResponse = getProfile(crmId);
		JSONTokener cTk = new JSONTokener(crmIdResponse);
		JSONObject cJ = new JSONObject(cTk);
		int count = cJ.getJSONObject("count").getInt("value");
		// This default is returned when count is 0, so callers get JSON without the profile
		// fields.
		String updateResponse = "{ \"result\" : \"no data found for crmId =>" + crmId + "\"}";
		if (count > 0) {
			JSONArray content = cJ.getJSONArray("content");
			JSONObject profile = content.getJSONObject(0);
			String PKey = profile.getString(PKEY);
			updateResponse = updateProfile(PKey, payload);
		}
		return updateResponse;
	}
	
	// POSTs ticket data to the profile's ticket link. It then writes the profile's
	// cusMusicalPreference back through a PATCH and returns the ticket POST response.
	@Override
	public String registerTicket(String crmId, String payload) throws Exception {
		String profileResponse = getProfile(crmId);
		JSONObject profilesJSON = getJSON(profileResponse);
		String ttsTicketProfileHref = getHrefForKey(profilesJSON,"cusTtsTicketsttsProfileLink");
		String response = processPost(ttsTicketProfileHref, payload);
		
		// The preference comes from the profile as fetched before the ticket was posted, and
		// getString throws if the profile lacks it.
		String musicalPreference = profilesJSON.getJSONArray("content").getJSONObject(0).getString("cusMusicalPreference");
		JSONObject profilePayload = new JSONObject();
		profilePayload.put("cusMusicalPreference", musicalPreference);
		updateProfile(profilesJSON.getJSONArray("content").getJSONObject(0).getString(PKEY), profilePayload.toString());
		return response;
	}
	
	// POSTs account data to the profile's account opening link and returns that response.
	public String registerAccountOpening(String crmId, String payload) throws Exception {
		String profileResponse = getProfile(crmId);
		JSONObject profilesJSON = getJSON(profileResponse);
		String accountOpeningProfileHref = getHrefForKey(profilesJSON,"cusAccountopeningprofileLink");
		return processPost(accountOpeningProfileHref, payload);
	}
	
	// Builds ticket form prefill data. The profile section holds the crm id, names and default
	// ticket values, and the show section holds text and image from the current page.
	@Override
	public String prefillAEMFormsTicket(String crmId, Node currentNode) throws Exception {
		JSONObject root = new JSONObject();
		JSONObject afData = new JSONObject();
		JSONObject afBoundData = new JSONObject();
		JSONObject afUnboundData = new JSONObject();
		JSONObject unboundData = new JSONObject();
		JSONObject boundData = new JSONObject();
		JSONObject profile = new JSONObject();
		boundData.put("profile", profile);
		afBoundData.put("data", boundData);
		afUnboundData.put("data", unboundData);
		
		logger.info("Get Concert Page data : " + currentNode.getPath() + " for crmid > " + crmId);
		String venue = "";
		String artist = "";
		String price = "";
		String show = "";
		if (currentNode.hasProperty("venue")) {
			venue = currentNode.getProperty("venue").getString();
		}
		if (currentNode.hasProperty("artist")) {
			artist = currentNode.getProperty("artist").getString();
		}
		if (currentNode.hasProperty("show")) {
			show = currentNode.getProperty("show").getString();
		}
		if (currentNode.hasProperty("price")) {
			price = currentNode.getProperty("price").getString();
		}
		
		String profileResponse = getProfile(crmId);
		logger.info("Profile response : " + profileResponse);
		JSONTokener pTk = new JSONTokener(profileResponse);
		JSONObject pJ = new JSONObject(pTk);
		int count = pJ.getJSONObject("count").getInt("value");
		// With no matching profile, the profile section stays empty, but the show section is still
		// filled.
		if (count > 0) {
			JSONArray content = pJ.getJSONArray("content");
			JSONObject acsProfile = content.getJSONObject(0);
			profile.put(CRM_ID_KEY, crmId);
			profile.put("email", acsProfile.get("email"));
			profile.put("firstName", acsProfile.getString("firstName"));
			profile.put("lastName", acsProfile.getString("lastName"));
			// Fixed starting values: no tickets chosen, ticket amount 35 and a preset list of seat
			// numbers.
			profile.put("nbrOfTickets",0);
			profile.put("ticketAmount", 35);
			profile.put("seatings","100,101,120,122");
			profile.put("show",show);
			profile.put("venue",venue);
			profile.put("artist",artist);
			profile.put("ticketType","standard");
			// A non-empty price is parsed as an integer, so a value such as "12.50" throws
			// NumberFormatException.
			if (price.length() > 0) {
				profile.put("price",Integer.parseInt(price));
			}
		}
		
		JSONObject showJson = new JSONObject();
		// This fixed child path must exist under the page node; getNode throws
		// PathNotFoundException for any missing level.
		Node imageNode = currentNode.getNode("root").getNode("responsivegrid").getNode("content_container_image").getNode("par").getNode("image");
		String concertImageUrl = "";
		if (imageNode.hasProperty("fileReference")) {
			concertImageUrl = imageNode.getProperty("fileReference").getString();
		}
		Node concertTextNode = currentNode.getNode("root").getNode("responsivegrid").getNode("content_container_text").getNode("par").getNode("dynamic_text");
		String concertText = "";
		if (concertTextNode.hasProperty("text")) {
			concertText = concertTextNode.getProperty("text").getString(); 
		}
		// The artist value doubles as the concert title.
		showJson.put("concertTitle", artist);
		showJson.put("concertText", concertText);
		showJson.put("concertImageUrl", concertImageUrl);
		boundData.put("show",showJson);
		
		afData.put("afUnboundData",afUnboundData);
		afData.put("afBoundData",afBoundData);
		root.put("afData", afData);
		logger.info("adData for ticket form >>> " + root.toString());
		return root.toString();
	}
		
	// Builds account opening prefill data. The profile section holds the crm id and names when a
	// profile matches, and the account section starts empty.
	@Override
	public String prefillAEMFormsAccountOpening(String crmId, Node currentNode) throws Exception {
		JSONObject root = new JSONObject();
		JSONObject afData = new JSONObject();
		JSONObject afBoundData = new JSONObject();
		JSONObject afUnboundData = new JSONObject();
		JSONObject unboundData = new JSONObject();
		JSONObject boundData = new JSONObject();
		JSONObject profile = new JSONObject();
		boundData.put("profile", profile);
		afBoundData.put("data", boundData);
		afUnboundData.put("data", unboundData);
		
		String profileResponse = getProfile(crmId);
		logger.info("Profile response : " + profileResponse);
		JSONTokener pTk = new JSONTokener(profileResponse);
		JSONObject pJ = new JSONObject(pTk);
		int count = pJ.getJSONObject("count").getInt("value");
		if (count > 0) {
			JSONArray content = pJ.getJSONArray("content");
			JSONObject acsProfile = content.getJSONObject(0);
			profile.put(CRM_ID_KEY, crmId);
			profile.put("email", acsProfile.get("email"));
			profile.put("firstName", acsProfile.getString("firstName"));
			profile.put("lastName", acsProfile.getString("lastName"));
		}
		
		JSONObject accountJson = new JSONObject();
		boundData.put("account",accountJson);
		
		afData.put("afUnboundData",afUnboundData);
		afData.put("afBoundData",afBoundData);
		root.put("afData", afData);
		logger.info("afData for account opening form >>> " + root.toString());
		return root.toString();
	}
		
	// Reads the profile and show sections of a submitted ticket form, registers the ticket, and
	// optionally sends a confirmation event with ticket and show details. Returns the message
	// center response when an event is given, otherwise the ticket response.
	@Override
	public String storeTicket(String data, String sourceType, String confirmationEvent) throws Exception {
		logger.info("*********************************** STORE TICKET ********************************************");
		logger.info("forms profile data >> : " + data);
		JSONTokener tokener = new JSONTokener(data);
		JSONObject formData = new JSONObject(tokener);
		JSONObject jsonProfile = formData.getJSONObject("afData").getJSONObject("afBoundData")
				.getJSONObject("data").getJSONObject("profile");
		JSONObject jsonShow = formData.getJSONObject("afData").getJSONObject("afBoundData")
				.getJSONObject("data").getJSONObject("show");
		JSONObject ticketJson = new JSONObject();
		// Only these fields go into the ticket record; artist defaults to an empty string when the
		// form omits it.
		ticketJson.put("nbrOfTickets",jsonProfile.getInt("nbrOfTickets"));
		ticketJson.put("seatings",jsonProfile.getString("seatings"));
		ticketJson.put("show", jsonProfile.getString("show"));
		ticketJson.put("ticketType", jsonProfile.getString("ticketType"));
		ticketJson.put("venue", jsonProfile.getString("venue"));
		ticketJson.put("artist", jsonProfile.has("artist") ? jsonProfile.getString("artist") : "");
		String response = registerTicket(jsonProfile.getString(CRM_ID_KEY), ticketJson.toString());
		
		if (confirmationEvent != null) {
			JSONObject confirmationJson = new JSONObject();
			confirmationJson.put("mcEvent",confirmationEvent);
			JSONObject mcPayloadJson = new JSONObject();
			confirmationJson.put("mcPayload", mcPayloadJson);
			mcPayloadJson.put("email",jsonProfile.getString("email"));
			JSONObject ctx = new JSONObject();
			ctx.put("ticketType",jsonProfile.getString("ticketType"));
			ctx.put("emailAddress",jsonProfile.getString("email"));
			ctx.put("lastName",jsonProfile.getString("lastName"));
			ctx.put("firstName",jsonProfile.getString("firstName"));
			ctx.put("crmID",jsonProfile.getString(CRM_ID_KEY));
			// ticketAmount is read as a string and parsed, so it must hold digits only.
			ctx.put("ticketAmount",Integer.parseInt(jsonProfile.getString("ticketAmount")));
			// Adding additional info
			ctx.put("concertImageUrl", PUBLISH_SERVER + jsonShow.getString("concertImageUrl"));
			// These show fields come from the show section written by prefillAEMFormsTicket. The
			// image path on the line above is prefixed with PUBLISH_SERVER.
			ctx.put("concertText", jsonShow.getString("concertText"));
			ctx.put("concertTitle", jsonShow.getString("concertTitle"));
			ctx.put("nbrOfTickets", jsonProfile.getInt("nbrOfTickets"));
			mcPayloadJson.put("ctx", ctx);
			logger.info("confirmationJson >> " + confirmationJson.toString());
			response = processMC(confirmationJson.toString());
		}
		logger.info("TTS Ticket Confirmation Email >>> " + response);
		logger.info("*********************************** >>> END STORE TICKET <<< ********************************************");
		return response;
	}
	
	
	// Registers an account opening for the form's crm id and optionally sends an email
	// confirmation. It sends an activation SMS when the stored profile has a mobile phone, then
	// writes the account type to the profile as cusProfiel. Returns the profile update response.
	@Override
	public String storeAccountOpening(String data, String sourceType, String confirmationEvent) throws Exception {
		logger.info("*********************************** STORE ACCOUNT OPENING ********************************************");
		logger.info("forms profile data >> : " + data);
		JSONTokener tokener = new JSONTokener(data);
		JSONObject formData = new JSONObject(tokener);
		JSONObject jsonProfile = formData.getJSONObject("afData").getJSONObject("afBoundData")
				.getJSONObject("data").getJSONObject("profile");
		JSONObject jsonAccount = formData.getJSONObject("afData").getJSONObject("afBoundData")
				.getJSONObject("data").getJSONObject("account");
		JSONObject accountJson = new JSONObject();
		accountJson.put("typeAccount",jsonAccount.getString("typeAccount"));
		// Each card or online banking flag defaults to false when the form leaves it out.
		accountJson.put("inclusiefBankkaart",jsonAccount.has("inclusiefBankkaart") ? jsonAccount.getBoolean("inclusiefBankkaart") : false);
		accountJson.put("inclusiefCreditkaart", 
			jsonAccount.has("inclusiefCreditkaart") ? jsonAccount.getBoolean("inclusiefCreditkaart") : false);
		accountJson.put("inclusiefOnlineBankieren", jsonAccount.has("inclusiefOnlineBankieren") ? 
			jsonAccount.getBoolean("inclusiefOnlineBankieren") : false);
		String response = registerAccountOpening(jsonProfile.getString(CRM_ID_KEY), accountJson.toString());
		
		// The profile is fetched after the account is registered, and only its mobilePhone is
		// used.
		String profileResponse = getProfile(jsonProfile.getString(CRM_ID_KEY));
		JSONObject profilesResponseJSON = getJSON(profileResponse);
		JSONObject profileResponseJSON = profilesResponseJSON.getJSONArray("content").getJSONObject(0);
		

		if (confirmationEvent != null) {
			JSONObject confirmationEmailJson = new JSONObject();
			confirmationEmailJson.put("mcEvent",confirmationEvent);
			JSONObject mcPayloadEmailJson = new JSONObject();
			confirmationEmailJson.put("mcPayload", mcPayloadEmailJson);
			mcPayloadEmailJson.put("email",jsonProfile.getString("email"));
			JSONObject emailCtx = new JSONObject();
			emailCtx.put("email",jsonProfile.getString("email"));
			emailCtx.put("crmId",jsonProfile.getString(CRM_ID_KEY));
			emailCtx.put("lastName",jsonProfile.getString("lastName"));
			emailCtx.put("firstName",jsonProfile.getString("firstName"));
			emailCtx.put("accountType",jsonAccount.getString("typeAccount"));
			mcPayloadEmailJson.put("ctx", emailCtx);
			logger.info("confirmationEmailJson >> " + confirmationEmailJson.toString());
			response = processMC(confirmationEmailJson.toString());
			logger.info("Response " + confirmationEvent + " ==> " + response);
		}
		
		logger.info("Send Activation SMS? EVTargentaSMSActivation");
		// getString throws if the stored profile has no mobilePhone field. An empty string skips
		// the SMS.
		if (profileResponseJSON.getString("mobilePhone").length() > 0) {
			logger.info("Preparing Activation SMS, EVTargentaSMSActivation");
			JSONObject confirmationSMSJson = new JSONObject();
			confirmationSMSJson.put("mcEvent","EVTargentaSMSActivation");
			JSONObject mcPayloadSMSJson = new JSONObject();
			confirmationSMSJson.put("mcPayload", mcPayloadSMSJson);
			mcPayloadSMSJson.put("mobilePhone",profileResponseJSON.getString("mobilePhone"));
			JSONObject smsCtx = new JSONObject();
			smsCtx.put("email",jsonProfile.getString("email"));
			smsCtx.put("crmId",jsonProfile.getString(CRM_ID_KEY));
			smsCtx.put("lastName",jsonProfile.getString("lastName"));
			smsCtx.put("firstName",jsonProfile.getString("firstName"));
			smsCtx.put("accountType",jsonAccount.getString("typeAccount"));
			// The code is a random number from 0 to 999999 written without leading zeros, so 42 is
			// sent as "42".
			smsCtx.put("activatiecode",Integer.toString(new SecureRandom().nextInt(1000000)));
			mcPayloadSMSJson.put("ctx", smsCtx);
			logger.info("confirmationSMSJson >> " + confirmationSMSJson.toString());
			response = processMC(confirmationSMSJson.toString());
			logger.info("Response " + confirmationEvent + " ==> " + response);
		}
		
		jsonProfile.put("cusProfiel", jsonAccount.getString("typeAccount"));
		logger.info("Updating profile with cusProfiel : " + jsonProfile.get("cusProfiel").toString());
		jsonProfile.put("cusProfiel", jsonAccount.getString("typeAccount"));
		// The whole profile section of the form, now carrying cusProfiel, is PATCHed, and this
		// response replaces any earlier one as the return value.
		response = updateProfileUsingCrmId(jsonProfile.toString());
		
		logger.info("*********************************** >>> END STORE ACCOUNT OPENING <<< ********************************************");
		return response;
	}
	
	@Override
	public String getAllProfiles() throws Exception {
		return processGet("/campaign/profileAndServicesExt/profile", null);
	}
	
	// Reduces every profile to seven fields under new names, for example cusCrmid becomes
	// customerId and cusProfiel becomes profiel. Returns {"profiles": [...]}, with an empty array
	// when count is 0.
	@Override
	public String getAllProfilesCondensed() throws Exception {
		JSONObject responseJ = new JSONObject();
		JSONArray profilesArray = new JSONArray();
		responseJ.put("profiles", profilesArray);
		String profileResponse = getAllProfiles();
		JSONTokener jT = new JSONTokener(profileResponse);
		JSONObject pJ = new JSONObject(jT);
		JSONObject countJ = pJ.getJSONObject("count");
		int count = countJ.getInt("value");
		if (count > 0) {
			JSONArray contentJ = pJ.getJSONArray("content");
			for (int i = 0; i < contentJ.length(); i++) {
				JSONObject profileJson = contentJ.getJSONObject(i);
				JSONObject responseProfile = new JSONObject();
				// Each field is read with getString, so a profile missing any of them throws
				// JSONException and no result is returned.
				responseProfile.put("firstName",profileJson.getString("firstName"));
				responseProfile.put("lastName",profileJson.getString("lastName"));
				responseProfile.put("customerId",profileJson.getString("cusCrmid"));
				responseProfile.put("email",profileJson.getString("email"));
				responseProfile.put("mobilePhone",profileJson.getString("mobilePhone"));
				responseProfile.put("profiel",profileJson.getString("cusProfiel"));
				responseProfile.put("gender",profileJson.getString("gender"));
				profilesArray.put(responseProfile);
			}
		}
		return responseJ.toString();
	}
	
	// Uses customerId from the data as the crm id and POSTs the whole data unchanged to the
	// profile's buyer link.
	@Override
	public String storeBuy(String data) throws Exception {
		JSONTokener tokener = new JSONTokener(data);
		JSONObject buyData = new JSONObject(tokener);
		String crmId = buyData.getString("customerId");
		String profileResponse = getProfile(crmId);
		JSONObject profilesJSON = getJSON(profileResponse);
		String bbfBuyerProfileHref = getHrefForKey(profilesJSON,"cusBbf_buyerbffProfileLink");
		return processPost(bbfBuyerProfileHref, data);
	}
	
	// Reads FirstName, LastName and Email from an XML letter, taking the first element of each.
	// Sends the given event with the letter URL as letterLink.
	@Override
	public String sendLetter(InputStream letterData, String url, String sendLetterEvent) throws Exception {
		logger.info("Parsing letterData inputstream : " + letterData.toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any document containing a DOCTYPE declaration fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(letterData);
		logger.info("Extracting letterData from document : " + document.toString());
		// If a tag is missing, item(0) returns null and getTextContent throws
		// NullPointerException.
		String firstName = document.getDocumentElement().getElementsByTagName("FirstName").item(0).getTextContent();
		String lastName = document.getDocumentElement().getElementsByTagName("LastName").item(0).getTextContent();
		String email = document.getDocumentElement().getElementsByTagName("Email").item(0).getTextContent();
		
		logger.info("url >> " + url);
		logger.info("sendLetterEvent >> " + sendLetterEvent);

		// Send letter by EMAIL
		JSONObject confirmationEmailJson = new JSONObject();
		confirmationEmailJson.put("mcEvent",sendLetterEvent);
		JSONObject mcPayloadEmailJson = new JSONObject();
		confirmationEmailJson.put("mcPayload", mcPayloadEmailJson);
		mcPayloadEmailJson.put("email",email);
		JSONObject emailCtx = new JSONObject();
		emailCtx.put("email",email);
		emailCtx.put("lastName",lastName);
		emailCtx.put("firstName",firstName);
		emailCtx.put("letterLink",url);
		mcPayloadEmailJson.put("ctx", emailCtx);
		logger.info("confirmationEmailJson >> " + confirmationEmailJson.toString());
		String response = processMC(confirmationEmailJson.toString());
		logger.info("Response " + sendLetterEvent + " ==> " + response);
		
		return response;
	}
	
	// Encodes the string as UTF-8 bytes and delegates to the stream version.
	@Override
	public String sendLetter(String letterData, String url, String sendLetterEvent) throws Exception {
		return sendLetter(new ByteArrayInputStream(letterData.getBytes(StandardCharsets.UTF_8)),url,sendLetterEvent);
	}

	// Loads a saved form draft by id, reads the profile email from its stored form data, and
	// emails the draft id through a fixed event. Returns {"status":"success"} after the event is
	// sent.
	@Override
	public String sendSavedFormLink(SlingHttpServletRequest request, String draftId) throws Exception {
		System.out.println("sendSavedFormLink - start");
		String formsPath = "/content/forms/fp/admin/drafts/metadata/" + draftId;
		System.out.println("formsPath : " + formsPath);
		ResourceResolver resourceResolver = request.getResource().getResourceResolver();
		Node formMetadataNode = resourceResolver.getResource(formsPath).adaptTo(Node.class);
		System.out.println("formMetadataNode : " + formMetadataNode.getPath());
		// The metadata node's userdataID property holds the resource path of the node that stores
		// the form data.
		String userDataId = formMetadataNode.getProperty("userdataID").getString();
		System.out.println("userDataId : " + userDataId);
		Node formDataNode = resourceResolver.getResource(userDataId).adaptTo(Node.class);
		System.out.println("Reading jcr:data");
		// jcr:data is read fully as UTF-8, then the stream is closed and the binary disposed to
		// release it.
		Binary binary = formDataNode.getProperty("jcr:data").getBinary();
		InputStream is = binary.getStream();
		String formData = IOUtils.toString(is, StandardCharsets.UTF_8);
		is.close();
		binary.dispose();
    	System.out.println("formData : " + formData);

    	JSONTokener jT = new JSONTokener(formData);
		JSONObject formDataJson = new JSONObject(jT);
		String email = formDataJson.getJSONObject("afData").getJSONObject("afBoundData")
			               .getJSONObject("data").getJSONObject("profile").getString("email");
		
		JSONObject confirmationEmailJson = new JSONObject();
		confirmationEmailJson.put("mcEvent","EVTSenfFormsDraftLink");
		JSONObject mcPayloadEmailJson = new JSONObject();
		confirmationEmailJson.put("mcPayload", mcPayloadEmailJson);
		mcPayloadEmailJson.put("email",email);
		JSONObject emailCtx = new JSONObject();
		emailCtx.put("email",email);
		emailCtx.put("draftId",draftId);
		mcPayloadEmailJson.put("ctx", emailCtx);
		logger.info("confirmationEmailJson >> " + confirmationEmailJson.toString());
		// The message center response is not used, but a failed send still throws, so success is
		// reported only when the call returns.
		processMC(confirmationEmailJson.toString());
		System.out.println("Email : " + email);
		System.out.println("sendSavedFormLink - end");
		JSONObject responseJson = new JSONObject();
		responseJson.put("status","success");
		return responseJson.toString();
	}
	
	// Looks up a profile by the cusLabmachinelabel in the form's identity section. It creates the
	// profile from that section when none matches, and otherwise PATCHes the first match.
	@Override
	public String createUpdateProfileByLabMachineLabel(String payload) throws Exception {
		JSONTokener payloadTokener = new JSONTokener(payload);
		JSONObject payloadJson = new JSONObject(payloadTokener);
		// The identity object sits one level deeper than the profile sections read by the other
		// form methods.
		JSONObject profileJson = payloadJson.getJSONObject("afData")
				.getJSONObject("afBoundData")
				.getJSONObject("data")
				.getJSONObject("profile")
				.getJSONObject("identity");
		logger.info("profileJson : " + profileJson.toString());
		String labMachineLabel = profileJson.getString("cusLabmachinelabel");
		logger.info("labMachineLabel : " + labMachineLabel);
		String response = getProfileByLabMachineLabel(labMachineLabel);
		JSONTokener tkR = new JSONTokener(response);
		JSONObject jR = new JSONObject(tkR);
		JSONObject cR = jR.getJSONObject("count");
		int count = cR.getInt("value");
		if (count == 0) {
			logger.info("Profile not found => create");
			response = createProfile(profileJson.toString());
		} else {
			logger.info("Profile found => update");
			JSONArray content = jR.getJSONArray("content");
			String pkey = content.getJSONObject(0).getString(PKEY);
			logger.info("PKey to update => " + pkey);
			response = updateProfile(pkey,profileJson.toString());
		}
		return response;
	}

	// The label is appended to the query unencoded; the URI rebuild in process quotes characters
	// that are illegal in a URI.
	@Override
	public String getProfileByLabMachineLabel(String labMachineLabel) throws Exception {
		logger.info("Lab Machine Label : " + labMachineLabel);
		return processGet("/campaign/profileAndServicesExt/profile/byLabmachinelabel?labmachinelabel_parameter=" + labMachineLabel, null);
	}

    // Called by the component runtime to inject the JWT service.
    protected void bindJwtService(JWTService jwtService) {
        this.jwtService = jwtService;
    }

    // Clears the field only when the service being unbound is the one currently held, so unbinding
    // an old instance does not drop a newer binding.
    protected void unbindJwtService(JWTService service) {
        if (this.jwtService == service) {
            this.jwtService = null;
        }
    }
}
