// Stand-in for com.github.barteksc:android-pdf-viewer (its listener interface): told why the PDF
// view could not load a document.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
