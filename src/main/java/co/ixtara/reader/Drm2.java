package co.ixtara.reader;

public class Drm2 {
    // Loads the native 'ixtara_drm' library when the class is initialized.
    static {
        System.loadLibrary("ixtara_drm");
    }

    /**
     * Both methods are native, so first use needs the library loaded above.
     */
    public native static byte[] createIxtaraFile(String original_path, String yk_path, String ixtaraFilePath, String kAcsId);

    public native static byte[] createSampleFile(String originalPath, String keyPath);
}
