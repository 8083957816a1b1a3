/*
 * Derives side margins from a quarter of the screen width: the left margin subtracts dip2px(2),
 * and the right margin adds dip2px(4) to the left one.
 */
package cn.dorreza.library.common;

import android.content.Context;

public class LayoutMetrics {

	public static int getRightMargin(Context context){
		return getLeftMargin(context)+ AppUtils.dip2px(context, 4);
	}

	public static int getLeftMargin(Context context){
		return AppUtils.getScreenWidth(context)/4 - AppUtils.dip2px(context, 2);
	}
}
