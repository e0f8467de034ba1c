/*
 * Runs as a bound, foreground Android service that mixes looping ambient sound tracks. Binding
 * requests audio focus and starts loadManager, which unpacks the downloaded archive into the app's
 * files folder on a background task and then builds a MixerFilesManager whose track list sizes
 * mPlayers, one slot per track. download fetches the archive if it is absent and loads it on
 * success. Clients then drive playback per track with setVolume or through relax and focus
 * presets. Audio focus changes save volumes into mPrevSettings, then duck or pause the players,
 * and restore them on regain. Progress and completion are reported as EventBus events.
 */
package co.ixtara.reader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import co.ixtara.reader.R;
import co.ixtara.reader.ambient.LoopedPlayer;
import co.ixtara.reader.ambient.MixerFilesManager;
import co.ixtara.reader.events.AmbientDownloadCompleteEvent;
import co.ixtara.reader.events.AmbientDownloadProgressEvent;
import co.ixtara.reader.events.AmbientLoadedEvent;
import co.ixtara.reader.util.ReaderSettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class AmbientSoundService extends Service implements AudioManager.OnAudioFocusChangeListener {
    public static final String TAG = AmbientSoundService.class.getSimpleName();
    /**
     * Fallback used only when the settings return no ambient URL.
     */
    private static final String DOWNLOAD_URL = "https://downloads.example/static/ambient.yqta";
    /**
     * Delay before close actually releases the players; cancelClose within this window keeps
     * playback going.
     */
    public static final int CLOSE_DELAY = 500; // ms.
    public static final String FOLDER_NAME = "ambient";
    public static final String ARCHIVE_NAME = "ambient.yqta";
    public static final String CHANNEL_ID = "AmbientSoundServiceChannel";

    /**
     * Static, so it is shared by all downloads. The download loop clears it when it sees it set,
     * and each new download starts with it clear.
     */
    private static volatile boolean sHalt = false;

    /**
     * Handed to every binding client; its getService gives direct access to this instance.
     */
    private final IBinder mAmbientBinder = new AmbientBinder();
    /**
     * Null until loadManager finishes; many methods return early or return a neutral value while
     * it is null.
     */
    private MixerFilesManager mManager;

    /**
     * Indexed the same as mManager.tracks, and a null slot means that track has no player yet. It
     * starts empty, so closing or pausing before loading does nothing.
     */
    LoopedPlayer[] mPlayers = new LoopedPlayer[0];

    /**
     * Counters that rotate through the preset arrays; see loadRelax.
     */
    private int mRelaxCount = 0;
    private int mFocusCount = 0;
    private boolean mDownloading;
    /**
     * Track volumes on a 0-100 scale, captured on a brief focus loss and replayed on regain;
     * closeImmediately resets it to an empty map.
     */
    Map<String, Integer> mPrevSettings;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the service.
     */
    private Handler mHandler = new Handler();

    Runnable mCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeImmediately();
        }
    };

    /**
     * Promotes the service to foreground with the fixed notification id 1 so playback can continue
     * in the background. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Create a notification channel
        createNotificationChannel();

        // Create a notification
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Ambient Sound Service")
            .setContentText("Playing ambient sounds")
            .setSmallIcon(R.drawable.ic_play)
            .build();

        // Start the service in the foreground
        startForeground(1, notification);
        Log.d(TAG, "AmbientSoundService started in foreground");
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26, and older versions need none. IMPORTANCE_NONE keeps the
        // required notification from alerting the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Ambient Sound Service Channel",
                    NotificationManager.IMPORTANCE_NONE
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Local binder: clients in the same process cast the IBinder back to this type and call
     * getService.
     */
    public class AmbientBinder extends Binder {
        public AmbientSoundService getService() {
            // Return this instance so clients can call public methods
            return AmbientSoundService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Focus is requested on each bind with this service as the listener, so onAudioFocusChange
        // sees later losses. Loading only starts here, and the binder is returned before it ends.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        loadManager();
        return mAmbientBinder;
    }

    public boolean isLoaded() {
        return mManager != null;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    /**
     * Checks and unpacks off the main thread, while onPostExecute runs on the main thread, so
     * mManager and mPlayers are assigned only there. Example: with an invalid folder and
     * ambient.yqta present, the archive is unpacked and the folder is checked again; with no
     * archive the task returns false and nothing loads.
     */
    public void loadManager() {
        final File folder = new File(getFilesDir(), FOLDER_NAME);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (!MixerFilesManager.isValid(folder)) {
                        File archive = new File(getFilesDir(), ARCHIVE_NAME);
                        if (!archive.exists()) return false;
                        InputStream in = new FileInputStream(archive);
                        MixerFilesManager.unpackZip(folder, in);
                        if (!MixerFilesManager.isValid(folder)) return false;
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result == null || !result) return;
                boolean valid = folder.exists() && folder.isDirectory();
                if (!valid) return;
                try {
                    mManager = new MixerFilesManager(folder);
                } catch (IOException | JSONException e) {
                    return;
                }
                // Sized to the track list, so track index i maps to slot i.
                mPlayers = new LoopedPlayer[mManager.tracks.length];
                // Listeners learn the service is usable only after mManager and mPlayers are both
                // set.
                EventBus.getDefault().post(new AmbientLoadedEvent());
            }
        }.execute();
    }

    /**
     * Only sets the shared flag; the running download notices it after its next chunk.
     */
    public void stopDownload() {
        sHalt = true;
    }

    /**
     * An archive already on disk counts as success, with no network access and without calling
     * loadManager.
     */
    public void download() {
        final File file = new File(getFilesDir(), ARCHIVE_NAME);
        if (file.exists()) {
            EventBus.getDefault().post(new AmbientDownloadCompleteEvent(true));
            return;
        }
        final String address = ReaderSettingsManager.getInstance(this).getAmbientUrl();
        // Cleared before starting so a stop request left from an earlier download does not abort
        // this one.
        sHalt = false;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return doDownload(file, address != null ? address : DOWNLOAD_URL);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                EventBus.getDefault().post(new AmbientDownloadCompleteEvent(result));
                // mDownloading is cleared on both paths; on success loadManager has only started
                // its own background task at that point.
                if (!result) {
                    mDownloading = false;
                    return;
                }
                loadManager();
                mDownloading = false;
            }
        }.execute();
        mDownloading = true;
    }

    /**
     * Streams the body into a temporary file and posts a progress event after each chunk. Only
     * then does it copy the file to the archive path, so that path is not written until the whole
     * body has arrived. It returns false on any IOException or on a halt.
     */
    private static boolean doDownload(File file, String address) {
        try {
            URL url = new URL(address);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(5000);
            con.connect();
            // Is -1 when the server sends no length, which keeps every progress report at 0.
            int lengthOfFile = con.getContentLength();
            InputStream input = url.openStream();

            // Download to a temporary file.
            File tempFile = File.createTempFile("download", "ambient");
            OutputStream outTemp = new FileOutputStream(tempFile);
            byte buff[] = new byte[1024];
            int total = 0;
            int progress = 0;
            int len;

            // An initial 0% report, sent before any bytes arrive.
            EventBus.getDefault().post(new AmbientDownloadProgressEvent(progress));

            while ((len = input.read(buff)) != -1) {
                outTemp.write(buff, 0, len);
                total += len;
                // Checked after each chunk is written. The flag is reset and the temp file deleted
                // here, so nothing partial remains.
                if (sHalt) {
                    sHalt = false;
                    outTemp.close();
                    input.close();
                    tempFile.delete();
                    return false;
                }
                // Multiplying by 100L first avoids int overflow; for example, 512 of 2048 bytes
                // gives 51200 / 2048 = 25.
                progress = lengthOfFile > 0 ? (int) ((total * 100L) / lengthOfFile) : 0;
                EventBus.getDefault().post(new AmbientDownloadProgressEvent(progress));
            }

            // Close everything.
            outTemp.close();
            input.close();

            // Copy to non-temporary file.
            InputStream inTemp = new FileInputStream(tempFile);
            OutputStream outPackage = new FileOutputStream(file);
            while ((len = inTemp.read(buff)) != -1) {
                outPackage.write(buff, 0, len);
            }

            // Close everything.
            inTemp.close();
            outPackage.close();
            tempFile.delete();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param track the track name
     * @return the volume for a track between 0 and 10, or 0 if not playing.
     */
    public int getVolume(String track) {
        int trackIndex = getTrackIndex(track);
        if (trackIndex < 0) return 0; // Unknown track
        LoopedPlayer player = mPlayers[trackIndex];
        if (player == null || !player.isPlaying()) {
            return 0; // Not playing
        }
        // Reads the left channel only, since setVolume always sets both channels equal; the cast
        // truncates, so 0.5 gives 5.
        return (int) (player.getVolumeLeft()  * 10);
    }

    /**
     * Decoding at the requested size is left to the manager; an IOException yields null, as the
     * unloaded case does.
     */
    public Bitmap getBitmap(String track, int reqWidth, int reqHeight) {
        if (mManager == null) return null;
        try {
            return mManager.getTrackImage(track, reqWidth, reqHeight);
        } catch (IOException e) {
            Log.e(TAG, "getBitmap: unable to load bitmap", e);
            return null;
        }
    }

    public String getLabel(String track) {
        if (mManager == null) return "";
        return mManager.getLabel(track);
    }

    /**
     * Volume runs from 0 to 10. A value of 0 or below pauses an existing player without releasing
     * it, and values above 10 are clamped. A missing player is created lazily and starts itself
     * once prepared. Example: vol 7 gives 0.7f on both channels.
     */
    public void setVolume(String track, int vol) {
        if (mManager == null) return;
        int trackIndex = getTrackIndex(track);
        if (trackIndex < 0) return; // Unknown track
        LoopedPlayer player = mPlayers[trackIndex];
        // Pausing keeps the player in its slot, so a later positive volume resumes it.
        if (player != null && vol <= 0) {
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }
        if (vol < 0) {
            vol = 0;
        }
        if (vol > 10) {
            vol = 10;
        }
        float volume = vol / 10.0f;
        // A null player with vol 0 or below arrives here clamped to 0, and the next check exits
        // without creating one.
        if (player == null) {
            // Make new player.
            if (vol == 0) return; // Nothing to do
            // Preparation is asynchronous: the listener starts playback once the player is ready,
            // and the volume set below applies from the start.
            player = LoopedPlayer.create(this, Uri.fromFile(mManager.getTrackOggFile(track)),
                new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                }
            );
            player.setVolume(volume, volume);
            mPlayers[trackIndex] = player;
        } else {
            player.setVolume(volume, volume);
            if (!player.isPlaying()) {
                player.start();
            }
        }
    }

    /**
     * Linear search that returns -1 when nothing is loaded or the name is not among the tracks.
     */
    private int getTrackIndex(String track) {
        if (mManager == null) return -1;
        for (int i = 0 ; i < mManager.tracks.length ; i++) {
            if (track.equals(mManager.tracks[i])) return i;
        }
        return -1;
    }

    public String[] getTracks() {
        if (mManager == null) return new String[] {};
        return mManager.tracks;
    }

    public void loadRelax() {
        if (mManager == null) return;
        // The post-increment cycles through the presets in turn; with three presets, successive
        // calls pick 0, 1, 2, 0. load closes all players before applying the preset.
        Map<String, Integer> preset = mManager.relax_presets[mRelaxCount++ % mManager.relax_presets.length];
        load(preset, true);
    }

    public void loadFocus() {
        if (mManager == null) return;
        Map<String, Integer> preset = mManager.focus_presets[mFocusCount++ % mManager.focus_presets.length];
        load(preset, true);
    }

    /**
     * Preset values are on a 0-100 scale and use integer division by 10, so 75 becomes 7. A null
     * value ends the whole loop, leaving later tracks unchanged. Tracks missing from the preset
     * keep playing unless closeFirst released them.
     */
    private void load(Map<String, Integer> preset, boolean closeFirst) {
        if (closeFirst) {
            closeImmediately();
        }

        for (String track: preset.keySet()) {
            if (preset.get(track) == null) return;
            setVolume(track, preset.get(track) / 10);
        }
    }

    /**
     * Releases all players when the system tears the service down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeImmediately();
    }

    /**
     * Releases every player and empties its slot so setVolume creates new ones. It also drops the
     * saved focus state, so a later focus gain restores nothing.
     */
    public void closeImmediately() {
        int len = mPlayers.length;
        for (int i = 0 ; i < len ; i++) {
            if (mPlayers[i] != null) {
                mPlayers[i].release();
                mPlayers[i] = null;
            }
        }
        mPrevSettings = new HashMap<>();
    }

    /**
     * Releases after CLOSE_DELAY ms unless cancelClose runs first, which removes every pending run
     * of this runnable.
     */
    public void close() {
        // Delay the close so that it can still be cancelled.
        mHandler.postDelayed(mCloseRunnable, CLOSE_DELAY);
    }

    public void cancelClose() {
        mHandler.removeCallbacks(mCloseRunnable);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus events before loading are ignored, since no players exist yet.
        if (mManager == null) return;
        switch (focusChange) {
            // Ducking: remember the levels, then drop each playing track to 0.1.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mPrevSettings = saveState();
                lowVolume();
                break;
            // Brief loss: remember the levels, then pause without releasing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mPrevSettings = saveState();
                pauseAll();
                break;
            // Permanent loss releases the players and clears mPrevSettings, so no restore follows.
            case AudioManager.AUDIOFOCUS_LOSS:
                closeImmediately();
                break;
            // Regain replays the saved levels without closing first. A saved 70 becomes setVolume
            // 7 and resumes a paused player, while a saved 0 keeps it paused.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mPrevSettings == null || mPrevSettings.isEmpty()) return;
                load(mPrevSettings, false);
                break;
            default:
                break;
        }
    }

    private Map<String, Integer> saveState() {
        Map<String, Integer> out = new HashMap<>();

        if (mManager == null) return out;

        String[] tracks = mManager.tracks;
        for (int i = 0 ; i < tracks.length ; i++) {
            // Stored on a 0-100 scale, so 0.7 becomes 70. A missing or paused player is saved as 0,
            // which load turns into a call that does nothing or leaves the player paused.
            out.put(tracks[i], mPlayers[i] == null || !mPlayers[i].isPlaying() ? 0 : (int)(mPlayers[i].getVolumeLeft() * 100));
        }
        return out;
    }

    private void pauseAll() {
        for (LoopedPlayer player: mPlayers) {
            if (player == null) continue;
            if (!player.isPlaying()) continue;
            player.pause();
        }
    }

    /**
     * Uses a fixed duck level of 0.1 whatever each track's own volume; saveState ran first, so the
     * original levels can be restored.
     */
    private void lowVolume() {
        for (LoopedPlayer player: mPlayers) {
            if (player == null) continue;
            if (!player.isPlaying()) continue;
            player.setVolume(0.1f, 0.1f);
        }
    }
}
