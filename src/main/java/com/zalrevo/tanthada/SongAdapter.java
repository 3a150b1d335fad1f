/*
 * Binds each Song of a shared list to a row that shows its artwork, title and singer.
 * onCreateViewHolder inflates the row, and SongViewHolder looks up its three views once.
 * onBindViewHolder then fills them for a position and wires the row's tap to the
 * OnSongClickListener. The item count is read from the list each time, so the adapter follows
 * whatever the caller has put in the list.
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

/**
 * Song rows over a list of Song, kept by reference: a caller that changes the list notifies the
 * adapter itself.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    ArrayList<Song> songs;
    Context context;
    OnSongClickListener listener;

    public SongAdapter(ArrayList<Song> songs, Context context, OnSongClickListener listener) {
        this.songs = songs;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count is not cached; an empty list gives zero rows.
        return songs.size();
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        // getImage() must not be null, because both checks below call methods on it and a null
        // would throw here.
        Song song = songs.get(position);
        // "NaN" or an empty URL marks a song without artwork; its bundled image is shown instead.
        if (song.getImage().equals("NaN") || song.getImage().isEmpty()) {
            holder.image.setImageResource(song.getOfflineImage());
        } else {
            // Glide loads the URL off the main thread and puts the picture into the view when it
            // arrives, so the row first appears with whatever the view already showed.
            Glide.with(context).load(song.getImage()).into(holder.image);
        }
        holder.title.setText(song.getTitle());
        holder.singer.setText(song.getSinger());
        // The lambda captures the position this bind was made for, not a value read at tap time,
        // and hands the listener the holder together with that position.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, position));
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; parent is
        // passed only so that the layout's parameters are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_block_songs_latest, parent, false);
        return new SongViewHolder(view);
    }

    public interface OnSongClickListener {
        void onItemClick(SongViewHolder holder, int position);
    }

    /**
     * Holds the three views found once per row, so rebinding a recycled row does no further view
     * lookups.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title, singer;

        public SongViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            singer = itemView.findViewById(R.id.singer);
        }
    }
}
