package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view that lets its renderers draw sample data onto a cached bitmap,
 * which is faded a little on every frame.
 */
public class WaveformView extends View {
    private short[] samples;
    private Rect bounds = new Rect();

    private Paint erasePaint = new Paint();
    private Paint fadePaint = new Paint();

    private Handler handler = new Handler();
    private Runnable invalidateTask = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    private Set<BaseRenderer> renderers;

    Canvas cacheCanvas;
    Bitmap cacheBitmap;
    boolean clearPending = false;

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initPaints();
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context) {
        this(context, null, 0);
    }

    private void initPaints() {
        samples = null;

        erasePaint.setColor(Color.argb(122, 255, 255, 255));
        // Multiplying by white at alpha 238 scales every cached pixel by 238/255, about 0.93, each
        // frame, so a stroke drops to about half strength after 10 frames.
        fadePaint.setColor(Color.argb(238, 255, 255, 255)); // Adjust alpha to change how quickly the image fades
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        renderers = new HashSet<BaseRenderer>();
    }

    public void addRenderer(BaseRenderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    public void setSamples(short[] bytes) {
        samples = bytes;
        // The time is an absolute uptime value, so 200 ms has already passed and the redraw is
        // queued to run as soon as the looper reaches it.
        handler.postAtTime(invalidateTask, 200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Create canvas once we're ready to draw

        // bounds
        bounds.set(0, 0, getWidth(), getHeight());

        // The cache is sized from the first canvas drawn and kept after that.
        if (cacheBitmap == null) {
            cacheBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (cacheCanvas == null)
            cacheCanvas = new Canvas(cacheBitmap);

        // With no samples yet, frames still fade the cache but draw nothing new.
        if (samples != null) {
            ShortData fftData = new ShortData(samples);
            for (BaseRenderer r : renderers)
                r.draw(cacheCanvas, fftData, bounds);
        }
        // Fade what has been drawn so far
        cacheCanvas.drawPaint(fadePaint);

        // If we've been asked to clear the canvas, do it on the cache canvas
        if (clearPending) {
            clearPending = false;
            // This runs after the fade and blends half-transparent white over the cache rather
            // than wiping it.
            cacheCanvas.drawPaint(erasePaint);
        }

        // Draw the cached bitmap onto the screen
        Matrix matrix = new Matrix();

        canvas.drawBitmap(cacheBitmap, matrix, null);
    }


}
