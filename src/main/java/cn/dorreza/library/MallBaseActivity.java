/*
 * Base activity for mall screens that puts a custom action bar in place, with a title view and a
 * back image that finishes the activity; the home menu item finishes it as well.
 */
package cn.dorreza.library;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class MallBaseActivity extends Activity {

	private TextView titleText;
	private ImageView backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.custom_action_bar);
			titleText = (TextView) actionBar.getCustomView().findViewById(
					R.id.text);
			backButton = (ImageView) actionBar.getCustomView().findViewById(
					R.id.image);
			// Set only when an action bar exists; without one, titleText and backButton stay null.
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	}

	/**
	 * The home item finishes the activity, and every item is still passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
