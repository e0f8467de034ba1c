/*
 * Floating mini audio player bar, shared as a process-wide singleton. initialize inflates a fresh
 * view, reads the skip time from settings and takes the audio service from ReaderManager. show
 * then pins the view to the bottom of the activity's content root and refreshes the play icon and
 * skip labels. The play and skip buttons forward to the service, while close reads the position,
 * unloads the book, detaches the bar and reports that position to the listener. initialize must
 * run before show, hide or setUI, and its context must be an Activity for show to work.
 */
package co.ixtara.reader.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.Picasso;

import java.io.File;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class MiniAudioPlayer {
    private static MiniAudioPlayer instance;
    private View miniPlayerView;
    private Context context;
    private ImageView playButton;
    private AudioPlayerService mService;
    private String mCover;
    private String mTitle;
    /**
     * Overwritten from settings on every initialize.
     */
    private int mSkipTime = 10000;
    private TextView bwdText;
    private TextView fwdText;
    private ImageView coverIv;
    /**
     * Bottom margin in pixels, taken from the caller's margin or a 56dp default.
     */
    private int marginBottom;
    private onClickListener onClickListener;

    public void setOnClickListener(MiniAudioPlayer.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private MiniAudioPlayer() {

    }

    public static MiniAudioPlayer getInstance() {
        if (instance == null) {
            instance = new MiniAudioPlayer();
        }
        return instance;
    }

    /**
     * Each call replaces the context, cover, title and view, so a view attached by an earlier call
     * has to be detached first; MiniPlayerManager.initialize does this.
     */
    public MiniAudioPlayer initialize(Context context, String cover, String title, int margin) {
        this.context = context;
        mCover = cover;
        mTitle = title;
        mSkipTime = ReaderSettingsManager.getInstance(context).getSkipTime();
        miniPlayerView = LayoutInflater.from(context).inflate(R.layout.mini_player_layout, null);
        mService = ReaderManager.getInstance().getAudioSyncService();
        setupUIControls(margin);
        return this;
    }

    private void setupUIControls(int margin) {
        playButton = miniPlayerView.findViewById(R.id.play_button);
        TextView titleTv = miniPlayerView.findViewById(R.id.title);
        coverIv = miniPlayerView.findViewById(R.id.cover);
        fwdText = miniPlayerView.findViewById(R.id.fwd_time_text);
        bwdText = miniPlayerView.findViewById(R.id.bwd_time_text);
        titleTv.setText(mTitle);
        loadCover();
        calculateMargin(margin);
        playButton.setOnClickListener(v -> toggle());
        miniPlayerView.findViewById(R.id.bwd_seconds_button).setOnClickListener(v -> bwd());
        miniPlayerView.findViewById(R.id.fwd_seconds_button).setOnClickListener(v -> fwd());
        miniPlayerView.findViewById(R.id.close).setOnClickListener(v -> {
            // The position is read before unloading, which resets it to 0. Needs a listener set
            // and a non-null service by the time close is tapped.
            int position = mService.getBookPosition();
            this.unloadBook();
            this.hide();
            onClickListener.onClose(position);
        });

        miniPlayerView.setOnClickListener(v -> onClickListener.onClick());
    }

    private void calculateMargin(int margin) {
        // -1 means no margin was given, so 56dp is used instead.
        if (margin == -1) {
            marginBottom = dpToPx(56);
            return;
        }
        marginBottom = margin;
    }

    private void loadCover() {
        String path;
        if (context == null) {
            return;
        }
        path = mCover;

        // Anything not starting with "http" is taken as a local file path; a missing file leaves
        // the cover image unset.
        if (!path.startsWith("http")) {
            File file = new File(path);
            if (file.exists())
                Picasso.get().load(file).transform(new BlurTransformation(context, 25)).into(coverIv);
        } else {
            Picasso.get().load(path).transform(new BlurTransformation(context, 25)).into(coverIv);
        }
    }

    void toggle() {
        if (mService != null) {
            mService.togglePlay();
        }
    }

    public void setUI() {
        playButton.setImageResource(mService.getIsPlaying() ? R.drawable.icon_pause : R.drawable.ic_play);
        // Shows the first two digits of the skip time, e.g. 10000 gives "10" and 30000 gives "30".
        fwdText.setText(String.valueOf(mSkipTime).substring(0, 2));
        bwdText.setText(String.valueOf(mSkipTime).substring(0, 2));
    }

    public void show() {
        // The cast fails unless initialize was given an Activity.
        Activity activity = (Activity) context;
        ViewGroup rootView = activity.findViewById(android.R.id.content);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);

        params.setMargins(0, 0, 0, marginBottom);

        // A view can have only one parent, so it is detached before being added again.
        if (miniPlayerView.getParent() != null) {
            hide();
        }
        rootView.addView(miniPlayerView, params);
        // Refreshes play state and labels on every show, as playback may have changed while the
        // bar was hidden.
        setUI();
    }

    private int dpToPx(int dp) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;
        // Rounds to the nearest pixel: 56dp at density 1.33 is 74.48, plus 0.5 is 74.98, truncated
        // to 74.
        return (int) (dp * density + 0.5f);
    }

    public void hide() {
        if (miniPlayerView.getParent() != null)
            ((ViewGroup) miniPlayerView.getParent()).removeView(miniPlayerView);
    }

    public void fwd() {
        if (mService != null)
            mService.fwdSeconds(mSkipTime);
    }

    public void bwd() {
        if (mService != null)
            mService.bwdSeconds(mSkipTime);
    }

    public void unloadBook() {
        if (mService != null)
            mService.unLoadBook();
    }

    /**
     * onClose receives the service's book position, read before the book is unloaded.
     */
    public interface onClickListener {
        /**
         * Fired when the bar's root view is tapped.
         */
        void onClick();

        void onClose(int currentPlayerPosition);
    }
}
