// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, not served; the
// real player is a service of the YouTube app). The player interface and its callbacks.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    void loadVideo(String videoId, int timeMillis);

    void setPlayerStyle(PlayerStyle style);

    void release();
}
