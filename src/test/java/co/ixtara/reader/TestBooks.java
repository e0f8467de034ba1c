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

    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    public TestBooks info(String json) {
        return plain("Index/info.json", json);
    }

    public TestBooks plain(String name, String text) {
        entries.put(name, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public TestBooks encrypted(String name, String text) {
        return encrypted(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public TestBooks encrypted(String name, byte[] data) {
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(data);
            }
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SAMPLE_KEY, "RC4"));
            entries.put(name, rc4.doFinal(deflated.toByteArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public File write(File file) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }
}
