/*
 * Encrypts and decrypts strings with Triple DES, using the UTF-8 bytes of a key string and
 * carrying ciphertext as Base64 text. Instances are cached per key string in a static map:
 * getFormatter creates one on first use, and resetKey drops it so the next call builds a fresh
 * one.
 */
package com.calvodex.dsp.casb.comm;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DataFormatter {
    private static final Logger LOGGER = Logger.getLogger("CommLogger");
    private static final String ALGORITHM = "DESede"; //This algorithm used only in this class.
    /**
     * Holds one formatter per key string, so repeated calls with the same key share one instance.
     */
    private static final Map<String,DataFormatter> FORMATTER_MAP = new HashMap<>();
    private String keyStr;
    private byte[] keyBytes;
    
    
    /**
     * Synchronized so that two threads asking for a new key create only one instance. A null key
     * is never stored, so it returns null.
     */
    public static synchronized DataFormatter getFormatter( String strKey ){
        if( (!FORMATTER_MAP.containsKey(strKey) ) && strKey != null ) {
            FORMATTER_MAP.put(strKey, new DataFormatter(strKey) );
        }
        return FORMATTER_MAP.get(strKey);
    }
    
    /**
     * A null key is ignored; removing an unknown key has no effect.
     */
    public static void resetKey( String key){
        if( key != null) {
             FORMATTER_MAP.remove(key);
        }
    }
    
    private DataFormatter (String strKey  ){
        keyStr = strKey ;
        // DESedeKeySpec needs at least 24 key bytes; a shorter key makes each encrypt and decrypt
        // call throw InvalidKeyException.
        keyBytes = strKey.getBytes(StandardCharsets.UTF_8);
    }
    
    public String decrypt(String encryptedString) throws Exception{
        String decryptedString = null;
        try{
            // Each call builds its own key and Cipher, so no Cipher object is shared between
            // calls.
            KeySpec ks = new DESedeKeySpec(keyBytes);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
            SecretKey key = skf.generateSecret(ks);

            // Only the algorithm name is given, so the provider's default mode and padding apply;
            // encrypt does the same, so the two match.
            Cipher decrptCipher = Cipher.getInstance(ALGORITHM);
            decrptCipher.init(Cipher.DECRYPT_MODE, key);
            // Input that is not valid Base64 throws here, is logged with the input and is
            // rethrown.
            byte[] encryptedText = Base64.getDecoder().decode(encryptedString);        
            byte[] plainText = decrptCipher.doFinal(encryptedText);
            decryptedString = new String(plainText);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while Decrypting string {0}", new Object[]{ encryptedString });
            throw e;
        }
        
        return decryptedString;
    }
    
    public String encrypt(String decryptedString) throws Exception{
        String encryptedString = null;
        try {
            KeySpec ks = new DESedeKeySpec(keyBytes);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
            SecretKey key = skf.generateSecret(ks);

            Cipher encrptCipher = Cipher.getInstance(ALGORITHM);
            encrptCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plainText = decryptedString.getBytes(StandardCharsets.UTF_8);        
            byte[] encryptedText = encrptCipher.doFinal(plainText);
            encryptedString = Base64.getEncoder().encodeToString(encryptedText);
        } catch (Exception e) {
            // The plaintext is not logged, only the fact that encryption failed.
            LOGGER.log(Level.INFO, "Exception while Encrypting string");
            throw e;
        }
        
        return encryptedString;
    }



    public String getKey(){
        return keyStr;
    }

    
}
