/*
 * Reads a track's fields from its plist dictionary by key: absent text gives null, absent or
 * non-numeric numbers give -1, and Disabled is true only as a true NSNumber.
 */
package com.worldsworstsoftware.itunes;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * Stand-in for the iTunes track model, which is not served (see README): the track's entry of the
 * library's Tracks dictionary. Missing numbers read as -1, missing text as null.
 */
public class ItunesTrack {

  private final NSDictionary entry;

  public ItunesTrack( NSDictionary entry ) { this.entry = entry; }

  public int getTrackID()        { return (int) number( "Track ID" ); }
  public String getName()        { return text( "Name" ); }
  public String getArtist()      { return text( "Artist" ); }
  public String getAlbum()       { return text( "Album" ); }
  public String getGenre()       { return text( "Genre" ); }
  public String getKind()        { return text( "Kind" ); }
  public long getSize()          { return number( "Size" ); }
  public int getTotalTime()      { return (int) number( "Total Time" ); }
  public int getTrackNumber()    { return (int) number( "Track Number" ); }
  public int getBitRate()        { return (int) number( "Bit Rate" ); }
  public int getSampleRate()     { return (int) number( "Sample Rate" ); }
  public int getPlayCount()      { return (int) number( "Play Count" ); }
  public long getPlayDate()      { return number( "Play Date" ); }
  public String getPersistentID() { return text( "Persistent ID" ); }
  public String getTrackType()   { return text( "Track Type" ); }
  public String getLocation()    { return text( "Location" ); }
  public int getYear()           { return (int) number( "Year" ); }

  public boolean isDisabled() {
    NSObject value = entry.objectForKey( "Disabled" );
    return value instanceof NSNumber && ( (NSNumber) value ).boolValue();
  }

  private String text( String key ) {
    NSObject value = entry.objectForKey( key );
    return value == null ? null : value.toString();
  }

  private long number( String key ) {
    NSObject value = entry.objectForKey( key );
    return value instanceof NSNumber ? ( (NSNumber) value ).longValue() : -1;
  }

}
