// Stand-in for the host server's SM3 password encrypter (BouncyCastle SM3 digest, Base64).
package com.kingdee.eas.base.permission.util.strategy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3Encrypter {
    public String encrypt(String userId, String password) {
        byte[] in = (userId + password).getBytes(StandardCharsets.UTF_8);
        SM3Digest d = new SM3Digest();
        d.update(in, 0, in.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return Base64.getEncoder().encodeToString(out);
    }
}
