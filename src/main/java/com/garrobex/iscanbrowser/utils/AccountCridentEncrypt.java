/*
 * Turns credential strings into Base64 text and back with one AES key derived from the build seed.
 * encrypt and decrypt share only getKey and the cipher name, and each turns any exception into an
 * empty string.
 */
package com.garrobex.iscanbrowser.utils;

import com.garrobex.iscanbrowser.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored account credentials with AES (CBC, a random IV written before the cipher text),
 * keyed from the build's SEED; the result is Base64 text. An empty string is encrypted too.
 * decrypt gives "" for "" and for text it can't decrypt.
 */
public class AccountCridentEncrypt {

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static SecretKeySpec getKey() throws Exception {
        // The key is the first 16 of SHA-256's 32 bytes, so AES-128; the same seed always yields
        // the same key, which decrypt relies on.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(BuildConfig.SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String strPlain) {
        try {
            byte[] iv = new byte[16];
            // A new IV on each call means the same plain text encrypts to different text every
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(strPlain.getBytes(StandardCharsets.UTF_8));
            // IV then cipher text: "abc" pads to one 16-byte block, giving 32 bytes and 44 Base64
            // characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String strEncrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(strEncrypted);
            // Sixteen bytes or fewer hold at most the IV and no cipher block.
            if (data.length <= 16) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(Arrays.copyOf(data, 16)));
            // A wrong key or altered bytes that break the padding throw here and end in the catch.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
