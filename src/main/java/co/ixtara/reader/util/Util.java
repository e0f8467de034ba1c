/*
 * Static helpers for the books folder path, dp-to-pixel conversion and short toasts.
 */
package co.ixtara.reader.util;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;

public class Util {

    private static final String BOOKS_FOLDER = "ixtara";

    private Util() {
    }

    /**
     * The books folder under the app's files, created when missing. Every local book lives here.
     */
    public static String getIxtaraFolderPath(Context context) {
        File folder = new File(context.getFilesDir(), BOOKS_FOLDER);
        // A folder that already exists is left as it is.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * "<id>.ixtara" in the books folder; BookStorage reads the id back from this name.
     */
    public static String getBookPath(Context context, int bookId) {
        // Book 5 resolves to the books folder plus /5.ixtara; each call also makes sure the folder
        // exists.
        return getIxtaraFolderPath(context) + "/" + bookId + ".ixtara";
    }

    public static float getPxFromDp(int dp, Context context) {
        // Multiplies dp by the display density: 16 dp at density 2 is 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
