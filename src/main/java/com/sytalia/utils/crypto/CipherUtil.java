package com.sytalia.utils.crypto;

import com.sytalia.utils.Logger;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    /**
     * Decrypts an ad server response: AES (ECB, PKCS5 padding) under the given key.
     *
     * @return the plain text, or null when the data can't be decrypted
     */
    public static String decrypt(byte[] data, String key) {
        // Missing or empty input returns null, the same as a failed decryption, so callers handle
        // one case.
        if (data == null || data.length == 0 || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes are used as the AES key as is. They must be 16, 24 or 32 bytes
            // long, or init throws and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES"));
            return new String(cipher.doFinal(data), Charset.forName("UTF-8"));
        } catch (Exception e) {
            Logger.warn("CipherUtil", "decrypt failed: " + e.getMessage());
            return null;
        }
    }
}
