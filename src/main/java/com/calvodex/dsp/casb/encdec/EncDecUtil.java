package com.calvodex.dsp.casb.encdec;

import com.calvodex.dsp.casb.constants.enumeration.EncDecType;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Encryption of the values stored in the conf xml (access key, keystore and proxy passwords).
 * One EncDec is kept per type; init replaces it. A stored value is the Base64 of the AES cipher
 * text, URL-encoded when asked.
 */
public class EncDecUtil {

	private static final Map<EncDecType, EncDec> ENC_DEC_MAP = new EnumMap<>(EncDecType.class);

	private EncDecUtil() {
	}

	public static synchronized void init(EncDecType encDecType, String key) throws Exception {
		ENC_DEC_MAP.put(encDecType, new EncDec(encDecType, key));
	}

	public static String getEncyptedValue(EncDecType encDecType, String plainText, boolean urlEncode) throws Exception {
		String encrypted = ENC_DEC_MAP.get(encDecType).encrypt(plainText);
		return urlEncode ? URLEncoder.encode(encrypted, "UTF-8") : encrypted;
	}

	public static String getDecyptedValue(EncDecType encDecType, String encText, boolean urlDecode) throws Exception {
		return ENC_DEC_MAP.get(encDecType).decrypt(urlDecode ? URLDecoder.decode(encText, "UTF-8") : encText);
	}

	/**
	 * Hex of the SHA-256 digest of the UTF-8 bytes.
	 */
	public static String getSHA(String input) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return Hex.encodeHexString(digest.digest(input.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * AES-256 key derived from the password with PBKDF2 (HMAC-SHA256).
	 */
	public static SecretKey secretKeyFromPassword(String password, String salt) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
		return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
	}
}
