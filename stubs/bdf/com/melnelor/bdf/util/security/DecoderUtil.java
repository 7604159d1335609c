/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 * It has its own key; the README shows how openssl makes a ciphertext for it.
 */
package com.melnelor.bdf.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DecoderUtil {

    private static final byte[] KEY = "bdf-stand-in-key-for-aes256-only".getBytes(StandardCharsets.US_ASCII);

    /**
     * Decrypts Base64 AES-256 (ECB, PKCS#5 padding) ciphertext into UTF-8 text.
     */
    public static String aes256(String ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(ciphertext));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("not an AES-256 ciphertext of this key", e);
        }
    }
}
