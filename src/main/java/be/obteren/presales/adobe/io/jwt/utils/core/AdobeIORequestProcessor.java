package be.obteren.presales.adobe.io.jwt.utils.core;

import java.io.InputStream;

import javax.jcr.Node;

import org.apache.sling.api.SlingHttpServletRequest;

/**
 * Service for Adobe IO.</p>
 */
public interface AdobeIORequestProcessor {

	
	/**
	 * Method to perform a POST Request against Adobe IO using the OAuth JWS Token
	 *
	 * @param restEndpoint Endpoint URL where we are posting the payload
	 * @param payload Payload of the POST statement
	 * @return
	 * @throws Exception
	 */
	public String processPost(String restEndpoint, String payload) throws Exception;

	/**
	 * Method to perform a PATCH Request against Adobe IO using the OAuth JWS Token
	 *
	 * @param restEndpoint Endpoint URL where we are sending the payload
	 * @param payload Payload of the PATCH statement
	 * @return
	 * @throws Exception
	 */
	public String processPatch(String restEndpoint, String payload) throws Exception;


	/**
	 * Method to perform a Request against Adobe IO using the OAuth JWS Token
	 *
	 * @param restEndpoint Endpoint where we are sending the payload to ==> used by different Adobe services
	 * @param payload Payload of the request
	 * @param  requestMethod method (POST, DELETE, PATCH etc)
	 * @return
	 * @throws Exception
	 */
	public String process(String restEndpoint, String payload, String requestMethod) throws Exception;


	/**
	 * Every method returns the response as a String and declares Exception, so callers must catch
	 * or wrap any failure.
	 */
	public String updateProfile(String payload) throws Exception;

	/**
	 * Takes a complete JSON string. Both workflow steps pass an object with mcEvent and mcPayload,
	 * or a caller-supplied one.
	 */
	public String processMC(String payload) throws Exception;

	public String processGet(String restEndpoint, String payload) throws Exception;


	/**
	 * These methods take the current Sling request, so they can only be called while that request
	 * is being handled.
	 */
	public String registerAndConfirm(SlingHttpServletRequest request, String path) throws Exception;

	public String experienceRegisterAndConfirm(SlingHttpServletRequest request, String path, String confirmEvent) throws Exception;

	public String experienceUpdateAndConfirm(SlingHttpServletRequest request, String path, String confirmEvent) throws Exception;

	public String processGetSubscriptionsForServiceByText(String text) throws Exception;

	public String createInterestForProfile(String payload, String interestHref) throws Exception;

	public String publishForInterest(String title, String htmlPayloads, String instrument, String service, String entity) throws Exception;

	public String storeProfile(String data, String sourceType, String confirmationEvent) throws Exception;

    public String generateCustomerId() throws Exception;

    public String registerAEMFormsOffer(String profileLink, String data) throws Exception;

	public String registerAEMFormsProfile(String data, String confirmationEvent) throws Exception;

	public String getObjectHref(String data) throws Exception;

	public String updateOffer(String crmId, String payload) throws Exception;

	public String getOffers(String crmId) throws Exception;

	public String getAEMFormsBelfiusOffer(String crmId) throws Exception;

    public String getProperty(String json, String key) throws Exception;

    public String getCrmIdFromForm(String formData) throws Exception;

	public String getProfileFromForm(String formData) throws Exception;

	public String getOfferFromForm(String formData) throws Exception;

	public String getProfileByEmail(String email) throws Exception;

	public String getServiceByText(String text) throws Exception;

	public String subscribeProfileToService(String email, String serviceLabel) throws Exception;

	public String subscribeProfileToServiceM2(String email, String serviceLabel) throws Exception;

    public String createProfile(String payload) throws Exception;

    public String createUpdateProfile(String payload) throws Exception;

	public String createService(String payload) throws Exception;

    public String updateProfileUsingCrmId(String payload) throws Exception;

	public String registerTicket(String crmId, String payload) throws Exception;

	/**
	 * Takes a JCR Node, which is only readable while the session it came from is still open.
	 */
	public String prefillAEMFormsTicket(String crmId, Node currentNode) throws Exception;

	public String storeTicket(String data, String sourceType, String confirmationEvent) throws Exception;

	public String storeAccountOpening(String data, String sourceType, String confirmationEvent) throws Exception;

	public String prefillAEMFormsAccountOpening(String crmId, Node currentNode) throws Exception;

	public String getAllProfiles() throws Exception;

	public String getAllProfilesCondensed() throws Exception;

	public String storeBuy(String data) throws Exception;

	public String sendLetter(String letterData, String url, String sendLetterEvent) throws Exception;

	/**
	 * Overload of sendLetter that takes the letter data as a stream rather than a String.
	 */
	public String sendLetter(InputStream letterData, String url, String sendLetterEvent) throws Exception;

	/**
	 * Takes the current request plus the id of the saved draft.
	 */
	public String sendSavedFormLink(SlingHttpServletRequest request, String draftId) throws Exception;

    public String createUpdateProfileByLabMachineLabel(String payload) throws Exception;

    public String getProfileByLabMachineLabel(String labMachineLabel) throws Exception;
}
