// Stand-in for MuPDF's com.artifex.mupdf.fitz.Page (MuPDF is not served by Maven Central);
// it keeps only the calls this project makes and hands them on to PdfBox-Android.
package com.artifex.mupdf.fitz;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

/**
 * One page of a Document: the PdfBox document behind it and its number, from 0.
 */
public class Page {
    /**
     * Unlike MuPDF's Page, this exposes its PdfBox document and number as fields.
     */
    public final PDDocument pdf;
    public final int number;

    Page(PDDocument pdf, int number) {
        this.pdf = pdf;
        this.number = number;
    }
}
