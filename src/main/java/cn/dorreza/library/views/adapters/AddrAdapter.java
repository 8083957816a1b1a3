/*
 * Shows a flat list of place names (provinces, cities, districts, kindergartens or classes) as
 * rows of a plain list view. Each add method turns one kind of model object into a common Addr
 * holding an id and a display name, and appends it to one shared list. getCount, getItem and
 * getView all read from that list, and each row shows only the name.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.model.Addr;
import cn.dorreza.library.model.AddrCity;
import cn.dorreza.library.model.AddrClass;
import cn.dorreza.library.model.AddrDistric;
import cn.dorreza.library.model.AddrKindergarten;
import cn.dorreza.library.model.AddrProvince;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class AddrAdapter extends BaseAdapter {

	/**
	 * Only the add methods change this list, and none of them removes or clears entries. Calling
	 * an add method twice lists the same places twice.
	 */
	private ArrayList<Addr> addrs = new ArrayList<Addr>();
	private Context context;

	@Override
	public Object getItem(int arg0) {
		return getAddr(arg0);
	}

	private FFApp app;

	public AddrAdapter(Context context) {
		this.context = context;
		app = (FFApp) this.context.getApplicationContext();
	}

	/**
	 * Each add method copies an id and a name into a new Addr and appends it. None of them calls
	 * notifyDataSetChanged, so a list already showing this adapter redraws only when that call is
	 * made elsewhere.
	 */
	public void addProvinces(ArrayList<AddrProvince> provinces) {
		for (int i = 0; i < provinces.size(); i++) {
			Addr addr = new Addr();
			addr.addrId = provinces.get(i).Id;
			addr.addrName = provinces.get(i).Name;
			addrs.add(addr);
		}
	}

	public void addCities(ArrayList<AddrCity> cities) {

		for (int i = 0; i < cities.size(); i++) {
			Addr addr = new Addr();
			addr.addrId = cities.get(i).Id;
			addr.addrName = cities.get(i).Name;
			addrs.add(addr);
		}

	}

	public void addDistricts(ArrayList<AddrDistric> districts) {

		for (int i = 0; i < districts.size(); i++) {
			Addr addr = new Addr();
			addr.addrId = districts.get(i).Id;
			addr.addrName = districts.get(i).Name;
			addrs.add(addr);
		}
	}

	/**
	 * Kindergartens and classes take their id from SysNo instead of Id. Classes take their name
	 * from ClassName.
	 */
	public void addKindergartens(ArrayList<AddrKindergarten> kindergartens) {
		for (int i = 0; i < kindergartens.size(); i++) {
			Addr addr = new Addr();
			addr.addrId = kindergartens.get(i).SysNo;
			addr.addrName = kindergartens.get(i).Name;
			addrs.add(addr);
		}
	}

	public void addClasses(ArrayList<AddrClass> addrClasses) {
		for (int i = 0; i < addrClasses.size(); i++) {
			Addr addr = new Addr();
			addr.addrId = addrClasses.get(i).SysNo;
			addr.addrName = addrClasses.get(i).ClassName;
			addrs.add(addr);
		}
	}

	@Override
	public int getCount() {
		return addrs.size();
	}

	public Addr getAddr(int position) {
		return addrs.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		// The holder is built only when a row is first inflated and is kept in the view's tag.
		// Recycled rows then reuse it without calling findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_addr, null);
			 AddrViewHolder holder = new AddrViewHolder(); 
			 holder.nameText = (TextView)convertView.findViewById(R.id.addr_name); 
			 convertView.setTag(holder); 
		}
		AddrViewHolder holder = (AddrViewHolder)convertView.getTag(); 

		Addr ad = addrs.get(position);
		holder.nameText.setText(ad.addrName);
		return convertView;
	}
	
	 static class AddrViewHolder{
		TextView nameText;

		
	}
}
