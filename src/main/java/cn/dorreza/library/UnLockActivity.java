/*
 * Offers a close button and two share choices, and reports the choice to the launching activity as
 * its result. A share click sets wei_xin_share_type (2 for tv_send_moments, 1 for
 * tv_send_friends), copies the finish flag if it was requested, and finishes. Closing without
 * sharing goes through the overridden finish, which sets a result carrying only the finish flag
 * when the launcher asked for it.
 */
package cn.dorreza.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class UnLockActivity extends FragmentActivity implements View.OnClickListener {
	private ImageView closeButton;
	private TextView shareMomentsView;
	private TextView shareFriendsView; 
	/**
	 * Read from the launching intent; when true, every result this screen sets carries
	 * "is_finish_start_activity".
	 */
	private boolean finishStartActivity;
	private boolean shared=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_un_lock);
		
		initViews();
		finishStartActivity = getIntent().getBooleanExtra("is_finish_start_activity",false);
	}
	
	private void initViews(){
		closeButton = (ImageView)findViewById(R.id.close_un_lock_tip_img);
		shareMomentsView = (TextView)findViewById(R.id.tv_send_moments);
		shareFriendsView = (TextView)findViewById(R.id.tv_send_friends);
		
		closeButton.setOnClickListener(this);
		shareMomentsView.setOnClickListener(this);
		shareFriendsView.setOnClickListener(this);
	}
	
	@Override
	public void finish(){
		// Skipped after a share so that onClick's share result is not replaced. Without the flag,
		// no result is set here.
		if (finishStartActivity && !shared){
			Intent intent = new Intent(); 
			intent.putExtra("is_finish_start_activity",true);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_un_lock_tip_img:
			finish(); 
			break;
			
		case R.id.tv_send_moments: 

			// Set before finish() so the override keeps this share result instead of replacing it.
			shared = true;
			Intent shareMomentIntent = new Intent();  
			shareMomentIntent.putExtra("wei_xin_share_type", 2);
			if (finishStartActivity)
				shareMomentIntent.putExtra("is_finish_start_activity",true);
			setResult(RESULT_OK, shareMomentIntent);
			finish();
			break;
			
		case R.id.tv_send_friends: 
			shared = true;
			Intent shareFriendIntent = new Intent();  
			shareFriendIntent.putExtra("wei_xin_share_type", 1);
			if (finishStartActivity)
				shareFriendIntent.putExtra("is_finish_start_activity",true);
			setResult(RESULT_OK, shareFriendIntent);
			finish();
			break;
		default:
			break;
		}
	}

}
