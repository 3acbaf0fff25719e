// Stand-in for com.github.barteksc:android-pdf-viewer's PDFView. The real view renders pages through
// the native pdfium library, which cannot load on the JVM host. This plain view keeps the file it is
// given, checks that it is a PDF, counts its pages from the document's page objects and calls the
// load-complete or error listener as the real view does; it draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGE_COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private File file;
    private int pageCount;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The number of pages of the document last loaded, 0 before a load succeeds. */
    public int getPageCount() {
        return pageCount;
    }

    private void load(File documentFile, OnLoadCompleteListener onLoad, OnErrorListener onError) {
        file = documentFile;
        pageCount = 0;
        try {
            String text = read(documentFile);
            if (!text.startsWith("%PDF-")) {
                throw new IOException("not a PDF file: " + documentFile);
            }
            int pages = 0;
            Matcher objects = PAGE_OBJECT.matcher(text);
            while (objects.find()) {
                pages++;
            }
            if (pages == 0) {
                // page objects packed in compressed streams: take the page tree's count
                Matcher counts = PAGE_COUNT.matcher(text);
                while (counts.find()) {
                    pages = Math.max(pages, Integer.parseInt(counts.group(1)));
                }
            }
            if (pages == 0) {
                throw new IOException("no pages in " + documentFile);
            }
            pageCount = pages;
        } catch (IOException | RuntimeException e) {
            if (onError != null) {
                onError.onError(e);
            }
            return;
        }
        if (onLoad != null) {
            onLoad.loadComplete(pageCount);
        }
    }

    private static String read(File documentFile) throws IOException {
        try (InputStream in = new FileInputStream(documentFile)) {
            byte[] bytes = new byte[(int) documentFile.length()];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
            return new String(bytes, 0, off, StandardCharsets.ISO_8859_1);
        }
    }

    public class Configurator {
        private final File documentFile;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(File documentFile) {
            this.documentFile = documentFile;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public void load() {
            PDFView.this.load(documentFile, onLoadCompleteListener, onErrorListener);
        }
    }
}
