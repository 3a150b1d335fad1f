/*
 * Binds three parallel lists, image URLs, names and placeholder indexes, to circular singer cards,
 * with every list read at the same position. An entry whose URL is "NaN" shows a bundled
 * placeholder instead of a remote image. Each tap is reported to the caller's ItemClickListener
 * with the holder and the bound position.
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

public class SingerCardAdapter extends RecyclerView.Adapter<SingerCardAdapter.SingerViewHolder> {

    ArrayList<String> imageUrls,titles;
    ArrayList<Integer> placeholderIndexes;
    ItemClickListener listener;
    Context context;
    /**
     * Each value in placeholderIndexes is used as an index here, so it must lie in 0..19.
     */
    int[] imageResIds = new int[]
            {
                    R.mipmap.im1,R.mipmap.im2,R.mipmap.im3,R.mipmap.im4,R.mipmap.im5, R.mipmap.im6,R.mipmap.im7,R.mipmap.im8,R.mipmap.im20
                    ,R.mipmap.im9,R.mipmap.im10,R.mipmap.im11,R.mipmap.im12,R.mipmap.im13,R.mipmap.im14
                    ,R.mipmap.im21,R.mipmap.im19,R.mipmap.im16,R.mipmap.im17,R.mipmap.im18
            };

    public SingerCardAdapter(ArrayList<String> imageUrls, ArrayList<String> titles, ArrayList<Integer> placeholderIndexes, Context context, ItemClickListener listener)
    {
        this.imageUrls = imageUrls;
        this.titles = titles;
        this.placeholderIndexes = placeholderIndexes;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The count comes from imageUrls alone, so titles and placeholderIndexes must be at least
        // as long, or binding throws IndexOutOfBoundsException.
        return imageUrls.size();
    }

    @Override
    public void onBindViewHolder(final SingerCardAdapter.SingerViewHolder holder, final int position) {
        // placeholderIndexes is read only for "NaN" entries; other rows load their URL with Glide.
        if(imageUrls.get(position).equals("NaN"))
        {holder.getImageView().setImageResource(imageResIds[placeholderIndexes.get(position)]);
        }else{
            Glide.with(context).load(imageUrls.get(position)).into(holder.getImageView());
        }
        holder.getNameView().setText(titles.get(position));
        // The position is fixed at bind time, and the listener receives that value.
        holder.bindClick(holder, listener,position);
    }

    @Override
    public SingerCardAdapter.SingerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_block_singers_single,parent,false);
        return new SingerCardAdapter.SingerViewHolder(view);
    }

    public interface ItemClickListener
    {
        void onItemClick(SingerCardAdapter.SingerViewHolder holder, int position);
    }

    public static class SingerViewHolder extends RecyclerView.ViewHolder
    {
        private CircleImageView imageView;
        private TextView nameView;

        public SingerViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.image);
            this.nameView = view.findViewById(R.id.name);
        }

        /**
         * Each call replaces the previous listener on the item view, so a recycled holder reports
         * only its latest bound position.
         */
        public void bindClick(final SingerCardAdapter.SingerViewHolder holder, final SingerCardAdapter.ItemClickListener listener, final int position)
        {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder,position);
                }
            });
        }

        public CircleImageView getImageView(){
            return this.imageView;
        }

        public TextView getNameView() {
            return this.nameView;
        }
    }
}
