/*
 * Binds parallel lists of image URLs, titles and placeholder indexes to compact song tiles, and
 * reports taps through OnRecentSongClickListener. Position i in every list describes the same
 * song, and imageUrls alone sets the item count, so the other two lists must be at least as long.
 * An image URL of "NaN" selects a bundled placeholder; any other URL is loaded with Glide.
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

public class RecentSongsAdapter extends RecyclerView.Adapter<RecentSongsAdapter.RecentSongsViewHolder> {
    ArrayList<String> imageUrls;
    ArrayList<String> titles;
    /**
     * Indexes into placeholderImages, so each value must lie in 0–19; it is read only for rows
     * whose URL is "NaN".
     */
    ArrayList<Integer> placeholderIndexes;
    RecentSongsAdapter.OnRecentSongClickListener listener;
    Context context;
    int[] placeholderImages={
            R.mipmap.im1,R.mipmap.im2,R.mipmap.im3,R.mipmap.im4,R.mipmap.im5,R.mipmap.im6,R.mipmap.im7,R.mipmap.im8,R.mipmap.im20,
            R.mipmap.im9,R.mipmap.im10,R.mipmap.im11,R.mipmap.im12,R.mipmap.im13,R.mipmap.im14,R.mipmap.im21,
            R.mipmap.im19,R.mipmap.im16,R.mipmap.im17,R.mipmap.im18
    };
    public RecentSongsAdapter(ArrayList<String> imageUrls, ArrayList<String> titles, ArrayList<Integer> placeholderIndexes,Context context, OnRecentSongClickListener listener) {
        this.imageUrls = imageUrls;
        this.titles = titles;
        this.placeholderIndexes = placeholderIndexes;
        this.context=context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count comes from imageUrls; titles and placeholderIndexes are read at the same
        // positions during binding.
        return imageUrls.size();
    }

    @Override
    public void onBindViewHolder(RecentSongsViewHolder holder, int position) {
        // "NaN" marks a song without artwork. For example, a placeholder index of 0 shows
        // R.mipmap.im1.
        if(imageUrls.get(position).equals("NaN")){
            holder.getImage().setImageResource(placeholderImages[placeholderIndexes.get(position)]);
        }else{
            Glide.with(context).load(imageUrls.get(position)).into(holder.getImage());
        }
        holder.getTitle().setText(titles.get(position));
        // The click handler is replaced on every bind, so a recycled holder reports its newest
        // position rather than the one it first showed.
        holder.bindClick(holder,listener,position);
    }

    @Override
    public RecentSongsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.new_block_songs_recent,parent,false);
        return new RecentSongsViewHolder(view);
    }

    /**
     * Receives the tapped holder and the position captured when that holder was last bound.
     */
    public interface OnRecentSongClickListener{
        void onItemClick(RecentSongsViewHolder holder,int  position);
    }

    public static class RecentSongsViewHolder extends RecyclerView.ViewHolder{
        private ImageView image;
        private TextView title;
        public RecentSongsViewHolder(View itemView) {
            super(itemView);
            image=itemView.findViewById(R.id.image);
            title=itemView.findViewById(R.id.title);
        }
        /**
         * Position is captured in the closure at bind time; the holder argument is this same
         * object, passed back to the listener.
         */
        public void bindClick(RecentSongsViewHolder holder,OnRecentSongClickListener listener,int position){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(holder,position);
                }
            });
        }

        public ImageView getImage() {
            return image;
        }

        public TextView getTitle() {
            return title;
        }
    }
}
