/*
 * Single-method callback delivering an int position to onPositionChanged.
 */
package cn.dorreza.library.common;

public interface PositionCallback {
    void onPositionChanged(int position);
}
