// Stand-in for MuPDF's com.artifex.mupdf.fitz.android.AndroidDrawDevice (MuPDF is not served by
// Maven Central); it keeps only the calls this project makes and renders with PdfBox-Android.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Page;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

/**
 * Draws pages into bitmaps.
 */
public class AndroidDrawDevice {
    /**
     * Draws the page as large as fits in fitW x fitH pixels, keeping its shape.
     */
    public static Bitmap drawPageFit(Page page, int fitW, int fitH) throws IOException {
        PDRectangle box = page.pdf.getPage(page.number).getCropBox();
        // Fits the crop box before page rotation, while MuPDF fits the page's rotated bounds.
        float scale = Math.min(fitW / box.getWidth(), fitH / box.getHeight());
        return new PDFRenderer(page.pdf).renderImage(page.number, scale);
    }
}
