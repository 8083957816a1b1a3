/*
 * Hides camera access behind a CameraProvider chosen once in the constructor by API level:
 * GingerbreadCameraProvider from level 9 up, LegacyCameraProvider below it. Every public method
 * delegates to that provider.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

public class CameraHelper
{
    private final CameraProvider cameraImpl;

    public CameraHelper(Context context)
    {
        if (Build.VERSION.SDK_INT >= 9)  //根据系统版本决定使用哪种CameraProvider
        {
            cameraImpl = new GingerbreadCameraProvider();
        }
        else
        {
            cameraImpl = new LegacyCameraProvider(context);
        }
    }
    public int getCameraCount()
    {
        return cameraImpl.getCameraCount();
    }
    public Camera openCamera(int id)
    {
        return cameraImpl.openCamera(id);
    }

    public boolean hasFrontCamera()
    {
        return cameraImpl.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera()
    {
        return cameraImpl.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * This class calls hasCamera with a Camera.CameraInfo facing value rather than an index, while
     * openCamera's argument is passed through unchanged.
     */
    public interface CameraProvider
    {
        public abstract int getCameraCount();
        public abstract Camera openCamera(int id);
        public abstract boolean hasCamera(int id);
    }
}
