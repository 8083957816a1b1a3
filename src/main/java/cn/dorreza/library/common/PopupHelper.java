/*
 * Shows bottom-sheet and centered popups with a dimming shadow view, plus one-time guide overlays.
 * One shared instance owns a reused fade animator and a lazily built select popup whose rows
 * report through ItemSelectListener. It also owns three lazily built guide popups whose show-once
 * flags live in the app preferences. showSelectPopup needs the shadow view and item listener set
 * beforehand, and every popup is inflated once and reused with fresh content.
 */
package cn.dorreza.library.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.views.adapters.LibraryListAdapter;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class PopupHelper {

    private PopupHelper() {
    }

    public static PopupHelper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static PopupHelper instance = new PopupHelper();
    }

    /**
     * One animator for all shadow fades; each fadeShadow call strips its listeners and restarts
     * it, so a new fade takes over from one still running.
     */
    private ValueAnimator fadeAnimator = new ValueAnimator();
    private float shadowAlpha;
    /**
     * Shadow alpha when fully shown; fadeStartAlpha is the hidden value.
     */
    private float fadeEndAlpha = 0.6f;
    private float fadeStartAlpha = 0;

    /**
     * Animates shadowView's alpha from fadeStart to fadeEnd over 300 ms, recording each value in
     * shadowAlpha for the end check.
     */
    public void fadeShadow(final PopupWindow popupWindow, final View shadowView, float fadeStart, float fadeEnd) {
        fadeAnimator.removeAllUpdateListeners();
        fadeAnimator.removeAllListeners();
        fadeAnimator.setFloatValues(fadeStart, fadeEnd);
        fadeAnimator.setDuration(300);
        fadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shadowAlpha = Float.valueOf(animation.getAnimatedValue().toString());
                shadowView.setAlpha(shadowAlpha);
            }
        });
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a fade that ended at 0 can hide the shadow, and only when the popup is no
                // longer showing.
                if (shadowAlpha == 0) {
                    shadowView.setVisibility(popupWindow.isShowing() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeAnimator.start();
    }


    /**
     * Focusable and outside-touchable with a transparent background, so taps outside or back
     * dismiss it; update applies these settings to the window just shown.
     */
    public void showPopupFromBottom(PopupWindow popupWindow, View view) {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        popupWindow.update();
    }

    /**
     * Same setup as the bottom popup, but centered and using the fade animation style.
     */
    public void showPopupCenter(PopupWindow popupWindow, View view) {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupFadeAnimation);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        popupWindow.update();
    }

    //**************************select popup start***************************//

    public interface ItemSelectListener {
        void onItemSelected(AdapterView<?> adapterView, int position);
    }

    /**
     * Package-visible; it must be set before a list row is tapped.
     */
    ItemSelectListener itemSelectListener;
    private ListView listView;
    private PopupWindow selectPopup;
    private View shadowView;

    public void setSelectPopup(PopupWindow selectPopup, View shadowView) {
        this.selectPopup = selectPopup;
        this.shadowView = shadowView;
    }

    public void setShadowView(View view) {
        this.shadowView = view;
    }

    public PopupWindow getSelectPopup() {
        return selectPopup;
    }

    public void setItemSelectListener(ItemSelectListener l) {
        itemSelectListener = l;
    }

    /**
     * On the first call, inflates the list layout and wires row taps to the listener and then
     * dismissal, and the cancel text to dismissal. Each call installs a new adapter over the given
     * strings, shows the popup and fades the shadow from 0 to 0.6; dismissal fades it back to 0.
     */
    public void showSelectPopup(Context context, View view, ArrayList<String> list) {
        //show select popup
        if (selectPopup == null) {
            final View popView = LayoutInflater.from(context).inflate(R.layout.layout_popup_select, null);

            listView = (ListView) popView.findViewById(R.id.library_list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemSelectListener.onItemSelected(parent, position);
                    if (selectPopup.isShowing()) {
                        selectPopup.dismiss();
                    }
                }
            });
            TextView tvCancelSelect = (TextView) popView.findViewById(R.id.tv_cancel_select);
            tvCancelSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectPopup.isShowing()) {
                        selectPopup.dismiss();
                    }
                }
            });
            selectPopup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        LibraryListAdapter babySelectAdapter = new LibraryListAdapter(context, list);
        listView.setAdapter(babySelectAdapter);
        showPopupFromBottom(selectPopup, view);
        // Registered on every show; it replaces the previous dismiss listener rather than adding
        // another.
        selectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadeShadow(selectPopup, shadowView, fadeEndAlpha, fadeStartAlpha);
            }
        });
        // Checked after showing, so the shadow is visible before its fade-in starts.
        shadowView.setVisibility(selectPopup.isShowing() ? View.VISIBLE : View.GONE);
        fadeShadow(selectPopup, shadowView, fadeStartAlpha, fadeEndAlpha);
    }

    //**************************select popup end*****************************//

    private PopupWindow guidePopup;
    private ImageView guideImg;

    /**
     * Shows the general guide regardless of the stored flag, then clears that flag.
     */
    public void showGuide(View view, LayoutInflater inflater, Drawable guideOneDrawable) {
        showGuideLayer(view, inflater, guideOneDrawable);
        FFApp.getInstance().getPreferences().setShowGuide(false);
    }

    /**
     * Shows this guide only while its preference flag is set, then clears the flag so it appears
     * once.
     */
    public void showGuideIfNeeded(View view, LayoutInflater inflater, Drawable guideOneDrawable) {
        if (FFApp.getInstance().getPreferences().isShowNgGuide()) {
            showNgGuideLayer(view, inflater, guideOneDrawable);
            FFApp.getInstance().getPreferences().setShowNgGuide(false);
        }
    }

    public void showCommunityGuideIfNeeded(View view, LayoutInflater inflater, Drawable guideOneDrawable, Drawable guideTwoDrawable) {
        if (FFApp.getInstance().getPreferences().isShowCommunityGuide()) {
            showCommunityGuideLayer(view, inflater, guideOneDrawable, guideTwoDrawable);
            FFApp.getInstance().getPreferences().setShowCommunityGuide(false);
        }
    }

    private PopupWindow ngGuidePopup;
    private ImageView ngGuideImg;

    /**
     * Builds a full-screen overlay on first use that a tap anywhere dismisses; later calls only
     * swap the drawable.
     */
    private void showNgGuideLayer(View view, LayoutInflater inflater, Drawable guideOneDrawable) {
        if (ngGuidePopup == null) {
            final View guideLayerView = inflater.inflate(R.layout.layout_ng_guide_layer, null);
            LinearLayout llGuideLayer = (LinearLayout) guideLayerView.findViewById(R.id.ll_ng_guide_layer);
            llGuideLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ngGuidePopup.dismiss();
                }
            });
            ngGuideImg = (ImageView) guideLayerView.findViewById(R.id.ng_guide_one_img);
            ngGuidePopup = new PopupWindow(guideLayerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ngGuideImg.setImageDrawable(guideOneDrawable);
        showPopupCenter(ngGuidePopup, view);
    }

    private PopupWindow communityGuidePopup;
    private ImageView communityGuideOneImg;
    private ImageView communityGuideTwoImg;

    /**
     * Two-step overlay: the first tap hides image one and reveals image two, and the next tap
     * dismisses it.
     */
    private void showCommunityGuideLayer(View view, LayoutInflater inflater, Drawable guideOneDrawable, Drawable guideTwoDrawable) {
        if (communityGuidePopup == null) {
            final View guideLayerView = inflater.inflate(R.layout.layout_community_guide_layer, null);
            LinearLayout llGuideLayer = (LinearLayout) guideLayerView.findViewById(R.id.ll_community_guide_layer);
            llGuideLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (communityGuideTwoImg.getVisibility() == View.VISIBLE) {
                        communityGuidePopup.dismiss();
                    } else {
                        communityGuideOneImg.setVisibility(View.GONE);
                        communityGuideTwoImg.setVisibility(View.VISIBLE);
                    }
                }
            });
            communityGuideOneImg = (ImageView) guideLayerView.findViewById(R.id.community_guide_one_img);
            communityGuideTwoImg = (ImageView) guideLayerView.findViewById(R.id.community_guide_two_img);
            communityGuidePopup = new PopupWindow(guideLayerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        communityGuideOneImg.setImageDrawable(guideOneDrawable);
        communityGuideTwoImg.setImageDrawable(guideTwoDrawable);
        showPopupCenter(communityGuidePopup, view);
    }

    /**
     * Same build-once, tap-to-dismiss overlay as the other guides, with its own layout and image.
     */
    private void showGuideLayer(View view, LayoutInflater inflater, Drawable guideOneDrawable) {
        if (guidePopup == null) {
            final View guideLayerView = inflater.inflate(R.layout.layout_guide_layer, null);
            LinearLayout llGuideLayer = (LinearLayout) guideLayerView.findViewById(R.id.ll_guide_layer);
            llGuideLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guidePopup.dismiss();
                }
            });
            guideImg = (ImageView) guideLayerView.findViewById(R.id.guide_one_img);
            guidePopup = new PopupWindow(guideLayerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        guideImg.setImageDrawable(guideOneDrawable);
        showPopupCenter(guidePopup, view);
    }
}
