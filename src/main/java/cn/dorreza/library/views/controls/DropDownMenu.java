/*
 * The constructor reads colours and text size from attributes and builds the fixed part: a tab
 * row, a thin underline and a frame for the content. setDropDownMenu fills the tabs and stacks the
 * content, a full-size mask and a frame holding every popup view in that frame. That order puts
 * the popup above the mask and the mask above the content. switchMenu and closeMenu keep
 * currentTab, the visible popup, the tab colours and the mask in step.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabeto.borrow.R;

import java.util.List;

/**
 * Tab bar over a content view. Tapping a tab drops its menu view down over the content, with a
 * dimming mask under it; tapping the tab again or the mask closes it.
 */
public class DropDownMenu extends LinearLayout {

    private final LinearLayout tabLayout;
    private final FrameLayout containerLayout;
    private View maskView;
    private FrameLayout popupLayout;
    /** Index into tabLayout's children of the tab whose menu is open, or -1. */
    private int currentTab = -1;

    private int textSelectedColor;
    private int textUnselectedColor;
    private int dividerColor;
    private int maskColor;
    private int menuBackgroundColor;
    private float menuTextSize;

    public DropDownMenu(Context context) {
        this(context, null);
    }

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownMenu);
        int underlineColor = a.getColor(R.styleable.DropDownMenu_ddunderlineColor, 0xFFCCCCCC);
        dividerColor = a.getColor(R.styleable.DropDownMenu_dddividerColor, 0xFFF0F0F0);
        textSelectedColor = a.getColor(R.styleable.DropDownMenu_ddtextSelectedColor, 0xFFFF8A00);
        textUnselectedColor = a.getColor(R.styleable.DropDownMenu_ddtextUnselectedColor, 0xFF111111);
        menuBackgroundColor = a.getColor(R.styleable.DropDownMenu_ddmenuBackgroundColor, 0xFFFFFFFF);
        maskColor = a.getColor(R.styleable.DropDownMenu_ddmaskColor, 0x88888888);
        // Read as whole pixels and applied with COMPLEX_UNIT_PX in addTab, so the size is not
        // scaled a second time.
        menuTextSize = a.getDimensionPixelSize(R.styleable.DropDownMenu_ddmenuTextSize, (int) (14 * density));
        a.recycle();

        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(HORIZONTAL);
        tabLayout.setBackgroundColor(menuBackgroundColor);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View underline = new View(context);
        underline.setBackgroundColor(underlineColor);
        // At least 1 px, because at density 0.75 the cast gives 0.
        addView(underline, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));

        containerLayout = new FrameLayout(context);
        addView(containerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per text, each opening the popup view at the same index, over contentView.
     */
    public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
        // Tab i opens popup i, so the lists must match in size; a mismatch throws before any view
        // changes.
        if (tabTexts.size() != popupViews.size()) {
            throw new IllegalArgumentException("tabTexts.size() should be equal popupViews.size()");
        }
        tabLayout.removeAllViews();
        for (int i = 0; i < tabTexts.size(); i++) {
            // Only tabs before the last get a divider after them, so n tabs add 2n - 1 children,
            // which tabAt relies on.
            addTab(tabTexts.get(i), i, i < tabTexts.size() - 1);
        }
        containerLayout.removeAllViews();
        containerLayout.addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        maskView = new View(getContext());
        maskView.setBackgroundColor(maskColor);
        // The mask starts hidden; while a menu is open it takes taps meant for the content and
        // closes the menu instead.
        maskView.setVisibility(GONE);
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
        containerLayout.addView(maskView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        popupLayout = new FrameLayout(getContext());
        popupLayout.setVisibility(GONE);
        containerLayout.addView(popupLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        for (View popupView : popupViews) {
            // A view can have only one parent, so a popup view still attached elsewhere, for
            // example from an earlier call, is detached first.
            if (popupView.getParent() != null) {
                ((ViewGroup) popupView.getParent()).removeView(popupView);
            }
            popupView.setVisibility(GONE);
            popupView.setBackgroundColor(menuBackgroundColor);
            popupLayout.addView(popupView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        // The new views have nothing open, so any earlier index is dropped.
        currentTab = -1;
    }

    private void addTab(String text, final int index, boolean withDivider) {
        float density = getResources().getDisplayMetrics().density;
        TextView tab = new TextView(getContext());
        tab.setSingleLine();
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize);
        tab.setTextColor(textUnselectedColor);
        int padding = (int) (12 * density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setText(text);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMenu(index);
            }
        });
        tabLayout.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        if (withDivider) {
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            LayoutParams params = new LayoutParams(Math.max(1, (int) density), LayoutParams.MATCH_PARENT);
            params.topMargin = params.bottomMargin = padding / 2;
            tabLayout.addView(divider, params);
        }
    }

    /** The tab at index is child index * 2 of tabLayout, since dividers sit between tabs. */
    private TextView tabAt(int index) {
        return (TextView) tabLayout.getChildAt(index * 2);
    }

    private void switchMenu(int index) {
        if (currentTab == index) {
            closeMenu();
            return;
        }
        // Popup and tab counts are equal, as checked in setDropDownMenu, so this one loop shows
        // only popup index, colours only its tab, and resets a previously open one without closing
        // it first.
        for (int i = 0; i < popupLayout.getChildCount(); i++) {
            popupLayout.getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
            tabAt(i).setTextColor(i == index ? textSelectedColor : textUnselectedColor);
        }
        popupLayout.setVisibility(VISIBLE);
        maskView.setVisibility(VISIBLE);
        currentTab = index;
    }

    /** Sets the text of the tab whose menu is open. */
    public void setTabText(String text) {
        // With no menu open there is no tab to label, and the call does nothing.
        if (currentTab != -1) {
            tabAt(currentTab).setText(text);
        }
    }

    /** Sets the text of the first tab. */
    public void resetTabText(String text) {
        // Does nothing before any tab exists.
        if (tabLayout.getChildCount() > 0) {
            tabAt(0).setText(text);
        }
    }

    public void closeMenu() {
        // The mask also calls this; with no menu open nothing changes.
        if (currentTab == -1) {
            return;
        }
        // Only the open tab's colour needs resetting, since switchMenu leaves every other tab
        // unselected.
        tabAt(currentTab).setTextColor(textUnselectedColor);
        popupLayout.setVisibility(GONE);
        maskView.setVisibility(GONE);
        currentTab = -1;
    }
}
