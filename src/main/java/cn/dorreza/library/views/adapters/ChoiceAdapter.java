/*
 * Lists the ChoicesEntity items of a question, one row per choice, with each row showing the
 * choice's content text. Setting the checked state is left to the list.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.model.Question;

import com.drabeto.borrow.R;

import java.util.List;

/**
 * The choices of one quiz question, one adapter_answer_item row each (a checkable text view whose
 * check shows the choice the list marks as picked).
 */
public class ChoiceAdapter extends BaseAdapter {
    private Context context;
    private List<Question.ChoicesEntity> choices;

    public ChoiceAdapter(Context context, List<Question.ChoicesEntity> choices) {
        this.context = context;
        this.choices = choices;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never reached for it.
        return choices == null ? 0 : choices.size();
    }

    @Override
    public Object getItem(int position) {
        return choices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout root is cast to TextView below, so adapter_answer_item must stay a bare
            // TextView.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_answer_item, parent, false);
        }
        ((TextView) convertView).setText(choices.get(position).getContent());
        return convertView;
    }
}
