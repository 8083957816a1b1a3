/*
 * Shows reader photos as a RecyclerView list, one PhotoViewHolder per path. The photo's image URL
 * is built from the path when the row is bound. A tap on any photo calls the single
 * OnItemClickListener, if one has been set.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

/**
 * 照片墙上的读者照片读取适配器
 */

public class AccountPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ArrayList<String> photoPaths = new ArrayList<>();
    private LayoutInflater inflater;

    // 响应点击的事件借口。
    OnItemClickListener listener;

    /**
     * 构造方法
     * @param context
     * @param accountPhotos
     */
    public AccountPhotoAdapter(Context  context,ArrayList<String> accountPhotos){
        // The list is shared with the caller, not copied, so the item count and bound paths follow
        // whatever the caller's list holds.
        this.photoPaths = accountPhotos;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_account_photo,parent,false);
        PhotoViewHolder viewHolder = new PhotoViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof PhotoViewHolder){

            String photoPath = this.photoPaths.get(position);
            PhotoViewHolder itemViewHolder = (PhotoViewHolder) holder;

            itemViewHolder.photoView
                    .setImageURI(photoPath.startsWith("http://image.example/") ? Uri.parse(photoPath+"/sscc_h120_w120") : Uri.parse("http://image.example/" + photoPath+"/sscc_h120_w120"));

            itemViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the tap happens, so one set after binding still
                    // applies. onItemClick carries no position, so every photo reports the same
                    // event.
                    if(listener!= null){
                        listener.onItemClick();
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // The count comes from the shared list, so it must not be null.
        return photoPaths.size();
    }

    // 关于点击的事件设置借口。
    public interface OnItemClickListener{
        void onItemClick();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView photoView;

        /**
         * @param itemView 照片墙上的读者的照片，读取到adapter中来。
         */
        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.photoView = (SimpleDraweeView) itemView.findViewById(R.id.account_photo_img);
        }
    }
}
