/*
 * Implements CameraHelper.CameraProvider with the Camera class's indexed calls, so camera ids run
 * from 0 to getNumberOfCameras() minus one.
 */
package cn.dorreza.library.common;

import android.hardware.Camera;

/**
 * Uses the multi-camera API of API 9: counts the cameras and finds one by its facing.
 */
public class GingerbreadCameraProvider implements CameraHelper.CameraProvider {

	@Override
	public int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	@Override
	public Camera openCamera(int id) {
		return Camera.open(id);
	}

	@Override
	public boolean hasCamera(int facing) {
		// One CameraInfo is reused for every id. With no cameras the loop never runs, and false is
		// returned.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return true;
			}
		}
		return false;
	}
}
