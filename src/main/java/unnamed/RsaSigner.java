/*
 * Signs text and checks signatures with SHA1withRSA, building RSA keys from base-10 strings of
 * modulus and exponent. The string methods turn text into bytes through toBytes and pass
 * signatures through Base642 as text. The byte-array overloads skip both steps and take ready key
 * objects. generateKeyPair returns private modulus, private exponent, public modulus and public
 * exponent, in that order; written in base 10, these fit the string parameters of sign and verify.
 */
package unnamed;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public final class RsaSigner {
	private static String sign(String priExp, String pubMod, String text) throws Exception {
		// Both strings must be base-10 digits; a string that is not a number throws
		// NumberFormatException before any key is built.
		BigInteger modulus = new BigInteger(pubMod, 10);
		BigInteger priExponent = new BigInteger(priExp, 10);

		RSAPrivateKeySpec priSpec = new RSAPrivateKeySpec(modulus, priExponent);
		KeyFactory keyFac = KeyFactory.getInstance("RSA");
		RSAPrivateKey priKey = (RSAPrivateKey) keyFac.generatePrivate(priSpec);

		byte[] textBytes = toBytes(text);
		Signature signe = Signature.getInstance("SHA1withRSA");
		Security.getProviders();
		signe.initSign(priKey);
		signe.update(textBytes);
		byte[] signeBytes = signe.sign();
		String signedString = Base642.encode(signeBytes);
		return signedString;
	}

	/**
	 * A signature that does not match gives false, while a malformed number or key spec throws
	 * instead.
	 */
	public static boolean verify(String pubExp, String pubMod, String text, String signedText)  throws Exception {

		BigInteger modulus = new BigInteger(pubMod, 10);
		BigInteger pubExponent = new BigInteger(pubExp, 10);

		RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus, pubExponent);
		KeyFactory keyFac = KeyFactory.getInstance("RSA");

		RSAPublicKey pubKey = (RSAPublicKey) keyFac.generatePublic(pubSpec);

		// signedText must be the Base642 text that the string form of sign returns.
		byte[] signBytes = Base642.decode(signedText);
		byte[] textBytes = toBytes(text);
		Signature signer = Signature.getInstance("SHA1withRSA");
		Security.getProviders();
		signer.initVerify(pubKey);
		signer.update(textBytes);
		return signer.verify(signBytes);
	}

	private static boolean verify(byte[] textBytes, PublicKey publicKey, byte[] signedBytes) throws Exception {
		
		Signature signer = Signature.getInstance("SHA1withRSA");
		Security.getProviders();
		signer.initVerify(publicKey);
		signer.update(textBytes);
		return  signer.verify(signedBytes);
	}

	private static byte[] toBytes(String text) {
		byte[] textBytes = null;
		try {
			// Signer and verifier must produce the same bytes for the same text, and fixing UTF-8
			// does this; the fallback uses the platform default charset.
			textBytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w("getBytes", "Could not find Encoding", e);
			textBytes = text.getBytes();
		}
		return textBytes;
	}

	private static byte[] sign(byte[] textBytes, PrivateKey priKey) throws Exception {
		Signature signe = Signature.getInstance("SHA1withRSA");
		Security.getProviders();
		signe.initSign(priKey);
		signe.update(textBytes);
		byte[] signeBytes = signe.sign();
		return signeBytes;
	}

	private static BigInteger[] generateKeyPair() throws NoSuchAlgorithmException {
		// This asks for a 1024-bit modulus with public exponent 65537; if initialize throws, the
		// trace is printed and generation goes on with the generator's defaults.
		RSAKeyGenParameterSpec RSAParams = new RSAKeyGenParameterSpec(1024, new BigInteger("65537"));
		KeyPairGenerator KeyGen = KeyPairGenerator.getInstance("RSA");
		try {
			KeyGen.initialize(RSAParams);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		KeyPair keys = KeyGen.generateKeyPair();
		RSAPrivateKey priKey = (RSAPrivateKey) keys.getPrivate();
		RSAPublicKey pubKey = (RSAPublicKey) keys.getPublic();
		// Entries 0 and 2 hold the same modulus; entry 1 is the exponent for sign and entry 3 the
		// exponent for verify.
		BigInteger[] key = { priKey.getModulus(), priKey.getPrivateExponent(), pubKey.getModulus(),
				pubKey.getPublicExponent() };
		return key;
	}
}
