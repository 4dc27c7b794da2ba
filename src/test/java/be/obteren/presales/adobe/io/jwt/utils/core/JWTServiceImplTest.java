/*
 * Checks the JWT service against its configuration in two ways. The first test rebuilds the RSA
 * public key from the configured PKCS#8 private key, verifies the compact token's SHA256withRSA
 * signature, and then reads its header and claims. The second builds a JWT, exchanges it for an
 * access token and looks that token up in the recorded tokens.
 */
package be.obteren.presales.adobe.io.jwt.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

import be.obteren.presales.HostTest;

public class JWTServiceImplTest extends HostTest {

    private final JWTService jwtService = host.getService(JWTService.class);
    private final JWTServiceConfig config = host.getService(JWTServiceConfig.class);

    @Test
    public void jwtIsSignedWithTheConfiguredKeyAndHoldsTheServiceAccountClaims() throws Exception {
        String[] parts = jwtService.getJWSToken().split("\\.");

        // Drops the PEM BEGIN and END lines and every whitespace character, so only the Base64
        // body of the key is decoded.
        String pem = config.getPrivateKey().replaceAll("-----(BEGIN|END) PRIVATE KEY-----|\\s", "");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        // An RSA CRT private key also carries the public exponent, so the matching public key can
        // be rebuilt from modulus and exponent without a certificate.
        signature.initVerify(keyFactory.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
        // The JWS signing input is the Base64url header and payload segments joined by a dot,
        // exactly as they appear in the token.
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getUrlDecoder().decode(parts[2])));

        assertEquals("RS256", new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).getString("alg"));
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        assertEquals(config.getAMCOrgId(), claims.getString("iss"));
        assertEquals(config.getTechAccountId(), claims.getString("sub"));
        assertEquals(config.getAudience(), claims.getString("aud"));
        assertEquals(Boolean.TRUE, claims.get(config.getAdobeLoginClaimKey()));
        // exp is in seconds, so at a current time of 1,700,000,000 it must be above 1,700,003,600,
        // meaning more than an hour of validity is left.
        assertTrue(claims.getLong("exp") > System.currentTimeMillis() / 1000 + 3600);
    }

    @Test
    public void accessTokenIsTheOneTheConfiguredEndpointIssued() throws Exception {
        jwtService.getJWSToken();
        String token = jwtService.getAccessToken();
        // servers.tokens maps each issued access token to a client id, so the test passes only if
        // this token was issued for the configured client.
        assertEquals(config.getClientId(), servers.tokens.get(token));
    }
}
