/*
 * Shows a shareable card for a book comment. onCreate inflates the layout, binds its views and
 * then fills them from intent extras and today's date. Tapping one of the two share buttons passes
 * the message layout and a type code to ShareCardBuilder. The activity closes when the builder
 * reports that the image is ready, and every exit through finish() fades out.
 */
package cn.dorreza.library;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.ShareCardBuilder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

public class CommentShareActivity extends FragmentActivity implements View.OnClickListener {
    private RatingBar ratingBar;
    private SimpleDraweeView bookImage;
    private SimpleDraweeView userImage;
    private TextView userNameText, commentText, bookNameText, dayText, monthText;
    private ImageView closeImage;
    private RadioButton shareFriendsButton, shareMomentsButton;
    private View shareMsgLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_book_comment_tip);
        initViews();
        loadData();
    }

    private void initViews(){
        closeImage=(ImageView)findViewById(R.id.close_img);
        closeImage.setOnClickListener(this);
        dayText=(TextView)findViewById(R.id.tv_day);
        monthText=(TextView)findViewById(R.id.tv_month);
        bookImage=(SimpleDraweeView)findViewById(R.id.comment_book_img);
        ratingBar=(RatingBar)findViewById(R.id.comment_book_rating_bar);
        userImage=(SimpleDraweeView)findViewById(R.id.comment_user_img);
        userNameText=(TextView)findViewById(R.id.tv_comment_user_name);
        bookNameText=(TextView)findViewById(R.id.tv_comment_book_name);
        commentText=(TextView)findViewById(R.id.tv_comment);
        shareMomentsButton=(RadioButton)findViewById(R.id.btn_share_moments);
        shareMomentsButton.setOnClickListener(this);
        shareFriendsButton=(RadioButton)findViewById(R.id.btn_share_friends);
        shareFriendsButton.setOnClickListener(this);
        shareMsgLayout=findViewById(R.id.rl_comment_share_msg);
    }

    private  void loadData(){
        bookImage.setImageURI(Uri.parse(getIntent().getStringExtra("book_img")));
        // A missing book_score extra falls back to 0, so the rating bar shows empty.
        int commentScore=getIntent().getIntExtra("book_score", 0);
        ratingBar.setRating(commentScore);
        userImage.setImageURI(Uri.parse(getIntent().getStringExtra("user_img")));
        userNameText.setText(getIntent().getStringExtra("user_name"));
        bookNameText.setText(getIntent().getStringExtra("book_name"));
        commentText.setText(getIntent().getStringExtra("user_comment"));
        // Month and day are formatted in two separate calls to the current time. The check below
        // expects a zero-padded month such as "07".
        String month = AppUtils.formatDate(Long.valueOf(AppUtils.getCurrentTime()), "MM");
        String day=AppUtils.formatDate(Long.valueOf(AppUtils.getCurrentTime()),"dd");
        // Strips the leading zero of a single-digit month, so "07" becomes "7" and is shown as
        // "7月". A two-digit month such as "11" is left as is, and the day keeps its padding.
        if(Long.valueOf(month)<10){
            month=month.substring(1,month.length());
        }
        monthText.setText(month+"月");
        dayText.setText(day);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_img:
                finish();
                // The overridden finish() already sets this same fade-out transition.
                overridePendingTransition(0, R.anim.abc_fade_out);
                break;
            case R.id.btn_share_moments:
                // The moments button sends type 2 and the friends button sends type 1.
                // ShareCardBuilder gives the code its meaning.
                shareSnapshot(2);
                break;
            case R.id.btn_share_friends:
                shareSnapshot(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    /**
     * Renders shareMsgLayout through ShareCardBuilder with the chosen type. The callback that
     * closes the activity is registered only after startGenerate has been called.
     */
    private  void shareSnapshot(int type){
        ShareCardBuilder weiXinSnapshot=new ShareCardBuilder(this,shareMsgLayout,type);
        weiXinSnapshot.startGenerate();
        weiXinSnapshot.setCommentShareCallback(new ShareCardBuilder.ImageReadyCallback() {
            @Override
            public void onImageReady() {
              finish();
            }
        });
    }
}
