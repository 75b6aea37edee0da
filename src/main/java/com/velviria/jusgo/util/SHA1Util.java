package com.velviria.jusgo.util;

import java.security.MessageDigest;

public class SHA1Util {

    /**
     * SHA-1，十六进制小写
     */
    public static String shaEncrypt(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
