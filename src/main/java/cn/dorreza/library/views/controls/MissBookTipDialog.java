package cn.dorreza.library.views.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.MessageUtils;

import com.drabeto.borrow.R;

public class MissBookTipDialog extends Dialog implements View.OnClickListener {
	private ImageView closeImage;
	private EditText inputEdit;
	/**
	 * Holds the phrase the user must retype; taps on it swap in a new phrase.
	 */
	private TextView tipText;
	private Button confirmButton;
	private Context context;

	private String confirmMsg;
	ConfirmListener listener;

	/**
	 * Builds the dialog at 80% of the screen width and shows confirmMsg as the phrase to retype.
	 */
	public MissBookTipDialog(Activity context, String confirmMsg) {
		super(context, R.style.dialog);
		setContentView(R.layout.layout_miss_book_tip);
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		WindowManager wm2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm2.getDefaultDisplay().getMetrics(dm);
		lp.width = (int) (dm.widthPixels * .8);
		this.context = context;
		closeImage = (ImageView) findViewById(R.id.close_img);
		closeImage.setOnClickListener(this);
		inputEdit = (EditText) findViewById(R.id.et_confirm_msg);
		tipText = (TextView) findViewById(R.id.tv_confirm_msg);
		tipText.setOnClickListener(this);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
		this.confirmMsg = confirmMsg;
		tipText.setText(confirmMsg);

	}

	/**
	 * The typed text is compared with the phrase now on screen, not the confirmMsg stored at
	 * construction, so after a tap changes the phrase the new one must be typed. A match with no
	 * listener set neither notifies nor closes, and a mismatch shows a toast and leaves the dialog
	 * open.
	 */
	private void checkInput() {
		if(String.valueOf(inputEdit.getText()).equals(String.valueOf(tipText.getText()))){
			if(listener!=null){
				listener.onResult(true);
				dismiss();
			}
		}
		else{
			AppUtils.showToast(context, "您输入的文字不正确");
		}
	}

	public void setConfirmListener(ConfirmListener listensr) {
		listener = listensr;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_img:
			dismiss();
			break;
		case R.id.btn_confirm:
			checkInput();
			break;
		case R.id.tv_confirm_msg:
			// Replaces the phrase with a new message, which becomes the text checkInput expects.
			tipText.setText(MessageUtils.getConfirmMessage());
			break;
		default:
			break;
		}
	}

	/**
	 * onResult is only ever called with true, from a matching entry; closing the dialog does not
	 * call it.
	 */
	public interface ConfirmListener {
		public void onResult(Boolean confirm);
	}
}
