/*
 * Declares the service used to reach the campaign server. It offers raw HTTP calls, a
 * message-center relay, form submit and prefill helpers that send or build form JSON, and calls
 * for interaction offers. Every method returns a String and may throw any Exception.
 */
package be.obteren.presales.adobe.forms.v7;

import org.apache.sling.api.SlingHttpServletRequest;

public interface AdobeV7RequestProcessor {
	
	String processPost(String restEndPoint, String payload) throws Exception;

	String processPatch(String restEndpoint, String payload) throws Exception;

	/**
	 * General form of the raw calls: requestMethod names the HTTP verb, and the POST, PATCH and
	 * GET variants delegate here in the implementation.
	 */
	String process(String restEndpoint, String payload, String requestMethod) throws Exception;

	String processMC(String payload) throws Exception;

	String processGet(String restEndpoint, String payload) throws Exception;
	
	String aemFormsProfileSubmit(String payload, String root, String signal) throws Exception;
	
	String aemFormsContestSubmit(String payload, String root, String signal, String contestName, String contestNameInternal) throws Exception;
	
	String aemFormsContestPrefill(String customerId) throws Exception;
	
	String aemFormsKBCLiveSubmit(String payload, String root, String signal) throws Exception;
	
	String aemFormsKBCLivePrefill(String customerId) throws Exception;
	
	String getProfileByCrmId(String customerId) throws Exception;
	
	/**
	 * Turns the request's parameters into form JSON rather than calling the server.
	 */
	String generateAEMFormsProfileFromRequest(SlingHttpServletRequest request) throws Exception;
	
	String aemFormsTriggerAction(String payload, String signal) throws Exception;
	
	String getInteractionOffer(String offerEnvironment, String offerSpace, String recipientId) throws Exception;

	String getInteractionUrl(String offerEnvironment, String offerSpace) throws Exception;

	String updateInteractionOffer(String offerCallback, String propositionId, String status) throws Exception;

}
