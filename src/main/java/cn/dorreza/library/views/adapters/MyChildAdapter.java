/*
 * Renders a mixed list of `Child` and `Parent` objects in one shared row layout, choosing the
 * branch per item with `instanceof` at bind time. Child rows show the nickname, a class subtitle
 * when one exists, and a portrait or a default avatar. The leader badge is always hidden for them.
 * Parent rows show the nickname, the mobile number and the portrait, and show the badge only for a
 * leader. Each branch sets every row view it uses, so a recycled row carries no stale state
 * between the two kinds.
 */
package cn.dorreza.library.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.MyChildActivity;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.Child;
import cn.dorreza.library.model.Parent;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class MyChildAdapter extends BaseAdapter {
    
    private MyChildActivity activity;
	/**
	 * Holds `Child` or `Parent` instances. An item of any other type matches neither branch, so
	 * its row keeps whatever text and images the recycled view already had.
	 */
	private ArrayList<Object> items;

	
	public MyChildAdapter(MyChildActivity context, ArrayList<Object> ls){
        this.activity = context;
		this.items=ls;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
    ChildViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_list_mychild, null);
			holder = new ChildViewHolder();
			holder.leaderBadge = (TextView) convertView.findViewById(R.id.family_leader);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_my_child);
			holder.titleText = (TextView) convertView.findViewById(R.id.notice_title);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.notice_time);
			holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.my_child_head);
			holder.avatar.setTag(position);
			convertView.setTag(holder);
		}else{
			holder = (ChildViewHolder) convertView.getTag();
		}
    // The item's runtime type decides the layout content, since both kinds share one holder.
    Object object = items.get(position);
    if (object instanceof Child) {
      Child child = (Child) items.get(position);
      holder.titleText.setText(child.nickname);
      // The subtitle shows the class only when className is non-null and non-empty.
      if(child.className != null && !child.className.equals("")){
        // For example, className "K2" with eduName "East" gives the subtitle "K2-East". Clearing
        // the subtitle in the else branch matters because a recycled row may show a parent's
        // mobile number.
        holder.subtitleText.setText(child.className + "-" + child.eduName);
      } else {
        holder.subtitleText.setText("");
      }
      // The badge is hidden explicitly because this view may have been recycled from a parent row
      // where it was visible.
      holder.leaderBadge.setVisibility(View.GONE);
      
      // A null or empty portrait falls back to the default avatar from `AppUtils`.
      if(child.portrait != null && !child.portrait.equals("")){
        holder.avatar.setImageURI(AppUtils.getImageUri(child.portrait));
      }else{
        holder.avatar .setImageURI(AppUtils.getDefaultAvatarUri(activity));
      }
    } else if(object instanceof Parent){
	  Parent parent = (Parent) items.get(position);
      holder.avatar.setImageURI(AppUtils.getImageUri(parent.getPortrait()));
	  holder.titleText.setText(parent.getNickName());
      holder.subtitleText.setText(parent.getMobile());
      // The badge is set both ways, so a recycled leader row does not leave it showing for a
      // non-leader.
      if(parent.isIsLeader()){
		holder.leaderBadge.setVisibility(View.VISIBLE);
	  }else{
		holder.leaderBadge.setVisibility(View.GONE);
	  }
    }
    
		return convertView;
	}
	
	static class ChildViewHolder{
		TextView leaderBadge;
		RelativeLayout itemLayout;
	    TextView titleText;
	    TextView subtitleText;
	    SimpleDraweeView avatar;
	}
}
