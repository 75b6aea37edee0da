package com.velviria.jusgo.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 蓝牙帧加解密：AES/CBC/NoPadding，密文以 Base64 文本传输，帧为十六进制文本
 */
public class AesUtils {

    public static String encrypt(byte[] key, String hex, byte[] iv) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(toBytes(hex)), Base64.NO_WRAP);
    }

    /**
     * 解密为大写十六进制帧；密文无效时返回空串
     */
    public static String decrypt(byte[] key, String base64, byte[] iv) {
        try {
            return byte2hex(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            LogUtil.w("aes decrypt: " + e);
            return "";
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        return byte2hex(bytes).toLowerCase();
    }

    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String stringToHexString(String str) {
        return byte2hex(str.getBytes());
    }
}
