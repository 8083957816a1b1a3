/*
 * Shows a full-screen popup with a looping image gallery of ads, page-indicator dots, click
 * tracking and routing to a target screen chosen by each ad's "Type". The constructor builds the
 * views, binds the adapter and builds the dots, and show() then slides the content in and starts a
 * timer that advances the gallery every three seconds. The timer thread picks the next index and
 * posts it through a Handler, which moves the gallery on the thread that created the popup.
 * Touches on the gallery pause auto-play through a static flag that every instance shares. Tapping
 * an ad records an event, dismisses the popup and opens the linked screen.
 */
package cn.dorreza.library.views.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.dorreza.library.AnchorCenterActivity;
import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.IMInfoActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.RecommendDetailsActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.RecommendPackageEntity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class AdBannerPopup extends PopupWindow {

    private Activity activity;
    private ImageView backButton;
    private Gallery gallery;
    private AdPagerAdapter adapter;
    private LinearLayout pageIndicatorLayout;
    /**
     * Each map holds one ad's "SysNo", "Title", "Type", "Introduction" and "PictureUrl" values.
     * The constructor assigns the caller's list here, so this field and the adapter share the same
     * list object.
     */
    List<Map> adData = new ArrayList<Map>();
    private RelativeLayout contentLayout;
    /**
     * Holds the number of ads, set by setupPagination. nextPosition wraps the auto-play index by
     * this amount.
     */
    private int adCount = 0;
    /**
     * Static, so a touch on any instance's gallery pauses or resumes auto-play for every instance.
     * The timer task reads it on its own thread.
     */
    private static boolean autoScrollEnabled = true;
    Timer autoPlayTimer;
    /**
     * Public and static, and set to true in show(). The timer task posts a step only while this is
     * true.
     */
    public static boolean isShowing = true;
    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that constructed the popup. The message's what field carries the gallery position to
     * select.
     */
    private final Handler autoPlayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            gallery.setSelection(msg.what);
            super.handleMessage(msg);
        }
    };

    /**
     * An atomic value, because the timer thread reads and advances it. It stays in the range 0 to
     * adCount-1, as nextPosition keeps it there.
     */
    private AtomicInteger currentPosition = new AtomicInteger(0);
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // With no indicator dots, the modulo below would divide by zero, so the method returns
            // early.
            if (pageIndicatorLayout.getChildCount() == 0) {
                return;
            }
            // The adapter reports a near-endless count, so this maps a gallery position back to a
            // dot index. For example, with 3 dots, position 7 gives 7 % 3 = 1, which highlights
            // the second dot.
            int pos = position % pageIndicatorLayout.getChildCount();
            for (int i = 0; i < pageIndicatorLayout.getChildCount(); i++) {
                ImageView image = (ImageView) pageIndicatorLayout.getChildAt(i);
                if (pos == i) {
                    image.setImageResource(R.drawable.banner_pagemark_pre);
                } else {
                    image.setImageResource(R.drawable.banner_pagemark_no);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Properties prop = new Properties();
            // The same modulo used in the adapter maps the clicked position back to its ad. Sysno,
            // Title and the user FID are sent with the "AD-Click" event.
            prop.put("Sysno", adData.get(pos % adData.size()).get("SysNo"));
            prop.put("Title", adData.get(pos % adData.size()).get("Title"));
            prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
            AppUtils.trackEvent(activity, "AD-Click", prop);
            // Records in the mall preferences that the ad has been acted on, before the popup
            // closes.
            FFApp.getInstance().getMallPrefs().setLoadAdvert(false);

            // The popup closes before the target screen opens, and it also closes when the Type
            // matches none of the cases.
            dismiss();
            if (parent.getAdapter().getCount() > 0) {
                Map m = adData.get(pos % adData.size());
                // "Type" must parse as an integer, or parseInt throws. Values 1 to 5 each start a
                // different screen, and any other value opens nothing.
                int location = Integer.parseInt(m.get("Type").toString());
                switch (location) {
                    case 1:
                        Intent intent1 = new Intent(activity, IMInfoActivity.class);
                        // Takes the text after the first '=' in Introduction. For example, "id=42"
                        // gives "42".
                        intent1.putExtra("infoSysNo", m.get("Introduction").toString().split("=")[1]);

                        // NEW_TASK is set on every launched intent here.
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent1);
                        break;
                    case 2:
                        Intent intent2 = new Intent(activity, BookInfoActivity.class);
                        intent2.putExtra("ISBN", m.get("Introduction").toString().split("=")[1]);

                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent2);
                        break;
                    case 3:
                        String strExtra = m.get("Introduction").toString();
                        // Introduction is read as '&'-separated key=value pairs. Keys are matched
                        // with contains(), so any pair whose text includes the key matches it.
                        // Each matched picture fills a one-element list.
                        String[] temp = strExtra.split("&");
                        RecommendPackageEntity value = new RecommendPackageEntity();
                        for (int i = 0; i < temp.length; i++) {
                            if (temp[i].contains("Sysno")) {
                                value.setSysNo(Integer.parseInt(temp[i].split("=")[1]));
                            } else if (temp[i].contains("PackageBackGround")) {
                                List<String> list1 = new ArrayList<>();
                                list1.add(temp[i].split("=")[1]);
                                value.setBackgroundPictures(list1);
                            } else if (temp[i].contains("homePictures")) {
                                List<String> list2 = new ArrayList<>();
                                list2.add(temp[i].split("=")[1]);
                                value.setHomePictures(list2);
                            }
                        }
                        Intent intent3 = new Intent(activity, RecommendDetailsActivity.class);
                        intent3.putExtra("package", value);

                        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent3);
                        break;
                    case 4:
                        Intent intent4 = new Intent(activity, MallCommonH5Activity.class);
                        // Drops the first four characters of Introduction and passes the rest on.
                        // For example, "abcdXYZ" gives "XYZ". Case 5 does the same for the Fid
                        // extra.
                        intent4.putExtra("url", m.get("Introduction").toString().substring(4));
                        intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent4);
                        break;
                    case 5:
                        Intent intent5 = new Intent(activity, AnchorCenterActivity.class);
                        intent5.putExtra("Fid", m.get("Introduction").toString().substring(4));
                        intent5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent5);
                        break;
                }

            }
        }
    };

    /**
     * Builds everything right away, so the gallery, adapter and dots exist before show() is
     * called.
     */
    public AdBannerPopup(Activity mContext, List<Map> adcData) {
        this.activity = mContext;
        this.adData = adcData;
        initView();
        setBackgroundAlpha(0.3f);
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.popupwindow_adv, null);
        // A non-null background is set on the popup before it gets its size and focus settings.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });

        // Touches outside the content don't close the popup. Focusable lets it take key input, so
        // the back button and an ad click are the ways out besides calling dismiss().
        this.setOutsideTouchable(false);
        this.setFocusable(true);
        backButton = (ImageView) mView.findViewById(R.id.back);
        contentLayout = (RelativeLayout) mView.findViewById(R.id.contentView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoPlayTimer.cancel();
                dismiss();
            }
        });
        gallery = (Gallery) mView.findViewById(R.id.rootPic);
        pageIndicatorLayout = (LinearLayout) mView.findViewById(R.id.recommend_ad_pagination_layout);

        // Must run after the gallery and indicator layout are found, because the adapter and dots
        // are attached to them.
        bindAdapter();
        this.setContentView(mView);
        update();
    }

    /**
     * Builds a vertical-only slide from offset Y to offset to. With fill-after on, the view stays
     * at the end offset when the animation finishes.
     */
    protected Animation createTranslateAnimation(int Y, int to,
                                                 int duration) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, Y, to);
        translateAnimation.setDuration(duration);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }

    /**
     * Rebuilds the adapter from the current adData and regenerates the dots and gallery listeners.
     */
    public void bindAdapter() {
        adapter = new AdPagerAdapter(activity, adData);
        gallery.setAdapter(adapter);
        setupPagination();
    }

    private void setBackgroundAlpha(float bgAlpha) {
    }

    /**
     * Centres the popup on the window of the given view. The content then slides up from 200
     * pixels below its place over 300 ms, and the auto-play timer starts.
     */
    public void show(View view) {
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
        setBackgroundAlpha(0.3f);
        contentLayout.startAnimation(createTranslateAnimation(200, 0, 300));
        isShowing = true;
        startAutoPlay();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The timer is null if show() was never called, so this check avoids cancelling a timer
        // that doesn't exist.
        if(autoPlayTimer != null)
            autoPlayTimer.cancel();
    }


    /**
     * Feeds the gallery an endless-looking list. Each position is folded onto the ad list with
     * modulo, so the gallery can scroll on in either direction.
     */
    class AdPagerAdapter extends BaseAdapter {

        private Context context;
        private List<Map> items;
        private FFApp app;

        public AdPagerAdapter(Context mContext, List<Map> mObjs) {
            app = (FFApp) mContext.getApplicationContext();
            this.context = mContext;
            items = mObjs;
        }

        class ViewHolder {
            SimpleDraweeView image;
        }

        @Override
        public int getCount() {
            // Integer.MAX_VALUE makes the gallery appear to have no end. An empty list reports 0,
            // so getView never takes a modulo by zero.
            return items.size() == 0 ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // For example, with 4 ads, position 9 shows ad 9 % 4 = 1.
            Map itemData = items.get(position % items.size());
            ViewHolder holder;
            // Recycles convertView when the gallery passes one back. The ViewHolder tag saves a
            // second findViewById on reused views.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.popupwindow_adv_item, null);
                holder = new ViewHolder();
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.ad_img_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Sends an "AD-Show" event whenever the view for position 0 is built. That covers the
            // first ad only, and only at that exact position.
            if (position == 0) {
                Properties prop = new Properties();
                prop.put("Sysno", itemData.get("SysNo"));
                prop.put("Title", itemData.get("Title"));
                prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());
                AppUtils.trackEvent(activity, "AD-Show", prop);
            }
                holder.image.setImageURI(AppUtils.getImageUri((String) itemData.get("PictureUrl")));
            return convertView;
        }

    }

    private void setupPagination() {
        // Clears old dots first, so calling bindAdapter again doesn't add a second set.
        pageIndicatorLayout.removeAllViews();
        for (int i = 0; i < adData.size(); i++) {
            ImageView image = new ImageView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Sets a 7-pixel gap on each side of every dot. Dot 0 starts highlighted to match the
            // gallery's starting selection.
            lp.setMargins(7, 0, 7, 0);
            image.setLayoutParams(lp);
            if (i == 0) {
                image.setImageResource(R.drawable.banner_pagemark_pre);
            } else {
                image.setImageResource(R.drawable.banner_pagemark_no);
            }
            pageIndicatorLayout.addView(image);
        }

        adCount = adData.size();
        gallery.setOnItemSelectedListener(itemSelectedListener);
        gallery.setOnItemClickListener(itemClickListener);
        gallery.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move pause auto-play. Up and every other action, such as cancel, resume
                // it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        autoScrollEnabled = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        autoScrollEnabled = true;
                        break;
                    default:
                        autoScrollEnabled = true;
                        break;
                }
                // Returning false lets the Gallery still handle the touch for swiping and item
                // clicks.
                return false;
            }
        });
    }

    public void startAutoPlay() {
        // The null check means repeated show() calls don't add more timers.
        if (null == autoPlayTimer) {
            autoPlayTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Posts the current index and then advances it, so the first tick, three
                    // seconds after start, selects position 0.
                    if (isShowing && autoScrollEnabled) {
                        autoPlayHandler.sendEmptyMessage(currentPosition.get());
                        nextPosition();
                    }
                }
            };
            autoPlayTimer.schedule(timerTask, 3 * 1000, 3 * 1000);
        }
    }

    // advances the banner index, wrapping back to the start after the last ad
    private void nextPosition() {
        currentPosition.incrementAndGet();
        // For example, with adCount 3, index 2 becomes 3, which is greater than 2, so 3 is
        // subtracted and the index returns to 0.
        if (currentPosition.get() > (adCount - 1)) {
            currentPosition.getAndAdd(-adCount);
        }
    }

}
