/*
 * Lists a family's guardians and children, and routes taps to editing and management screens.
 * onResume reloads Family/Members each time the screen shows. A good response is cached under
 * cacheKey, and when the request fails the last cached result is shown instead. Guardians come
 * first in the shared members list, then children, and that list backs memberAdapter. The load
 * sets isLeader and canAddMembers, which decide which popup menu entries exist, so updateMenuItems
 * and the popup's position switch must stay in step.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.Logger;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.Child;
import cn.dorreza.library.model.Parent;
import cn.dorreza.library.views.adapters.LibrarySpinnerAdapter;
import cn.dorreza.library.views.adapters.MyChildAdapter;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class MyChildActivity extends Activity {

	private ImageButton backButton;
	private ImageButton addButton;
	private TextView addBabyButton;
	private TextView addMemberButton;
	private ListView memberListView;
	private MyChildAdapter memberAdapter;
	/**
	 * Replaced by every parse; only members feeds the adapter.
	 */
	private ArrayList<Child> kiddies = new ArrayList<Child>();
	private ArrayList<Parent> guardians = new ArrayList<Parent>();
	/**
	 * Set from the server's IsLeader on success only; the cached path leaves it as it was, so
	 * after a failed first load it is still false.
	 */
	private boolean isLeader;
	/**
	 * Holds both Parent and Child objects; the click listener tells them apart with instanceof.
	 */
	private ArrayList<Object> members = new ArrayList<Object>();
	/**
	 * False only when the load found no members and the current user's own Parent was added as the
	 * sole row.
	 */
	private boolean canAddMembers = true;

	private PopupWindow popupWindow;
	private ArrayList<String> menuItems = new ArrayList<String>();
	private final String pageName = "MyKiddie";
	private final String membersApiPath = "Family/Members";
	private final String cacheKey = "MyChildActivity";
	private DataCache prefsCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mychild);
		initViews();
		// Must follow initViews, because it attaches listeners to the buttons and list that
		// initViews looks up.
		bindListeners();

	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.trackBeginPage(this, pageName);
		// Because loading happens here rather than in onCreate, returning from the add or edit
		// screens shows the updated family.
		loadFamily(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.trackEndPage(this, pageName);
	}

	private void initViews() {

		prefsCache = new DataCache(this);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		addButton = (ImageButton) findViewById(R.id.btn_right);
		memberListView = (ListView) findViewById(R.id.notice_list);
		View memberFooterView = LayoutInflater.from(this).inflate(
				R.layout.include_add_members, null);
		addBabyButton = (TextView) memberFooterView
				.findViewById(R.id.add_baby_btn);
		addMemberButton = (TextView) memberFooterView
				.findViewById(R.id.add_members_btn);
		// Added with isSelectable false, so taps on the add buttons in the footer never reach
		// memberClickListener.
		memberListView.addFooterView(memberFooterView, null, false);
		// The adapter keeps the members reference, and later loads edit that list in place rather
		// than replacing it, so notifyDataSetChanged shows the new rows.
		memberAdapter = new MyChildAdapter(this, members);
		memberListView.setAdapter(memberAdapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns RESULT_OK to the caller, the same as the on-screen back button; other
			// keys are reported as not handled.
			setResult(Activity.RESULT_OK);
			finish();
			return true;
		} else {
			return false;
		}
	}

	private MemberItemClickListener memberClickListener = new MemberItemClickListener();

	private class MemberItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The footer is not selectable, so the click position is the index into members.
			if (members.get(arg2) != null) {
				Object menber = members.get(arg2);
				if (menber instanceof Child) {
					Child baby = (Child) menber;
					startActivity(new Intent(MyChildActivity.this,
							EditBabyActivity.class).putExtra("baby", baby)
							.putExtra("isEdit", true));
				} else if (menber instanceof Parent) {
					Parent parent = (Parent) menber;
					// A leader who taps their own entry (memberId equal to the stored Fid) goes to
					// the account screen, and any other guardian opens FamilyManagerActivity in
					// mode 1 with that parent. A non-leader can open only their own account.
					if (isLeader) {
						if (parent.getMemberId().equals(
								FFApp.getInstance().getDqcPrefs()
										.getFid())) {
							startActivity(new Intent(MyChildActivity.this,
									AccountActivity.class));
						} else {
							startActivity(new Intent(MyChildActivity.this,
									FamilyManagerActivity.class).putExtra(
									"FamilyManager", 1).putExtra("parent",
									parent));
						}
					} else {
						if (parent.getMemberId().equals(
								FFApp.getInstance().getDqcPrefs()
										.getFid())) {
							startActivity(new Intent(MyChildActivity.this,
									AccountActivity.class));
						}
					}
				}
			}
		}

	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		addBabyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openEditBaby();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMenu(v);
			}
		});

		addMemberButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddMember();
			}
		});

		memberListView.setOnItemClickListener(memberClickListener);
	}

	private void loadFamily(final Activity context) {
		final String timeString = String.valueOf(AppUtils.getCurrentTime());
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("time", timeString);

		JsonObject jsonObject = RequestHelper
				.toSortedJson(params);

		List<NameValuePair> nameValuePairs = RequestHelper
				.toNameValuePairs(params);
		ApiClient.postFormToGateway(this, membersApiPath, nameValuePairs,
				jsonObject, timeString, new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
													   Header[] headers, String responseString) {
						Logger.json(responseString);
						try {
							JSONObject response = new JSONObject(responseString);
							String responseCode = response.getString("Code");
							String message = response.getString("Message");
							if (responseCode.equals("OK")) {
								JSONObject jsonResult = response
										.getJSONObject("Result");
								String kiddiesString = jsonResult
										.getString("Kiddies");
								Logger.json(kiddiesString);
								String parentsString = jsonResult
										.getString("Guardians");
								Logger.json(parentsString);
								// getBoolean throws when IsLeader is missing; the catch below then
								// shows a network-error toast.
								isLeader = jsonResult.getBoolean("IsLeader");

								// The whole Result is cached before parsing, so onFailure can
								// rebuild the list from the last good response.
								prefsCache.putString(cacheKey, jsonResult.toString());

								kiddies = (ArrayList<Child>) com.alibaba.fastjson.JSON
										.parseArray(kiddiesString, Child.class);
								guardians = (ArrayList<Parent>) com.alibaba.fastjson.JSON
										.parseArray(parentsString, Parent.class);

								// Guardians are added before children. Example: 2 guardians and 1
								// child give members [P, P, C], so positions 0 and 1 are parents.
								members.clear();
								for (Parent parent : guardians) {
									members.add(parent);
								}
								for (Child child : kiddies) {
									members.add(child);
								}
								// When there are no members at all, the current user's Parent is
								// shown alone and canAddMembers becomes false, which makes
								// updateMenuItems offer adding a member to non-leaders.
								if (members.size() == 0) {
									members.add(FFApp.getInstance().getDqcPrefs().getParent());
									canAddMembers = false;
								} else {
									canAddMembers = true;
								}
								// Must run after members and canAddMembers are set, since the menu
								// depends on both.
								updateMenuItems();
								memberAdapter.notifyDataSetChanged();
							} else {
								AppUtils.showToast(context, message);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtils.showNetworkError(context);
						}
					}

					@Override
					public void onFailure(int statusCode,
													   Header[] headers, String responseString,
													   Throwable throwable) {
						try {
							// Offline fallback that rebuilds the list from the cached JSON. It
							// neither updates isLeader nor calls updateMenuItems, so the menu
							// keeps whatever the last successful load set.
							String msg = prefsCache.getString(cacheKey);
							if (!msg.equals("")) {
								JSONObject jsonResult = new JSONObject(msg);
								String kiddiesString = jsonResult
										.getString("Kiddies");
								Logger.json(kiddiesString);
								String parentsString = jsonResult
										.getString("Guardians");
								Logger.json(parentsString);

								kiddies = (ArrayList<Child>) com.alibaba.fastjson.JSON
										.parseArray(kiddiesString, Child.class);
								guardians = (ArrayList<Parent>) com.alibaba.fastjson.JSON
										.parseArray(parentsString, Parent.class);

								members.clear();
								for (Parent parent : guardians) {
									members.add(parent);
								}
								for (Child child : kiddies) {
									members.add(child);
								}
								if (members.size() == 0) {
									members.add(FFApp.getInstance().getDqcPrefs().getParent());
									canAddMembers = false;
								} else {
									canAddMembers = true;
								}

								memberAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Builds popup labels whose order must match the position switch in showPopupMenu. For a
	 * leader, positions 0 to 2 are add baby, add member and delete family. For a non-leader, 0 is
	 * add baby and 1 is either leave family (more than one member) or add member (canAddMembers
	 * false); the placeholder row makes both at once impossible. Example: a non-leader with
	 * members [P, C] gets two entries, and position 1 opens FamilyManagerActivity in mode 3.
	 */
	public void updateMenuItems() {
		menuItems.clear();
		if (isLeader) {
			menuItems.add("添加宝宝");
			menuItems.add("添加家庭成员");
			menuItems.add("删除家庭信息");
			addMemberButton.setVisibility(View.VISIBLE);
		} else {
			menuItems.add("添加宝宝");
			if (members.size() > 1) {
				menuItems.add("退出家庭");
			}
			addMemberButton.setVisibility(View.GONE);
			if (!canAddMembers) {
				menuItems.add("添加家庭成员");
				addMemberButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showPopupMenu(View view) {

		// The popup is built once. Its adapter is given the menuItems list, which updateMenuItems
		// edits in place, so menu changes reach it without a rebuild.
		if (popupWindow == null) {
			View contentView = LayoutInflater.from(this).inflate(
					R.layout.layout_popup_select, null);

			ListView listView = (ListView) contentView
					.findViewById(R.id.library_list);
			LibrarySpinnerAdapter arrayAdapter = new LibrarySpinnerAdapter(
					this, menuItems);
			listView.setAdapter(arrayAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					if (isLeader) {
						// Leader positions: 0 edits a new baby, 1 adds a member, 2 opens
						// FamilyManagerActivity in mode 2.
						switch (position) {
						case 0:
							openEditBaby();
							break;
						case 1:
							openAddMember();
							break;
						case 2:
							startActivity(new Intent(MyChildActivity.this,
									FamilyManagerActivity.class).putExtra(
									"FamilyManager", 2));
							break;
						default:
							break;
						}
					} else {
						switch (position) {
						case 0:
							openEditBaby();
							break;
						case 1:
							// When canAddMembers is true, entry 1 is leave family and opens mode
							// 3; when it is false, entry 1 is add member.
							if (canAddMembers) {
								startActivity(new Intent(MyChildActivity.this,
										FamilyManagerActivity.class).putExtra(
										"FamilyManager", 3));
							} else {
								openAddMember();
							}
							break;
						default:
							break;
						}
					}

					if (popupWindow != null) {
						popupWindow.dismiss();
					}
				}
			});

			popupWindow = new PopupWindow(contentView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			View view2 = contentView.findViewById(R.id.tv_cancel_select);
			view2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// A fully transparent background, set together with focusable and outside-touchable, lets
		// a tap outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		// Anchored to the bottom of the window that holds the tapped view.
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}

	// 打开添加家庭成员页面
	private void openAddMember() {
		Intent i = new Intent(this, AddFMemberActivity.class);
		startActivity(i);
	}

	private void openEditBaby() {
		Intent i = new Intent(this, EditBabyActivity.class);
		startActivity(i);
	}

}
