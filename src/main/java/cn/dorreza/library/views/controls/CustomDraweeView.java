/*
 * Sizes a Fresco drawee view so its image fits inside a square whose side is screenWidth,
 * centering the image with layout margins. setImageURI records the current Uri and clears the
 * sized flag. Every onDraw then calls loadBitmap, which looks the image up in Fresco's bitmap
 * cache. Once a bitmap is there, loadBitmap rewrites the LinearLayout parameters and sets
 * bitmapSized so later draws stop querying. The view therefore needs a LinearLayout parent, and
 * resizing happens only after the image is already decoded into the cache.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.dorreza.library.common.AppUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class CustomDraweeView extends SimpleDraweeView {
	/**
	 * Taken once per constructor from AppUtils.getScreenWidth and used as the side of the bounding
	 * square in loadBitmap.
	 */
	private int screenWidth;
	private Context context;
	/**
	 * Stays false until a cached bitmap has been measured; while it is false, each onDraw queries
	 * the cache again.
	 */
	private boolean bitmapSized;
	private Uri currentUri;

	public CustomDraweeView(Context context) {
		super(context);
		this.context = context;
		screenWidth = AppUtils.getScreenWidth(this.context);
	}

	public CustomDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		screenWidth = AppUtils.getScreenWidth(this.context);
	}

	public CustomDraweeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		screenWidth = AppUtils.getScreenWidth(this.context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);

		// Only a different Uri instance resets the flag, so passing the same object again keeps
		// the existing layout.
		if (currentUri != uri) {
			currentUri = uri;
			bitmapSized = false;
		}

		getTopLevelDrawable().getBounds();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is sized until setImageURI has been called with a non-null Uri.
		if (currentUri != null) {
			loadBitmap(currentUri);
		}

		super.onDraw(canvas);
	}

	// Fits the view into a screenWidth square, keeping the cached bitmap's proportions
	private void loadBitmap(Uri uri) {
		if (!bitmapSized) {
			ImageRequest imageRequest = ImageRequestBuilder
					.newBuilderWithSource(uri)
					.setProgressiveRenderingEnabled(true)
					.build();
			// Only the bitmap cache is queried, so a miss yields no bitmap and the next draw
			// simply tries again.
			DataSource<CloseableReference<CloseableImage>> dataSource =
					Fresco.getImagePipeline().fetchImageFromBitmapCache(
							imageRequest, null);
			// CallerThreadExecutor delivers the result on the thread that called onDraw, so the
			// layout parameters change on the UI thread.
			dataSource.subscribe(new BaseBitmapDataSubscriber() {
				@Override
				public void onNewResultImpl(Bitmap bitmap) {
					if (bitmap != null) {
						LinearLayout.LayoutParams layoutParams =
								(LinearLayout.LayoutParams) getLayoutParams();
						try {
							// Portrait: the height fills screenWidth and the width scales down;
							// e.g. a 600x800 bitmap with screenWidth 1080 gives width 810 and side
							// margins of 135.
							if (bitmap.getHeight() > bitmap.getWidth()) {
								int calculatedWidth =
										(int) (bitmap.getWidth() *
												((float) screenWidth /
														bitmap.getHeight()));
								layoutParams.width = calculatedWidth;
								layoutParams.height = screenWidth;
								layoutParams.setMargins(
										(screenWidth - calculatedWidth) / 2,
										0,
										(screenWidth - calculatedWidth) / 2,
										0);
								setLayoutParams(layoutParams);
								setAspectRatio(bitmap.getHeight() /
										bitmap.getWidth());
							} else if (bitmap.getHeight() < bitmap.getWidth()) {
								int calculatedHeight = (int) (bitmap.getHeight() *
										((float) screenWidth / bitmap.getWidth
												()));
								layoutParams.width = screenWidth;
								layoutParams.height = calculatedHeight;
								layoutParams.setMargins(
										0,
										(screenWidth - calculatedHeight) / 2,
										0,
										(screenWidth - calculatedHeight) / 2);
								setLayoutParams(layoutParams);
								setAspectRatio(bitmap.getWidth() /
										bitmap.getHeight());
							} else if (bitmap.getHeight() == bitmap.getWidth()) {
								layoutParams.width = screenWidth;
								layoutParams.height = screenWidth;
								setLayoutParams(layoutParams);
							}
							// Reached after the size branches, ending the per-draw cache lookups
							// for this Uri.
							bitmapSized = true;
						} catch(Exception e){

                        }
					}
				}

				// A failure leaves bitmapSized false, so the lookup repeats on the next draw.
				@Override
				public void onFailureImpl(
						DataSource<CloseableReference<CloseableImage>>
								dataSource) {

				}
			}, CallerThreadExecutor.getInstance());
		}
	}
}
