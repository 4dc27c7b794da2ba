/*
 * Implements AdobeV7RequestProcessor as an OSGi service that talks to a campaign server over HTTP.
 * Every remote call ends in process, which resolves a relative endpoint against ADOBE_CAMPAIGN and
 * sends the payload through a new HttpClient. It then returns the response body as text. The form
 * helpers edit JSON whose fields sit under afData.afBoundData.data, with contest answers under
 * afData.afUnboundData.data, and post it to a fixed jssp endpoint with a signal query parameter.
 * The prefill helpers fetch a profile and copy selected fields into the empty skeleton from
 * getEmptyAfData.
 */
package be.obteren.presales.adobe.forms.v7;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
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
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * immediate = true activates the component as soon as it can be satisfied, not on first lookup.
 */
@Component(immediate = true, description = "Adobe V7 Request Processor")
@Service(AdobeV7RequestProcessor.class)
@Properties({ @Property(name = "service.vendor", value = "Adobe Benelux Presales"),
		@Property(name = "service.description", value = "Adobe V7 Request Processor") })
public class AdobeV7RequestProcessorImpl implements AdobeV7RequestProcessor {

	private static final Logger logger = LoggerFactory.getLogger(AdobeV7RequestProcessorImpl.class);

	// The base URL is read once, when the class loads, from the adobe.campaign.url system
	// property. Later changes to the property are not seen.
	private static final String ADOBE_CAMPAIGN = System.getProperty("adobe.campaign.url", "https://campaign.example");
	// This path is relative, so process prefixes it with ADOBE_CAMPAIGN.
	private static final String MESSAGE_CENTER_URL = "/jssp/cus/mmeMC.jssp";

	private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
	public static final String AEMFORMS_SOURCE_TYPE = "AEMFORMS";
	public static final String CRM_ID_KEY = "customerId";
	public static final String PKEY = "PKey";

	private static String PUBLISH_SERVER = "http://publish.example";

	@Override
	public String processPost(String restEndPoint, String payload) throws Exception {
		return process(restEndPoint, payload, "POST");
	}

	@Override
	public String processPatch(String restEndpoint, String payload) throws Exception {
		logger.info("PATCH : (endpoint) " + restEndpoint);
		logger.info("PATCH : (url) " + payload);
		return process(restEndpoint, payload, "PATCH");
	}

	@Override
	public String processGet(String restEndpoint, String payload) throws Exception {
		return process(restEndpoint, payload, "GET");
	}

	public String generateCustomerId() throws Exception {
		// nextLong can be negative; masking with Long.MAX_VALUE clears the sign bit, giving 0 to
		// 2^63-1. For example, -1 becomes 9223372036854775807, at most 19 decimal digits.
		return Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
	}

