/*
 * Checks Playlist's ordering, navigation, identity and expandability rules, and AudioItem's round
 * trip through a Parcel, under Robolectric. The assets helper builds playlists of plain asset
 * tracks, and playOrder walks one with manual advances. The order and identity checks compare a
 * shuffled playlist with a freshly built twin. Each isIdenticalTo check here comes right after a
 * Playlist.prepareComparison call.
 */
package com.mivorio.dev880560.app1029758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Playlist rules the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the same name, "t0.wav", "t1.wav" and so on, to all four parallel arrays of
     * addTracks, each typed "asset", so two calls with the same id and count build playlists with
     * equal tracks.
     */
    private static Playlist assets(String id, int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        String[] types = new String[count];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, files, files, types).build();
    }

    /**
     * Records the starting index, then each index a MANUAL advance reaches, until advance returns
     * false; for ten unrepeated tracks the shuffle test expects exactly ten entries.
     */
    private static List<Integer> playOrder(Playlist p) {
        List<Integer> visited = new ArrayList<>();
        visited.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            visited.add(p.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void shuffleChangesThePlayOrder() {
        Playlist a = assets("A", 10);
        Playlist b = assets("A", 10);
        assertTrue(a.hasSameOrder(b));
        Playlist.prepareComparison();
        assertTrue(a.isIdenticalTo(b));

        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        a.shuffle();
        assertFalse(a.hasSameOrder(b));
        Playlist.prepareComparison();
        assertFalse(a.isIdenticalTo(b));
        List<Integer> order = playOrder(a);
        // The shuffled walk still starts at index 0 and visits each of the ten tracks once, but in
        // a different order from the unshuffled twin.
        assertEquals(0, (int) order.get(0));
        assertEquals(10, order.size());
        assertFalse(order.equals(playOrder(b)));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = assets("A", 3);
        p.setCurrentIndex(2);
        // With the default repeat mode a playlist does not wrap: ending the last of three tracks
        // returns false and stays at 2, and previous from 0 also returns false.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways, so previous from 0 lands on 2 and an ended track at 2 moves
        // to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track when it ends, keeping index 0, yet a MANUAL advance still
        // moves on from 0 to 1.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansSameId() {
        // Only the id decides: "A" with one track matches "A" with three, while "A" and "B"
        // differ.
        assertTrue(assets("A", 1).isSamePlaylist(assets("A", 3)));
        assertFalse(assets("A", 1).isSamePlaylist(assets("B", 1)));
    }

    @Test
    public void onlyAPlaylistEntryMakesTheArraysExpandable() {
        // isExpandable reads a types array and a files array; the 590541 pair gives false and the
        // 590809 pair gives true.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
            R.array.Audio590541_track_types, R.array.Audio590541_track_files));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
            R.array.Audio590809_track_types, R.array.Audio590809_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Round trip through a Parcel: setDataPosition(0) rewinds before reading, album is never
        // set and so comes back null, and the STREAM type reports a live stream.
        AudioItem item = new AudioItem("Title", "Description", "http://127.0.0.1/live", AudioItem.TrackType.STREAM);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.type.isLiveStream());
        assertEquals(Arrays.asList("Title", "Description", "Artist", null, "1999"),
            Arrays.asList(copy.title, copy.description, copy.artist, copy.album, copy.year));
    }
}
