/*
 * Builds and posts the media-playback notification for the audio player service. The constructor
 * registers the low-importance channel that every notification built here uses. createNotification
 * wires previous, play/pause and next buttons to service intents and ties the notification to a
 * MediaSession it creates once and keeps. The caller hands the result to updateNotification, which
 * posts it under the id fixed at construction, replacing the previous one.
 */
package co.ixtara.reader.util.helpers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.session.MediaSession;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;
import co.ixtara.reader.service.AudioPlayerService;

import org.jetbrains.annotations.Nullable;

public class PlayerNotificationHelper {
    private static final String CHANNEL_ID = "audio player";
    private static final String CHANNEL_NAME = "Media Playback";
    private static final String CHANNEL_DESCRIPTION = "Media Playback Controls";
    private final Context context;
    private final int notificationId;
    /**
     * Created by the first createNotification call and reused afterward, so all notifications from
     * one helper share a session token.
     */
    private MediaSession mediaSession;

    public PlayerNotificationHelper(Context context, int notificationId) {
        this.context = context;
        this.notificationId = notificationId;
        createNotificationChannel();
    }

    /**
     * Android keeps one channel per id, so running this again for a new helper updates the
     * existing channel's name and description rather than adding another.
     */
    private void createNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        channel.setDescription(CHANNEL_DESCRIPTION);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds a new notification on every call. The compact view shows actions 0, 1 and 2, which
     * follow the addAction order Previous, Play/Pause, Next, so reordering those calls changes the
     * compact buttons. The play/pause button shows the pause icon while playing and the play icon
     * otherwise, with one PendingIntent for both states.
     */
    public Notification createNotification(String bookTitle, boolean isPlaying, @Nullable Bitmap bookCover) {
        // Create intents for notification actions
        Intent playPauseIntent = new Intent(context, AudioPlayerService.class);
        playPauseIntent.setAction("ACTION_PLAY_PAUSE");
        // Each button gets its own action string and request code, 0 to 2, so the three
        // PendingIntents stay distinct and the service can tell them apart by action.
        PendingIntent playPausePendingIntent = PendingIntent.getService(
                context, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent nextIntent = new Intent(context, AudioPlayerService.class);
        nextIntent.setAction("ACTION_NEXT");
        PendingIntent nextPendingIntent = PendingIntent.getService(
                context, 1, nextIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent previousIntent = new Intent(context, AudioPlayerService.class);
        previousIntent.setAction("ACTION_PREVIOUS");
        PendingIntent previousPendingIntent = PendingIntent.getService(
                context, 2, previousIntent, PendingIntent.FLAG_IMMUTABLE);

        // Create MediaSession for media controls, once; later notifications reuse it
        if (mediaSession == null) mediaSession = new MediaSession(context, "PlayerService");
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
        mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Create MediaStyle notification
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mediaSession.getSessionToken());

        // Build the notification
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(bookTitle)
                .setSmallIcon(R.drawable.ic_play)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(mediaStyle)
                .setContentIntent(createServicePendingIntent())
                .addAction(R.drawable.ic_prev_chapter, "Previous", previousPendingIntent)
                .addAction(
                        isPlaying ? R.drawable.icon_pause : R.drawable.ic_play,
                        "Play/Pause",
                        playPausePendingIntent)
                .addAction(R.drawable.ic_next_chapter, "Next", nextPendingIntent);

        if (bookCover != null) {
            builder.setLargeIcon(bookCover);
        }

        return builder.build();
    }

    /**
     * Tapping the notification body sends this action-less intent to the service; the missing
     * action keeps it apart from the play/pause PendingIntent, which also uses request code 0.
     */
    private PendingIntent createServicePendingIntent() {
        Intent intent = new Intent(context, AudioPlayerService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void updateNotification(Notification notification) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Without notification permission the update is dropped silently; otherwise notify reuses
        // notificationId, so a new state replaces the shown notification instead of stacking.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(notificationId, notification);
    }
}
