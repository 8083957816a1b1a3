/*
 * Builds the fixed menu of the user page from five titles: bookshelf, points, favourites, help
 * center and points mall. Each row is a single button whose text and left icon getView sets from
 * menuTitles. The click handler, attached once when a row is inflated, reads the button's current
 * text to decide where to go, so a recycled row acts on the title it was last bound to. Bookshelf,
 * points and favourites log a stat event carrying the user's FID before opening an activity; help
 * and mall open a URL.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.dorreza.library.BookShelfActivity;
import cn.dorreza.library.FFApp;
import cn.dorreza.library.MyPointActivity;
import cn.dorreza.library.UserCommentActivity;
import cn.dorreza.library.common.AppUtils;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class MenuAdapter extends BaseAdapter {

    private Context context;

    /**
     * The order here fixes the row order, and each title must match a case in both switch
     * statements in getView exactly, otherwise its row gets no text or icon and its click does
     * nothing.
     */
    List<String> menuTitles= Arrays.asList("我的书架","我的积分","我的收藏","帮助中心","积分商城");

    MenuListener listener;

    public MenuAdapter(Context c){
        this.context=c;
    }

    @Override
    public int getCount() {
        return menuTitles.size();
    }

    @Override
    public Object getItem(int position) {
        return menuTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Sets the row's title and puts the drawable to the left of it at its intrinsic size.
     */
    private void bindMenuItem(TextView tvOption, int position, int drawable) {
        tvOption.setText(menuTitles.get(position));
        tvOption.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(drawable), null,null,null);
    }

    /**
     * Opens BookShelfActivity with the tab to show in the TabIndex extra; the bookshelf entry
     * passes 0.
     */
    private void openTab(int index) {
        Intent mallIntent = new Intent();
        mallIntent.putExtra("TabIndex",index);
        mallIntent.setClass(this.context, BookShelfActivity.class);
        context.startActivity(mallIntent);
    }

    private void trackEvent(String eventId, Properties properties) {
        // Event ids are sent with a My- prefix, so the bookshelf click is logged as My-BookShelf.
        StatService.trackCustomKVEvent(context, "My-" + eventId, properties);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuViewHolder holder;

        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.item_user, null);
            holder=new MenuViewHolder();
            holder.optionButton = (Button)convertView.findViewById(R.id.btn_option);

            // The listener is created only for a new row, so it reads the title from the holder at
            // click time instead of capturing the position.
            final MenuViewHolder finalHolder = holder;
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Properties prop = new Properties();
                    // Each tracked event carries the current FID from the app's preferences.
                    prop.put("FID", FFApp.getInstance().getDqcPrefs().getFid());

                    // dispatch on the button's title
                    String btnText = String.valueOf(finalHolder.optionButton.getText());

                    switch (btnText) {
                        case "我的书架":
                            trackEvent("BookShelf", prop);
                            openTab(0);

                            break;
                        case "我的收藏": {
                            trackEvent("FavouriteAndComment", prop);
                            Intent collectIntent = new Intent();
                            collectIntent.setClass(context, UserCommentActivity.class);
                            context.startActivity(collectIntent);

                        }

                        break;
                        // The mall link is read from config under the My-Mall-Index key, and no
                        // stat event is sent for it.
                        case "积分商城": {

                            AppUtils.openUrl(context, AppUtils.getConfigUrl("My-Mall-Index"));
                            break;
                        }
                        // Help opens a fixed page, also without a stat event.
                        case "帮助中心":

                            AppUtils.openUrl(context, "http://m.books.example/help");

                            break;
                        case "我的积分": {
                            trackEvent("My-Points", prop);
                            Intent pointIntent = new Intent();
                            pointIntent.setClass(context, MyPointActivity.class);
                            context.startActivity(pointIntent);

                        }

                        break;}

                    }
            });

            convertView.setTag(holder);
        }else{

            // Recycled rows reuse their holder and the listener already attached to their button.
            holder= (MenuViewHolder) convertView.getTag();
        }

        String listText=menuTitles.get(position);
        switch (listText){
            case "我的书架":
                bindMenuItem(holder.optionButton, position, R.drawable.my_borrow);
                break;

            case "我的积分":
                bindMenuItem(holder.optionButton,position,R.drawable.my_point);
                break;

            case "我的收藏":
                bindMenuItem(holder.optionButton,position,R.drawable.my_collect);
                break;

            case "帮助中心":
                bindMenuItem(holder.optionButton, position, R.drawable.help);
                break;

            case "积分商城":
                bindMenuItem(holder.optionButton,position,R.drawable.point_shop);
                break;


        }

        return convertView;
    }

    public void setListener(MenuListener mListener){
        listener=mListener;
    }

    public interface MenuListener{

    }

    class MenuViewHolder{

        private Button optionButton;

    }
}
