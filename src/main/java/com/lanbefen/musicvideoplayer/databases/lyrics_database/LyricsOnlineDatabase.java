/*
 * Mutable holder for one saved lyric. LyricsDaoDatabase fills it in column order: path, name,
 * lyric text and type.
 */
package com.lanbefen.musicvideoplayer.databases.lyrics_database;

/**
 * One LYRICS row: the lyric saved for the song at pathSong. typeLyric 0 is HTML text.
 */
public class LyricsOnlineDatabase {
    public String pathSong;
    public String nameSong;
    public String lyricSong;
    public int typeLyric;

    public LyricsOnlineDatabase(String pathSong, String nameSong, String lyricSong, int typeLyric) {
        this.pathSong = pathSong;
        this.nameSong = nameSong;
        this.lyricSong = lyricSong;
        this.typeLyric = typeLyric;
    }
}
