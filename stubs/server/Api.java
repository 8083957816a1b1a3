// Stand-in for the app's backend server (not available): one handler of the local HTTP stand-in.
package server;

/**
 * One request path of the backend stand-in. The returned object becomes the "Result" of an
 * {"Code":"OK","Message":...,"Result":...} answer; throw ApiException for any other Code.
 */
public interface Api {
    Object handle(Request r) throws ApiException;
}
