package cn.dorreza.library.lib.http;

/**
 * Text callbacks, the same as JsonResponseHandler's; its callers pass it where ApiClient takes a
 * JsonResponseHandler.
 */
public abstract class TextResponseHandler extends JsonResponseHandler {
}
