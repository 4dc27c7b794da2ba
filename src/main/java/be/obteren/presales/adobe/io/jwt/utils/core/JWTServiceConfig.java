/*
 * Read-only view of the raw settings for the Adobe IO JWT exchange; every value, including the
 * login claim value, is text.
 */
package be.obteren.presales.adobe.io.jwt.utils.core;

public interface JWTServiceConfig {

    String getPrivateKey();

    String getClientId();

    String getClientSecret();

    String getJWTEndpoint();

    String getTenant();

    String getMessageCenter();

    String getAMCOrgId();

    String getTechAccountId();

    String getAudience();

    String getAdobeLoginClaimKey();

    String getAdobeLoginClaimValue();
}
