/*
 * Builds an RS256-signed JWT from the bound JWTServiceConfig and trades it for an access token
 * through an HTTP form post. getJWSToken assembles the header and claims, signs them with the
 * configured PKCS#8 RSA key and keeps the result in the jwsToken field. getAccessToken reads that
 * field, so it must be called after getJWSToken on the same instance. The other getters pass
 * configuration values straight through, and the bind and unbind methods let the component runtime
 * set and clear the config reference.
 */
package be.obteren.presales.adobe.io.jwt.utils.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWTService on the configured Adobe I/O service account: signs the JWT and exchanges it at the
 * JWT endpoint for an access token.</p>
 */
@Component(immediate = true, description = "JWTService")
@Service(JWTService.class)
@Properties({
        @Property(name = "service.vendor", value = "Adobe Benelux Presales"),
        @Property(name = "service.description", value = "JWTService Service")
})
public class JWTServiceImpl implements JWTService {

    private static final Logger logger = LoggerFactory.getLogger(JWTServiceImpl.class);

    // The JWT is valid for this many hours.
    private static final long EXPIRATION_HOURS = 24;

    // The component runtime sets this through bindJwtServiceConfig. Every getter and both token
    // methods dereference it, so any call after unbind fails with a NullPointerException.
    @Reference
    private JWTServiceConfig jwtServiceConfig;

    // Holds the last signed token, written by getJWSToken and read by getAccessToken. It is null
    // until getJWSToken has run once, and each later call replaces it.
    private String jwsToken;

    @Override
    public String getAPIKey() {
        return jwtServiceConfig.getClientId();
    }

    @Override
    public String getClientSecret() {
        return jwtServiceConfig.getClientSecret();
    }

    @Override
    public String getAMCOrgId() {
        return jwtServiceConfig.getAMCOrgId();
    }

    @Override
    public String getTechnicalAccountId() {
        return jwtServiceConfig.getTechAccountId();
    }

    @Override
    public String getAudience() {
        return jwtServiceConfig.getAudience();
    }

    @Override
    public String getTenant() {
        return jwtServiceConfig.getTenant();
    }

    @Override
    public String getMessageCenter() {
        return jwtServiceConfig.getMessageCenter();
    }

    @Override
    public String getAdobeLoginClaimKey() {
        return jwtServiceConfig.getAdobeLoginClaimKey();
    }

    @Override
    public boolean getAdobeLoginClaimValue() {
        // parseBoolean yields true only for the text true in any letter case; null, empty or any
        // other text gives false.
        return Boolean.parseBoolean(jwtServiceConfig.getAdobeLoginClaimValue());
    }

    @Override
    public String getJWSToken() {
        try {
            JSONObject header = new JSONObject();
            header.put("alg", "RS256");
            header.put("typ", "JWT");
            JSONObject claims = new JSONObject();
            // Expiry is counted in whole seconds. The millis are divided by 1000 first, so
            // 5_000_999 ms becomes 5000 s, and 24 hours adds 86400, giving 91400.
            claims.put("exp", System.currentTimeMillis() / 1000 + EXPIRATION_HOURS * 3600);
            claims.put("iss", getAMCOrgId());
            claims.put("sub", getTechnicalAccountId());
            claims.put("aud", getAudience());
            // The claim name comes from configuration, and its value is put as a JSON boolean, not
            // a string.
            claims.put(getAdobeLoginClaimKey(), getAdobeLoginClaimValue());
            // The signing input is the header JSON and the claims JSON, each UTF-8 encoded and
            // base64url-encoded without padding, joined by a dot.
            String unsigned = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
            // SHA256withRSA is the signature that the header's alg value RS256 declares. The key
            // is parsed anew on every call.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(getPrivateKey());
            signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
            // The third segment is the signature in the same encoding. The whole token is also
            // stored for getAccessToken.
            jwsToken = unsigned + "." + base64Url(signature.sign());
            return jwsToken;
        } catch (Exception e) {
            // Any failure, such as an unparsable key or a JSON error, becomes an unchecked
            // exception that keeps the cause.
            throw new IllegalStateException("Cannot build the JWT : " + e.getMessage(), e);
        }
    }

    @Override
    public String getAccessToken() {
        logger.info("Exchanging the JWT at " + jwtServiceConfig.getJWTEndpoint());
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("client_id", getAPIKey()));
        form.add(new BasicNameValuePair("client_secret", getClientSecret()));
        // Sends whatever token the last getJWSToken call stored.
        form.add(new BasicNameValuePair("jwt_token", jwsToken));
        HttpPost httpPost = new HttpPost(jwtServiceConfig.getJWTEndpoint());
        // Try-with-resources closes the response and then the client, even when reading or parsing
        // throws.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            httpPost.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            try (CloseableHttpResponse httpResponse = client.execute(httpPost)) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                // Whatever the HTTP status, the body must be JSON with an access_token string.
                // Otherwise the parser or getString throws, and the catch below wraps it.
                return new JSONObject(response).getString("access_token");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot get an access token : " + e.getMessage(), e);
        }
    }

    // The key is PKCS#8 PEM text, with or without its line breaks.
    private PrivateKey getPrivateKey() throws Exception {
        // Strips the BEGIN and END PRIVATE KEY markers and all whitespace, leaving one base64
        // string. Any other marker text stays in and makes decode throw IllegalArgumentException.
        String pem = jwtServiceConfig.getPrivateKey()
                .replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem));
        return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
    }

    private static String base64Url(byte[] bytes) {
        // The URL-safe alphabet uses '-' and '_' in place of '+' and '/' and adds no '=' padding.
        // For example, 2 bytes (16 bits) encode to 3 characters instead of 4.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    protected void bindJwtServiceConfig(JWTServiceConfig jwtServiceConfig) {
        this.jwtServiceConfig = jwtServiceConfig;
    }

    protected void unbindJwtServiceConfig(JWTServiceConfig config) {
        // Clears the field only when the config being unbound is the one held. Unbinding a config
        // that was already replaced therefore keeps the newer binding.
        if (this.jwtServiceConfig == config) {
            this.jwtServiceConfig = null;
        }
    }
}
