// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, not served; the
// real fragment binds to the YouTube app's player service). Initialization is answered when the
// fragment's view is created: a blank developer key fails with DEVELOPER_KEY_INVALID, otherwise the
// listener gets a player (restored when the fragment comes back from saved state). The player has no
// video service to stream from: it keeps the loaded video id, start time and style and shows them.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String developerKey;
    private YouTubePlayer.OnInitializedListener listener;
    private TextView playerView;
    private Player player;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.listener = listener;
        if (playerView != null) {
            answer(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new TextView(inflater.getContext());
        playerView.setGravity(Gravity.CENTER);
        playerView.setBackgroundColor(0xff000000);
        playerView.setTextColor(0xffffffff);
        if (listener != null) {
            answer(savedInstanceState != null);
        }
        return playerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            player.release();
        }
        playerView = null;
    }

    private void answer(boolean restored) {
        if (developerKey == null || developerKey.trim().isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        player = new Player();
        listener.onInitializationSuccess(this, player, restored);
    }

    private class Player implements YouTubePlayer {
        private String videoId;
        private int startMillis;
        private PlayerStyle style = PlayerStyle.DEFAULT;
        private boolean released;

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
            this.videoId = videoId;
            this.startMillis = timeMillis;
            show();
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
            this.style = style;
            show();
        }

        @Override
        public void release() {
            released = true;
        }

        private void show() {
            if (playerView != null && videoId != null) {
                playerView.setText("YouTube " + videoId + " @ " + startMillis + " ms (" + style.name().toLowerCase() + ")");
            }
        }
    }
}
