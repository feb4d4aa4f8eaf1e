/*
 * Shows receipt photos in a RecyclerView, loading each image from its file path into the row's
 * ImageView through CommonUtils.loadImage. A tap opens that path in ImageViewerActivity. A long
 * press shows a removal prompt on the fragment and stores the pressed position in its
 * selectedPhoto field. Both gestures do nothing until the public listener field is set, and then
 * it must be a GrnCompleteFragment.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.support.v7.widget.RecyclerView;

import app.mobile.commons.ui.BaseListAdapter;
import app.util.CommonUtils;
import app.blanket.orders.GrnCompleteFragment;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.image.app.ImageViewerActivity;
import com.belroren.mgrn.model.GrnPhoto;

import java.util.ArrayList;

public class GrnPhotoAdapter extends BaseListAdapter {

    public Context context;
    /**
     * The constructor does not set this; callers assign it afterwards, and while it stays null
     * taps and long presses are ignored.
     */
    public GrnPhotoListener listener;

    public GrnPhotoAdapter(Context context, ArrayList<GrnPhoto> photos) {
        super(photos);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GrnPhotoViewHolder holder = (GrnPhotoViewHolder) viewHolder;
        GrnPhoto photo = (GrnPhoto) getItem(i);
        if (photo != null) {
            CommonUtils.loadImage(context, photo.path, holder.photo);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.grn_photo_item, viewGroup, false);
        ImageView photo = (ImageView) view.findViewById(R.id.photo_item);
        return new GrnPhotoViewHolder(view, photo);
    }

    public class GrnPhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public final ImageView photo;

        public GrnPhotoViewHolder(View itemView, ImageView photo) {
            super(itemView);
            this.photo = photo;
            this.photo.setOnClickListener(this);
            this.photo.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener != null) {
                int position = getAdapterPosition();
                GrnCompleteFragment fragment = (GrnCompleteFragment) listener;
                // The item is read through the fragment's photoAdapter field, not this adapter, at
                // the holder's current adapter position.
                GrnPhoto photo = (GrnPhoto) fragment.photoAdapter.getItem(position);
                if(photo != null) {
                    Context context = fragment.getContext();
                    Intent intent = ImageViewerActivity.createIntent(context,
                            photo.path, false);
                    context.startActivity(intent);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(listener != null) {
                int position = getAdapterPosition();

                GrnCompleteFragment fragment = (GrnCompleteFragment) listener;
                fragment.showDialog(-7, 3,
                        fragment.getString(R.string.alert_remove_photo_msg), Boolean.FALSE, Boolean.TRUE);
                // Stored after the prompt is shown; the fragment keeps the position, not the photo
                // object.
                fragment.selectedPhoto = position;
                return true;
            }
            // Returning false leaves the long press unconsumed when there is no listener.
            return false;
        }
    }

    public interface GrnPhotoListener {

    }
}
