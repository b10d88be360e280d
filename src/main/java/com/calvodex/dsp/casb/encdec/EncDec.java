/*
 * Encrypts strings with AES and Base64-encodes the result, and reverses both steps to decrypt. The
 * key comes from the given key string combined with a fixed constant. All instances share one
 * static Cipher, so each call locks it, re-initialises it with the instance's own key and then
 * runs doFinal.
 */
package com.calvodex.dsp.casb.encdec;

import com.calvodex.dsp.casb.constants.enumeration.EncDecType;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

public class EncDec {

	private static final String STATIC_ENC_CONS = "CLOUD_SECURITY_PLUS";
	/**
	 * Created once when the class loads and shared by every instance.
	 */
	private static Cipher cipher=null;
	private EncDecType encDecType;
	private String keyStr;
	private byte[] keyBytes;
	private SecretKey seckey;

	static {
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	EncDec(EncDecType encDecType, String strKey) throws Exception {
		this.encDecType = encDecType;
		this.keyStr = strKey;
		// keyBytes is only handed out through keyBytes(); the secret key below comes from the raw
		// string instead.
		this.keyBytes = Base64.decodeBase64(strKey);
		seckey = EncDecUtil.secretKeyFromPassword(keyStr, EncDecUtil.getSHA(STATIC_ENC_CONS));
	}

	public EncDecType encDecType() {
		return this.encDecType;
	}

	public byte[] keyBytes() {
		return keyBytes;
	}

	public String decrypt(String encString) throws Exception {
		String decrypted = "";
		try {
			byte[] utf8 = new byte[] {};
			byte[] decodedBuff = Base64.decodeBase64(encString);
			// Holding the lock makes init and doFinal one step, so another thread cannot re-key
			// the shared cipher between them.
			synchronized (cipher) {
				cipher.init(Cipher.DECRYPT_MODE, seckey);
				utf8 = cipher.doFinal(decodedBuff);
			}

			decrypted = new String(utf8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return decrypted;
	}

	public String encrypt(String plainText) throws Exception {
		String encrypted = null;
		try {
			byte[] utf8 = new byte[] {};
			synchronized (cipher) {
				cipher.init(Cipher.ENCRYPT_MODE, seckey);
				utf8 = cipher.doFinal(plainText.getBytes());
			}
			encrypted = Base64.encodeBase64String(utf8);
		} catch (Exception ex) {
			throw ex;
		}
		return encrypted;
	}

	public String getKey() {
		return this.keyStr;
	}

}
