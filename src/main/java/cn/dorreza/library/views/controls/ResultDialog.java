/*
 * Shows a message dialog with a title, a text and one button, at 80% of the screen width. The
 * button's follow-up is chosen by matching the title and, in some cases, the text. After adding a
 * baby, it opens the payment screen when school data is present and the wallet otherwise, then
 * finishes the host activity. The other listed title and text pairs just finish the host. The
 * dialog is dismissed in every case. The constructors differ in what they store: only the
 * three-argument one keeps content, the longer ones set the button label, and the eight-argument
 * one adds the school and recharge values used for payment.
 */
package cn.dorreza.library.views.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.dorreza.library.LibraryPayActivity;
import cn.dorreza.library.MyWalletActivity;

import com.drabeto.borrow.R;

public class ResultDialog extends Dialog implements View.OnClickListener {
	private Button confirmButton;
	private TextView messageView, titleView;
	private Activity activity;
	private String title, content, schoolSysNo, schoolName, limitDisposit;
	private int rechargeType;

	/**
	 * The only constructor that stores content, so the checks in onClick that depend on content
	 * can match only for dialogs built here.
	 */
	public ResultDialog(Activity context, String mtitle, String mcontent) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_add_baby);
		this.activity = context;
		this.title = mtitle;
		this.content = mcontent;

		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		WindowManager wm2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm2.getDefaultDisplay().getMetrics(dm);
		lp.width = (int) (dm.widthPixels * .8);

		titleView = (TextView) this.findViewById(R.id.dialog_baby_title);
		messageView = (TextView) this.findViewById(R.id.dialog_baby_message);
		titleView.setText(mtitle);
		messageView.setText(mcontent);

		confirmButton = (Button) findViewById(R.id.dialog_baby_btn);
		confirmButton.setOnClickListener(this);
	}

	/**
	 * Sets the button label; content stays null, so only the title-only checks in onClick can
	 * match.
	 */
	public ResultDialog(Activity context, String mtitle, String mcontent, String confirmString) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_add_baby);
		activity = context;
		title = mtitle;
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		WindowManager wm2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm2.getDefaultDisplay().getMetrics(dm);
		lp.width = (int) (dm.widthPixels * .8);

		titleView = (TextView) this.findViewById(R.id.dialog_baby_title);
		messageView = (TextView) this.findViewById(R.id.dialog_baby_message);
		titleView.setText(mtitle);
		messageView.setText(mcontent);

		confirmButton = (Button) findViewById(R.id.dialog_baby_btn);
		confirmButton.setText(confirmString);
		confirmButton.setOnClickListener(this);

	}

	/**
	 * All three string school values must be non-null for the button to open LibraryPayActivity;
	 * rechargeType is passed along unchanged.
	 */
	public ResultDialog(Activity context, String mtitle, String mcontent, String confirmString,
			String schoolName, String schoolSysNo, String limitDisposit, int rechargeType) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_add_baby);
		activity = context;
		title = mtitle;

		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		WindowManager wm2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm2.getDefaultDisplay().getMetrics(dm);
		lp.width = (int) (dm.widthPixels * .8);

		titleView = (TextView) this.findViewById(R.id.dialog_baby_title);
		messageView = (TextView) this.findViewById(R.id.dialog_baby_message);
		titleView.setText(mtitle);
		messageView.setText(mcontent);

		confirmButton = (Button) findViewById(R.id.dialog_baby_btn);
		confirmButton.setText(confirmString);
		confirmButton.setOnClickListener(this);

		this.schoolName = schoolName;
		this.schoolSysNo = schoolSysNo;
		this.limitDisposit = limitDisposit;
		this.rechargeType = rechargeType;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_baby_btn:
			// Title matching is by exact string and needs a non-null title.
			if (title.equals("添加宝宝成功")) {

				// If any of the three values is null, for example schoolName, the wallet screen
				// opens instead.
				if (schoolSysNo != null && schoolName != null && limitDisposit != null) {
					Intent intent = new Intent(activity, LibraryPayActivity.class);
					intent.putExtra("eduSysNo", schoolSysNo);
					intent.putExtra("Name", schoolName);
					intent.putExtra("LimitDisposit", limitDisposit);
					intent.putExtra("RechargeType", rechargeType);

					activity.startActivity(intent);
				} else {
					activity.startActivity(new Intent(activity, MyWalletActivity.class));

				}
			}
			// Runs after the launch above, so the new screen is started before the host activity
			// finishes.
			if (title.equals("添加宝宝成功")) {
				activity.finish();
			}
			if (title.equals("添加成功")) {
				activity.finish();
			}
			// content is only set by the three-argument constructor
			if (title.equals("") && "未找到该图书".equals(content)) {
				activity.finish();
			}
			// Calling equals on the constant keeps this safe when content is null.
			if (title.equals("提示") && "无法获取摄像头数据，请检查是否已经打开摄像头权限。".equals(content)) {
				activity.finish();
			}
			if (title.equals("提示") && "拉取不到评测题目时，进入评测页面提示“找不到对应的评测，请您稍后再试”".equals(content)) {
				activity.finish();
			}
			dismiss();
			break;
		}

	}
}
