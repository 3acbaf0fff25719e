/*
 * Holds process-wide state for the app: the constructor registers the instance with Session, and
 * onCreate sets up crash reporting before any screen runs. One shared MediaPlayer plays both
 * streamed audio (playPauseMedia, then playMedia) and local sound files (playContextMedia, then
 * playSound). mediaUrl records which stream is loaded, and onCompletionListener is the one
 * listener told about every play, pause and stop through updateMediaStatus. Static helpers report
 * orientation, the physical screen diagonal and per-module paddings, and hold the main activity,
 * the interstitial flag and a requested link for other classes.
 */
package com.evrorex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.VivoxHelper;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ABApplication extends MultiDexApplication {

    /**
     * Set by ABActivity.onResume for every activity except the auth one, and read by
     * updateApplicationOrientationStatus to restart ads on the current screen.
     */
    private static ABActivity mainActivity = null;
    private static boolean showInterstitial = true;
    private static String requestedLink = "";
    /**
     * Padding cache keyed by module id; nothing removes entries, so a module's padding is computed
     * once per process.
     */
    private static CompactMap<Integer, Point> paddings = new CompactMap<Integer, Point>();
    /**
     * Kept apart from the player so playMedia can register it again after playSound has put its
     * own completion listener on the player, and so updateMediaStatus can call it directly as a
     * status callback.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = null;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * null before any stream, "" after stopMedia or playSound, otherwise the stream URL whose
     * source finished preparing.
     */
    private String mediaUrl = null;
    /**
     * Starts as UNDEFINED so the first orientation check always counts as a change.
     */
    private static int currentOrientation = Configuration.ORIENTATION_UNDEFINED;
    private static boolean updateAdOrientation = true;

    public ABApplication() {
        super();
        // Registering in the constructor makes this context available through Session before
        // onCreate or any activity runs.
        Session.getInstance().setApplicationContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The revision string is attached to every crash report under the key "Revision".
        String svn = getApplicationContext().getResources().getString(R.string.svn_revision);
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics(),  new Answers())
                .debuggable(true)
                .build();
        Fabric.with(fabric);
        Crashlytics.setString("Revision", svn);
        VivoxHelper.getInstance().quit();
        initApp();

    }

    public void onLowMemory() {
        super.onLowMemory();
        Log.e("evrorex", "Low memory.");
        NotificationHelper.shortToast(ConfigHelper.localize("critical_error_message"));
        // The process is killed right after the message, so the app starts fresh on next launch
        // instead of running on with little memory.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void initApp() {

    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load when app code first runs.
        MultiDex.install(this);
    }


    public void onStop() {
        VivoxHelper.getInstance().quit();
    }


    private void playMedia(String url) {
        // Null or blank URLs are ignored. A new URL stops and resets the player before the new
        // source is set. The URL is kept only once its source is prepared, so a failed or
        // unfinished setup is loaded again on the next tap.
        if (mediaUrl != url && url != null && url.trim().length() > 0) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset returns the player to its idle state, which setDataSource requires when a
            // source was loaded before.
            mediaPlayer.reset();

            try {
                mediaPlayer.setLooping(false);

                mediaPlayer.setDataSource(url);
                // a context sound may have replaced the registered listener
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepareAsync returns at once; playback starts only in onPrepared below, and the
                // toast tells the user a stream is loading.
                mediaPlayer.prepareAsync();
                NotificationHelper.shortToast("Buffering...");
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mp) {
                        mediaUrl = url;
                        mediaPlayer.start();
                        NotificationHelper.shortToast("Playing audio...");
                        updateMediaStatus();
                    }
                });
            } catch (Exception e) {
                NotificationHelper.shortToast("Audio playback failed. Please try again later.");
            }
        }
    }

    private void playSound(String filename) {
        final File file = new File(filename);
        // A missing file or a blank name leaves the current playback untouched.
        if (!file.exists() || filename == null || filename.trim().length() == 0) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        // the player no longer holds the streamed media
        mediaUrl = "";

        try {
            mediaPlayer.setLooping(false);
            final FileInputStream fis = new FileInputStream(file);
            // The stream stays open while the sound plays and is closed by the completion listener
            // set in onPrepared.
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

                }
            });

            // On preparation this replaces any listener set through addMediaPlaybackListener, so
            // the stream can be closed when the sound ends; playMedia sets that listener again.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    // close the file stream once playback has finished
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                fis.close();
                            } catch (IOException e) {}
                        }
                    });
                mediaPlayer.start();
            }
        });
            // Full volume on both channels, whatever an earlier stream used.
            mediaPlayer.setVolume(1.f,1.f);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                Log.e("playSound", e.getMessage());
            }
        }
    }

    /**
     * Passing null clears both the field and the player's listener; removeMediaPlaybackListener
     * relies on this.
     */
    public void addMediaPlaybackListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void removeMediaPlaybackListener(MediaPlayer.OnCompletionListener listener) {
        // Only the listener still registered is removed; another screen may have registered its own.
        if (listener != null && onCompletionListener == listener) {
            addMediaPlaybackListener(null);
        }
    }

    public void pauseMedia() {
        // Pausing when nothing plays does nothing and sends no status update.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updateMediaStatus();
        }
    }

    /**
     * After release the player cannot be used again, so releaseMedia should only run when no more
     * audio is needed.
     */
    public void releaseMedia() {
        stopMedia();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * The listener's onCompletion is called after each state change, not only when a track ends,
     * so it works as a generic status callback; any error it or the settings write throws is
     * logged and ignored.
     */
    public void updateMediaStatus() {
        if (onCompletionListener != null) {
            try {
                onCompletionListener.onCompletion(mediaPlayer);
                updateSleepFunction(isMediaPlaying());
            } catch (Throwable t) {
                Log.e("updateMediaStatus",t.getMessage());
            }
        }
    }

    /**
     * Writes the system Wi-Fi sleep policy: NEVER while audio plays, so a stream can keep its
     * connection with the screen off, DEFAULT otherwise. Settings.System.putInt throws a
     * SecurityException without permission to write settings; updateMediaStatus catches that.
     */
    public void updateSleepFunction(boolean shouldStayAlive) {
        if (shouldStayAlive) {
            Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                    Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        } else {
            Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                    Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        }
    }

    public void playPauseMedia(String url) {
        // URLs are compared ignoring case. A different URL starts playback, and the same URL
        // toggles pause and resume. After stopMedia or a context sound sets mediaUrl to "", any
        // non-blank URL counts as new.
        if (url != null && url.trim().length() > 0 && !url.equalsIgnoreCase(mediaUrl)) {
            playMedia(url);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updateMediaStatus();
        } else if (mediaUrl != null && mediaUrl.trim().length() > 0) {
            mediaPlayer.start();
            updateMediaStatus();
        }
    }

    public void playContextMedia(String name) {
        // Only the PS2 app plays context sounds; a name such as "click" is resolved as
        // "audio/click.wav", and a null location means no such sound is available.
        if (Session.getInstance().isPs2App()) {
            String location = ImageStatic.getInstance().getStaticWave("audio/" + name + ".wav");
            if (location != null) {
                playSound(location);
            }
        }
    }

    public void stopMedia() {
        // Clearing mediaUrl first makes the next playPauseMedia with any URL load the stream again
        // rather than resume.
        mediaUrl = "";
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        updateMediaStatus();
    }

    public boolean isMediaPlaying() {
        return mediaPlayer.isPlaying();
    }


    public void onTerminate() {
        mediaPlayer.stop();
        mediaPlayer.release();
        // Setting the field to null after release marks the player as gone for the end of the
        // process.
        mediaPlayer = null;
        VivoxHelper.getInstance().quit();
        super.onTerminate();
    }

    public static ABActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(ABActivity mainActivity) {
        ABApplication.mainActivity = mainActivity;
    }

    /**
     * Time of the last log call; it starts at 0, so the first call reports seconds since the
     * epoch.
     */
    static long millis = 0L;

    static double screenSize = 0d;

    public static void log(String message) {
        // Integer division truncates, so 2999 ms is logged as 2 sec.
        long timeTaken = ((System.currentTimeMillis() - millis) / 1000L);
        Log.d("timing", "Timing... " + message + ": " + timeTaken + " sec");
        millis = System.currentTimeMillis();
    }

    public static boolean isShowInterstitial() {
        return showInterstitial;
    }

    public static void setShowInterstitial(boolean showInterstitial) {
        ABApplication.showInterstitial = showInterstitial;
    }

    /**
     * The new orientation is recorded even when no main activity is set; ads restart only when one
     * is, so they are rebuilt for the new layout.
     */
    public static void updateApplicationOrientationStatus() {
        if (currentOrientation != Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation) {
            currentOrientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
            if (ABApplication.getMainActivity() != null) {
                AdHelper.stopAds();
                AdHelper.startAds(ABApplication.getMainActivity());
            }
        }
    }

    public static boolean isPortrait() {
        if(Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLandscape() {
        if(Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A measured diagonal is cached after the first call, in inches from pixels over dots per
     * inch. Example: 1080x1920 at 420 dpi gives sqrt(2.571² + 4.571²) ≈ 5.25. On error 5 is used
     * and cached as well.
     */
    public static double getScreenSize() {
        if (screenSize > 0) {
            return screenSize;
        }

        screenSize = 0d;
        try {
            DisplayMetrics dm = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics();
            screenSize = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi,2) + Math.pow(dm.heightPixels/dm.ydpi,2));
        } catch (Throwable t) {
            // error getting screen size.
            screenSize = 5;
        }
        return screenSize;
    }

    /**
     * Returns left padding in x and right padding in y. A null module gets (0,0) and is not
     * cached.
     */
    public static Point getPaddings(Modules module ) {

        if (module == null) {
            return new Point(0,0);
        }
        if (paddings.containsKey(module.getModuleId())) {
            return paddings.get(module.getModuleId());
        }
        int leftPadding = ConvertHelper.stringToInt((String) module.getGenericDictionary().get("leftPadding"), 0);
        int rightPadding = ConvertHelper.stringToInt((String) module.getGenericDictionary().get("rightPadding"), 0);
        // Only when the module sets neither side do the app-wide settings apply; a module setting
        // just one side keeps 0 for the other.
        if (leftPadding == 0 && rightPadding == 0) {
            leftPadding = ConvertHelper.stringToInt(Session.getInstance().getConfig().getSettings().getGenericDictionary().get("leftPadding") + "", 0);
            rightPadding = ConvertHelper.stringToInt(Session.getInstance().getConfig().getSettings().getGenericDictionary().get("rightPadding") + "", 0);

        }
        Point padding = new Point(leftPadding,rightPadding);
        paddings.put(module.getModuleId(),padding);
        return padding;

    }

    public static String getRequestedLink() {
        return requestedLink;
    }

    public static void setRequestedLink(String requestedLink) {
        ABApplication.requestedLink = requestedLink;
    }
}
