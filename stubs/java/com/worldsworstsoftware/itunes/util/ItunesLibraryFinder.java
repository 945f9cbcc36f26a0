package com.worldsworstsoftware.itunes.util;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.worldsworstsoftware.logging.StatusUpdateLogger;

import java.io.File;

/**
 * Stand-in for the iTunes library finder, which is not served (see README).
 */
public class ItunesLibraryFinder {

  private static final String[] NAMES = { "iTunes Library.xml", "iTunes Music Library.xml" };

  /** The library in the usual Music/iTunes folder under the user's home, or null. */
  public static String findLibrary( StatusUpdateLogger logger ) {
    File folder = new File( System.getProperty( "user.home" ), "Music" + File.separator + "iTunes" );
    for( String name : NAMES ) {
      File library = new File( folder, name );
      logger.statusUpdate( "Looking for " + library );
      if( library.isFile() ) return library.getAbsolutePath();
    }
    return null;
  }

  /** True when the file is a property list holding tracks and playlists. */
  public static boolean fileIsItunesLibrary( String path, StatusUpdateLogger logger ) {
    try {
      NSDictionary root = (NSDictionary) PropertyListParser.parse( new File( path ) );
      return root.containsKey( "Tracks" ) && root.containsKey( "Playlists" );
    } catch( Exception e ) {
      logger.statusUpdate( path + " is not an iTunes library: " + e.getMessage() );
      return false;
    }
  }

}
