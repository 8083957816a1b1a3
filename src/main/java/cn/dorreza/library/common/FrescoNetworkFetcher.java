package cn.dorreza.library.common;

import com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher;

/**
 * Fetches Fresco's images over HttpURLConnection.
 */
public class FrescoNetworkFetcher extends HttpUrlConnectionNetworkFetcher {
}