	@Override
	public String process(String restEndpoint, String payload, String requestMethod) throws Exception {

		String response = "";

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>> PROCESS <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

		System.out.println(">>>>>>> restEndpoint : " + restEndpoint);
		System.out.println(">>>>>>> payload : " + payload);
		System.out.println(">>>>>>> requestMethod : " + requestMethod);

		String acsUrl = "";

		// Any endpoint not starting with "http" is treated as relative: "/jssp/cus/mmeMC.jssp"
		// becomes ADOBE_CAMPAIGN + "/jssp/cus/mmeMC.jssp". Absolute URLs, including https ones,
		// pass through unchanged.
		if(!restEndpoint.startsWith("http")) {
			acsUrl = ADOBE_CAMPAIGN+restEndpoint;
		} else {
			acsUrl = restEndpoint;
		}

		URL url = new URL(acsUrl);
		// Rebuilding with the multi-argument URI constructor quotes characters that are illegal in
		// a URI. A space in the query becomes %20, where new URI(acsUrl) would throw
		// URISyntaxException.
		URI acsUri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

		System.out.println("url.getProtocol() => " + url.getProtocol());
		System.out.println("url.getUserInfo() => " + url.getUserInfo());
		System.out.println("url.getHost() => " + url.getHost());
		System.out.println("url.getPort() => " + url.getPort());
		System.out.println("url.getPath() => " + url.getPath());
		System.out.println("url.getQuery() => " + url.getQuery());
		System.out.println("url.getRef() => " + url.getRef());

		logger.info("acsUri : " + acsUri.toString());
		System.out.println("acsUri : " + acsUri.toString());


		// The scheme, host and port are taken from the URI; the port is -1 when the URL gave none.
		// The request is executed against that host.
		HttpHost httpHost = URIUtils.extractHost(acsUri);
		System.out.println("HttpHost : " + httpHost.getHostName() + " -- " + httpHost.getPort() + " -- " + httpHost.getSchemeName());
		// A new client is created for each call and closed in the finally block, so no connections
		// carry over between calls.
		CloseableHttpClient client = HttpClients.createDefault();

		HttpRequest httpRequest = null;

		// A null requestMethod throws NullPointerException here, since switching on a String calls
		// hashCode.
		switch (requestMethod) {
		case "POST":
			HttpPost httpPost = new HttpPost(acsUri);
			httpRequest = httpPost;
			// The payload becomes a UTF-8 body. The GET branch attaches no body, so its payload
			// argument is not sent.
			httpPost.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
			break;
		case "PATCH":
			HttpPatch httpPatch = new HttpPatch(acsUri);
			httpRequest = httpPatch;
			httpPatch.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
			break;
		case "GET":
			HttpGet httpGet = new HttpGet(acsUri);
			httpRequest = httpGet;
			break;
		case "PUT":
			break;
		}

		try {
			ArrayList<Header> headers = new ArrayList<Header>();
			// setHeaders replaces any existing headers, leaving content-type application/json as
			// the only one set here.
			headers.add(new BasicHeader("content-type", CONTENT_TYPE_APPLICATION_JSON));
			httpRequest.setHeaders(headers.toArray(new Header[headers.size()]));

			// The body is read whatever the HTTP status, so error responses come back as ordinary
			// text, not as exceptions.
			CloseableHttpResponse httpResponse = client.execute(httpHost, httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			// EntityUtils.toString uses the charset from the response content type, falling back
			// to ISO-8859-1 when none is given.
			response = EntityUtils.toString(httpEntity);
		} finally {
			// The client is closed even when execute throws; the exception still reaches the
			// caller.
			client.close();
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>> END PROCESS <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

		return response;

	}

	@Override
	public String processMC(String payload) throws Exception {

		try {
			final JSONTokener jsonTokener = new JSONTokener(payload);
			JSONObject json = new JSONObject(jsonTokener);
			// The payload needs a string mcEvent and an object mcPayload. mcEvent is only logged,
			// and only mcPayload is posted: {"mcEvent":"X","mcPayload":{"a":1}} sends {"a":1}.
			String mcEvent = json.getString("mcEvent");
			logger.info("mcEvent : " + mcEvent);
			final JSONObject mcPayload = json.getJSONObject("mcPayload");
			logger.info("mcPayload : " + mcPayload.toString());

			String mcUrl = MESSAGE_CENTER_URL;
			logger.info("mcUrl : " + mcUrl);

			return processPost(mcUrl, mcPayload.toString());

		} catch (Exception e) {

			e.printStackTrace();
			// Every failure, including a failed HTTP call, surfaces as a ServletException with
			// this fixed text. The cause is only printed.
			throw new ServletException("Error processing message center payload");
		}
	}

	@Override
	public String aemFormsProfileSubmit(String payload, String root, String signal) throws Exception {
		JSONTokener jT = new JSONTokener(payload);
		JSONObject jP = new JSONObject(jT);

		// root names the object under afBoundData.data that holds the profile. A missing level
		// throws JSONException.
		JSONObject profile = jP.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data").getJSONObject(root);

		System.out.println("Customer Id available or length == 0 ?");
		System.out.println("profile.has('customerId') : " + profile.has("customerId"));

		// A missing or empty customerId is replaced by a generated one. Because profile is part of
		// jP, the change shows in the JSON posted below.
		if (!profile.has("customerId") || profile.getString("customerId").length() == 0) {
			System.out.println("!profile.has('customerId') : " + profile.has("customerId"));
			System.out.println("length() : " + (profile.has("customerId") ? profile.getString("customerId").length() : -1));
			profile.put("customerId", generateCustomerId());
		}

		System.out.println("Customer Id : " + profile.getString("customerId"));

		System.out.println("Mofified payload " + jP.toString());

		return processPost("/jssp/cus/mmeAEMFormsProfileSubmit.jssp?signal=" + signal, jP.toString());
	}

	@Override
	public String aemFormsContestSubmit(String payload, String root, String signal, String contestName, String contestNameInternal) throws Exception {
		JSONTokener jT = new JSONTokener(payload);
		JSONObject jP = new JSONObject(jT);
		JSONObject answers = jP.getJSONObject("afData").getJSONObject("afUnboundData").getJSONObject("data");

		int score = 0;
		// Each unbound answer is parsed as an int and summed: {"q1":"2","q2":"0","q3":"5"} gives
		// 7. An empty object gives 0, and a non-numeric value throws NumberFormatException.
		Iterator<String> keys = answers.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			score += Integer.parseInt(answers.getString(key));
		}

		// The bound "contest" object must already exist. score, contest and contestInternal are
		// added to it, overwriting any earlier values.
		JSONObject contest = jP.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data").getJSONObject("contest");
		contest.put("score", score);
		contest.put("contest", contestName);
		contest.put("contestInternal", contestNameInternal);

		System.out.println("Contest payload " + jP.toString());

		return processPost("/jssp/cus/mmeAEMFormsContestSubmit.jssp?signal=" + signal, jP.toString());
	}

	@Override
	public String getProfileByCrmId(String customerId) throws Exception {
		// customerId is appended to the query as given, and the GET sends no body.
		return processGet("/jssp/cus/mmeGetProfileByCustomerId.jssp?customerId=" + customerId, "");
	}

	@Override
	public String aemFormsContestPrefill(String customerId) throws Exception {
		String profileResponse = getProfileByCrmId(customerId);

		JSONTokener cT = new JSONTokener(profileResponse);
		JSONObject cJ = new JSONObject(cT);

		// The fields go into a fresh skeleton, not into the profile response. getString throws if
		// any of the five fields is missing from that response.
		JSONObject formData = getEmptyAfData();
		JSONObject data = formData.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data");

		JSONObject cpJ = new JSONObject();
		cpJ.put("recipientId", cJ.getString("recipientId"));
		cpJ.put("customerId", cJ.getString("customerId"));
		cpJ.put("firstName", cJ.getString("firstName"));
		cpJ.put("lastName", cJ.getString("lastName"));
		cpJ.put("email", cJ.getString("email"));

		data.put("contest", cpJ);

		logger.info("contest prefill : " + formData.toString());

		return formData.toString();

	}

	@Override
	public String aemFormsKBCLivePrefill(String customerId) throws Exception {
		String profileResponse = getProfileByCrmId(customerId);
		JSONTokener pT = new JSONTokener(profileResponse);
		JSONObject pJ = new JSONObject(pT);

		JSONObject formData = getEmptyAfData();
		JSONObject data = formData.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data");

		JSONObject cpJ = new JSONObject();
		cpJ.put("recipientId", pJ.getString("recipientId"));
		cpJ.put("customerId", pJ.getString("customerId"));
		cpJ.put("firstName", pJ.getString("firstName"));
		cpJ.put("lastName", pJ.getString("lastName"));
		cpJ.put("email", pJ.getString("email"));
		cpJ.put("mobile", pJ.getString("mobile"));

		// Same steps as aemFormsContestPrefill, but mobile is also copied, and the result is
		// placed under data.profile.
		data.put("profile", cpJ);

		logger.info("kbc live prefill : " + formData.toString());

		return formData.toString();

	}

	// Builds {"afData":{"afUnboundData":{"data":{}},"afBoundData":{"data":{}}}}, the shape the
	// prefill and request methods fill in.
	private JSONObject getEmptyAfData() throws Exception {
		JSONObject formData = new JSONObject();

		JSONObject afData = new JSONObject();
		formData.put("afData", afData);

		JSONObject afUnboundData = new JSONObject();
		JSONObject unbData = new JSONObject();
		afUnboundData.put("data", unbData);
		afData.put("afUnboundData", afUnboundData);

		JSONObject afBoundData = new JSONObject();
		JSONObject bData = new JSONObject();
		afBoundData.put("data", bData);
		afData.put("afBoundData", afBoundData);

		logger.info("Empty formData >>> {}", formData.toString());

		return formData;
	}

	@Override
	public String aemFormsKBCLiveSubmit(String payload, String root, String signal) throws Exception {
		System.out.println("KBC Live " + payload);

		// Uses the same endpoint as aemFormsProfileSubmit but forwards the payload unchanged, so
		// no customerId is added.
		return processPost("/jssp/cus/mmeAEMFormsProfileSubmit.jssp?signal=" + signal, payload);
	}

	@Override
	public String generateAEMFormsProfileFromRequest(SlingHttpServletRequest request) throws Exception {
		JSONObject afData = getEmptyAfData();
		JSONObject data = afData.getJSONObject("afData").getJSONObject("afBoundData").getJSONObject("data");

		JSONObject profile = new JSONObject();
		data.put("profile", profile);

		// Each parameter becomes a string field of data.profile. For a parameter with several
		// values, getParameter returns only the first.
		for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); ) {
			String parameterName = parameterNames.nextElement();
			profile.put(parameterName, request.getParameter(parameterName));
		}

