/*
 * Lets the user rate and comment on the book whose ISBN arrives in the intent. The submit button
 * runs validateInput, which stores the whole-star score and the text in fields. Only if that
 * passes does it call submitComment, which posts them to comment/add. An OK reply with Result
 * "true" shows a success message, returns RESULT_OK to the caller and closes the screen.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍评论页面
 *
 */
public class CommentActivity extends Activity {
	private ImageButton backButton;
	private Button submitButton;
	private RatingBar ratingBar;
	private EditText commentEdit;
	private String isbn;
	private int score;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comment);

		initViews();
		initListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.trackBeginPage(this, "添加书籍评论页面");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(this, "添加书籍评论页面");
	}

	private void initViews() {
		// The ISBN is read once here and sent as ResourceId with the comment.
		isbn = getIntent().getStringExtra("ISBN");
		backButton = (ImageButton) findViewById(R.id.btn_back);
		submitButton = (Button) findViewById(R.id.right_btn);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		commentEdit = (EditText) findViewById(R.id.comment_edit);
	}

	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 提交评论
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (validateInput()) {
					submitComment();
				}
			}

		});
	}

	private boolean validateInput() {
		boolean b = false;
		// The rating is truncated to whole stars, so 2.5 becomes 2. A zero score stops submission
		// with a prompt, and the text is checked only after a nonzero score.
		score = (int) ratingBar.getRating();
		if (score <= 0) {
			AppUtils.showToast(this, "(～￣▽￣)～确定是0分吗");
		} else {
			content = String.valueOf(commentEdit.getText());
			// Only a completely empty box is rejected, so text made only of spaces passes.
			if (content.equals("")) {
				AppUtils.showToast(this, "(～￣▽￣)～请输入评论");
			} else {
				b = true;
			}
		}
		return b;
	}

	private void submitComment() {

		String currentTime = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> addCommentHashMap = new HashMap<String, String>();
		addCommentHashMap.put("time", currentTime);
		addCommentHashMap.put("ResourceId", isbn);
		addCommentHashMap.put("Content", content);
		// The score is doubled before sending, so three stars goes out as 6.
		addCommentHashMap.put("Score", String.valueOf(score * 2));
		JsonObject jsonObject = RequestHelper.toSortedJson(addCommentHashMap);
		List<NameValuePair> addCommentHashMapNameValuePair = RequestHelper.toNameValuePairs(addCommentHashMap);


		ApiClient.postFormToGateway(this,"comment/add", addCommentHashMapNameValuePair, jsonObject,
				currentTime, new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
												Header[] headers, String responseString) {
						try {
							JSONObject responseObject = new JSONObject(
									responseString);
							String responseCode = responseObject
									.getString("Code");
							String message = responseObject
									.getString("Message");

							if (responseCode.equals("OK")) {
								String result = responseObject.getString("Result");
								// An OK code whose Result is anything other than "true" neither
								// closes the screen nor shows a message.
								if (result.equals("true")) {
									AppUtils.showToast(CommentActivity.this,
											"发表成功");
									setResult(RESULT_OK);
									finish();
								}
							} else {
								AppUtils.showToast(CommentActivity.this, message);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
												Header[] headers, String responseString,
							Throwable throwable) {
						// A failed request is only logged. The screen stays open and keeps the
						// entered rating and text.
						AppUtils.logError("CommentActivity",
								responseString);
					}
				});
	}
}
