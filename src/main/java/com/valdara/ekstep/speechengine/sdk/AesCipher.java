/*
 * Decrypts a byte array with AES under a fixed built-in key, running a one-shot cipher over the
 * whole input.
 */
package com.valdara.ekstep.speechengine.sdk;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {

    static byte[] decrypt(byte[] in) throws Exception {
        return decryptWithKey(deriveKey("AES_KEY_16_BYTES".getBytes()), in);
    }

    /**
     * Returns the seed as encoded by SecretKeySpec, so the key length is the seed length.
     */
    private static byte[] deriveKey(byte[] seed) throws Exception {
        SecretKeySpec key = new SecretKeySpec(seed, "AES");
        return (key.getEncoded());
    }

    private static byte[] decryptWithKey(byte[] rawKey, byte[] ct) throws Exception {
        SecretKeySpec key = new SecretKeySpec(rawKey, "AES");
        // "AES" alone uses the provider's default mode and padding, and doFinal throws if the
        // input does not fit them.
        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.DECRYPT_MODE, key);
        return (aesCipher.doFinal(ct));
    }
}
