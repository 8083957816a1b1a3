package cn.dorreza.library.selectcity.citylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.selectcity.model.Contacts;

import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a list of Contacts to a search result list, showing each entry's name in one text view per
 * row. The list can be swapped through setContacts, which refreshes the attached view.
 */
public class SearchResultAdapter extends BaseAdapter {
	private List<Contacts> contacts;
	private Context context;

	public SearchResultAdapter(List<Contacts> list, Context context) {
		// A null list becomes an empty one, so getCount starts at zero.
		if (list == null) {
			contacts = new ArrayList<Contacts>();
		} else {
			contacts = list;
		}
		this.context = context;
	}

	public void setContacts(List<Contacts> list) {
		contacts = list;
		// Tells the attached list view to re-read its count and rows from the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return contacts.size();
	}

	@Override
	public Object getItem(int position) {

		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResultViewHolder holder;
		// New rows inflate the item layout once and keep its text view in a tagged holder;
		// recycled rows reuse that holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.city_search_list_item, null);
			holder = new SearchResultViewHolder();
			holder.areaText = (TextView) convertView.findViewById(R.id.area);
			convertView.setTag(holder);
		} else {
			holder = (SearchResultViewHolder) convertView.getTag();
		}
		Contacts cityModel = contacts.get(position);
		holder.areaText.setText(cityModel.getName());
		return convertView;
	}

	class SearchResultViewHolder {
		private TextView areaText;
	}



}
