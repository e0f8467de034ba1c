/*
 * Test builder that collects zip entries in insertion order and writes them as one .ixtara file.
 * plain stores UTF-8 text as it is, encrypted deflates and then RC4-encrypts with SAMPLE_KEY, and
 * stored takes raw bytes. All three return this so calls chain, and write produces the file at the
 * end. twoChapters uses them to build a full sample book whose index JSON and span offsets are
 * computed from the same strings it encrypts.
 */
package co.ixtara.reader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Builds small .ixtara books as BookManager reads them: a zip whose protected entries are RC4(deflate(text)). */
public final class TestBooks {
    /** The key samples are written with. */
    public static final byte[] SAMPLE_KEY = new byte[16];

    /** Marks the end of a sample's text (EpubFragment looks for it). */
    public static final String SAMPLE_END = "نهاية عينة الكتاب";
    /**
     * Entry name of chapter 1's image, also used as the image span's value.
     */
    public static final String IMAGE = "Images/picture.png";
    /** A 64x48 blue PNG. */
    private static final byte[] PICTURE = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAwCAIAAAAuKetIAAAAQ0lEQVR42u3PQQkAAAgEsCthRHsazQp+hcEKLNXzWgQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQErhb7WLjTcfrLcAAAAABJRU5ErkJggg==");

    /**
     * Insertion-ordered, so the zip lists entries in the order they were added; adding a name
     * twice replaces its bytes but keeps its first position.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    /**
     * A two-chapter book in the given language: chapter 1 holds a bold title, an image over its
     * placeholder character, a link to chapter 2's "part2" id and a web link; chapter 2 ends with
     * the sample's end marker. Index entries: info, toc (with chapter 1's page count), pages (a
     * printed page every 400 characters) and locations.
     */
    public static TestBooks twoChapters(String language) {
        // Any language other than "ar" gets the English texts.
        boolean ar = language.equals("ar");
        String sentence = ar ? "كان أهل المدينة يقرؤون الكتب في المساء ويتحدثون عما قرؤوه في الصباح. "
                : "The people of the town read books in the evening and talked about them in the morning. ";
        String title1 = ar ? "الفصل الأول" : "Chapter one";
        String title2 = ar ? "الفصل الثاني" : "Chapter two";
        String link = ar ? "اذهب إلى الفصل الثاني" : "go to chapter two";
        String web = ar ? "الموقع" : "website";
        StringBuilder c1 = new StringBuilder(title1).append("\n\n\uFFFC\n").append(link).append(' ').append(web).append("\n");
        // In English the title is 11 chars, followed by two newlines, the placeholder at 13 and a
        // newline, so the link starts at 15 and the web word at 33.
        int linkStart = c1.indexOf(link);
        int webStart = c1.indexOf(web);
        for (int i = 0; i < 24; i++) c1.append(sentence);
        c1.append('\n');
        StringBuilder c2 = new StringBuilder(title2).append("\n\n");
        for (int i = 0; i < 16; i++) c2.append(sentence);
        // A book-wide offset: in English c1 is 2130 chars and c2's body is 1405, so part2 is 3535,
        // just before the newline that precedes the end marker.
        int part2 = c1.length() + c2.length();
        c2.append("\n").append(SAMPLE_END).append('\n');
        int length = c1.length() + c2.length();
        StringBuilder pages = new StringBuilder("[");
        // Page ends are 400, 800 and so on while below the length, and the length itself ends the
        // last page.
        for (int end = 400; end < length; end += 400) pages.append(end).append(',');
        pages.append(length).append(']');
        // Skips title1 and the two newlines to land on the placeholder.
        int imageAt = title1.length() + 2;
        // The JSON is built by concatenation without escaping, so titles and the language must
        // hold no quote or backslash; chapter 1's pages is c1.length() / 400, which is 5 for the
        // English 2130 chars.
        return new TestBooks()
                .info("{\"type\":\"epub\",\"language\":\"" + language + "\",\"chapters\":2,\"length\":" + length + ",\"isSample\":true}")
                .plain("Index/toc.json", "[{\"title\":\"" + title1 + "\",\"offset\":0,\"length\":" + c1.length() + ",\"pages\":" + c1.length() / 400
                        + "},{\"title\":\"" + title2 + "\",\"offset\":" + c1.length() + ",\"length\":" + c2.length() + "}]")
                .plain("Index/pages.json", pages.toString())
                .plain("Index/locations.json", "{\"chapter-002.html#part2\":" + part2 + "}")
                .encrypted("Text/chapter-001.html", c1.toString())
                .plain("Text/chapter-001.html.spans", "[{\"start\":0,\"end\":" + title1.length() + ",\"style\":1},"
                        + "{\"start\":" + imageAt + ",\"end\":" + (imageAt + 1) + ",\"image\":\"" + IMAGE + "\"},"
                        + "{\"start\":" + linkStart + ",\"end\":" + (linkStart + link.length()) + ",\"url\":\"chapter-002.html#part2\"},"
                        + "{\"start\":" + webStart + ",\"end\":" + (webStart + web.length()) + ",\"url\":\"https://example.org/\"}]")
                .encrypted("Text/chapter-002.html", c2.toString())
                .plain("Text/chapter-002.html.spans", "[{\"start\":0,\"end\":" + title2.length() + ",\"style\":1}]")
                .stored(IMAGE, PICTURE);
    }

    public TestBooks stored(String name, byte[] data) {
        entries.put(name, data);
        return this;
    }

    public TestBooks info(String json) {
        return plain("Index/info.json", json);
    }

    public TestBooks plain(String name, String text) {
        return stored(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public TestBooks encrypted(String name, String text) {
        return encrypted(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public TestBooks encrypted(String name, byte[] data) {
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            // Closing the stream before reading deflated finishes the compressed data, which
            // DeflaterOutputStream writes in the zlib format.
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(data);
            }
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SAMPLE_KEY, "RC4"));
            stored(name, rc4.doFinal(deflated.toByteArray()));
        } catch (Exception e) {
            // Checked crypto errors become unchecked so builder calls need no throws clause.
            throw new IllegalStateException(e);
        }
        return this;
    }

    public File write(File file) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                // Each entry uses ZipOutputStream's default DEFLATED method, separately from the
                // deflate already applied in encrypted.
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        // Returns the given file so a caller can use write inline in its setup.
        return file;
    }
}