		return afData.toString();
	}

	@Override
	public String aemFormsTriggerAction(String payload, String signal) throws Exception {
		return processPost("/jssp/cus/mmeAEMFormsTriggerAction.jssp?signal=" + signal, payload);
	}

	@Override
	public String getInteractionOffer(String offerEnvironment, String offerSpace, String recipientId) throws Exception {

		// The Propose envelope asks for at most one proposition (maxCount 1) for recipientId as
		// targetId. The other elements are left empty.
		String payload = new StringBuilder()
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:nms:interaction\">")
				.append("<soapenv:Header/>").append("<soapenv:Body>").append("<urn:Propose>")
				.append("<urn:sessiontoken></urn:sessiontoken>").append("<urn:targetId>").append(recipientId)
				.append("</urn:targetId>").append("<urn:maxCount>1</urn:maxCount>").append("<urn:uuid></urn:uuid>")
				.append("<urn:nlid></urn:nlid>").append("<urn:noProp></urn:noProp>")
				.append("<urn:categories></urn:categories>").append("<urn:themes></urn:themes>").append("<urn:context>")
				.append("<!--You may enter ANY elements at this point-->").append("</urn:context>")
				.append("</urn:Propose>").append("</soapenv:Body>").append("</soapenv:Envelope>").toString();

		// A relative path, so process sends it to ADOBE_CAMPAIGN + "/interaction/" + environment +
		// "/" + space.
		return processPost("/interaction/" + offerEnvironment + "/" + offerSpace, payload);
	}

	@Override
	public String getInteractionUrl(String offerEnvironment, String offerSpace) throws Exception {

		// Builds the same URL that getInteractionOffer posts to, without making a call.
		return ADOBE_CAMPAIGN + "/interaction/" + offerEnvironment + "/" + offerSpace;
	}

	@Override
	public String updateInteractionOffer(String offerCallback, String propositionId, String status) throws Exception {
		// The proposition id and status are placed as text inside the UpdateStatus element.
		String payload = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'>"
				+ " <SOAP-ENV:Body> <UpdateStatus> <proposition>" + propositionId
				+ "</proposition> <status>" + status
				+ "</status> </UpdateStatus> </SOAP-ENV:Body> </SOAP-ENV:Envelope>";

		// offerCallback is used unchanged if it starts with "http"; otherwise process prefixes it
		// with ADOBE_CAMPAIGN.
		return processPost(offerCallback, payload);
	}

}
