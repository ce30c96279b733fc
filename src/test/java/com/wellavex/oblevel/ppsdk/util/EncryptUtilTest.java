/*
 * Checks that EncryptUtil's Base64 encode and decode round-trip non-ASCII text, with null passed
 * for a default charset or with a given charset.
 */
package com.wellavex.oblevel.ppsdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest
{
    @Test
    public void base64RoundTripsWithTheDefaultOrAGivenCharset()
    {
        String text = "牌局 ♠ Zürich";

        assertEquals("aGk=", EncryptUtil.Base64Encode("hi", null));
        assertEquals(text, EncryptUtil.Base64Decode(EncryptUtil.Base64Encode(text, null), null));
        String utf16 = EncryptUtil.Base64Encode(text, StandardCharsets.UTF_16LE);
        assertEquals(text, EncryptUtil.Base64Decode(utf16, StandardCharsets.UTF_16LE));
        // ISO-8859-1 turns é into one byte, giving 6Q==, so the charset decides the bytes that are
        // encoded.
        assertEquals("6Q==", EncryptUtil.Base64Encode("é", StandardCharsets.ISO_8859_1));
    }
}
