// Stand-in for the LASF request signing: a plain MD5 digest of the device id and time.
package com.lenovo.lasf.speech.net;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SecUtil {
    public static String genKey(String did, long stm) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((did + stm).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
