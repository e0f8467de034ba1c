// Stand-in for MuPDF's com.artifex.mupdf.fitz.Document (MuPDF is not served by Maven Central);
// it keeps only the calls this project makes and hands them on to PdfBox-Android.
package com.artifex.mupdf.fitz;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

/**
 * An open PDF file. The file stays open, so it may be deleted once the document is open.
 */
public class Document {
    private final PDDocument pdf;

    private Document(PDDocument pdf) {
        this.pdf = pdf;
    }

    public static Document openDocument(String filename) throws IOException {
        // Opens only PDF, through PdfBox, while MuPDF also opens EPUB, XPS and image files.
        return new Document(PDDocument.load(new File(filename)));
    }

    public int countPages() {
        return pdf.getNumberOfPages();
    }

    /** Pages are numbered from 0. */
    public Page loadPage(int number) {
        return new Page(pdf, number);
    }
}
