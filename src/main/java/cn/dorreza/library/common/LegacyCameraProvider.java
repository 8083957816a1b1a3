/*
 * Camera provider for pre-Gingerbread devices that reports at most one camera, a back camera,
 * based on the FEATURE_CAMERA system feature.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraProvider implements CameraHelper.CameraProvider {

	private final Context context;

	public LegacyCameraProvider(Context context) {
		this.context = context;
	}

	@Override
	public int getCameraCount() {
		return hasSystemCamera() ? 1 : 0;
	}

	@Override
	public Camera openCamera(int id) {
		// The id is ignored; Camera.open() opens the first back-facing camera.
		return Camera.open();
	}

	@Override
	public boolean hasCamera(int id) {
		// Front or any other facing value always reports false.
		return id == Camera.CameraInfo.CAMERA_FACING_BACK ? hasSystemCamera() : false;
	}

	private boolean hasSystemCamera() {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}
}
