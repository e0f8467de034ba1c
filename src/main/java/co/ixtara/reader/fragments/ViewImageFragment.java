/*
 * Shows one image full screen in a dialog with a close button and a zoomable view. newInstance
 * stores the image path and text source as arguments. onCreateView keeps the root invisible and
 * loads the bitmap on a background task, then on the main thread either shows it or shows an error
 * toast and dismisses the dialog. Paths starting with "http" are downloaded; other paths are read
 * from the book at up to twice the screen size.
 */
package co.ixtara.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.util.TaskRunner;
import co.ixtara.reader.widgets.TouchImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewImageFragment extends DialogFragment {
    public static final String EXTRA_IMAGE_PATH = "extra_image_path";
    public static final String EXTRA_IMAGE_TEXT_SOURCE = "extra_image_text_source";
    private static final String TAG = ViewImageFragment.class.getSimpleName();

    public static ViewImageFragment newInstance(String path, String source) {
        ViewImageFragment viewImageFrag = new ViewImageFragment();
        Bundle args = new Bundle();
        args.putString(ViewImageFragment.EXTRA_IMAGE_PATH, path);
        args.putString(ViewImageFragment.EXTRA_IMAGE_TEXT_SOURCE, source);
        viewImageFrag.setArguments(args);
        viewImageFrag.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        return viewImageFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_image, container, false);
        assert rootView != null;
        // Stays invisible until loading finishes, so no empty frame shows while waiting.
        rootView.setVisibility(View.INVISIBLE);
        final TouchImageView touchImageView = rootView.findViewById(R.id.view_image_touchImageView);
        View closeButton = rootView.findViewById(R.id.view_image_closeButton);
        closeButton.setOnClickListener(view -> getDialog().dismiss());
        String path = getArguments().getString(ViewImageFragment.EXTRA_IMAGE_PATH);
        String textSource = getArguments().getString(EXTRA_IMAGE_TEXT_SOURCE);
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> {
            // Any failure, including a missing path, yields a null bitmap, which the callback
            // turns into an error toast.
            if (path == null) return null;
            try {
                if (path.startsWith("http")) {
                    return downloadImage(path);
                } else {
                    Display d = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point p = new Point();
                    d.getSize(p);
                    // The requested size is twice the display size in pixels, so a 1080 by 1920
                    // display asks for 2160 by 3840.
                    return BookManager.getBookImage(textSource, path, p.x * 2, p.y * 2);
                }
            } catch (Exception ex) {
                return null;
            }
        }, result -> {
            // The fragment may be detached by the time loading ends; getString and getDialog need
            // it attached, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            rootView.setVisibility(View.VISIBLE);
            if (result == null) {
                Toast.makeText(getActivity(), getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                getDialog().dismiss();
            } else {
                touchImageView.setImageBitmap(result);
            }
        });
        return rootView;
    }

    /**
     * Opens a connection and decodes the response body into a bitmap, returning null when the URL,
     * the connection or the decoding fails; the connection is disconnected in every case.
     */
    private Bitmap downloadImage(String path) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(path);
            con = (HttpURLConnection) url.openConnection();
            try (InputStream is = con.getInputStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(is);
                if (null != bmp) {
                    return bmp;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }
}
