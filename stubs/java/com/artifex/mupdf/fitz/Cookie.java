// Stand-in for MuPDF's com.artifex.mupdf.fitz.Cookie (MuPDF is not served by Maven Central);
// it keeps only the calls this project makes.
package com.artifex.mupdf.fitz;

/**
 * Lets a running job be told to stop. The stand-in holds no native memory, so destroy has nothing
 * to free.
 */
public class Cookie {
    private volatile boolean aborted;

    public void abort() {
        // Unlike MuPDF, nothing reads this flag, so aborting stops no running job.
        aborted = true;
    }

    public void destroy() {
    }
}
