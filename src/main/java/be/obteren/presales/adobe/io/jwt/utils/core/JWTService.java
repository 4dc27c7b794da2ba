/*
 * Read-only access to Adobe IO JWT settings and tokens; unlike JWTServiceConfig, the login claim
 * value here is a boolean.
 */
package be.obteren.presales.adobe.io.jwt.utils.core;

/**
 * Service for JWT Config data.</p>
 */
public interface JWTService {

    String getAPIKey();

    String getClientSecret();

    String getAMCOrgId();

    String getTechnicalAccountId();

    String getAudience();

    String getTenant();

    String getMessageCenter();

    String getAdobeLoginClaimKey();

    boolean getAdobeLoginClaimValue();

    String getJWSToken();

    String getAccessToken();

}
