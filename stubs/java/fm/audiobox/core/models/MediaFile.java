package fm.audiobox.core.models;

import java.util.Properties;

/**
 * Stand-in for the cloud client library's media file (see README). Its fields are kept as the
 * properties that the drive stores.
 */
public class MediaFile {

  public enum Source { local, cloud }

  final Properties fields = new Properties();

  public String getToken() { return fields.getProperty( "token" ); }

  public String getMd5() { return fields.getProperty( "md5" ); }

  public int getPlayCount() { return Integer.parseInt( fields.getProperty( "playCount", "0" ) ); }

  public void setMd5( String md5 ) { set( "md5", md5 ); }

  public void setFilename( String fileName ) { set( "filename", fileName ); }

  public void setTitle( String title ) { set( "title", title ); }

  public void setArtist( String artist ) { set( "artist", artist ); }

  public void setAlbum( String album ) { set( "album", album ); }

  public void setGenre( String genre ) { set( "genre", genre ); }

  public void setYear( String year ) { set( "year", year ); }

  private void set( String key, String value ) {
    if( value != null ) fields.setProperty( key, value );
  }

}
