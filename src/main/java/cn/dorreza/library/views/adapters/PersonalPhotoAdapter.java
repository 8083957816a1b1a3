/*
 * Shows a grid of personal photos that can be added or deleted, using the path list handed in by
 * the caller. A path equal to the empty string is drawn as the "add" tile, with no delete button.
 * Any other path is loaded as a 200-pixel thumbnail from the image host. Taps are not handled here
 * but sent to OnPhotoRelateListener: onAddPhoto from the add tile, and onDeletePhoto with the
 * current position from a delete button. Changing the list and notifying the adapter is left to
 * the listener's owner.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class PersonalPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** 上下文对象 */
    private Context context;
    /** 存放图片地址的列表 */
    private ArrayList<String> photoPaths=new ArrayList<String>();
    /**Inflater 对象*/
    private LayoutInflater inflater;
    OnPhotoRelateListener listener;
    /**构造函数*/

    public PersonalPhotoAdapter(Context context, ArrayList<String> personalPhotos){
        this.context=context;
        // The caller's list is stored, not copied. Adding or removing paths there changes what
        // getItemCount reports, but the adapter must still be notified of the change.
        this.photoPaths=personalPhotos;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_personal_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof PhotoViewHolder){
            String photoPath = photoPaths.get(position);

            final PhotoViewHolder itemViewHolder = (PhotoViewHolder) holder;
            // The add tile hides the delete button and uses the add drawable as its placeholder.
            // Setting a null URI clears any photo left in a recycled view, so only the placeholder
            // shows.
            if(photoPath.equals("")){
                itemViewHolder.deleteButton.setVisibility(View.GONE);
                itemViewHolder.photoView.getHierarchy().setPlaceholderImage(R.drawable.community_add);
                itemViewHolder.photoView.setImageURI((Uri) null);
            }
            else {
                itemViewHolder.deleteButton.setVisibility(View.VISIBLE);
                itemViewHolder.photoView.getHierarchy().setPlaceholderImage(R.drawable.default_img);
                // A path that already starts with the image host prefix gets only the size suffix.
                // A bare path gets the prefix first, so "abc" becomes prefix +
                // "abc/sscc_h200_w200".
                itemViewHolder.photoView.setImageURI(photoPath.startsWith("http://image.bookclub.example/") ?
                        Uri.parse(photoPath + "/sscc_h200_w200") :
                        Uri.parse("http://image.bookclub.example/" + photoPath + "/sscc_h200_w200"));

            }

            itemViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens rather than captured at bind time,
                    // so the check uses the row's current path. NO_POSITION, which occurs while a
                    // layout is pending, is ignored.
                    int current = itemViewHolder.getAdapterPosition();
                    if(current != RecyclerView.NO_POSITION && photoPaths.get(current).equals("")){
                        if(listener != null)
                            listener.onAddPhoto();
                    }

                }
            });


            itemViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = itemViewHolder.getAdapterPosition();
                    // The listener gets the live position. Removing the path and notifying the
                    // adapter are up to the listener.
                    if(listener != null && current != RecyclerView.NO_POSITION)
                        listener.onDeletePhoto(current);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    public void setOnPhotoRelateListener(OnPhotoRelateListener mOnPhotoRelateListener) {
        listener=mOnPhotoRelateListener;

    }

    public interface OnPhotoRelateListener{
        void onAddPhoto();
        void onDeletePhoto(int position);
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photoView;
        private ImageView deleteButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (SimpleDraweeView) itemView.findViewById(R.id.personal_img);
            deleteButton=(ImageView)itemView.findViewById(R.id.delete_personal_img);
        }
    }
}
