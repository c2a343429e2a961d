/*
 * Plays a list of tracks from an Android service that keeps one MediaPlayer, the track list, the
 * selected index and a mode string in static fields that other classes can read. onStartCommand
 * takes the list, index and mode from the intent, broadcasts the start, posts a foreground
 * notification and begins asynchronous preparation. changeTrack and onCompletion repeat the same
 * sequence for a new index: broadcast, release the old player, create a new one, prepare. Bound
 * clients reach the instance through PlayerBinder to pause, seek and read positions. Notification
 * buttons send broadcasts that playerReceiver, registered in onCreate and unregistered in
 * onDestroy, turns into pause, skip or stop calls.
 */
package com.valdatec.listsong.streamingmp3.onedirection;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements OnPreparedListener, OnCompletionListener {
    /**
     * These two actions are bare strings without the INTENT_BASE_NAME prefix that
     * ACTION_PLAY_COMPLETED carries, so receivers must filter on exactly these values.
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String INTENT_BASE_NAME = "com.valdatec.listsong.streamingmp3.onedirection.PlayerService";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * The parts join without a dot, giving "...PlayerServicemusicplayer.next"; the filter in
     * onCreate and the intents in setListeners must use these same strings.
     */
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "music" + "player" + "." + "next";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "music" + "player" + "." + "previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "music" + "player" + "." + "close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "music" + "player" + "." + "pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "music" + "player" + "." + "play";
    /**
     * Static so activities can read playback state directly; currentSelected indexes songArray,
     * and each track change replaces mediaPlayer with a new instance.
     */
    public static MediaPlayer mediaPlayer = null;
    public static int currentSelected;
    public static String track_url_start;
    public static String trackID;
    public static String currentActivity;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Track length in milliseconds, written by the prepared callbacks; it keeps the previous
     * track's value until the new track finishes preparing.
     */
    public static int durt = 0;
    final IBinder mBinder = new PlayerBinder();
    /**
     * Both are null until noti runs; playerReceiver dereferences not, so the notification must be
     * built before any button broadcast arrives.
     */
    RemoteViews contentView;
    NotificationCompat.Builder not;


    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent must carry SONGS, SELECTED and ACTIVITY; ACTIVITY must not be null because
        // equals is called on it below.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the previous track's notification before noti posts a new one under the same id.
        stopForeground(true);
        // Streamed URLs get spaces encoded, so "my song.mp3" becomes "my%20song.mp3"; in "offline"
        // mode the stored path is used unchanged.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        // Tells listening screens which index is starting so they can update before the audio is
        // ready.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        noti(songArray, currentSelected);
        // Runs before the new player is created, so the old instance is stopped and freed and only
        // one track plays.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; start and the duration read happen in the callback
                // once the source is ready.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });

            } catch (Exception e) {
            }
        }

        // The system will not recreate the service after killing it, so onStartCommand is not
        // called again with a null intent.
        return START_NOT_STICKY;


    }

    /**
     * Toggles playback through mPausePlay, then sets PreviewActivity's shared button to the pause
     * icon when playback resumed or the play icon when it paused. Does nothing when no player
     * exists; the icon update is skipped when the button is null.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable drawable;
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {

                Resources res = getResources();
                // From Lollipop the drawable is loaded with the application theme; older versions
                // use the theme-less overload.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            } else {
                Resources res = getResources();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            }
        }
    }

    //  To change song
    public void changeTrack(int position) {
        // In "main" mode the given position is discarded and a random index in the range 0 to
        // size-1 is chosen, so next and previous do not step through the list there.
        currentSelected = position;
        if (currentActivity.equals("main")) {
            Random random = new Random();
            currentSelected = random.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        // The change broadcast carries the index, track id and lyrics so listeners can refresh
        // without reading the static list.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        // Stops and frees the current player before a new one is made for the chosen track.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });

            } catch (Exception e) {
            }
        }

        // Updates the song name only when a notification exists; reusing id 5 replaces the
        // existing notification.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }


    /**
     * Returns true when it started playback and false when it paused. Resuming seeks to the given
     * position first; pauseTrack passes the current position, so playback continues where it
     * stopped. Requires mediaPlayer to be non-null.
     */
    public boolean mPausePlay(int position) {
        boolean isplay = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isplay = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            isplay = true;
        }
        return isplay;
    }

    /**
     * Jumps to the given millisecond and starts playback even if the player was paused.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns 0 until the first track has been prepared.
     */
    public int maxDurations() {

        return durt;

    }

    /**
     * Reads from the shared player, so it requires a non-null mediaPlayer.
     */
    public int currentPositions() {


        return mediaPlayer.getCurrentPosition();


    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients cast this to PlayerBinder and call getService to reach this instance.
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            ++currentSelected;

        }

        if (currentActivity.equals("main")) {
            Random random = new Random();
            currentSelected = random.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        // Unlike the change broadcast, this one carries only the index and track id, without
        // lyrics.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });

            } catch (Exception e) {
            }
        }

    }


    /**
     * stop is called only while playing; release runs in any case and the field is cleared so
     * later null checks see no player.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // Frees the player and removes the notification receiver so no broadcast reaches the
            // destroyed service.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any start command, makes the notification buttons work for the
        // whole life of the service.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, intentFilter);
    }


    /**
     * Returns the enclosing service, letting bound clients call its public methods directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * The currentSelected parameter shadows the static field. Request code 0 with
     * FLAG_UPDATE_CURRENT keeps a single pending intent whose extras are replaced on each call, so
     * tapping the notification opens PreviewActivity for the latest track. The builder is stored
     * in not so later calls can update the text and repost under id 5.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int currentSelected) {
        Intent notificationIntent = new Intent(PlayerService.this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", currentSelected);
        notificationIntent.putExtra("LYRICS", searchArray.get(currentSelected).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this).setContentTitle(getText(R.string.app_name)).setContentText(searchArray.get(currentSelected).getTrackName()).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(intent).setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(currentSelected).getTrackName());
        // Attaches the button broadcasts before the notification is posted, so its buttons are
        // live as soon as it appears.
        setListeners(contentView);
        startForeground(5, not.build());
    }

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Play and pause both call pauseTrack, which toggles based on the player's real state;
            // the action only decides which notification button becomes visible.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {


                // Steps forward with wraparound, then changeTrack loads that index, or a random
                // one in "main" mode.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    ++currentSelected;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {

                // Stopping the service leads to onDestroy, which frees the player and unregisters
                // this receiver.
                stopSelf();
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {

                // Wrap around to the last track when going back from the first one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    --currentSelected;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());

            }

        }
    };

    /**
     * Each button gets a broadcast with its own action; the actions differ, so the five pending
     * intents stay separate even though they share request code 0.
     */
    public void setListeners(RemoteViews view) {
        try {

            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingPreviousIntent);

            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingCloseIntent);

            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingPauseIntent);

            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingNextIntent);

            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingPlayIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
