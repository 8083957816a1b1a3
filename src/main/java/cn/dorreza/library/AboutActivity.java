/*
 * Shows a book introduction passed in the launching intent in a text view, under a title bar whose
 * back button closes the screen. Each visible period of the page is reported to StatService under
 * one page name.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

public class AboutActivity extends Activity {
	private String bookIntroduction;
	private final String pageName = "书本简介";
	protected ImageButton backButton;
	private TextView contentView;
	protected TextView setupTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.activity_about);

		Intent intent = getIntent();
		// This is read before initViews, which puts it straight into the content view.
		bookIntroduction = intent.getStringExtra("bookIntroduction");
		initViews();
		// This runs after initViews because it uses the title and back-button fields that
		// initViews assigns.
		initTitleBar();
	}

	private void initTitleBar() {
		setupTitleBar.setText("简介");

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initViews() {
		setupTitleBar = (TextView) findViewById(R.id.txt_title);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		contentView = (TextView) findViewById(R.id.about_content);
		contentView.setText(bookIntroduction);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This pairs with trackEndPage in onPause, under the same page name, so each visible
		// period is counted once.
		StatService.trackBeginPage(this, pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(this, pageName);
	}
}
