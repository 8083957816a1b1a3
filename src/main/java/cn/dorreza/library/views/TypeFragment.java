/*
 * Fragment that shows a grid of second-level categories taken from its arguments. Tapping a cell
 * records a tracking event with the category's name, then opens FancySearchResultActivity with
 * that category's id.
 */
package cn.dorreza.library.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.dorreza.library.FancySearchResultActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.SecondClassifyModel;
import cn.dorreza.library.views.adapters.SecondClassifyAdapter;

import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.Properties;

public class TypeFragment extends Fragment {

    private GridView gridView;
    private ArrayList<SecondClassifyModel>list;
    private SecondClassifyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("johndoe", "-------onCreateView----------");
        View view = inflater.inflate(R.layout.layout_second_menu, null);
        gridView = (GridView)view.findViewById(R.id.GridViewList);
        // The "list" argument is a parcelable list whose first element is itself the list of
        // SecondClassifyModel items; only that element is used.
        list=(ArrayList<SecondClassifyModel>) getArguments().getParcelableArrayList("list").get(0);

        adapter = new SecondClassifyAdapter(getActivity(),list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Properties prop=new Properties();
                // The tapped category's name is sent under the property key "ClassBName" with the
                // "Category-ClassB" event.
                prop.put("ClassBName",list.get(position).getSecondMenuName());
                AppUtils.trackEvent(getActivity(),"Category-ClassB",prop);
                int typeId = list.get(position).getSecondMenuId();
                Intent intent = new Intent();
                // The search screen receives the tapped category's numeric id under the
                // "category_id" extra.
                intent.putExtra("category_id", typeId);
                intent.setClass(getActivity(), FancySearchResultActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
