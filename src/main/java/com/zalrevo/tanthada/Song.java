/*
 * Holds one song's fields. The constructor sets all of them once, and the getters only read them;
 * no code in this class changes a field afterwards.
 */
package com.zalrevo.tanthada;

/**
 * One playable song as the lists and the player pass it around. offlineImage is a bundled
 * resource id, shown where the song has no image URL.
 */
public class Song {
    private String title, singer, songUrl, image, music, lyrics, album, id, otherSinger;
    private int offlineImage, count, slno;
    private boolean isDownload;

    /**
     * The argument order differs from the field order: offlineImage, isDownload, count and slno
     * come after id, and otherSinger comes last. Since most of the arguments are Strings or ints,
     * swapping two of them still compiles and silently stores a value in the wrong field.
     */
    public Song(String title, String singer, String songUrl, String image, String music, String lyrics, String album, String id, int offlineImage, boolean isDownload, int count, int slno, String otherSinger) {
        this.title = title;
        this.singer = singer;
        this.songUrl = songUrl;
        this.image = image;
        this.music = music;
        this.lyrics = lyrics;
        this.album = album;
        this.id = id;
        this.offlineImage = offlineImage;
        this.isDownload = isDownload;
        this.count = count;
        this.slno = slno;
        this.otherSinger = otherSinger;
    }

    public String getTitle() {
        return title;
    }

    public String getSinger() {
        return singer;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public String getImage() {
        return image;
    }

    public String getMusic() {
        return music;
    }

    public String getLyrics() {
        return lyrics;
    }

    public String getAlbum() {
        return album;
    }

    public String getId() {
        return id;
    }

    public int getOfflineImage() {
        return offlineImage;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public int getCount() {
        return count;
    }

    public int getSlno() {
        return slno;
    }

    public String getOtherSinger() {
        return otherSinger;
    }
}
