/*
 * Callback fired once recording reaches its configured maximum duration.
 */
package cn.dorreza.library.recorder;

public interface MaxDurationListener {
    void onMaxDurationReached();
}
