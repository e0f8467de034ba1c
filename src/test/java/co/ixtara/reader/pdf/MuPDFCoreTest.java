/*
 * Builds a three-page PDF with PdfBox in a temp file, then opens it with MuPDFCore to check the
 * page count and the bitmap drawn for the last page. The pixel checks rely on the page being
 * scaled to fit the requested box and drawn on white, with a black square and dark title text.
 */
package co.ixtara.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** MuPDFCore opens a PDF, counts its pages and draws a page's own content, text included. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MuPDFCoreTest {
    @Test
    public void countsPagesAndDrawsAPage() throws Exception {
        File file = File.createTempFile("three", ".pdf");
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                // Each page has a title and a black square, further right on each page.
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 36);
                    content.newLineAtOffset(72, 700);
                    content.showText("Page " + (i + 1));
                    content.endText();
                    // On page i the square spans x 100 + 100i to 300 + 100i in points and y 300 to
                    // 500 measured from the bottom. On page index 2 that is x 300 to 500.
                    content.addRect(100 + 100 * i, 300, 200, 200);
                    content.fill();
                }
            }
            pdf.save(file);
        }

        MuPDFCore core = new MuPDFCore(file.getPath());
        assertEquals(3, core.countPages());
        // countPages and getPageCount must agree.
        assertEquals(3, core.getPageCount());

        // A letter page (612 x 792 points) fitted in 306 x 1000 is drawn at half size.
        Bitmap bitmap = core.drawPage(2, 306, 1000);
        assertEquals(306, bitmap.getWidth());
        // The scale is min(306 / 612, 1000 / 792) = 0.5, so the height is 792 × 0.5 = 396.
        assertEquals(396, bitmap.getHeight());
        assertEquals(Color.WHITE, bitmap.getPixel(20, 20));
        // At half size, page index 2's square spans x 150 to 250. Its y range flips from the
        // bottom to 396 − 250 to 396 − 150, which is 146 to 246. So (200, 200) falls inside the
        // square and (100, 200) falls to its left.
        assertEquals(Color.BLACK, bitmap.getPixel(200, 200));
        assertNotEquals(Color.BLACK, bitmap.getPixel(100, 200));
        int inked = 0;
        // The title's baseline at 700 pt sits (792 − 700) × 0.5 = 46 px from the top, and the text
        // starts at x 36. Pixels with red below 128 in this box count as ink.
        for (int y = 25; y < 55; y++)
            for (int x = 30; x < 150; x++)
                if (Color.red(bitmap.getPixel(x, y)) < 128) inked++;
        assertTrue("the title is drawn", inked > 100);
    }
}
