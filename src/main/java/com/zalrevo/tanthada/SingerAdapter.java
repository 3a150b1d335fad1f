/*
 * Feeds a RecyclerView of singer tiles from parallel lists of image URLs, names and fallback image
 * indexes, all read at the same position. onCreateViewHolder inflates new_block_singers.
 * onBindViewHolder fills the round image with a bundled placeholder or a Glide load, then sets the
 * name. SingerHolder.bindClick routes taps to the caller's SingerClickListener. The lists are held
 * by reference, so the owner's later changes show once it notifies the adapter.
 */
package com.zalrevo.tanthada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SingerAdapter extends RecyclerView.Adapter<SingerAdapter.SingerHolder> {
    /**
     * getItemCount uses imageUrls alone, so names and imageIndexes need at least as many entries
     * as it does.
     */
    ArrayList<String> imageUrls,names;
    ArrayList<Integer> imageIndexes;
   SingerClickListener clickListener;
    /**
     * Twenty placeholders, so an index of 20 or more, or below 0, throws
     * ArrayIndexOutOfBoundsException when a "NaN" row binds.
     */
    int[] defaultImages = new int[]{R.mipmap.im1, R.mipmap.im2, R.mipmap.im3, R.mipmap.im4, R.mipmap.im5, R.mipmap.im6, R.mipmap.im7,
            R.mipmap.im8, R.mipmap.im20, R.mipmap.im9, R.mipmap.im10, R.mipmap.im11, R.mipmap.im12, R.mipmap.im13, R.mipmap.im14, R.mipmap.im21
            , R.mipmap.im19, R.mipmap.im16, R.mipmap.im17, R.mipmap.im18};
    Context context;

    public SingerAdapter(ArrayList<String> imageUrls,ArrayList<String> names,ArrayList<Integer> imageIndexes,Context context, SingerClickListener clickListener) {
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
    public void onBindViewHolder(SingerAdapter.SingerHolder holder, int position) {
        // "NaN" marks an item without an image URL
        if (imageUrls.get(position).equals("NaN")) {
            holder.getImage().setImageResource(defaultImages[imageIndexes.get(position)]);
        }
        else
        Glide.with(context).load(imageUrls.get(position)).into(holder.getImage());
        holder.getName().setText(names.get(position));
        holder.bindClick(holder, clickListener, position);
    }

    @Override
    public SingerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_block_singers, parent, false);
        return new SingerHolder(view);
    }

    public static class SingerHolder extends RecyclerView.ViewHolder {
        private CircleImageView image;
        private TextView name;

        public SingerHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
        }

        /**
         * Each bind replaces the row's click listener and captures that bind's position, so a
         * recycled holder reports its newest item, for example 7 after being rebound from 2 to 7.
         */
        public void bindClick(final SingerHolder holder, final SingerClickListener listener, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder, position);
                }
            });
        }

        public CircleImageView getImage() {
            return image;
        }

        public TextView getName() {
            return name;
        }


    }

    public interface SingerClickListener {
        void onItemClick(SingerHolder holder, int position);
    }
}
