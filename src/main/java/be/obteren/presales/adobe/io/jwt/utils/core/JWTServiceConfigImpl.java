/*
 * Holds the settings for obtaining an Adobe IO access token through the JWT exchange, edited as an
 * OSGi configuration and published as the JWTServiceConfig service. Each @Property on a constant
 * declares a configuration key with its label and default; activate copies the value of every key
 * into the matching field, and the getters return those fields unchanged. Being immediate, the
 * component is activated as soon as it is satisfied, so the settings are logged then, with the
 * private key and client secret masked.
 */
package be.obteren.presales.adobe.io.jwt.utils.core;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for the JWTService with all the Marketing Cloud needed data</p>
 */
@Component(immediate = true, metatype = true, label = "JWTService Config")
@Service(JWTServiceConfig.class)
@Properties({
        @Property(name = "service.vendor", value = "Adobe Benelux Presales"),
        @Property(name = "service.description", value = "JWTService Service Config")

})
public class JWTServiceConfigImpl implements JWTServiceConfig {

    // Per instance and named after the runtime class.
    private Logger logger = LoggerFactory.getLogger(getClass());


    // The constant's value is the configuration key read in activate; the annotation's value is
    // the default used when no configuration sets the key.
    @Property(label = "Private Key", description = "Private Key", value = "paste private key")
    public static final String PRIVATE_KEY = "privateKey";
    private String privateKey;

    @Property(label = "Client Id", description = "Client Id", value = "paste client id")
    public static final String CLIENT_ID = "clientId";
    private String clientId;

    @Property(label = "Client Secret", description = "Client Secret", value = "paste client secret")
    public static final String CLIENT_SECRET = "clientSecret";
    private String clientSecret;

    // Defaults to the Adobe IMS JWT exchange endpoint.
    @Property(label = "JWT Endpoint", description = "JWT Endpoint", value = "https://ims-na1.adobelogin.com/ims/exchange/jwt")
    public static final String JWT_ENDPOINT = "jwtEndpoint";
    private String jwtEndpoint;
    
    @Property(label = "Tenant", description = "Tenant", value = "demotenant.campaign.example")
    public static final String TENANT = "tenant";
    private String tenant;
    
    @Property(label = "AMC Org", description = "Marketing Cloud Org", value = "YOUR_ORG_ID@AdobeOrg")
    public static final String AMC_ORG = "amcOrg";
    private String amcOrg;

    @Property(label = "Technical Account Id", description = "Technical Account Id", value = "YOUR_TECHNICAL_ACCOUNT_ID@techacct.adobe.com")
    public static final String TECHNICAL_ACCOUNT_ID = "techAccountId";
    private String techAccountId;

    @Property(label = "Audience", description = "Audience", value = "https://ims-na1.adobelogin.com/c/YOUR_CLIENT_ID")
    public static final String AUDIENCE = "audience";
    private String audience;

    @Property(label = "Adobe Login Claim Key", description = "Adobe Login Claim Key", value = "https://ims-na1.adobelogin.com/s/ent_campaign_sdk")
    public static final String ADOBE_LOGIN_CLAIM_KEY = "adobeLoginClaimKey";
    private String adobeLoginClaimKey;

    // Kept as the text of the setting, e.g. "true"; this class never turns it into a boolean.
    @Property(label = "Adobe Login Claim Value", description = "Adobe Login Claim Value", value = "true")
    public static final String ADOBE_LOGIN_CLAIM_VALUE = "adobeLoginClaimValue";
    private String adobeLoginClaimValue;
    
    @Property(label = "Message Center", description = "format : mcCompanyName", value = "mcdemotenant-000000")
    public static final String MESSAGE_CENTER = "messageCenter";
    private String messageCenter;


    // Like every getter here, returns the value set by activate, or null before activation.
    @Override
    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String getJWTEndpoint() {
        return jwtEndpoint;
    }

    @Override
    public String getTenant() {
        return tenant;
    }
    
    @Override
    public String getAMCOrgId() {
        return amcOrg;
    }

    @Override
    public String getTechAccountId() {
        return techAccountId;
    }

    @Override
    public String getAudience() {
        return audience;
    }

    @Override
    public String getAdobeLoginClaimKey() {
        return adobeLoginClaimKey;
    }

    @Override
    public String getAdobeLoginClaimValue() {
        return adobeLoginClaimValue;
    }
    
    @Override
    public String getMessageCenter(){
    	return messageCenter;
    }

    // Builds a newline-separated listing of all eleven fields, using the ==> prefix of activate's
    // log lines.
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n==> privateKey : " + privateKey);
        sb.append("\n==> clientId : " + clientId);
        sb.append("\n==> clientSecret : " + clientSecret);
        sb.append("\n==> jwtEndpoint : " + jwtEndpoint);
        sb.append("\n==> tenant : " + tenant);
        sb.append("\n==> amcOrg : " + amcOrg);
        sb.append("\n==> techAccountId : " + techAccountId);
        sb.append("\n==> audience : " + audience);
        sb.append("\n==> adobeLoginClaimKey : " + adobeLoginClaimKey);
        sb.append("\n==> adobeLoginClaimValue : " + adobeLoginClaimValue);
        sb.append("\n==> messageCenter : " + messageCenter);
        return sb.toString();
    }

    // Every key must be present in props, since calling toString on a missing value throws
    // NullPointerException and activation fails; the declared defaults supply each key when no
    // configuration overrides it. Going through toString also accepts non-String values, e.g. a
    // Boolean true is stored as "true".
    @Activate
    protected void activate(Map<String, Object> props) {
        privateKey = props.get(PRIVATE_KEY).toString();
        clientId = props.get(CLIENT_ID).toString();
        clientSecret = props.get(CLIENT_SECRET).toString();
        jwtEndpoint = props.get(JWT_ENDPOINT).toString();
        tenant = props.get(TENANT).toString();
        amcOrg = props.get(AMC_ORG).toString();
        techAccountId = props.get(TECHNICAL_ACCOUNT_ID).toString();
        audience = props.get(AUDIENCE).toString();
        adobeLoginClaimKey = props.get(ADOBE_LOGIN_CLAIM_KEY).toString();
        adobeLoginClaimValue = props.get(ADOBE_LOGIN_CLAIM_VALUE).toString();
        messageCenter = props.get(MESSAGE_CENTER).toString();

        // secrets are masked in the log
        logger.info("==> privateKey : ****");
        // Logging comes after all assignments, so these lines show the values actually in force.
        logger.info("==> clientId : " + clientId);
        logger.info("==> clientSecret : ****");
        logger.info("==> jwtEndpoint : " + jwtEndpoint);
        logger.info("==> tenant : " + tenant);
        logger.info("==> amcOrg : " + amcOrg);
        logger.info("==> techAccountId : " + techAccountId);
        logger.info("==> audience : " + audience);
        logger.info("==> adobeLoginClaimKey : " + adobeLoginClaimKey);
        logger.info("==> adobeLoginClaimValue : " + adobeLoginClaimValue);
        logger.info("==> messageCenter : " + messageCenter);
    }
}
