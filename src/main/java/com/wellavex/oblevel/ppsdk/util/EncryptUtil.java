/*
 * Converts strings to and from Base64 text, using the given charset for the bytes, or UTF-8 when
 * it is null.
 */
package com.wellavex.oblevel.ppsdk.util;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class EncryptUtil {
    private static final String Tag = "StringUtil";

    public static String Base64Encode(String sData, Charset user_charset)
    {
        Charset charset = user_charset;
        if(user_charset == null) {
            charset = StandardCharsets.UTF_8;
        }
        String base64 = "";
        // API 26 and up use java.util.Base64, older devices android.util.Base64 with NO_WRAP;
        // neither adds line breaks, so "hi" in UTF-8 encodes to "aGk=" on both.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            base64 = java.util.Base64.getEncoder().encodeToString(sData.getBytes(charset));
        }
        else {
            base64 = android.util.Base64.encodeToString(sData.getBytes(charset), android.util.Base64.NO_WRAP);
        }

        return base64;
    }

    public static String Base64Decode(String sBase64, Charset user_charset)
    {
        Charset charset = user_charset;
        if(user_charset == null) {
            charset = StandardCharsets.UTF_8;
        }

        // The empty starting array is always replaced by one of the two branches below.
        byte[] data = new byte[0];
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            data = java.util.Base64.getDecoder().decode(sBase64);
        }
        else {
            data = android.util.Base64.decode(sBase64, android.util.Base64.NO_WRAP);
        }
        return new String(data, charset);
    }
}
