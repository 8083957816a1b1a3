/*
 * Callback reporting a root view, a layout, and front and behind ints.
 */
package cn.dorreza.library.common;

import android.view.View;

public interface ViewPairListener {
	public void onViewPairChanged(View rootLayout, View layout,
								  int front, int behind);
}
