/*
 * Immutable record of one track (id, display name, stream URL or file path, lyrics), built once
 * and read through getters. It is Serializable so a list of tracks can travel as an Intent extra,
 * as the tests do under the "SONGS" key.
 */
package com.valdatec.listsong.streamingmp3.onedirection;

import java.io.Serializable;

public class ItemListTrack implements Serializable {
    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
