/*
 * Command-line driver that feeds a song file into a real PlayerService under Robolectric and
 * prints what it does. It parses the file into ItemListTrack objects, makes every media source
 * report one fixed length, and logs each play broadcast the service sends. Playback then advances
 * through step(), which moves the simulated clock and prints the notification's song name and
 * player state. The optional button presses are turned into the service's NOTIFY_ broadcasts, and
 * the run finishes by playing the current track to its end.
 */
package com.valdatec.listsong.streamingmp3.onedirection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Starts PlayerService as Android would, for the README's start command:
 * mvn -q test -Dtest=PlayerServiceRun -Dsongs=FILE [-Dselected=N] [-Dactivity=NAME] [-Dlength=MS]
 * [-Dpress=next,pause,play,previous,close]. FILE holds one track a line: id|name|url|lyrics.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceRun {
    /**
     * Set once in run() and read by step() to reach the live service and to destroy it once it
     * stops itself.
     */
    private ServiceController<PlayerService> controller;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs")))) {
            if (!line.trim().isEmpty()) {
                // The limit of 4 keeps any '|' inside the lyrics, so "a|b|c|x|y" yields lyrics
                // "x|y". A line with fewer than three fields throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = line.split("\\|", 4);
                songs.add(new ItemListTrack(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : ""));
            }
        }
        // The default is 180000 ms. MediaInfo(length, 0) makes every data source report that
        // duration with no preparation delay.
        final int length = Integer.parseInt(System.getProperty("length", "180000"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length, 0));

        IntentFilter sent = new IntentFilter(PlayerService.ACTION_PLAY_START);
        sent.addAction(PlayerService.ACTION_PLAY_CHANGE);
        sent.addAction(PlayerService.ACTION_PLAY_COMPLETED);
        // Registered before the service starts, so the first ACTION_PLAY_START is also printed; -1
        // and null mark extras the broadcast leaves out.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  broadcast " + intent.getAction() + " SELECT=" + intent.getIntExtra("SELECT", -1)
                        + " TRACKID=" + intent.getStringExtra("TRACKID") + " LYRICS=" + intent.getStringExtra("LYRICS"));
            }
        }, sent);

        Intent start = new Intent(app, PlayerService.class);
        start.putExtra("SONGS", songs);
        start.putExtra("SELECTED", Integer.parseInt(System.getProperty("selected", "0")));
        start.putExtra("ACTIVITY", System.getProperty("activity", "search"));
        System.out.println("start " + start.getStringExtra("ACTIVITY") + " at track " + start.getIntExtra("SELECTED", 0));
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, the same way the
        // system would start the service.
        controller = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        step(Duration.ofSeconds(1));

        String press = System.getProperty("press", "");
        for (String button : press.isEmpty() ? new String[0] : press.split(",")) {
            System.out.println("press " + button);
            // Reflection maps a button name to the static field it names, so "pause" reads
            // NOTIFY_PAUSE; get(null) works because the field is static. An unknown name throws
            // NoSuchFieldException.
            app.sendBroadcast(new Intent((String) PlayerService.class.getField("NOTIFY_" + button.trim().toUpperCase()).get(null)));
            step(Duration.ofSeconds(1));
        }

        if (PlayerService.mediaPlayer != null) {
            System.out.println("play to the end of the track");
            // Idles for exactly the time that remains, so a 180000 ms track at position 2000 idles
            // 178000 ms and its completion fires.
            step(Duration.ofMillis(PlayerService.mediaPlayer.getDuration() - PlayerService.mediaPlayer.getCurrentPosition()));
        }
    }

    private void step(Duration duration) {
        // Advancing the main looper's clock is what makes the shadow player progress and fire its
        // completion events.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        PlayerService service = controller.get();
        // A null player means there is nothing left to report, for example after close has
        // destroyed the service.
        if (PlayerService.mediaPlayer == null) {
            return;
        }
        if (shadowOf(service).isStoppedBySelf()) {
            // Destroying the controller runs onDestroy, which the tests expect to release the
            // player and unregister the button receiver.
            controller.destroy();
            System.out.println("  service stopped: player released, notification gone");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // The notification's RemoteViews are inflated into a throwaway FrameLayout just to read
        // the song name it displays.
        TextView name = shadowOf(service).getLastForegroundNotification().contentView
                .apply(app, new FrameLayout(app)).findViewById(R.id.player_song_name);
        System.out.println("  notification: " + name.getText());
        System.out.println("  player: " + PlayerService.track_url_start
                + (PlayerService.mediaPlayer.isPlaying() ? " (playing)" : " (paused)"));
    }
}
