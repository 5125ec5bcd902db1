// Stand-in for the integration utility library: symmetric text encryption (AES-GCM, URL-safe Base64 text).
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.iscb.util.except.IscBizException;

public final class Cipher {
    public static final String DEFAULT_KEY = "standin.connector.default.key.v1";

    private static final int IV_LEN = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Cipher() {
    }

    public static String encrypt(String text) {
        return encrypt(text, DEFAULT_KEY);
    }

    public static String decrypt(String text) {
        return decrypt(text, DEFAULT_KEY);
    }

    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            javax.crypto.Cipher c = cipher(javax.crypto.Cipher.ENCRYPT_MODE, key, iv);
            byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, IV_LEN + enc.length);
            System.arraycopy(enc, 0, all, IV_LEN, enc.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IscBizException("加密失败：" + e.getMessage(), e);
        }
    }

    /** A wrong key fails the GCM tag check: the message then contains 密码错误. */
    public static String decrypt(String text, String key) {
        if (text == null) {
            throw new IscBizException("解密失败，密文为空");
        }
        byte[] all;
        try {
            all = Base64.getUrlDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new IscBizException("解密失败，密文格式不正确：" + e.getMessage(), e);
        }
        if (all.length <= IV_LEN) {
            throw new IscBizException("解密失败，密文格式不正确");
        }
        try {
            javax.crypto.Cipher c = cipher(javax.crypto.Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, IV_LEN));
            return new String(c.doFinal(all, IV_LEN, all.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IscBizException("解密失败，密码错误", e);
        }
    }

    private static javax.crypto.Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
