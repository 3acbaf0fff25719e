/*
 * Plays a single YouTube video inside a fragment. newInstance stores the video id in the arguments
 * under "url" and starts player initialization right away; on success the player loads that video,
 * unless its state was restored. When initialization fails, the library's recovery dialog is shown
 * on the main activity, at most one at a time through a static dialog shared by all instances;
 * errors that cannot be recovered become a short toast. The player obtained on success is released
 * when the fragment is destroyed.
 */
package com.evrorex.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.evrorex.ui.ABApplication;
import com.evrorex.ui.helpers.NotificationHelper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class YTPlayerFragment extends YouTubePlayerSupportFragment {
    /**
     * Static, so that a second fragment failing while the first dialog is still showing does not
     * stack another dialog on top.
     */
    private static Dialog errorDialog = null;

    public static YTPlayerFragment newInstance(String videoId) {
        YTPlayerFragment ytFragment = new YTPlayerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", videoId);
        ytFragment.setArguments(bundle);

        // init runs after setArguments because the success callback reads "url" from the
        // arguments.
        ytFragment.init();

        return ytFragment;
    }

    private String currentVideoId = "";
    private YouTubePlayer activePlayer;
    
    @Override
    public void onDestroy(){
      super.onDestroy();

      if(activePlayer != null){
        activePlayer.release();
      }
      // The shared dialog holds the activity it was shown on, so it is let go with the player.
      errorDialog = null;
    }

    private void init() {
        initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                activePlayer = player;
                activePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                // A restored player already carries its video, so loading only on a fresh start
                // avoids restarting playback at position 0.
                if (!wasRestored) {
                    activePlayer.loadVideo(YTPlayerFragment.this.getArguments().getString("url"), 0);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
                if (errorReason.isUserRecoverableError()) {
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        errorDialog = errorReason.getErrorDialog(ABApplication.getMainActivity(), 1);
                        errorDialog.show();
                    }
                } else {
                    String errorMessage = errorReason.toString();
                    NotificationHelper.shortToast(errorMessage);
                }
            }
        });
    }
}
