/*
 * Drives a barcode scanning screen. The lifecycle callbacks open and close the camera through
 * CameraManager once the preview surface exists, and a CaptureActivityHandler is created only
 * after the driver opens. Decoded text arrives in handleDecode, which beeps and vibrates first. It
 * then routes on the first "&"-separated field to a package detail, book, info or web screen, and
 * otherwise treats the whole text as an ISBN. hasSurface records whether the surface callback has
 * already fired, so onResume either opens the camera at once or waits for surfaceCreated. The beep
 * player is prepared once and rewound after each play.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import cn.dorreza.library.model.RecommendPackageEntity;
import cn.dorreza.library.views.controls.ResultDialog;
import cn.dorreza.library.views.zxing.camera.CameraManager;
import cn.dorreza.library.views.zxing.decoding.CaptureActivityHandler;
import cn.dorreza.library.views.zxing.decoding.InactivityTimer;
import cn.dorreza.library.views.zxing.view.ViewfinderView;

import com.drabeto.borrow.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

    /**
     * Created in initCamera only while null and cleared in onPause, so getHandler returns null
     * while paused or before the camera has opened.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to choose between
     * opening the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Reset to null on every onResume and passed as-is to the CaptureActivityHandler constructor.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Decided fresh in each onResume from the ringer mode; initBeepSound and playBeepAndVibrate
     * both check it.
     */
    private boolean playBeep;
    private boolean vibrate;
    private ResultDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Must run before any CameraManager.get() call in initCamera or onPause.
        CameraManager.init(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		
		/* 返回按钮点击事件 */
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MipcaActivityCapture.this.finish();
			}
		});

        hasSurface = false;
        // Notified on each decode through onActivity and shut down in onDestroy.
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface outlived the pause, the camera can open immediately; otherwise this
        // activity registers as the callback and surfaceCreated opens it.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Push-buffer surfaces are what camera preview needs on older Android versions; the
            // deprecation this triggers is covered by the class-level suppression.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns the beep off, but
        // vibration still happens.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // The handler is shut down and dropped before the driver closes, so the next
            // initCamera call builds a fresh one.
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

	/**
	 * 处理扫码结果
	 * @param rawResult 扫码的结果
	 */
	public void handleDecode(Result rawResult) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();

		String result = rawResult.getText();
		// An empty decode only shows a toast and opens no screen.
		if (result.equals("")) {
			Toast.makeText(this, "扫描无结果", Toast.LENGTH_SHORT).show();
		} else if (result.split("&")[0].equals("f:type=1")) {//推荐组合
			RecommendPackageEntity entity = new RecommendPackageEntity();
			List<String> str = new ArrayList<String>();
			str.add(result.split("&")[3].split("=")[1]);
			entity.setBackgroundPictures(str);
			List<String> str1 = new ArrayList<String>();
			str1.add(result.split("&")[2].split("=")[1]);
			entity.setHomePictures(str1);
			entity.setSysNo(Integer.parseInt(result.split("&")[1]
					.split("=")[1]));
			Intent it = new Intent(MipcaActivityCapture.this,
					RecommendDetailsActivity.class);
			it.putExtra("package", entity);
			startActivity(it);
		} else if (result.split("&")[0].equals("f:type=2")) {//图书
			Intent resultIntent = new Intent(this, BookInfoActivity.class);
			// The first five characters of the second field are dropped, so "isbn=978..." passes
			// "978..." as the ISBN.
			resultIntent.putExtra("ISBN", result.split("&")[1].substring(5));
			startActivity(resultIntent);
		} else if (result.split("&")[0].equals("f:type=3")) {
			Intent it = new Intent(this, IMInfoActivity.class);
			// The first six characters of the second field are dropped before the rest is passed
			// on as infoSysNo.
			it.putExtra("infoSysNo", result.split("&")[1].substring(6));
			startActivity(it);
		} else if (result.split("&")[0].equals("f:type=4")) {
            String[] parts = result.split("&", 2);
            if (parts.length < 2 || parts[1].length() < 4) {
                Toast.makeText(this, "扫描无结果", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent resultIntent = new Intent(this, MallCommonH5Activity.class);
            resultIntent.putExtra("url", parts[1].substring(4));
            startActivity(resultIntent);
		} else {
			// Text without a recognised prefix, such as a plain book barcode, is passed unchanged
			// as the ISBN.
			Intent resultIntent = new Intent(this, BookInfoActivity.class);
			resultIntent.putExtra("ISBN", result);
			startActivity(resultIntent);
		}
	}

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // An IOException is only logged and a RuntimeException shows the permission dialog;
            // both return before any handler exists, so no decoding starts.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            Logger.json(ioe.getMessage());
            return;
        } catch (RuntimeException e) {
            showCameraErrorDialog();
            return;
        }
        // Reusing an existing handler keeps a single decode handler if initCamera runs twice
        // without a pause between.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the driver a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here; onPause closes the driver.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void initBeepSound() {
        // The player is built once per activity; when preparation throws IOException it is left
        // null, so later beeps are skipped silently.
        if (playBeep && mediaPlayer == null) {
            // Makes the hardware volume keys adjust the music stream, the same stream the beep
            // plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The asset descriptor is closed once the player has taken the data source.
                file.close();
                // Plays the beep at one tenth of full volume on both left and right channels.
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Vibration length in milliseconds for each successful decode.
     */
    private static final long VIBRATE_DURATION = 200L;

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        // vibrate is set true in every onResume and never cleared, so every decode vibrates.
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    private void showCameraErrorDialog() {
        // The dialog is created and shown at most once per activity instance; later camera
        // failures reuse the existing field and show nothing new.
        if (dialog == null) {
            dialog = new ResultDialog(this, "提示", "无法获取摄像头数据，请检查是否已经打开摄像头权限。");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding to the start lets the next start() replay the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

}
