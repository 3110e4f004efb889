/*
 * Holds, in one volatile static field, the latest playlist that PlaylistManager loaded or
 * expanded. Both callbacks simply replace it, so the last call wins.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

/**
 * The player's side of the playlist manager. Playback is not part of this program: the manager
 * hands over here the playlist that the player plays from.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
