/*
 * Builds the profile screen from stored preferences and connects it to other screens. The name
 * and, when one is set, the profile picture come from AppPreferences, and each button starts an
 * activity, a web view intent or a share chooser. The downloaded-songs and offline-songs screens
 * both use request code 110, and onActivityResult turns the JSON song list they return into the
 * dashboard's playlist and starts playback at the returned index. The remaining buttons start
 * activities without waiting for a result.
 */
package com.zalrevo.tanthada;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    View rootView;
    AppPreferences session;
    New_Dashboard dashboard;
    /**
     * Same twenty placeholders in the same order as the album and artist lists, so a given cycle
     * index picks the same drawable in all three.
     */
    int[] placeholderImages = {
            R.mipmap.im1,
            R.mipmap.im2,
            R.mipmap.im3,
            R.mipmap.im4,
            R.mipmap.im5,
            R.mipmap.im6,
            R.mipmap.im7,
            R.mipmap.im8,
            R.mipmap.im20,
            R.mipmap.im9,
            R.mipmap.im10,
            R.mipmap.im11,
            R.mipmap.im12,
            R.mipmap.im13,
            R.mipmap.im14,
            R.mipmap.im21,
            R.mipmap.im19,
            R.mipmap.im16,
            R.mipmap.im17,
            R.mipmap.im18
    };

    /**
     * Request code 110 comes from both the downloaded and the offline screens, so their results
     * are handled identically. A null result intent or bad JSON is caught and printed, leaving the
     * current playlist in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 110) {
            try {
                Bundle extras = data.getExtras();

                final ArrayList<Song> playList = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(extras.getString("data"));
                    // Placeholder images are cycled, starting at the sixth one
                    int imageIndex = 5;

                    // With 20 images, song 0 gets image 5, song 14 gets image 19 and song 15 wraps
                    // to image 0.
                    for (int i = 0; i < array.length(); i++) {

                        if (imageIndex == placeholderImages.length) {
                            imageIndex = 0;
                        }

                        JSONObject object = array.getJSONObject(i);
                        // The last argument is always an empty string here and othersinger is
                        // never read, so entries from these screens need not contain that key.
                        Song song = new Song(
                                object.getString("title"),
                                object.getString("singer"),
                                object.getString("songUrl"),
                                object.getString("image"),
                                object.getString("music"),
                                object.getString("lyrics"),
                                object.getString("album"),
                                object.getString("id"),
                                placeholderImages[imageIndex],
                                object.getBoolean("isDownload"),
                                object.getInt("count"),
                                object.getInt("slno"),
                                ""
                        );
                        playList.add(song);

                        imageIndex++;
                    }

                    // Set before playSongAt so the index refers to this list; an absent index
                    // reads as 0 and starts the first song.
                    dashboard.setPlaylist(playList);

                    dashboard.playSongAt(extras.getInt("index"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_me, container, false);

        // Preferences are read each time the view is created, so a changed name or picture shows
        // the next time the view is built.
        session = new AppPreferences(getActivity());

        dashboard = (New_Dashboard) getActivity();

        ((TextView) rootView.findViewById(R.id.personName)).setText(session.getUserName());
        // The value noimage marks a user without a picture, and the layout's own image is kept
        // then. getUserImage must not return null, or equals throws.
        if (!session.getUserImage().equals("noimage")) {
            Glide.with(getActivity()).load(session.getUserImage()).into(((CircleImageView) rootView.findViewById(R.id.profile_image))
            );
        }


        // Opened for a result so that a song chosen on this screen comes back to onActivityResult
        // under code 110.
        rootView.findViewById(R.id.download).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), New_Downloaded_song.class);
            startActivityForResult(intent, 110);
        });


        rootView.findViewById(R.id.offline).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), New_Offline_song.class);
            startActivityForResult(intent, 110);
        });


        // No result is expected from the about screen, so a plain startActivity is used.
        rootView.findViewById(R.id.about).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), New_About_us.class);
            startActivity(intent);
        });

        rootView.findViewById(R.id.privacy_policy).setOnClickListener(v -> {
            // The policy page opens in whichever installed app handles web links.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://songbook.example/privacypolicy.html"));
            startActivity(intent);
        });

        rootView.findViewById(R.id.rateUs).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalrevo.tanthada"));
            startActivity(intent);
        });

        // Sends the share text through a chooser, so the user picks the target app each time even
        // if a default is set.
        rootView.findViewById(R.id.share).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Songbook App");
            intent.putExtra(Intent.EXTRA_TEXT, "https://songbookapp.example/androidApp");
            startActivity(Intent.createChooser(intent, "Songbook"));
        });

        rootView.findViewById(R.id.like_facebook).setOnClickListener(v -> {
            String url = "https://www.facebook.com/examplepage/";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        });


        return rootView;
    }
}
