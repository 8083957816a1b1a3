/*
 * Shows the choices of one quiz item and grades taps against the correct answers. The constructor
 * and setData flatten the nested answer lists into one list of serial numbers (SN) and reset
 * per-row results; onClick compares a tapped choice's SN with that list, draws the green or orange
 * result, records it in answerResults and, once no correct answer is left, calls the
 * PositionCallback. getView redraws each row from answerResults, so results survive scrolling and
 * recycling. showType selects the layout: onlytxt shows SN and text, picandtxt1 a multi-line name
 * with one image view, and any other value a single-line name with another.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.PositionCallback;
import cn.dorreza.library.model.CourseTopics;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicsAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;

    private List<CourseTopics.ItemsEntity.ChoicesEntity> choices;

    /**
     * Correct SNs still to be found; onClick removes each one as it is picked, so its size counts
     * what remains.
     */
    private List<String> answers=new ArrayList<>();

    private PositionCallback nextListener;

    private String showType;

    // position -> whether the chosen answer was correct
    private HashMap<Integer,Boolean> answerResults ;

    public TopicsAdapter(List<CourseTopics.ItemsEntity.ChoicesEntity> topicsItems, Context context, List<List<String>> answers, String showType) {
        choices = topicsItems;
        this.context = context;
        this.showType = showType;
        // For example, answers [[A, C]] and [[A], [C]] both flatten to [A, C].
        for (List<String> answer :answers ) {
            for (String ans :answer ) {
                this.answers.add(ans);
            }
        }
        answerResults=new HashMap<>();
    }

    /**
     * Replaces the question: the old answerResults keys are positions in the previous choices, so
     * they are cleared before notifyDataSetChanged redraws every row as unanswered.
     */
    public void setData(List<CourseTopics.ItemsEntity.ChoicesEntity> topicsItems, List<List<String>> answers, String showType) {
        choices = topicsItems;
        this.answers.clear();
        this.showType = showType;
        for (List<String> answer :answers ) {
            for (String ans :answer ) {
                this.answers.add(ans);
            }
        }
        answerResults.clear();
        notifyDataSetChanged();
    }

    public void setOnNextListener(PositionCallback onNextListener) {
        nextListener = onNextListener;
    }

    @Override
    public int getCount() {
        return choices.size();
    }

    @Override
    public Object getItem(int position) {
        return choices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other adapters, the id here is the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicsViewHolder topicsViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_topics, null);
            topicsViewHolder = new TopicsViewHolder(convertView);
            convertView.setTag(topicsViewHolder);
        } else {
            topicsViewHolder = (TopicsViewHolder) convertView.getTag();
        }
        CourseTopics.ItemsEntity.ChoicesEntity topicsItem = choices.get(position);
        // Only onlytxt uses the text container; null or any other showType goes to the picture
        // layout.
        if (showType != null && showType.equals("onlytxt")) {
            topicsViewHolder.onlyTextContainer.setVisibility(View.VISIBLE);
            topicsViewHolder.picTextContainer.setVisibility(View.GONE);
            fillTextViews(convertView, topicsItem);

        } else {
            topicsViewHolder.onlyTextContainer.setVisibility(View.GONE);
            topicsViewHolder.picTextContainer.setVisibility(View.VISIBLE);
            fillImages(convertView, topicsItem);
        }
        // A missing entry means the row has not been tapped: icons and border are hidden, the row
        // is clickable again and the index turns grey, which also clears any result left on a
        // recycled view.
        if(answerResults.get(position)==null) {
            topicsViewHolder.borderView.setVisibility(View.GONE);
            topicsViewHolder.onlyAnswerIcon.setVisibility(View.GONE);
            topicsViewHolder.answerIcon.setVisibility(View.GONE);
            topicsViewHolder.topContainer.setEnabled(true);
            applyTextColor(topicsViewHolder.indexText, "#cccccc");

            // Text-only rows keep a neutral black border even before an answer.
            if(showType != null && showType.equals("onlytxt")){
                topicsViewHolder.borderView.setVisibility(View.VISIBLE);
                topicsViewHolder.borderView.setBackgroundResource(R.drawable.shape_btn_black_boder);
            }
        }else{

            topicsViewHolder.onlyAnswerIcon.setVisibility(View.VISIBLE);
            // Disabling the container keeps an answered row from being graded twice.
            topicsViewHolder.topContainer.setEnabled(false);
            topicsViewHolder.borderView.setVisibility(View.VISIBLE);

            // The entry is non-null in this branch, so it unboxes to true for a correct pick and
            // false for a wrong one.
            if(answerResults.get(position)) {

                topicsViewHolder.borderView.setBackgroundResource(R.drawable.shape_btn_ok_boder);
                topicsViewHolder.onlyAnswerIcon.setImageResource(R.drawable.ng_topics_ok);
                topicsViewHolder.answerIcon.setImageResource(R.drawable.ng_topics_ok);
                updateIconVisibility(topicsViewHolder);

                applyTextColor(topicsViewHolder.indexText,"#55c23a");
            }else{

                topicsViewHolder.borderView.setBackgroundResource(R.drawable.shape_btn_error_boder);
                topicsViewHolder.onlyAnswerIcon.setImageResource(R.drawable.ng_topics_no);
                topicsViewHolder.answerIcon.setImageResource(R.drawable.ng_topics_no);
                updateIconVisibility(topicsViewHolder);
                applyTextColor(topicsViewHolder.indexText,"#ff5f00");
            }
        }

        // The click handler is the adapter itself; the position tag is rewritten on every bind
        // because a recycled container may have shown another row.
        topicsViewHolder.topContainer.setOnClickListener(this);
        topicsViewHolder.topContainer.setTag(position);
        return convertView;
    }

    /**
     * Shows just one of the two result icons, the one that belongs to the layout chosen by
     * showType.
     */
    private void updateIconVisibility(TopicsViewHolder tvh){

        if(showType != null && showType.equals("onlytxt")) {
            tvh.onlyAnswerIcon.setVisibility(View.VISIBLE);
            tvh.answerIcon.setVisibility(View.GONE);
        }else{
            tvh.onlyAnswerIcon.setVisibility(View.GONE);
            tvh.answerIcon.setVisibility(View.VISIBLE);
        }
    }

    class TopicsViewHolder {
        FrameLayout topContainer;
        TextView indexText=null;
        ImageView answerIcon;
        ImageView onlyAnswerIcon;
        RelativeLayout onlyTextContainer;
        RelativeLayout picTextContainer;
        View borderView;

        public TopicsViewHolder(View convertView) {
            topContainer= (FrameLayout) convertView.findViewById(R.id.topics_top);
            onlyTextContainer = (RelativeLayout) convertView.findViewById(R.id.topics_onlytxt_ll);
            picTextContainer = (RelativeLayout) convertView.findViewById(R.id.topics_picandtxt2_rl);
            borderView = convertView.findViewById(R.id.select_boder);
            // indexText is looked up only for onlytxt and stays null otherwise; applyTextColor
            // skips null, so coloring does nothing in picture layouts.
            if(showType != null && showType.equals("onlytxt")) {
                indexText= (TextView) convertView.findViewById(R.id.topics_position_txt);
            }
            onlyAnswerIcon = (ImageView) convertView.findViewById(R.id.topics_only_answer_img);
            answerIcon = (ImageView) convertView.findViewById(R.id.topics_answer_img);
        }
    }

    private void fillTextViews(final View view, final CourseTopics.ItemsEntity.ChoicesEntity topicsItem) {
        TextView topicsIndex = (TextView) view.findViewById(R.id.topics_position_txt);
        TextView topicsContent = (TextView) view.findViewById(R.id.topics_content_txt);
        topicsIndex.setText(topicsItem.getSN());
        topicsContent.setText(topicsItem.getDesc());
    }

    private void fillImages(final View convertView, final CourseTopics.ItemsEntity.ChoicesEntity topicsItem) {
        TextView topicsNameTxt = (TextView) convertView.findViewById(R.id.topics_name_txt);
        // picandtxt1 lets the name wrap at top-left with no width limit and uses
        // topics_top_only_line_img; other picture types keep the name to one line of at most 6
        // ems, vertically centred, and use topics_top_img.
        if (showType != null && showType.equals("picandtxt1")) {
            SimpleDraweeView topicsOnlyImg = (SimpleDraweeView) convertView.findViewById(R.id.topics_top_only_line_img);
            SimpleDraweeView topicsImg = (SimpleDraweeView) convertView.findViewById(R.id.topics_top_img);
            topicsNameTxt.setSingleLine(false);
            topicsNameTxt.setMaxWidth(Integer.MAX_VALUE);
            topicsNameTxt.setGravity(Gravity.LEFT|Gravity.TOP);
            topicsOnlyImg.setVisibility(View.VISIBLE);
            topicsImg.setVisibility(View.GONE);
            topicsOnlyImg.setImageURI(AppUtils.getImageUri(topicsItem.getPicture()));
        } else {
            SimpleDraweeView topicsOnlyImg = (SimpleDraweeView) convertView.findViewById(R.id.topics_top_only_line_img);
            SimpleDraweeView topicsImg = (SimpleDraweeView) convertView.findViewById(R.id.topics_top_img);
            topicsNameTxt.setSingleLine(true);
            topicsNameTxt.setMaxEms(6);
            topicsNameTxt.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            topicsOnlyImg.setVisibility(View.GONE);
            topicsImg.setVisibility(View.VISIBLE);
            topicsImg.setImageURI(AppUtils.getImageUri(topicsItem.getPicture()));
        }
        topicsNameTxt.setText(topicsItem.getDesc());
    }

    @Override
    public void onClick(View v) {
        // v is the topContainer, whose tag getView set to the row position; the views below are
        // searched inside it, so they must sit under topics_top in the layout.
        final int position= (int) v.getTag();
        TextView indexText=null;
        ImageView answerIcon;
        if(showType != null && showType.equals("onlytxt")){
            indexText= (TextView) v.findViewById(R.id.topics_position_txt);
            answerIcon= (ImageView) v.findViewById(R.id.topics_only_answer_img);
        }else {
            answerIcon= (ImageView) v.findViewById(R.id.topics_answer_img);
        }
        final View viewBoder=v.findViewById(R.id.select_boder);
        viewBoder.setVisibility(View.VISIBLE);
        final CourseTopics.ItemsEntity.ChoicesEntity choicesEntity = choices.get(position);
        answerIcon.setVisibility(View.VISIBLE);
        String sn = choicesEntity.getSN();
        // Disabled at once so the same choice cannot be tapped again.
        v.setEnabled(false);
        // correct answers are consumed once picked
        if (answers.contains(sn)) {
            // Removes one occurrence of the SN: with answers [A, C], tapping C leaves [A] and
            // marks the row correct, while tapping B only marks its row wrong.
            answers.remove(sn);
            viewBoder.setBackgroundResource(R.drawable.shape_btn_ok_boder);
            answerIcon.setImageResource(R.drawable.ng_topics_ok);
            applyTextColor(indexText,"#55c23a");
            answerResults.put(position,true);

        } else {
            viewBoder.setBackgroundResource(R.drawable.shape_btn_error_boder);
            answerIcon.setImageResource(R.drawable.ng_topics_no);
            applyTextColor(indexText,"#ff5f00");
            answerResults.put(position,false);
        }

        // all correct answers found: move on
        if(answers.size()==0&&nextListener!=null){
            // Continuing the example, tapping A empties the list and passes A's position to the
            // listener. Wrong taps never advance; if no correct answers were given the list starts
            // empty, so the first tap of any kind fires the callback.
            nextListener.onPositionChanged(position);
        }
    }

    /**
     * Skips a null view so callers can pass the holder's index text even when it was never looked
     * up; the colors passed in are fixed hex literals.
     */
    private void applyTextColor(TextView context, String color) {

        if(context!=null){
            context.setTextColor(Color.parseColor(color));
        }

    }
}
