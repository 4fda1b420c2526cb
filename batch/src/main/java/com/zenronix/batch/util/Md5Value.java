/*
 * Hashes an object by serializing it to JSON with fastjson and returning the MD5 digest as
 * lowercase hex.
 */
package com.zenronix.batch.util;

import com.alibaba.fastjson.JSON;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Value {

    /**
     * 获取明文的MD5值
     *
     * @param reqBO 入参BO类
     * @return 明文MD5值
     */
    public static String getMd5Value(Object reqBO) {
        String md5Value = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] dataBytes = JSON.toJSONString(reqBO).getBytes();
            byte[] digest = md5.digest(dataBytes);
            StringBuilder md5StringBuilder = new StringBuilder();
            for (byte b : digest) {
                // Pads each byte to two hex digits (0x0a becomes "0a"), so the 16-byte digest
                // always yields 32 characters.
                md5StringBuilder.append(String.format("%02x", b));
            }
            md5Value = md5StringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Stays null only when the MD5 algorithm is unavailable.
        return md5Value;
    }
}
