/*
 * Callback with onSuccess and onFailure, each receiving one String.
 */
package cn.dorreza.library.common;

public interface TextCallback {
    void onSuccess(String text);

    void onFailure(String text);
}
