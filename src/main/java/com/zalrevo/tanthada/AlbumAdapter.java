/*
 * Feeds a RecyclerView of album tiles from three parallel lists (image URLs, names and fallback
 * image indexes), all read at the same position. onCreateViewHolder inflates each row from
 * new_block_album. onBindViewHolder fills the row with either a bundled placeholder or a Glide
 * load of the URL, and wires it to the caller's AlbumClickListener through AlbumHolder.bindClick.
 * The lists are held by reference, so the owner can change them and then notify the adapter.
 */
package com.zalrevo.tanthada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {
    /**
     * imageUrls alone sets the item count, so names and imageIndexes must have at least as many
     * entries as it does.
     */
    ArrayList<String> imageUrls,names;
    ArrayList<Integer> imageIndexes;
    /**
     * There are twenty placeholder images, so an imageIndexes value used for a "NaN" row must lie
     * in 0..19; a value of 20 throws ArrayIndexOutOfBoundsException.
     */
    int[] defaultImages = new int[]{R.mipmap.im1, R.mipmap.im2, R.mipmap.im3, R.mipmap.im4, R.mipmap.im5, R.mipmap.im6, R.mipmap.im7,
            R.mipmap.im8, R.mipmap.im20, R.mipmap.im9, R.mipmap.im10, R.mipmap.im11, R.mipmap.im12, R.mipmap.im13, R.mipmap.im14, R.mipmap.im21
            , R.mipmap.im19, R.mipmap.im16, R.mipmap.im17, R.mipmap.im18};
    AlbumClickListener clickListener;
    Context context;

    public AlbumAdapter(ArrayList<String> imageUrls,ArrayList<String> names,ArrayList<Integer> imageIndexes,Context context, AlbumClickListener clickListener) {
        this.imageUrls = imageUrls;
        this.names = names;
        this.imageIndexes = imageIndexes;
        this.clickListener = clickListener;
        this.context=context;
    }


    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    @Override
    public void onBindViewHolder(AlbumAdapter.AlbumHolder holder, int position) {
       // "NaN" marks an item without an image URL
       if(imageUrls.get(position).equals("NaN"))
           holder.getImage().setImageResource(defaultImages[imageIndexes.get(position)]);
       else
        Glide.with(context).load(imageUrls.get(position)).into(holder.getImage());
   holder.getName().setText(names.get(position));
        holder.bindClick(holder, clickListener, position);
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_block_album, parent, false);
        return new AlbumHolder(view);
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name;
        public AlbumHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
        }

        /**
         * Each bind replaces any earlier listener on the row and captures that bind's position, so
         * a holder bound for item 3 reports 3 until it is rebound for another item.
         */
        public void bindClick(final AlbumHolder holder, final AlbumClickListener listener, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder, position);
                }
            });
        }

        public ImageView getImage() {
            return image;
        }

        public TextView getName() {
            return name;
        }


    }

    public interface AlbumClickListener {
        void onItemClick(AlbumHolder holder, int position);
    }
}
