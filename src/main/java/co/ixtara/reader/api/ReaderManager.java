/*
 * Process-wide singleton that must be created once with initialize(Application) before getInstance
 * is used. Construction runs init(), which binds the ambient sound and audio player services,
 * initializes fonts and the book cache, and creates the notification channels. Binding is
 * asynchronous, so the service getters return null until the matching onServiceConnected callback
 * has run, and again after a disconnect.
 */
package co.ixtara.reader.api;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;
import co.ixtara.reader.style.FontManager;

public class ReaderManager {
    private static final String TAG = ReaderManager.class.getName();
    private final Application application;
    private static ReaderManager instance;
    private AmbientSoundService mAmbientSoundService;
    private AudioPlayerService mAudioSyncService;

    public static final String CHANNEL_PLAYER_ID = "audio player";

    private ReaderManager(Application application) {
        this.application = application;
        init();
    }

    /**
     * Synchronized so concurrent first calls create only one instance. Later calls are ignored,
     * and the first Application is kept.
     */
    public synchronized static void initialize(Application application) {
        if (instance == null) {
            instance = new ReaderManager(application);
        }
    }

    public static ReaderManager getInstance() {
        if (instance == null) {
            // Fails fast instead of returning null when initialize() has not been called yet.
            throw new IllegalStateException("ReaderManager is not initialized, call initialize() method first.");
        }
        return instance;
    }

    private void init() {
        // BIND_AUTO_CREATE creates each service if it is not already running. The
        // ServiceConnection fields are declared below but initialized before this constructor body
        // runs, so they are non-null here.
        doBindAmbientSoundService();
        doBindAudioSyncService();
        FontManager.init(application);
        BookManager.initCache();
        createNotificationChannels();
    }

    private final ServiceConnection mAmbientConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection with the service has been established; keep the
            // service object so it can be used directly.
            mAmbientSoundService = ((AmbientSoundService.AmbientBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The connection with the service has been unexpectedly lost.
            mAmbientSoundService = null;
        }
    };


    private void doBindAmbientSoundService() {
        Intent i = new Intent(application, AmbientSoundService.class);
        application.bindService(i, mAmbientConnection, Context.BIND_AUTO_CREATE);
    }

    public AmbientSoundService getAmbientSoundService() {
        return mAmbientSoundService;
    }


    private final ServiceConnection mSyncConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to AudioPlayerService.LocalBinder, so the service must return
            // that binder type.
            mAudioSyncService = ((AudioPlayerService.LocalBinder) iBinder).getService();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            mAudioSyncService = null;
        }
    };

    private void doBindAudioSyncService() {
        Intent i = new Intent(application, AudioPlayerService.class);
        application.bindService(i, mSyncConnection, Context.BIND_AUTO_CREATE);
    }

    public AudioPlayerService getAudioSyncService() {
        return mAudioSyncService;
    }


    /**
     * Creates a high-importance channel for downloads and a low-importance channel for the audio
     * player. NotificationChannel needs API 26 or later. Calling createNotificationChannel again
     * with an existing id does not create a duplicate.
     */
    private void createNotificationChannels() {
        NotificationChannel downloadChannel = new NotificationChannel(
                "CHANNEL_DOWNLOAD_ID", "channel download",
                NotificationManager.IMPORTANCE_HIGH
        );
        downloadChannel.setDescription("Book download");

        NotificationChannel playerChannel = new NotificationChannel(
                "CHANNEL_PLAYER_ID", "channel player",
                NotificationManager.IMPORTANCE_LOW
        );
        playerChannel.setDescription("Audio book");

        NotificationManager manager = application.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(downloadChannel);
        manager.createNotificationChannel(playerChannel);
    }
}
