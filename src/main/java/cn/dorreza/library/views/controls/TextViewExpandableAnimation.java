/*
 * Shows text clipped to a set number of lines, with a toggle row (icon plus hint) that opens or
 * closes it one line at a time. setText fills the text view and, on the next pre-draw, measures
 * its line count to decide whether the toggle appears. Clicks on the text or the toggle start a
 * worker thread that posts one max-lines message per line, pausing sleepTime ms each, to a handler
 * created with the view; a final message then updates the toggle or the expand state. The expanded
 * flag, lineCount and collapsedLines are shared by all these paths.
 */
package cn.dorreza.library.views.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeto.borrow.R;

public class TextViewExpandableAnimation extends LinearLayout implements View.OnClickListener {

	// 显示内容
	private CharSequence text;
	// 内容字体颜色
	private int textColor;
	// 内容字体大小
	private float textSize;
	
	// 内容所在的文本框
	private TextView textContent;
	// 折叠后显示的内容行数
	private int collapsedLines;
	// 展开按钮
	private RelativeLayout toggleLayout;
	private TextView hintText;
	private Drawable shrinkDrawable, expandDrawable;
	private ImageView toggleIcon;
	private String expandText, shrinkText;
	private int hintColor;
	// 总行数
	private int lineCount;

	// 当前是否展开
	private boolean expanded = false;
	// 是否可以展开
	private boolean expandable = false;

	// 是否需要进行布局
	private boolean layoutPending = true;
	
	private Thread animThread;
	private final int lineMessage = 2;
	private final int updateMessage = 3;
	private final int animateMessage = 4;
	/**
	 * Pause in milliseconds between one-line steps; a change of 10 lines at 22 ms takes about 220
	 * ms.
	 */
	private int sleepTime = 22;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			// arg1 holds the max-lines value for lineMessage and the final endIndex for the other
			// two kinds.
			if( lineMessage == msg.what ) {
				
				textContent.setMaxLines(msg.arg1);
		        textContent.invalidate();
		        
			}
			else if( updateMessage == msg.what ) {
				
				updateExpandState(msg.arg1);
				
			}
			else if( animateMessage == msg.what ) {
				
				updateToggle(msg.arg1);
				
			}

