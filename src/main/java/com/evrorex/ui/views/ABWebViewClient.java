/*
 * A WebViewClient for story pages. It decides which URLs the app handles itself, shows a localized
 * HTML page when a load fails, and remembers each story's vertical scroll position. Before each
 * URL override the current scrollY is saved under a key built from the session's current story and
 * the orientation. onPageStarted hides the view, and onPageFinished restores the saved offset,
 * animates the view and shows it again. The offsets sit in a static map shared by every instance
 * until clearOffsets empties it.
 */
package com.evrorex.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.PdfHelper;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;

import java.util.Locale;
import java.util.Map;

public class ABWebViewClient extends WebViewClient {
    /**
     * Keys are the story key plus an orientation suffix; values are scrollY in pixels.
     */
    private static CompactMap<String, Integer> storyOffset = new CompactMap<String, Integer>();
    private BaseActivity baseActivity;
    private Modules modules;
    private String storyTitle;
    /**
     * This is unboxed in interceptUrl, so it must be non-null by the time an http URL reaches that
     * check.
     */
    private Boolean shouldOverrideHttp;

    public ABWebViewClient() {
        super();
    }

    public ABWebViewClient(BaseActivity baseActivity, Modules modules, String storyTitle, Boolean shouldOverrideHttp) {
        this();

        this.baseActivity = baseActivity;
        this.modules = modules;
        this.storyTitle = storyTitle;
        this.shouldOverrideHttp = shouldOverrideHttp;
    }

    public String getContentTypeFor(String fromFile) {
        // A trailing slash is treated as a directory index and mapped to HTML.
        if (fromFile.endsWith("/")) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension("html");
        }

        int startFragment = fromFile.lastIndexOf('#');
        // With no fragment, the extension runs to the end of the string.
        if (startFragment < 0)
            startFragment = fromFile.length();
        // The extension is the text between the last dot before '#' and '#', taken only when that dot
        // lies in the last path segment: "a/b.PDF#p2" gives "pdf", while "v1.2/file" gives no extension.
        int lastDot = fromFile.lastIndexOf('.', startFragment);
        String extension = "";
        if (lastDot + 1 > fromFile.lastIndexOf('/', startFragment)) {
            extension = fromFile.substring(lastDot + 1, startFragment);
        }
        // Lowercasing with Locale.US avoids locale-specific case rules. getMimeTypeFromExtension
        // returns null for an unknown extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        Log.e("onReceivedError", description + ": " + failingUrl);

        String mimeType = "text/html";
        String encoding = "UTF-8";
        // The page shows the localized message followed by the WebView's own error description,
        // centered over a 320px-wide viewport.
        String message = "<html>"
                + "<head>"
                + "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no, width=320\">"
                + "</head>"
                + "<body>"
                + "<style>"
                + ".center{font-size:25px; text-align:center; color: white; text-shadow: black 0.1em 0.1em 0.2em; position: absolute; width: 320px; height: 50px; top: 50%; left: 50%; margin-left: -160px; margin-top: -25px;}"
                + "</style>" + "<div>" + "<div class='center'>"
                + ConfigHelper.localize("technical_difficulties_message") + ": " + description + "</div>" + "</div>"
                + "</body>" + "</html>";
        // Relative references in the error page resolve against the external storage directory.
        String baseUrl = "file://" + (IOHelper.getExternalDirectory());

