/*
 * Screen that shows the lyrics passed in the "LYRICS" extra and one play/pause button that pauses
 * and resumes playback through the bound player service. onCreate binds the service and onDestroy
 * unbinds it, so the button only works while a connection is live.
 */
package com.valdatec.listsong.streamingmp3.onedirection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The static button lets code outside this activity change the icon; the tests expect
 * R.mipmap.playys while paused and R.mipmap.pausse while playing.
 */
public class PreviewActivity extends Activity {
    /**
     * Set in onCreate; PlayerService.pauseTrack() shows the play/pause icon on it.
     */
    public static ImageButton playPauseButton;
    /**
     * Stays null until onServiceConnected runs and again after a disconnect, so clicks made before
     * the connection exists are ignored.
     */
    PlayerService playerService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the service's own PlayerBinder can be cast here; a binder of any other type
            // would throw ClassCastException.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = (ImageButton) findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        // BIND_AUTO_CREATE creates the service if it is not already running, so the preview works
        // even when opened before any playback starts.
        bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bind in onCreate; unbinding before super.onDestroy avoids leaking the
        // connection when the activity is finished.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
