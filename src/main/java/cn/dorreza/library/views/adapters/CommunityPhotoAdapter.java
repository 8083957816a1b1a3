/*
 * Feeds a RecyclerView with community photos. An entry flagged as the add entry is drawn as an add
 * button, and every other entry is drawn as a photo with a delete button. Taps are forwarded
 * through a CommunityPhotoListener set by setListener: onAddClick for the add entry, and
 * onDeleteClick with the row position for a photo. Both are skipped while no listener is set. The
 * constructor's list is read directly, so changes the caller makes to it appear once the adapter
 * is notified.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dorreza.library.model.CommunityPhoto;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;

public class CommunityPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CommunityPhoto> photos = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    CommunityPhotoListener listener;

    public CommunityPhotoAdapter(Context context, ArrayList<CommunityPhoto> communityPhotos) {
        this.context = context;
        this.photos = communityPhotos;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but with attachToRoot false gives the row the RecyclerView's
        // layout parameters and leaves attaching the view to RecyclerView.
        View view = inflater.inflate(R.layout.item_community_photo, parent, false);
        CommunityPhotoViewHolder viewHolder = new CommunityPhotoViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only creates CommunityPhotoViewHolder, so this check passes for every
        // holder from this adapter.
        if (holder instanceof CommunityPhotoViewHolder) {
            CommunityPhoto communityPhoto = photos.get(position);
            CommunityPhotoViewHolder itemViewHolder = (CommunityPhotoViewHolder) holder;
            if (communityPhoto.isAddFlag()) {
                itemViewHolder.deleteButton.setVisibility(View.GONE);
                // The add icon is set as a placeholder and the image URI is cleared, so a recycled
                // photo row shows only the add drawable.
                itemViewHolder.photoImage.getHierarchy().setPlaceholderImage(R.drawable.community_add);
                itemViewHolder.photoImage.setImageURI((Uri) null);

            } else {
                itemViewHolder.deleteButton.setVisibility(View.VISIBLE);
                itemViewHolder.photoImage.getHierarchy().setPlaceholderImage(R.drawable.default_img);
                // A fixed suffix is appended to the real photo address before it loads, with
                // default_img shown until it arrives.
                itemViewHolder.photoImage.setImageURI(Uri.parse(communityPhoto.getRealPhotoUrl() + "/sscc_h200_w200"));
            }

            itemViewHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read again at tap time from the list entry at the position
                    // captured when the row was bound.
                    if (photos.get(position).isAddFlag() && listener != null) {
                        listener.onAddClick();
                    }
                }
            });

            itemViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the position captured at bind time. Removing the entry and
                        // notifying the adapter are left to the listener.
                        listener.onDeleteClick(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    class CommunityPhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView deleteButton;
        private SimpleDraweeView photoImage;

        public CommunityPhotoViewHolder(View itemView) {
            super(itemView);
            photoImage = (SimpleDraweeView) itemView.findViewById(R.id.community_photo_img);
            deleteButton = (ImageView) itemView.findViewById(R.id.community_photo_delete_img);
        }
    }

    public void setListener(CommunityPhotoListener mOnPhotoRelateListener) {
        listener = mOnPhotoRelateListener;
    }

    /**
     * Callback contract through which the owning screen receives add and delete taps.
     */
    public interface CommunityPhotoListener {
        void onDeleteClick(int position);

        void onAddClick();
    }
}
