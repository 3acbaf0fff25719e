// Stand-in for com.github.barteksc:android-pdf-viewer (its listener interface): told the page count
// once the PDF view has loaded a document.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
