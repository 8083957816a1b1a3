/*
 * Thin static wrappers that pass input and flags straight to android.util.Base64 and return its
 * result unchanged.
 */
package cn.dorreza.library.lib.http;

import android.util.Base64;

/**
 * Standard Base64, with android.util.Base64's flags (0 = DEFAULT).
 */
public class Base64Coder {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return Base64.decode(input, flags);
    }
}
