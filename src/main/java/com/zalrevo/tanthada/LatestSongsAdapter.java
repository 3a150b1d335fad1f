/*
 * Binds parallel lists of image URLs, titles, singers and placeholder indexes to song tiles and
 * reports taps through OnLatestSongClickListener. Position i in every list describes the same
 * song. imageUrls alone sets the item count, so the other lists must be at least as long. An image
 * URL of "NaN" selects a bundled placeholder by index; any other URL is loaded with Glide.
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

public class LatestSongsAdapter extends RecyclerView.Adapter<LatestSongsAdapter.LatestSongsViewHolder> {
    ArrayList<String> imageUrls;
    ArrayList<String> titles;
    /**
     * Each entry indexes placeholderImages, so it must lie in 0–19; it is read only when the
     * matching URL is "NaN".
     */
    ArrayList<Integer> placeholderIndexes;
    ArrayList<String> singers;
    OnLatestSongClickListener listener;
    Context context;
    int[] placeholderImages={
            R.mipmap.im1,R.mipmap.im2,R.mipmap.im3,R.mipmap.im4,R.mipmap.im5,R.mipmap.im6,R.mipmap.im7,R.mipmap.im8,R.mipmap.im20,
            R.mipmap.im9,R.mipmap.im10,R.mipmap.im11,R.mipmap.im12,R.mipmap.im13,R.mipmap.im14,R.mipmap.im21,
            R.mipmap.im19,R.mipmap.im16,R.mipmap.im17,R.mipmap.im18
    };
    public LatestSongsAdapter(ArrayList<String> imageUrls, ArrayList<String> titles, ArrayList<Integer> placeholderIndexes, ArrayList<String> singers, Context context, OnLatestSongClickListener listener) {
        this.imageUrls = imageUrls;
        this.titles = titles;
        this.placeholderIndexes = placeholderIndexes;
        this.singers=singers;
        this.listener = listener;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        // The count comes from imageUrls; titles, singers and placeholderIndexes are read at the
        // same positions during binding.
        return imageUrls.size();
    }

    @Override
    public void onBindViewHolder(LatestSongsViewHolder holder, int position) {
        // "NaN" marks a song without artwork. For example, a placeholder index of 3 shows
        // R.mipmap.im4.
        if(imageUrls.get(position).equals("NaN")){
            holder.getImage().setImageResource(placeholderImages[placeholderIndexes.get(position)]);
        }else{
            Glide.with(context).load(imageUrls.get(position)).into(holder.getImage());
        }
        holder.getTitle().setText(titles.get(position));
        holder.getSinger().setText(singers.get(position));
        // The click handler is replaced on every bind, so a recycled holder reports the position
        // it was bound to most recently.
        holder.bindClick(holder,listener,position);
    }

    @Override
    public LatestSongsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.new_block_songs_latest,parent,false);
        return new LatestSongsViewHolder(view);
    }

    /**
     * Receives the tapped holder and the position captured when that holder was last bound.
     */
    public interface OnLatestSongClickListener{
        void onItemClick(LatestSongsViewHolder holder,int  position);
    }

    public static class LatestSongsViewHolder extends RecyclerView.ViewHolder{
        private ImageView image;
        private TextView title,singer;
        public LatestSongsViewHolder(View itemView) {
            super(itemView);
            image=itemView.findViewById(R.id.image);
            title=itemView.findViewById(R.id.title);
            singer=itemView.findViewById(R.id.singer);
        }
        /**
         * Position is captured in the closure at bind time. The holder argument is the same object
         * as this, passed back to the listener.
         */
        public void bindClick(LatestSongsViewHolder holder,OnLatestSongClickListener listener,int position){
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

        public TextView getSinger() {
            return singer;
        }
    }
}
