/*
 * Robolectric shadow that replaces SoLoader.init: under the JVM host it only switches SoLoader
 * into test mode, ignoring the context and flags and loading no native libraries.
 */
package cn.dorreza.library;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host (Robolectric on a JVM) has no Android native libraries and no native library directory,
 * so Fresco's native loader is put in its test mode instead of scanning the app's .so folders.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
