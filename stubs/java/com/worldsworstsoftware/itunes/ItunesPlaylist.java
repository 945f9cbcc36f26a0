package com.worldsworstsoftware.itunes;

import java.util.List;

/**
 * Stand-in for the iTunes playlist model, which is not served (see README).
 */
public class ItunesPlaylist {

  private final boolean music;
  private final List<ItunesTrack> items;

  public ItunesPlaylist( boolean music, List<ItunesTrack> items ) {
    this.music = music;
    this.items = items;
  }

  /** True for the library's music playlist. */
  public boolean isMusic() { return music; }

  public List<ItunesTrack> getPlaylistItems() { return items; }

}
