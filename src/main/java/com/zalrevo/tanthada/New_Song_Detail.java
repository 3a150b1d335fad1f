/*
 * Shows one song's details taken from the launching intent's extras: artwork, singer, and the
 * music, lyrics and film text when present. An offset listener on the app bar attaches the song
 * name to the collapsing toolbar, so it appears only once the bar is collapsed.
 */
package com.zalrevo.tanthada;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.Objects;

public class New_Song_Detail extends AppCompatActivity {

    /**
     * Kept as a field because the offset listener reads "Name" from it on every scroll.
     */
    Bundle extras ;
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_song_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    extras=getIntent().getExtras();
      // An empty "image" extra means a bundled drawable whose resource id arrives as
      // "imageOffline"; any other value is a URL that Glide loads.
      if( extras.getString("image").equals("")){
          ((ImageView)findViewById(R.id.image)).setImageResource(extras.getInt("imageOffline"));
      }else{
          Glide.with(New_Song_Detail.this).load(extras.getString("image")).into(((ImageView)findViewById(R.id.image)));
      }
        ((TextView)findViewById(R.id.singer)).setText(extras.getString("Singer"));
        // Empty values are skipped, so these views keep the text their layout gives them.
        if (!extras.getString("Music").equals(""))
        ((TextView)findViewById(R.id.music)).setText(extras.getString("Music"));
        if (!extras.getString("Lyric").equals(""))
        ((TextView)findViewById(R.id.lyrics)).setText(extras.getString("Lyric"));
        if (!extras.getString("Film").equals(""))
        ((TextView)findViewById(R.id.film_album)).setText(extras.getString("Film"));
        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 when expanded down to minus the scroll range. For
                // example, with a range of 300, an offset of -300 sums to 0 and shows the title,
                // while -299 shows the blank " ".
                String title = extras.getString("Name");
                // show the song name only while the toolbar is fully collapsed
                if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(title);
                } else {
                    collapsingToolbarLayout.setTitle(" ");
                }
            }
        });


    }
}
