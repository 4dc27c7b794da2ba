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
	 * @param payload Payload of the POST statement
	 * @param endPointHref Endpoint URL where we are posting the payload
	 * @return
	 * @throws Exception
	 */
	public String processPost(String payload, String endPointHref) throws Exception;

	/**
	 * Method to perform a PATCH Request against Adobe IO using the OAuth JWS Token
	 *
	 * @param payload Payload of the PATCH statement
	 * @param endPointHref Endpoint URL where we are sending the payload
	 * @return
	 * @throws Exception
	 */
	public String processPatch(String payload, String endPointHref) throws Exception;


	/**
	 * Method to perform a Request against Adobe IO using the OAuth JWS Token
	 *
	 * @param payload Payload of the request
	 * @param endPointUrl Endpoint where we are sending the payload to ==> used by different Adobe services
	 * @param  method method (POST, DELETE, PATCH etc)
	 * @return
	 * @throws Exception
	 */
	public String process(String payload, String endPointUrl, String method) throws Exception;


	/**
	 * Every method returns the response as a String and declares Exception, so callers must catch
	 * or wrap any failure.
	 */
	public String updateProfile(String profile) throws Exception;

	/**
	 * Takes a complete JSON string. Both workflow steps pass an object with mcEvent and mcPayload,
	 * or a caller-supplied one.
	 */
	public String processMC(String payload) throws Exception;

	public String processGet(String payload, String endPointHref) throws Exception;


	/**
	 * These methods take the current Sling request, so they can only be called while that request
	 * is being handled.
	 */
	public String registerAndConfirm(SlingHttpServletRequest request, String email) throws Exception;

	public String experienceRegisterAndConfirm(SlingHttpServletRequest request, String email, String subscriptionInterest) throws Exception;

	public String experienceUpdateAndConfirm(SlingHttpServletRequest request, String email, String subscriptionInterest) throws Exception;

	public String processGetSubscriptionsForServiceByText(String text) throws Exception;

	public String createInterestForProfile(String serviceId, String profileId) throws Exception;

	public String publishForInterest(String serviceId, String profileId, String subject, String body, String channel) throws Exception;

	public String storeProfile(String profileData, String formId, String serverName) throws Exception;

    public String generateCustomerId() throws Exception;

    public String registerAEMFormsOffer(String offer, String formPath) throws Exception;

	public String registerAEMFormsProfile(String aemFormProfileData, String formPath) throws Exception;

	public String getObjectHref(String objectId) throws Exception;

	public String updateOffer(String offerId, String data) throws Exception;

	public String getOffers(String offerId) throws Exception;

	public String getAEMFormsBelfiusOffer(String formPath) throws Exception;

    public String getProperty(String objectHref, String propertyName) throws Exception;

    public String getCrmIdFromForm(String formDataPath) throws Exception;

	public String getProfileFromForm(String formDataPath) throws Exception;

	public String getOfferFromForm(String formDataPath) throws Exception;

	public String getProfileByEmail(String email ) throws Exception;

	public String getServiceByText(String text) throws Exception;

	public String subscribeProfileToService(String interestHref, String profileHref) throws Exception;

	public String subscribeProfileToServiceM2(String interestHref, String profileHref) throws Exception;

    public String createProfile(String profileData) throws Exception;

    public String createUpdateProfile(String profileData) throws Exception;

	public String createService(String serviceData) throws Exception;

    public String updateProfileUsingCrmId(String profileData) throws Exception;

	public String registerTicket(String ticketData, String formId) throws Exception;

	/**
	 * Takes a JCR Node, which is only readable while the session it came from is still open.
	 */
	public String prefillAEMFormsTicket(String crcId, Node node) throws Exception;

	public String storeTicket(String ticketData, String formId, String logHref) throws Exception;

	public String storeAccountOpening(String profileData, String formId, String logHref) throws Exception;

	public String prefillAEMFormsAccountOpening(String crmId, Node node) throws Exception;

	public String getAllProfiles() throws Exception;

	public String getAllProfilesCondensed() throws Exception;

	public String storeBuy(String buyData) throws Exception;

	public String sendLetter(String letterName, String crmId, String aemFormsFormName) throws Exception;

	/**
	 * Overload of sendLetter that takes the letter content as a stream rather than a name.
	 */
	public String sendLetter(InputStream letter, String crmId, String aemFormsFormName) throws Exception;

	/**
	 * Takes the current request plus the saved form's name.
	 */
	public String sendSavedFormLink(SlingHttpServletRequest request, String savedFormName) throws Exception;

    public String createUpdateProfileByLabMachineLabel(String profileData) throws Exception;

    public String getProfileByLabMachineLabel(String labMachineLabel) throws Exception;
}
