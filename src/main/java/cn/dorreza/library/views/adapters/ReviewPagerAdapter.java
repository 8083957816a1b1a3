/*
 * Pages through quiz questions for ReviewActivity. Each page shows a question number, the question
 * text and a list of choices. Every page shares one choice-click listener, which stores the chosen
 * id as the answer to the question at currentIndex. The activity keeps currentIndex current by
 * calling onPositionChanged as pages change. collectAnswers then turns all stored answers into one
 * JSON string. isCurrentAnswered lets the activity check the shown question before it moves on.
 */
package cn.dorreza.library.views.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dorreza.library.ReviewActivity;
import cn.dorreza.library.common.PositionCallback;
import cn.dorreza.library.model.Question;
import cn.dorreza.library.views.controls.MeasureListView;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ReviewPagerAdapter extends PagerAdapter implements PositionCallback {

    private Activity activity;
    private ArrayList<Question> questions;
    /**
     * Starts at 0 and changes only through onPositionChanged. It decides which question a choice
     * tap answers.
     */
    private int currentIndex;


    public ReviewPagerAdapter(ReviewActivity mContext, ArrayList<Question> questions) {
        this.activity = mContext;
        this.questions = questions;
        // Registers this adapter with the activity so it is told when the page changes. Without
        // this, currentIndex would stay 0.
        mContext.setNextListener(this);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Question question = questions.get(position);

        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_topic_item, null);
        MeasureListView listView = (MeasureListView) view.findViewById(R.id.answer_list);

        TextView questionIndex = (TextView) view.findViewById(R.id.topic_index);
        TextView questionTitle = (TextView) view.findViewById(R.id.topic_title);
        questionIndex.setText(question.getQuestionNo() + ".");
        questionTitle.setText("       " + question.getQuestion());
        listView.setAdapter(new ChoiceAdapter(activity, question.getChoices()));
        // Every page uses the same listener, which writes to questions.get(currentIndex) rather
        // than to the question this page was built for.
        listView.setOnItemClickListener(onItemClickListener);

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // No more than three pages are shown: five questions give 3, two give 2.
        return questions.size() <= 3 ? questions.size() : 3;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Question question = questions.get(currentIndex);
            Question.ChoicesEntity choicesEntity = question.getChoices().get(position);
            (questions.get(currentIndex)).setAnswer(choicesEntity.getId());
            Logger.log("Answer:" + choicesEntity.getId() + "questionIndex:" + currentIndex);
        }
    };

    /**
     * Builds one JSON object keyed by question number over every question in the list, not only
     * the paged ones. Each value is a one-element array holding the answer, or JSON null if
     * unanswered, so question "2" with no answer gives "2":[null]. The string is returned as the
     * single map entry "Answers".
     */
    public HashMap<String, String> collectAnswers()  {
        HashMap<String, String> map = new HashMap<>();
        com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
        for (Question question : questions) {
            com.google.gson.JsonArray jsonAuthorsArray = new com.google.gson.JsonArray();
            com.google.gson.JsonElement jsonPrimitive = question.getAnswer() == null
                    ? com.google.gson.JsonNull.INSTANCE
                    : new com.google.gson.JsonPrimitive(question.getAnswer());
            jsonAuthorsArray.add(jsonPrimitive);
            jsonObject.add(question.getQuestionNo(), jsonAuthorsArray);
        }
        map.put("Answers", jsonObject.toString());
        Logger.json(jsonObject.toString());
        return map;
    }

    public boolean isCurrentAnswered() {
        // An empty question list returns false instead of failing on the index.
        if (questions.size() != 0)
            return questions.get(currentIndex).getAnswer() != null;
        else
            return false;
    }

    @Override
    public void onPositionChanged(int questionIndex) {
        this.currentIndex = questionIndex;
    }
}
