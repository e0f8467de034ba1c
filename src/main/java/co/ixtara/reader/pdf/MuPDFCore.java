/*
 * Opens the file with MuPDF once, in the constructor, and keeps the Document for later use. Each
 * drawPage call loads the page again.
 */
package co.ixtara.reader.pdf;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

import java.io.IOException;

/**
 * An open PDF file: its page count and its pages drawn as bitmaps. Pages are numbered from 0 in
 * file order.
 */
public class MuPDFCore {
    private final Document mDocument;
    private final int mPageCount;

    public MuPDFCore(String path) throws IOException {
        mDocument = Document.openDocument(path);
        // The count is read once here. countPages asks the document again, so both give the same
        // number for a file that does not change.
        mPageCount = mDocument.countPages();
    }

    /** Asks the document for its page count. */
    public int countPages() {
        return mDocument.countPages();
    }

    /** The page count read when the file was opened. */
    public int getPageCount() {
        return mPageCount;
    }

    /** Draws the page as large as fits in width x height pixels, keeping its shape. */
    public Bitmap drawPage(int page, int width, int height) throws IOException {
        return AndroidDrawDevice.drawPageFit(mDocument.loadPage(page), width, height);
    }
}
