package com.worldsworstsoftware.itunes.parser;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.worldsworstsoftware.itunes.ItunesLibrary;
import com.worldsworstsoftware.itunes.ItunesPlaylist;
import com.worldsworstsoftware.itunes.ItunesTrack;
import com.worldsworstsoftware.logging.StatusUpdateLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the iTunes library parser, which is not served (see README). Reads the library's
 * XML property list with dd-plist: the Tracks dictionary, and the Playlists whose items name
 * tracks by Track ID.
 */
public class ItunesLibraryParser {

  public static ItunesLibrary parseLibrary( String path, StatusUpdateLogger logger ) throws Exception {
    NSDictionary root = (NSDictionary) PropertyListParser.parse( new File( path ) );
    NSDictionary tracks = (NSDictionary) root.objectForKey( "Tracks" );
    List<ItunesPlaylist> playlists = new ArrayList<ItunesPlaylist>();

    for( NSObject pl : ( (NSArray) root.objectForKey( "Playlists" ) ).getArray() ) {
      NSDictionary playlist = (NSDictionary) pl;
      NSObject music = playlist.objectForKey( "Music" );
      NSArray items = (NSArray) playlist.objectForKey( "Playlist Items" );
      List<ItunesTrack> tracksOfPlaylist = new ArrayList<ItunesTrack>();

      for( NSObject item : items == null ? new NSObject[0] : items.getArray() ) {
        NSObject id = ( (NSDictionary) item ).objectForKey( "Track ID" );
        NSDictionary entry = (NSDictionary) tracks.objectForKey( String.valueOf( id ) );
        if( entry != null ) tracksOfPlaylist.add( new ItunesTrack( entry ) );
      }

      logger.statusUpdate( "Playlist " + playlist.objectForKey( "Name" ) + ": " + tracksOfPlaylist.size() + " tracks" );
      playlists.add( new ItunesPlaylist( music instanceof NSNumber && ( (NSNumber) music ).boolValue(), tracksOfPlaylist ) );
    }
    return new ItunesLibrary( playlists );
  }

}
