// Stand-in for the integration utility library: Base64 of a message digest (MD5 gives 24 characters).
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.isc.iscb.util.except.IscBizException;

public final class EncryptUtil {
    private EncryptUtil() {
    }

    public static String encrypt(String text, String algorithm) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IscBizException("不支持的摘要算法：" + algorithm, e);
        }
    }
}
