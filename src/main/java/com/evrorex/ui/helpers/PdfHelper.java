package com.evrorex.ui.helpers;

import android.os.Build;

/**
 * Decides whether PDFs are shown in the app's own PDF view (com.github.barteksc.pdfviewer) or,
 * where that view cannot run, through the web viewer fallback.
 */
public class PdfHelper {

    /** The oldest platform the PDF view library supports. */
    private static final int MIN_VIEWER_SDK = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private static PdfHelper instance = new PdfHelper();

    private PdfHelper() {
    }

    public static PdfHelper getInstance() {
        return instance;
    }

    public boolean isViewerSupported() {
        return Build.VERSION.SDK_INT >= MIN_VIEWER_SDK;
    }
}
