/*
 * Shows a dialog that spans the full width and fits its content height, with two share buttons. A
 * tap reports choice 1 or 2 to the ShareListener and closes the dialog. Tapping outside cancels it
 * without calling the listener.
 */
package cn.dorreza.library.views.controls;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import cn.dorreza.library.common.AppUtils;

import com.drabeto.borrow.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

	private ImageButton firstButton, secondButton;
	private ShareListener listener;
	private Activity activity;

	public ShareDialog(Activity context) {
		super(context, R.style.ImageDialog);

		activity = context;
		Window window = this.getWindow();
		android.view.WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.x = 0;
		wl.y = AppUtils.getScreenHeight(context);
		window.setAttributes(wl);
		this.setCanceledOnTouchOutside(true);

		// The layout must be set before setLayout and initViews, because initViews looks its
		// buttons up in this content.
		setContentView(R.layout.dialog_illustrated_share);
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		initViews();
	}

	private void initViews() {
		firstButton = (ImageButton) findViewById(R.id.dialog_share_1);
		secondButton = (ImageButton) findViewById(R.id.dialog_share_2);

		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.dialog_share_1:
			// The listener is called without a null check, so setShareListener must be called
			// before the buttons can be tapped.
			listener.onShare(1);
			dismiss();
			break;
		case R.id.dialog_share_2:
			listener.onShare(2);
			dismiss();
			break;
		}
	}

	public void setShareListener(ShareListener shareCallback) {
		this.listener = shareCallback;
	}

	/**
	 * The argument is 1 for the first button and 2 for the second; no other value is passed.
	 */
	public interface ShareListener {
		public void onShare(int i);
	}

}
