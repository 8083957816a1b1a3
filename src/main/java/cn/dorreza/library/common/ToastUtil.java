/*
 * Shows short toast messages through one shared Toast, which is created on the first call and only
 * given new text afterwards.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    // Reuses a single Toast so consecutive messages replace each other
    public static void showToast(final Context context, final String msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }


    /**
     * Null until the first showToast call; later calls ignore their context argument.
     */
    private static Toast toast = null;


}
