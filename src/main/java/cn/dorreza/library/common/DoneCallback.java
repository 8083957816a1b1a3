/*
 * Single-method callback, onDone, taking no arguments and returning nothing.
 */
package cn.dorreza.library.common;

public interface DoneCallback {
    void onDone();
}