			super.handleMessage(msg);
		}
	};

	public TextViewExpandableAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Order matters: initViews applies textColor, textSize and hintColor read here, and
		// bindListeners needs the views found by initViews.
		readAttributes(context, attrs);
		initViews(context);
		bindListeners();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.TextViewExpandableAnimation);

		// Styleable entries are read by index 0 to 7; collapsedLines falls back to 5 lines.
		collapsedLines = ta.getInteger(0, 5);
		shrinkDrawable = ta
				.getDrawable(1);
		expandDrawable = ta
				.getDrawable(2);
		hintColor = ta
				.getColor(3,
						ContextCompat.getColor(context, R.color.anchor_bg_gray));

		shrinkText = ta
				.getString(6);
		expandText = ta
				.getString(7);

		if (shrinkDrawable == null) {
			shrinkDrawable = ContextCompat.getDrawable(context, R.drawable.icon_green_arrow_up);
		}

		if (expandDrawable == null) {
			expandDrawable = ContextCompat.getDrawable(context, R.drawable.icon_green_arrow_down);
		}

		if (TextUtils.isEmpty(shrinkText)) {
			shrinkText = context.getString(R.string.shrink);
		}

		if (TextUtils.isEmpty(expandText)) {
			expandText = context.getString(R.string.expand);
		}

		textColor = ta.getColor(4,
				ContextCompat.getColor(context, R.color.anchor_bg_gray));
		// getDimension yields pixels, so the fallback is 14 px, later set directly on the paint.
		textSize = ta.getDimension(5, 14);

		ta.recycle();
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.layout_textview_expand_animation, this);

		toggleLayout = (RelativeLayout) findViewById(R.id.rl_expand_text_view_animation_toggle_layout);
		textContent = (TextView) findViewById(R.id.tv_expand_text_view_animation);
		textContent.setTextColor(textColor);
		textContent.getPaint().setTextSize(textSize);

		toggleIcon = (ImageView) findViewById(R.id.iv_expand_text_view_animation_toggle);

		hintText = (TextView) findViewById(R.id.tv_expand_text_view_animation_hint);
		hintText.setTextColor(hintColor);
	}

	private void bindListeners() {
		textContent.setOnClickListener(this);
		toggleLayout.setOnClickListener(this);
	}

	/**
	 * 加载文本时的调用方法
	 */
	public void setText(CharSequence charSequence) {
		text = charSequence;
		textContent.setText(text.toString());
		// Rearms the measurement below, since the line count is only read at pre-draw, after the
		// new text is laid out.
		layoutPending = true;

		ViewTreeObserver viewTreeObserver = textContent.getViewTreeObserver();

		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// layoutPending is cleared here, so the measurement runs on the first pre-draw
				// pass after each setText only. Returning true lets the draw go ahead.
				if (layoutPending) {

					lineCount = textContent.getLineCount();
					// With collapsedLines 5, text of 8 lines is expandable; text of exactly 5 is
					// not.
					expandable = lineCount > collapsedLines;
					layoutPending = false;

					if (expandable) {
						// Here expanded true means the text is clipped and the toggle offers to
						// open it; updateExpandState(0) shows the toggle because 0 is below any
						// positive lineCount.
						expanded = true;
						textContent.setMaxLines(collapsedLines);
				        textContent.invalidate();
				        updateExpandState(0);
					} else {
						expanded = false;
						applyNoOverflow();
					}
				}
				return true;
			}
		});
	}

	private void animateLines(final int startIndex, final int endIndex, final int what) {
		animThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				int i = startIndex;
				
				if( startIndex < endIndex ) {
			
					// Post-increment: going from 5 to 8 posts 6, 7 and 8, each after one pause.
					while( i++ < endIndex ) {
						
						Message msg = handler.obtainMessage(lineMessage, i, 0);
						
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							// An interrupt only cuts the pause short; the loop still posts every
							// step.
							e.printStackTrace();
						}
						handler.sendMessage(msg);
					}
					
				}
				else if( startIndex > endIndex ) {

					// Post-decrement: going from 8 to 5 posts 7, 6 and 5.
					while( i-- > endIndex ) {
						
						Message msg = handler.obtainMessage(lineMessage, i, 0);
						
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendMessage(msg);
					}
					
				}
				
				// Sent after the last step so it is handled once max lines reach endIndex; with
				// equal start and end only this message is sent.
				Message msg = handler.obtainMessage(what, endIndex, 0);
				handler.sendMessage(msg);
				
			}
		});
		
		animThread.start();
	}
	
	private void updateToggle(int endIndex) {
		toggleLayout.setVisibility(View.VISIBLE);
		
		// Reaching lineCount means the text is fully shown, so the collapse icon and text are
		// offered; anything less offers expansion.
		if( endIndex < lineCount ) {
			toggleIcon.setBackgroundDrawable(expandDrawable);
			hintText.setText(expandText);
		}
		else {
			toggleIcon.setBackgroundDrawable(shrinkDrawable);
			hintText.setText(shrinkText);
		}
	}
	
	private void updateExpandState(int endIndex) {
		// Once endIndex reaches lineCount nothing stays hidden, so the toggle is removed and text
		// clicks are dropped.
		if( endIndex < lineCount ) {
			expanded = true;
			toggleLayout.setVisibility(View.VISIBLE);
			toggleIcon.setBackgroundDrawable(expandDrawable);
			
			textContent.setOnClickListener(this);
			hintText.setText(expandText);
		}
		else {
			expanded = false;
			toggleLayout.setVisibility(View.GONE);
			toggleIcon.setBackgroundDrawable(shrinkDrawable);
			
			textContent.setOnClickListener(null);
			hintText.setText(shrinkText);			
		}		
	}
	
	private void applyNoOverflow() {
		// The text already fits within collapsedLines, so this limit clips nothing.
		textContent.setMaxLines(collapsedLines);
		toggleLayout.setVisibility(View.GONE);
		textContent.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_expand_text_view_animation_toggle_layout
				|| v.getId() == R.id.tv_expand_text_view_animation) {
			toggleExpand();
		}
	}

	private void toggleExpand() {
		
		if( expanded ) {
			// Opens from collapsedLines up to lineCount; the else branch closes back down.
			animateLines(collapsedLines, lineCount, animateMessage);
		}
		else {
			animateLines(lineCount, collapsedLines, animateMessage);
		}

		// Flipped at once, while the line steps still run on the worker thread.
		expanded = !expanded;
	}

	public void setDrawableShrink(Drawable drawableShrink) {
		shrinkDrawable = drawableShrink;
	}

	public void setDrawableExpand(Drawable drawableExpand) {
		expandDrawable = drawableExpand;
	}
	
	public void setExpandLines(int newExpandLines) {
		// Starts from the lines currently shown: collapsedLines while clipped, lineCount while
		// open.
		int start = expanded ? collapsedLines : lineCount;
		// Caps the target at lineCount: with 10 lines, collapsedLines 5 and a new value of 12,
		// this steps 6 to 10, then updateExpandState(10) hides the toggle.
		int stop = lineCount < newExpandLines ? lineCount : newExpandLines;

		animateLines(start, stop, updateMessage);
		// Updated before the steps finish, so a click during the animation already uses the new
		// value.
		collapsedLines = newExpandLines;
	}
	
	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}
}