        webview.loadDataWithBaseURL(baseUrl, message, mimeType, encoding, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // The scroll position is saved before every navigation, including URLs that end up not
        // intercepted, so coming back to the story restores it.
        saveOffset(ABWebViewClient.getStoryKey(), webview.getScrollY());
        return interceptUrl(webview, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (url != null && url.startsWith("file:/") && url.indexOf("?") > -1)
        {
			url = url.substring(0, url.indexOf("?"));
        }

        super.onLoadResource(view, url);
    }

    private boolean isAppInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // A NameNotFoundException is how PackageManager reports that the package is absent.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch( PackageManager.NameNotFoundException e ) {
            installed = false;
        }
        return installed;
    }

    private boolean interceptUrl(WebView webview, String url) {
        // Returning true tells WebView that the app handled the URL and WebView must not load it.
        // Returning false lets WebView load it itself.
        boolean intercepted = true;

        // Bridge URLs, in any letter case, skip every branch and stay intercepted, so they are
        // never loaded.
        if (!url.toLowerCase().startsWith("appburstbridge://")) {
            if (url.startsWith("evrorex:")) {
                JavaScriptInterface.handleEvroRexUrl(url, baseActivity, webview);
            } else if (url.startsWith("mailto:")) {
                ActionHandler.getInstance().handleAction(baseActivity, null, url);
            } else if (url.startsWith("tel:")) {
                ActionHandler.getInstance().handleAction(baseActivity, null, url);
            } else if (url.startsWith("http") && url.toLowerCase().endsWith(".mp3")) {
                ABApplication application = (ABApplication) baseActivity.getApplication();
                application.playPauseMedia(url);
            } else if (url.startsWith("http") && !shouldOverrideHttp) {
                // Track browser link clicks in analytics
                AnalyticsHelper.logEvent(baseActivity, "Browser", "Opened", url);
                intercepted = false;
            } else if (url.startsWith("ios-log")) {
                // Ignore these as they are for debugging.
            } else if(url.endsWith(".pdf")) {
                // With a native viewer the PDF is downloaded. Otherwise the URL is encoded and
                // loaded through the Google Docs embedded viewer in this same WebView.
                if (PdfHelper.getInstance().isViewerSupported()) {
                    new PdfDownloadAsyncTask(baseActivity, url, null).execute();
                } else {
                    String pdfLoadURL = "https://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(url);
                    webview.loadUrl(pdfLoadURL);
                    webview.setBackgroundColor(Color.TRANSPARENT);
                    webview.invalidate();
                }
            } else if("file:///android_asset/webkit/".equalsIgnoreCase(url)) {
                // Ignore this which is the default blank page.
            } else {
                // Track browser link clicks in analytics
                AnalyticsHelper.logEvent(baseActivity, "Browser", "Opened", url);
                // This is typically a url to an external browser.
                intercepted = false;
            }
        }

        return intercepted;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // The WebView stays hidden while loading. onPageFinished makes it visible again after
        // restoring the scroll position.
        View background = baseActivity.findViewById(R.id.background);
        webView.setVisibility(View.GONE);

        if (background != null) {
            ModuleBuilder.drawBackground(background, baseActivity);
        }

        // For web pages, a scale of 1 combined with overview mode and a wide viewport zooms out so
        // the page fits the screen width.
        if (url != null && url.toLowerCase().trim().indexOf("http") == 0) {
            webView.setInitialScale(1);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        super.onPageStarted(webView, url, favicon);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);

        // The work is posted to the UI thread because it changes view geometry, scroll and
        // visibility.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    // Shrink the bottom edge by one pixel to force the WebView to redraw.
                    try {
                        // setBottom exists only from API 11. Any Throwable is swallowed so that
                        // the scroll restore and the show still happen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            view.setBottom(view.getBottom() - 1);
                        }
                    } catch (Throwable t) {
                    }

                    // getOffset returns 0 when nothing was saved, so a story opened for the first
                    // time starts at the top.
                    if (Session.getInstance().getCurrentStory() != null) {
                        String key = ABWebViewClient.getStoryKey();
                        view.scrollTo(0, ABWebViewClient.getOffset(key));
                    }

                    animate(view);
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void animate(WebView view) {
        // DELAYED_VISIBILITY is a shared static Animation, so setting its duration here changes it
        // for every other user of that object.
        Animation anim = ABAnimations.DELAYED_VISIBILITY;
        anim.setDuration(100);
        view.startAnimation(anim);
    }

    /**
     * Builds feedId_storyId, where storyId is the data's "id" when present and the title
     * otherwise. It returns "" when there is no current story. Example: feed 7 with data id 42
     * gives "7_42". getData must not return null.
     */
    public static String getStoryKey() {
        String key = "";

        FeedStoryModel detailStory = Session.getInstance().getCurrentStory();
        if(detailStory != null) {
            String detailStoryId = detailStory.getTitle();
            Map<String, Object> detailStoryData = detailStory.getData();

            if(detailStoryData.containsKey("id"))
                detailStoryId = detailStoryData.get("id") + "";

            key = detailStory.getFeedId() + "_" + detailStoryId;
        }

        return key;
    }

    public static void saveOffset(String key, int offset) {
        // The suffix is added before the check, so the check below always passes, even for an
        // empty story key. Such offsets share one entry per orientation.
        key += "_" + ABApplication.isPortrait();

        if (key != null && key.trim().length() > 0) {
            storyOffset.put(key.trim(), offset);
        }
    }

    public static int getOffset(String key) {
        int offset = 0;
        // The same suffix as in saveOffset, so portrait and landscape keep separate offsets for a
        // story.
        key += "_" + ABApplication.isPortrait();

        // A missing or null entry leaves the offset at 0, the top of the page.
        if (storyOffset.containsKey(key) && storyOffset.get(key) != null) {
            offset = storyOffset.get(key);
        }

        return offset;
    }

    public static void clearOffsets() {
        storyOffset.clear();
    }
}
