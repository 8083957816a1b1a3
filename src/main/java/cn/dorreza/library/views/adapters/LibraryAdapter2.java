/*
 * Shows library names in a list with one TextView per row. Rows are reused through a
 * LibraryViewHolder kept as the view's tag, so each inflated row looks up its text view only once.
 * getItem and getLibrary both return the Library object at a position, while the row itself shows
 * only that library's name.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorreza.library.model.Library;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class LibraryAdapter2 extends BaseAdapter {
    private ArrayList<Library> libraries;
    private LayoutInflater inflater;


    @Override
    public Object getItem(int position) {
        return getLibrary(position);
    }

    public LibraryAdapter2(Context context, ArrayList<Library> list){
        // The caller's list is held by reference, so getCount and getView read it as it stands
        // each time they are called.
        libraries=list;
        inflater= LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return libraries.size();
    }

    public  Library getLibrary(int position){
        return libraries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and given a holder; recycled rows keep the holder they
        // already have.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.item_select_library,null);
            LibraryViewHolder holder=new LibraryViewHolder();
            holder.nameText=(TextView)convertView.findViewById(R.id.tv_library_name);
            convertView.setTag(holder);
        }
        // The holder is read from the tag for both new and recycled rows, and the name is set on
        // every bind so a recycled row never shows the library it held before.
        LibraryViewHolder holder=(LibraryViewHolder)convertView.getTag();
        holder.nameText.setText(libraries.get(position).getLibraryName());
        return convertView;
    }

    class LibraryViewHolder{
        TextView nameText;
    }
}
