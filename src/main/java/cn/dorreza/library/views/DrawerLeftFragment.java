/*
 * Shows a side-drawer list of book categories. Tapping an entry marks it as selected in the
 * adapter and opens FancySearchResultActivity with the label id, the label name and the source tag
 * "DrawerLeft". Page time for this screen is reported to StatService between onResume and onPause.
 */
package cn.dorreza.library.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dorreza.library.FancySearchResultActivity;
import cn.dorreza.library.common.DataCache;
import cn.dorreza.library.model.BookLabel;
import cn.dorreza.library.views.adapters.BookLabelAdapter;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

import java.util.ArrayList;

public class DrawerLeftFragment extends Fragment {

    private ArrayList<BookLabel> labels = new ArrayList<BookLabel>();
    private BookLabelAdapter labelAdapter;
    private ListView categoryList;
    private DataCache labelHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.channel_home_left, container, false);

        initViews(layout);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page name must match the one passed to trackEndPage in onPause so the two calls pair
        // up.
        StatService.trackBeginPage(getActivity(),"侧边图书类别页面");
    }

    @Override
    public void onPause() {
        super.onPause();

        StatService.trackEndPage(getActivity(),"侧边图书类别页面");
    }

    public void initViews(View view) {
        labelHelper =  new DataCache(getActivity());
        categoryList = (ListView) view.findViewById(R.id.cate_list);
        categoryList.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The label is read from the adapter attached to the list, while the highlight is set
            // on labelAdapter, so both must be the same adapter for the highlighted row to match
            // the one tapped.
            BookLabel label = ((BookLabelAdapter) parent.getAdapter()).getLabel(position);

            labelAdapter.setSelectedItem(position);
            labelAdapter.notifyDataSetChanged();

            final Intent intent = new Intent(getActivity(), FancySearchResultActivity.class);
            intent.putExtra("labelId", label.labelId);
            intent.putExtra("labelName", label.labelName);
            // Tags the search request as coming from this drawer.
            intent.putExtra("SearchPlace", "DrawerLeft");
            getActivity().startActivity(intent);
        }
    };

}
