/*
 * Binds each ambient sound track to a row with an icon, a label and a seek bar, and turns row
 * gestures into volume changes on the attached AmbientSoundService. The list stays empty until a
 * service is set. A row with no service is drawn grey with its bar at MAX. Bar progress runs
 * opposite to volume (volume = MAX - progress), so progress MAX means silent. The relax, focus and
 * stop presets go to the service first, then every row is rebound DELAY ms later so the bars pick
 * up the new volumes.
 */
package co.ixtara.reader.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.reader.R;
import co.ixtara.reader.service.AmbientSoundService;

public class MixerAdapter extends RecyclerView.Adapter<MixerAdapter.Holder> {
    private static final String TAG = MixerAdapter.class.getSimpleName();

    /**
     * Grey marks a muted track or a row with no service, and white marks an audible track; both go
     * on the icon as a color filter and on the label as text color.
     */
    public static final int COLOR_MEDIUM_GRAY = -0x555556;
    public static final int COLOR_WHITE = 0xffffffff;
    /**
     * Milliseconds between a preset or stop call and the full rebind.
     */
    public static final int DELAY = 200;

    private final Context mContext;
    /**
     * Starts empty, so getItemCount is 0 until setAmbientService replaces the array.
     */
    private String[] mTracks = new String[0];
    private AmbientSoundService mAmbientService;
    /**
     * Created with no Looper argument, so posted rebinds run on the thread that built the adapter.
     */
    private Handler mHandler = new Handler();

    public MixerAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sounder_mixer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(mTracks[position]);
    }

    @Override
    public int getItemCount() {
        return mTracks.length;
    }

    public void setAmbientService(AmbientSoundService ambientService) {
        // A null service is ignored, and any earlier service and its track list stay in place.
        if (ambientService == null) return;

        mAmbientService = ambientService;

        mTracks = mAmbientService.getTracks();
        notifyDataSetChanged();
    }

    public void loadRelax() {
        if (mAmbientService == null) return;

        mAmbientService.loadRelax();
        // The rebind is posted rather than run at once; rows read their volumes from the service
        // when bound, DELAY ms from now.
        notifyDataSetChangedDelayed(DELAY);
    }

    public void notifyDataSetChangedDelayed(int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, delay);
    }

    public void loadFocus() {
        if (mAmbientService == null) return;

        mAmbientService.loadFocus();
        notifyDataSetChangedDelayed(DELAY);
    }

    public void stop() {
        mAmbientService.closeImmediately();
        notifyDataSetChangedDelayed(DELAY);
    }

    /**
     * Inner, not static, so its listeners read the adapter's current mAmbientService when an event
     * fires, not the one present at creation.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public static final int MAX = 10;
        public static final int DEFAULT_VOLUME = 3;
        private String mTrack;
        private final SeekBar mSeekBar;
        private final ImageView mImage;
        private final TextView mLabel;
        /**
         * Last nonzero volume, restored when the icon is tapped on a muted track. Example: drag to
         * volume 6, tap to mute, tap again and volume 6 returns.
         */
        private int mPrevVol = DEFAULT_VOLUME;

        public Holder(View root) {
            super(root);
            mSeekBar = root.findViewById(R.id.seekbar);
            mImage = root.findViewById(R.id.image);
            mLabel = root.findViewById(R.id.label);

            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAmbientService == null) {
                        mSeekBar.setProgress(MAX);
                        mImage.setColorFilter(COLOR_MEDIUM_GRAY);
                        mLabel.setTextColor(COLOR_MEDIUM_GRAY);
                        return;
                    }

                    // A tap toggles mute: a silent track gets mPrevVol back, with the bar at MAX -
                    // mPrevVol (7 for the default 3); any other volume drops to 0 with the bar at
                    // MAX.
                    int vol = mAmbientService.getVolume(mTrack);
                    if (vol == 0) {
                        mAmbientService.setVolume(mTrack, mPrevVol);
                        mImage.setColorFilter(COLOR_WHITE);
                        mLabel.setTextColor(COLOR_WHITE);
                        mSeekBar.setProgress(MAX - mPrevVol);
                    } else {
                        mAmbientService.setVolume(mTrack, 0);
                        mImage.setColorFilter(COLOR_MEDIUM_GRAY);
                        mLabel.setTextColor(COLOR_MEDIUM_GRAY);
                        mSeekBar.setProgress(MAX);
                    }
                }
            });

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mAmbientService == null) {
                        mSeekBar.setProgress(MAX);
                        mImage.setColorFilter(COLOR_MEDIUM_GRAY);
                        mLabel.setTextColor(COLOR_MEDIUM_GRAY);
                        return;
                    }

                    // Volume is read only when the drag ends, so intermediate positions send
                    // nothing. Example: release at progress 4 gives volume 6, which also becomes
                    // mPrevVol; release at MAX gives 0 and leaves mPrevVol unchanged.
                    int vol = MAX - seekBar.getProgress();
                    mAmbientService.setVolume(mTrack, vol);
                    if (vol == 0) {
                        mImage.setColorFilter(COLOR_MEDIUM_GRAY);
                        mLabel.setTextColor(COLOR_MEDIUM_GRAY);
                    } else {
                        mPrevVol = vol;
                        mImage.setColorFilter(COLOR_WHITE);
                        mLabel.setTextColor(COLOR_WHITE);
                    }
                }
            });
        }

        public void bind(String track) {
            mTrack = track;

            if (mAmbientService == null) {
                mLabel.setTextColor(COLOR_MEDIUM_GRAY);
                mImage.setColorFilter(COLOR_MEDIUM_GRAY);
                mSeekBar.setProgress(MAX);
                return;
            }

            int vol = mAmbientService.getVolume(track);
            // A muted track has no earlier level to return to, so the next icon tap restores
            // DEFAULT_VOLUME.
            mPrevVol = vol == 0 ? DEFAULT_VOLUME : vol;

            // The dimension is converted to pixels and truncated to int, and the bitmap is
            // requested square at that size.
            int size = (int)mContext.getResources().getDimension(R.dimen.mixer_image_size);

            mImage.setImageBitmap(mAmbientService.getBitmap(track, size, size));
            if (vol == 0) {
                mLabel.setTextColor(COLOR_MEDIUM_GRAY);
                mImage.setColorFilter(COLOR_MEDIUM_GRAY);
            } else {
                mLabel.setTextColor(COLOR_WHITE);
                mImage.setColorFilter(COLOR_WHITE);
            }
            mSeekBar.setProgress(MAX - vol);

            mLabel.setText(mAmbientService.getLabel(track));
        }
    }
}
