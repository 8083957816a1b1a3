/*
 * Shows a non-cancelable dialog, 80% of the screen width, with a background image, a message and
 * three actions: share, open the report page, or close. Sharing builds a WeChat webpage message
 * and then logs a "Course-Share" event. Its title depends on the number of local babies and its
 * text on the course category. The report button logs "Course-Report" and opens shareUrl in
 * MallCommonH5Activity. The constructor must store course before initViews, because prepareTexts
 * reads the book name from it.
 */
package cn.dorreza.library.views.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.BabyManager;
import cn.dorreza.library.common.WeChatShareManager;
import cn.dorreza.library.model.Baby;
import cn.dorreza.library.model.Course;
import cn.dorreza.library.model.WXShare;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.Properties;

public class CourseShareDialog extends Dialog implements View.OnClickListener {

	private Button shareButton, summaryButton;
	private ImageView closeImage;
	private SimpleDraweeView bgImage;
	private TextView contentText;
	private Context context;
	private String shareUrl, sysNo, courseTitle;
	private Course course;
	private String shareTitle, defaultContent;

	public CourseShareDialog(Context context, String bgurl, final String content, String shareUrl, Course mCourseEntity, String sysNo,
			String title) {
		super(context, R.style.dialog);
		// Back presses do not close the dialog; only the close icon or a button action dismisses
		// it.
		setCancelable(false);
		setContentView(R.layout.dialog_ng_share);

		this.context = context;

		this.sysNo =sysNo;
		this.courseTitle = title;
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		WindowManager wm2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm2.getDefaultDisplay().getMetrics(dm);
		// Width is 80% of the display width in pixels; for example, a 1080-pixel display gives
		// 864.
		lp.width = (int) (dm.widthPixels * .8);
		this.shareUrl = shareUrl;
		this.course = mCourseEntity;
		

		// Runs last, because prepareTexts inside it needs course.
		initViews(bgurl, content);
	}

	private void initViews(String bgurl, String content) {

		shareButton = (Button) findViewById(R.id.btn_share);
		summaryButton = (Button) findViewById(R.id.btn_summary);
		closeImage = (ImageView) findViewById(R.id.ng_share_close);
		bgImage = (SimpleDraweeView) findViewById(R.id.ng_share_bg);
		contentText = (TextView)findViewById(R.id.ng_share_content);

		shareButton.setOnClickListener(this);
		summaryButton.setOnClickListener(this);
		closeImage.setOnClickListener(this);

		bgImage.setImageURI(AppUtils.getImageUri(bgurl));
		// Must run before the setText below, because it assigns defaultContent, which is the
		// fallback when content is empty.
		prepareTexts();
		contentText.setText(AppUtils.isEmpty(content) ? defaultContent : content);

	}

	@Override
	public void onClick(View v) {
		// Share, close and report each dismiss the dialog; any other view id does nothing.
		switch (v.getId()) {
		case R.id.btn_share:

			shareCourse();
			dismiss();
			break;
		case R.id.ng_share_close:
			dismiss();
			break;
		case R.id.btn_summary:
			// Sends the same three properties as the share event, so only the event name tells
			// report from share.
			Properties prop = new Properties();
			prop.put("Sysno", sysNo);
			prop.put("Title", courseTitle);
			prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
			AppUtils.trackEvent(context, "Course-Report", prop);
			context.startActivity(new Intent(context, MallCommonH5Activity.class).putExtra("url", shareUrl));
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the title from prepareTexts and the text from buildShareContent. The picture is the
	 * book cover URL with "/sscc_h100_w100" appended, so a cover value c becomes
	 * "c/sscc_h100_w100".
	 */
	private void shareCourse() {
		WXShare wxShare = new WXShare();
		wxShare.title = shareTitle;
		wxShare.content = buildShareContent();
		wxShare.picture = course.getBookCover() +"/sscc_h100_w100";
		wxShare.webpageUrl = shareUrl;
		WeChatShareManager.getInstance().sendWebpage(2, wxShare, true);
		Properties prop = new Properties();
		prop.put("Sysno", sysNo);
		prop.put("Title", courseTitle);
		prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
		AppUtils.trackEvent(context, "Course-Share", prop);
	}

	/**
	 * With exactly one local baby, the title names that baby; with zero or several, it uses the
	 * generic word for baby. For example, two babies give the generic title.
	 */
	private void prepareTexts() {
		ArrayList<Baby> babys = BabyManager.getInstance().getLocalBabies();
		defaultContent = "和朋友们分享你和宝宝的杰作吧！";
		
		if(babys.size()==1){
			shareTitle = "恭喜!" + FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName() + "和" + babys.get(0).babyName + "完成了《" + course.getBookName()
					+ "》的课程";
		}else{
			shareTitle = "恭喜!" + FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName() + "和宝宝完成了《" + course.getBookName()
					+ "》的课程";
		}
		
	}
	/**
	 * A null or empty category gets the default parent-child reading text. "small", "middle",
	 * "top" and any unknown category share one text, and "level1" to "level6" get the
	 * English-course text.
	 */
	private String buildShareContent(){
		String category = course.getCategory();
		String content="";
		if(category==null || category.equals("")){
			content = "来小小阅读家和宝宝一起亲子共读吧！";
		}else{
		switch(category){
		case "small":
		case "middle":
		case "top":
			content = "来小小阅读家和孩子一起共读，培养孩子卓越的阅读能力。";
			break;
		case "level1":
		case "level2":
		case "level3":
		case "level4":
		case "level5":
		case "level6":
			content = "来OurWorld原版英文阅读课程，领略原汁原味的美式英文阅读。";
			break;
			default: 
				content = "来小小阅读家和孩子一起共读，培养孩子卓越的阅读能力。";
				break;
	}
	}
		return content;
}
}
