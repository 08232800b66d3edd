/*
 * Checks that RsaSigner.verify accepts a signature made with a freshly generated key and rejects
 * the same signature for a changed message. The private key signs with SHA1withRSA, the signature
 * is Base64 encoded, and the public key is passed as its decimal exponent and modulus strings.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaSignerTest {

	@Test
	public void verifiesSignatureOfFreshKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("licence".getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		RSAPublicKey key = (RSAPublicKey) keys.getPublic();
		String exponent = key.getPublicExponent().toString();
		String modulus = key.getModulus().toString();

		assertTrue(RsaSigner.verify(exponent, modulus, "licence", signature));
		// Only the case of the last letter differs, and the same signature must then fail.
		assertFalse(RsaSigner.verify(exponent, modulus, "licencE", signature));
	}
}
