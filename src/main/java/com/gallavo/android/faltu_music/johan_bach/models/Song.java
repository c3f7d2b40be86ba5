/*
 * Turns one database row into an object: the 0/1 integer columns become booleans in the
 * constructor. Download state is not kept per object; isDownloading compares the id with one
 * static value. DownloaderViewModel sets that value when a download starts and resets it to -1
 * when it ends.
 */
package com.gallavo.android.faltu_music.johan_bach.models;

/**
 * One row of the Songs table. A collection (Multipart 1) is not played itself: its parts are the
 * rows whose isPartof holds its id; top-level songs hold -1 there.
 */
public class Song {

  /** Id of the song whose download is running, or -1; rows rebuilt from the database share it. */
  private static volatile int downloadingId = -1;

  private final int id;
  private final String name;
  private final String url;
  private String location;
  private boolean downloaded;
  private boolean favourite;
  private final boolean part;
  private final int parentId;
  private int playing;

  public Song(int id, int composerId, String name, String url, String location, int downloaded,
      int favourite, int isMultipart, int isPartOf, int isPlaying) {
    this.id = id;
    this.name = name;
    this.url = url;
    this.location = location;
    // Only 1 reads as true; 0, 2 or -1 all give false.
    this.downloaded = downloaded == 1;
    this.favourite = favourite == 1;
    // part comes from the isMultipart column, so it marks the collection itself; one of its parts
    // is told by a parentId other than -1.
    this.part = isMultipart == 1;
    this.parentId = isPartOf;
    // Kept as the raw integer, unlike the flags above.
    this.playing = isPlaying;
  }

  /**
   * Written on the main thread at the start and on the download thread at the end; the volatile
   * field lets the main thread see the reset.
   */
  public static void setDownloadingId(int songId) {
    downloadingId = songId;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public boolean isDownloaded() {
    return downloaded;
  }

  public void setDownloaded(boolean downloaded) {
    this.downloaded = downloaded;
  }

  public boolean isDownloading() {
    // After setDownloadingId(1), every Song with id 1 answers true and all others false; -1
    // matches no song whose id is not -1.
    return id == downloadingId;
  }

  public boolean isFavourite() {
    return favourite;
  }

  public void setFavourite(boolean favourite) {
    this.favourite = favourite;
  }

  /** True for a collection, whose parts are listed and played in its place. */
  public boolean isPart() {
    return part;
  }

  public int getParentId() {
    return parentId;
  }

  public int getPlaying() {
    return playing;
  }

  public void setPlaying(int playing) {
    this.playing = playing;
  }
}
