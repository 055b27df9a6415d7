/*
 * Plays a list of URLs one after another with a fresh MediaPlayer for each entry, prepared
 * asynchronously. A PLAY intent replaces the list, resets the position and puts the service in the
 * foreground. Every other intent stops it. Finishing an entry advances to the next one; a failed
 * entry or the end of the list releases the player, drops the foreground notification and stops
 * the service. The static playing flag lets screens read the state through isPlaying, and each
 * change to it is announced by a local BROADCAST_STATE broadcast.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the audio that the player screens hand it, entry after entry, through {@link MediaPlayer},
 * as a foreground service whose notification names the track and the playlist that the playlist
 * managers last loaded or expanded. Stops on request; each change of state is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.dranetor.sholawatnissasabyan.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.dranetor.sholawatnissasabyan.AudioService.action.STOP";
    static final String EXTRA_TITLE = "com.dranetor.sholawatnissasabyan.AudioService.extra.TITLE";
    static final String EXTRA_URLS = "com.dranetor.sholawatnissasabyan.AudioService.extra.URLS";
    static final String BROADCAST_STATE = "com.dranetor.sholawatnissasabyan.AudioService.broadcast.STATE";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist the playlist managers last loaded or expanded. */
    static volatile Playlist playlist;
    /**
     * Static so screens can read it through isPlaying without binding; only setPlaying writes it.
     */
    private static volatile boolean playing;

    private MediaPlayer player;
    private List<String> urls;
    /**
     * Position in urls of the entry being played; each PLAY intent resets it to 0.
     */
    private int index;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static boolean isPlaying() {
        return playing;
    }

    /**
     * The list is copied because putStringArrayListExtra takes only an ArrayList.
     */
    static Intent playIntent(Context context, String title, List<String> urls) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_TITLE, title)
                .putStringArrayListExtra(EXTRA_URLS, new ArrayList<>(urls));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A STOP intent, any other action or a null intent all fall through to stopPlaying.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            urls = intent.getStringArrayListExtra(EXTRA_URLS);
            index = 0;
            startForeground(NOTIFICATION_ID, notification(intent.getStringExtra(EXTRA_TITLE)));
            playEntry();
        } else {
            stopPlaying();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(String title) {
        // Channels exist only from Android O on; creating a channel with an existing id again does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Reads the volatile field once, so the null check and the use see the same playlist.
        Playlist current = playlist;
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(current != null ? current.name : null)
                .setOngoing(true)
                .build();
    }

    private void playEntry() {
        // Frees the previous entry's player before the next one is made.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(urls.get(index));
            // onPrepared starts playback later; if setting the source throws, the whole service
            // stops rather than skipping the entry.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopPlaying();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setPlaying(true);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // For example, with 3 URLs and index 2, ++index gives 3, which is not below 3, so playback
        // stops.
        if (++index < urls.size())
            playEntry();
        else
            stopPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        stopPlaying();
        return true;
    }

    private void stopPlaying() {
        releasePlayer();
        setPlaying(false);
        // true also removes the playback notification.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlaying(boolean playing) {
        AudioService.playing = playing;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE));
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The broadcast is sent only if stopPlaying has not already cleared the flag, so the same
        // state is not announced twice.
        if (playing)
            setPlaying(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
