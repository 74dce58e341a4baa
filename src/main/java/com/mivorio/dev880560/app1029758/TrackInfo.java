package com.mivorio.dev880560.app1029758;

/**
 * What the track info dialog shows: a stream server's status (from its Shoutcast 7.html) or a
 * file's tags (artist, album, year).
 */
final class TrackInfo {

    /**
     * Built with the stream constructor, so artist, album and year are null and the song title is
     * "".
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // 1 when the server has a source, 0 when it has none
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;
    final String artist;
    final String album;
    final String year;

    // The values in the order of 7.html
    TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        // Stream status carries no tags, so these stay null.
        this.artist = null;
        this.album = null;
        this.year = null;
    }

    /**
     * For a file's tags: every stream count is 0 and the song title is "", but this is still a
     * separate object from empty().
     */
    TrackInfo(String artist, String album, String year) {
        this.currentListeners = 0;
        this.online = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.uniqueListeners = 0;
        this.bitrate = 0;
        this.songTitle = "";
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The one shared instance that stands for "no stream info"; the screens compare by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
