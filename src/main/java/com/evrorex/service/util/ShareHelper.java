package com.evrorex.service.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

import java.io.File;

/**
 * Shares the current story (title and link) through the apps that take text, sends a document as
 * a mail attachment, and keeps downloaded documents in the app's cache, where the FileProvider
 * (authority &lt;package&gt;.fileprovider, res/xml/file_paths) hands them to other apps.
 */
public class ShareHelper {

    private static final String DOWNLOAD_DIR = "downloads";
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";
    /** A downloaded document older than this is fetched again. */
    private static final long MAX_DOWNLOAD_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    /** What the last share was about, for the Completed/Cancelled events of its result. */
    private static String lastSharedTitle = "";

    private final BaseActivity baseActivity;
    private final Modules module;

    /**
     * The flag is false at every call site; this app has no other share mode.
     */
    public ShareHelper(BaseActivity baseActivity, Modules module, boolean flag) {
        this.baseActivity = baseActivity;
        this.module = module;
    }

    /**
     * Offers the current story (else the module) as text: title and link. The chooser's result comes
     * back to BaseActivity with request code 102.
     */
    public void doShare() {
        FeedStoryModel story = Session.getInstance().getCurrentStory();
        String title = story != null && !ConvertHelper.isEmpty(story.getTitle()) ? story.getTitle() : getModuleTitle(module);
        String link = story != null && !ConvertHelper.isEmpty(story.getDetailWebUrl()) ? story.getDetailWebUrl()
                : (module != null ? module.getFeedUrl() : null);

        StringBuilder text = new StringBuilder(title);
        if (!ConvertHelper.isEmpty(link) && link.startsWith("http")) {
            text.append("\n").append(link);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        lastSharedTitle = title;
        AnalyticsHelper.logEvent(baseActivity, "Share", "Initiated", title);
        baseActivity.startActivityForResult(Intent.createChooser(intent, ConfigHelper.localize("send_using_message")),
                BaseActivity.IntentRequestCode.ShareArticle);
    }

    /**
     * Downloads the story's document (its detail web URL, else the module's feed URL) and offers it
     * as a mail attachment with the story's title as subject.
     */
    public void doShareAttachment(BaseActivity activity, Modules module, FeedStoryModel story, String extension) {
        // a PDF module mails its own document, not the story viewed last
        if (module != null && SLModuleType.pdfviewer.toString().equalsIgnoreCase(module.getModuleType())) {
            story = null;
        }
        String url = story != null && !ConvertHelper.isEmpty(story.getDetailWebUrl()) ? story.getDetailWebUrl()
                : (module != null ? module.getFeedUrl() : null);
        if (ConvertHelper.isEmpty(url)) {
            NotificationHelper.shortToast(ConfigHelper.localize("technical_difficulties_message"));
            return;
        }
        String subject = story != null && !ConvertHelper.isEmpty(story.getTitle()) ? story.getTitle() : getModuleTitle(module);
        new ShareFileAsyncTask(activity, url, extension, subject).execute();
    }

    /**
     * Where the document at url is kept: a file named after the URL's MD5 hash in the cache's
     * downloads folder, so the same URL always gives the same path.
     */
    public static String getDownloadedPath(Context context, String url, String extension) {
        File dir = new File(context.getCacheDir(), DOWNLOAD_DIR);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, IOHelper.md5(url) + (extension == null ? "" : extension)).getAbsolutePath();
    }

    /**
     * True for a non-empty file downloaded less than a day ago.
     */
    public static boolean fileExistsAndCurrent(String path) {
        if (ConvertHelper.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0
                && System.currentTimeMillis() - file.lastModified() < MAX_DOWNLOAD_AGE_MILLIS;
    }

    /**
     * The content Uri, through the app's FileProvider, of the document downloaded from url.
     */
    public static Uri getFileProviderPath(BaseActivity activity, String url, String extension) {
        File file = new File(getDownloadedPath(activity, url, extension));
        return FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_SUFFIX, file);
    }

    public static void intentCompleted(BaseActivity activity) {
        AnalyticsHelper.logEvent(activity, "Share", "Completed", lastSharedTitle);
    }

    public static void intentCancelled(BaseActivity activity) {
        AnalyticsHelper.logEvent(activity, "Share", "Cancelled", lastSharedTitle);
    }

    private static String getModuleTitle(Modules module) {
        return module != null && module.getTabTitle() != null ? module.getTabTitle() : "";
    }
}
