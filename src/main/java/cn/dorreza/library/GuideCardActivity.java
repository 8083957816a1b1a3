/*
 * Shows a horizontally scrolling gallery of reading-guide cards for one book, with a row of dot
 * indicators below it. onCreate wires the views, binds the adapter to the cards list, reads the
 * ISBN from the intent and posts a request to the gateway. On an "OK" reply the parsed cards are
 * appended to that list, the adapter is notified and one dot is added per card. Gallery selection
 * then moves the highlighted dot, and every close ends with a fade-out transition.
 */
package cn.dorreza.library;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.GuideCard;
import cn.dorreza.library.views.adapters.GuideCardAdapter;
import cn.dorreza.library.views.controls.TwoWayAdapterView;
import cn.dorreza.library.views.controls.TwoWayGallery;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideCardActivity extends FragmentActivity implements
		TwoWayAdapterView.OnItemSelectedListener {

	private String isbn;

	private TwoWayGallery gallery;

	private GuideCardAdapter adapter;

	private ImageView backImage;

	private LinearLayout pointContainer;

	/**
	 * The adapter gets this list in initAdapter, and parseGuideCards appends to it later. The
	 * gallery shows new cards only after notifyDataSetChanged.
	 */
	private ArrayList<GuideCard> cards = new ArrayList<GuideCard>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_card);
		// initViews must run before initAdapter, because initAdapter calls setAdapter on the
		// gallery field that initViews assigns.
		initViews();
		initAdapter();
		// If the extra is absent, isbn is null and String.valueOf in loadGuideCards sends the text
		// "null" as the ISBN.
		isbn = getIntent().getStringExtra("book_isbn");
		loadGuideCards();
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.back_img);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				GuideCardActivity.this.overridePendingTransition(0,
						R.anim.abc_fade_out);
			}
		});
		gallery = (TwoWayGallery) findViewById(R.id.cfGuideCard);
		pointContainer = (LinearLayout) findViewById(R.id.ll_Point);
	}

	private void loadGuideCards() {
		// The current time is the "time" parameter and is also passed separately as the nonce, so
		// both carry the same value.
		String nonce = String.valueOf(AppUtils.getCurrentTime());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("time", nonce);
		params.put("ISBN", String.valueOf(this.isbn));
		// The sorted JSON and the form pairs come from the same map, so they hold the same two
		// keys.
		JsonObject nonEncryptedJson = RequestHelper.toSortedJson(params);
		List<NameValuePair> pairs = RequestHelper.toNameValuePairs(params);
		ApiClient.postFormToGateway(this, "book/Get/ReadingGuidance/ISBN",
				pairs, nonEncryptedJson, nonce, new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse) {
						try {
							JSONObject jsonObject = new JSONObject(
									rawJsonResponse);
							// Result is read before Code is checked, so a reply without Result
							// falls into the catch. Any non-OK code leaves the screen unchanged.
							String Code = jsonObject.getString("Code");
							JSONArray jsonArray = jsonObject
									.getJSONArray("Result");
							if (Code.equals("OK")) {
								parseGuideCards(jsonArray);
								adapter.notifyDataSetChanged();
								// Dots are appended without clearing the container, one per card
								// in the list at this moment.
								addPageIndicators();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String rawJsonData, Throwable throwable) {
						AppUtils.log("GuideCardActivity", rawJsonData);
					}
				});
	}

	/**
	 * optInt yields 0 and optString yields "" for missing keys, so an incomplete card is still
	 * added. An element that is not an object throws and ends the loop, and cards added before it
	 * stay in the list.
	 */
	private void parseGuideCards(JSONArray jsonArray) {
		try {
			int size = jsonArray.length();
			JSONObject jsonObject;
			GuideCard guideCard;
			for (int i = 0; i < size; i++) {
				jsonObject = jsonArray.getJSONObject(i);
				guideCard = new GuideCard();
				guideCard.setCardNo(jsonObject.optInt("SysNo"));
				guideCard.setISBN(jsonObject.optString("ISBN"));
				guideCard.setCardContent(jsonObject.optString("Content"));
				guideCard.setCardDes(jsonObject.optString("Description"));
				guideCard.setCardImg(jsonObject.optString("PicPath"));
				guideCard.setCardPageIndex(jsonObject.optInt("PageIndex"));
				guideCard.setCardPageNum(jsonObject.optString("PageNum"));
				cards.add(guideCard);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initAdapter() {
		adapter = new GuideCardAdapter(this, cards);
		gallery.setAdapter(adapter);
	}

	/**
	 * The first dot gets the highlighted drawable to match the gallery's initial item, and each
	 * dot has 18 px of right padding. The selection listener is attached only after the dots
	 * exist.
	 */
	private void addPageIndicators() {
		int size = cards.size();
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(layoutParams);
			imageView.setPadding(0, 0, 18, 0);
			imageView
					.setImageResource(i == 0 ? R.drawable.cover_pagemark_pre
							: R.drawable.cover_pagemark_no);
			pointContainer.addView(imageView);
		}
		gallery.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(TwoWayAdapterView<?> parent, View view,
			int position, long id) {
		// Dot index i is compared with the gallery position, so this relies on there being exactly
		// one dot per card in the same order.
		if (pointContainer.getChildCount() != 0) {
			for (int i = 0; i < pointContainer.getChildCount(); i++) {
				ImageView imageView = ((ImageView) pointContainer.getChildAt(i));
				imageView
						.setImageResource((i == position && pointContainer
								.getChildAt(i) instanceof ImageView) ? R.drawable.cover_pagemark_pre
								: R.drawable.cover_pagemark_no);
			}
		}
	}

	@Override
	public void onNothingSelected(TwoWayAdapterView<?> parent) {
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.abc_fade_out);
	}
}
