package com.worldsworstsoftware.itunes;

import java.util.List;

/**
 * Stand-in for the iTunes library model, which is not served (see README).
 */
public class ItunesLibrary {

  private final List<ItunesPlaylist> playlists;

  public ItunesLibrary( List<ItunesPlaylist> playlists ) { this.playlists = playlists; }

  public List<ItunesPlaylist> getPlaylists() { return playlists; }

}
