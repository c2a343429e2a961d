/*
 * Robolectric tests that start PlayerService with three tracks and check its broadcasts, its
 * foreground notification, its media player and its binder. setUp makes every track report LENGTH
 * ms and builds the track list. The helpers then start the service, send NOTIFY_ button
 * broadcasts, and idle the main looper so queued work and track completions actually run.
 * Notification views are inflated from RemoteViews to read text and visibility, and the preview
 * activity is bound to the already started service.
 */
package com.valdatec.listsong.streamingmp3.onedirection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Every source reports this duration, so idling the looper for LENGTH ms always finishes the
     * current track.
     */
    private static final int LENGTH = 60000;

    private Application app;
    private ArrayList<ItemListTrack> songs;
    private ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The spaces in the URLs let the tests check that web URLs are percent-encoded, so "my
            // song 1" becomes "my%20song%201".
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://music.test/my song " + i + ".mp3", "lyrics " + i));
        }
    }

    private Intent startIntent(String activity, int selected) {
        Intent intent = new Intent(app, PlayerService.class);
        intent.putExtra("SONGS", songs);
        intent.putExtra("SELECTED", selected);
        intent.putExtra("ACTIVITY", activity);
        return intent;
    }

    private PlayerService start(String activity, int selected) {
        controller = Robolectric.buildService(PlayerService.class, startIntent(activity, selected)).create().startCommand(0, 1);
        // Idling for Duration.ZERO still runs every task already due, such as preparing and
        // starting the player.
        idle(Duration.ZERO);
        return controller.get();
    }

    private void press(String action) {
        // The broadcast only reaches the service's receiver if that receiver was registered and
        // not yet removed.
        app.sendBroadcast(new Intent(action));
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        // Throws IndexOutOfBoundsException when nothing with that action was ever sent.
        return found.get(found.size() - 1);
    }

    private PreviewActivity openPreview(Intent intent) {
        // Without this, bindService in PreviewActivity would not reach this running instance, and
        // its button would stay inert.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), controller.get().onBind(intent));
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private View notificationView() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Inflates the last foreground notification's RemoteViews so the tests can read its views
        // like ordinary ones.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String notifiedName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    private void assertPlaying(String url) {
        // Data sources are compared through DataSource.toDataSource, so the URL must match the
        // exact encoded string.
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    private void assertTrack(Intent broadcast, int selected) {
        assertEquals(selected, broadcast.getIntExtra("SELECT", -1));
        assertEquals("id" + selected, broadcast.getStringExtra("TRACKID"));
    }

    private int iconOf(ImageButton button) {
        // Returns the resource id the drawable was created from, which tells the play icon apart
        // from the pause icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    // Playback, the notification's buttons, the preview and bound clients

    @Test
    public void startPlaysTheSelectedTrackUnderItsNotification() {
        start("search", 1);

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The service is expected to run in the foreground under notification id 5, titled with
        // the app name and the track name.
        assertEquals(5, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 1", notifiedName());
        assertPlaying("http://music.test/my%20song%201.mp3");
        // maxDurations reports the length of the track that is playing, which is LENGTH here.
        assertEquals(LENGTH, controller.get().maxDurations());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        start("search", 0);
        MediaPlayer first = PlayerService.mediaPlayer;

        // With three tracks, previous from index 0 wraps to 2, and the old player must reach END,
        // meaning it was released.
        press(PlayerService.NOTIFY_PREVIOUS);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertTrack(change, 2);
        assertEquals("lyrics 2", change.getStringExtra("LYRICS"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying("http://music.test/my%20song%202.mp3");
        assertEquals("Song 2", notifiedName());

        // Next then wraps from 2 back to 0, and next again reaches 1.
        press(PlayerService.NOTIFY_NEXT);
        assertTrack(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE), 0);
        press(PlayerService.NOTIFY_NEXT);
        assertTrack(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE), 1);
        assertPlaying("http://music.test/my%20song%201.mp3");
        assertEquals("Song 1", notifiedName());
    }

    @Test
    public void pauseAndPlaySwapTheButtonsAndTogglePlayback() {
        start("search", 0);
        openPreview(new Intent(app, PreviewActivity.class));
        ImageButton button = PreviewActivity.playPauseButton;

        // Pause must show the play button and hide the pause button, and it must also switch the
        // preview icon; play reverses all three.
        press(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(R.mipmap.playys, iconOf(button));

        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(R.mipmap.pausse, iconOf(button));
    }

    @Test
    public void closeStopsTheServiceAndDestroyReleasesIt() {
        PlayerService service = start("search", 0);

        press(PlayerService.NOTIFY_CLOSE);
        // Close only asks the service to stop; the release itself is checked after destroy.
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }

    @Test
    public void theEndOfATrackPlaysTheNextWrappingAfterTheLast() {
        start("search", 1);

        idle(Duration.ofMillis(LENGTH));
        // The completion broadcast carries the index of the track being moved to, so finishing
        // track 1 reports 2 and finishing track 2 wraps to 0.
        assertTrack(lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED), 2);
        assertPlaying("http://music.test/my%20song%202.mp3");

        idle(Duration.ofMillis(LENGTH));
        assertTrack(lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED), 0);
        assertPlaying("http://music.test/my%20song%200.mp3");
    }

    @Test
    public void boundClientsDriveTheServiceThroughTheBinder() {
        PlayerService started = start("search", 0);

        PlayerService service = ((PlayerService.PlayerBinder) started.onBind(new Intent(app, PlayerService.class))).getService();
        // The binder must hand back the started instance itself, not a new service.
        assertSame(started, service);
        service.seekPosition(30000);
        idle(Duration.ZERO);
        assertEquals(30000, service.currentPositions());

        service.changeTrack(2);
        assertTrack(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE), 2);
        idle(Duration.ZERO);
        assertPlaying("http://music.test/my%20song%202.mp3");
    }

    @Test
    public void theNotificationOpensThePreviewWhoseButtonPausesAndResumesInPlace() throws Exception {
        start("search", 1);
        // Playing 20 s first gives the pause a nonzero position to hold, hence pausedAt >= 20000.
        idle(Duration.ofSeconds(20));

        shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        // The notification's content intent is expected to open PreviewActivity with the extra
        // NOTI set to "notification".
        assertEquals("notification", opened.getStringExtra("NOTI"));
        PreviewActivity preview = openPreview(opened);
        assertEquals("lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
        assertEquals(R.mipmap.pausse, iconOf(PreviewActivity.playPauseButton));

        PreviewActivity.playPauseButton.performClick();
        int pausedAt = PlayerService.mediaPlayer.getCurrentPosition();
        assertTrue(pausedAt >= 20000);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, iconOf(PreviewActivity.playPauseButton));

        PreviewActivity.playPauseButton.performClick();
        idle(Duration.ZERO);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // Resuming must continue from the paused position instead of starting the track again.
        assertEquals(pausedAt, PlayerService.mediaPlayer.getCurrentPosition());
        assertEquals(R.mipmap.pausse, iconOf(PreviewActivity.playPauseButton));
    }

    // Offline paths, shuffle and a second start

    @Test
    public void offlinePathsStayRaw() {
        // A track opened from the "offline" activity keeps its local path unencoded, spaces
        // included.
        songs.set(0, new ItemListTrack("id0", "Song 0", "/sdcard/Music/my song 0.mp3", "lyrics 0"));
        start("offline", 0);
        assertPlaying("/sdcard/Music/my song 0.mp3");
    }

    @Test
    public void mainShufflesWithinTheListAndReportsTheTrackItPlays() {
        // In "main" mode the next track is picked at random, so the test checks that each
        // broadcast index matches the URL being played rather than predicting it.
        start("main", 0);
        for (int i = 0; i < 20; i++) {
            press(PlayerService.NOTIFY_NEXT);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int selected = change.getIntExtra("SELECT", -1);
            assertTrack(change, selected);
            assertPlaying("http://music.test/my%20song%20" + selected + ".mp3");
        }
        idle(Duration.ofMillis(LENGTH));
        int selected = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED).getIntExtra("SELECT", -1);
        assertPlaying("http://music.test/my%20song%20" + selected + ".mp3");
    }

    @Test
    public void aSecondStartKeepsOnePlayerAndOneReceiver() {
        start("search", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start command on the same service, with start id 2, must release the first
        // player.
        controller.withIntent(startIntent("search", 1)).startCommand(0, 2);
        idle(Duration.ZERO);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        press(PlayerService.NOTIFY_NEXT);
        // One ACTION_PLAY_CHANGE per press shows that only one button receiver is registered; next
        // from the newly started track 1 gives 2.
        assertEquals(1, broadcasts(PlayerService.ACTION_PLAY_CHANGE).size());
        assertTrack(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE), 2);
    }
}
