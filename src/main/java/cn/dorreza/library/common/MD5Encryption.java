/*
 * encrypt hashes the bytes of the text, in the named charset, with MD5 into 16 bytes, and
 * toHexString turns such bytes into 32 hex characters; neither method keeps state.
 */
package cn.dorreza.library.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text in a given charset, and the lower-case hex form of a digest.
 */
public class MD5Encryption {

    public byte[] encrypt(String text, String charsetName) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(charsetName));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked IllegalArgumentException; a null text
            // throws NullPointerException at getBytes.
            throw new IllegalArgumentException(e);
        }
    }

    public String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf drops sign extension, so byte -1 (0xff) gives 15 and 15, written "ff"; the
            // high nibble comes first and forDigit gives lower-case letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
