// Stand-in for the unserved PlayPauseView library: an image view showing a play or a pause icon.
package com.ohoussein.playpause;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PlayPauseView extends ImageView {
    private boolean showingPlay;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showPlayIcon(true, false);
    }

    public void showPlayIcon(boolean showPlay, boolean animate) {
        showingPlay = showPlay;
        setImageResource(showPlay ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
    }

    public boolean isPlayIconShown() {
        return showingPlay;
    }
}
