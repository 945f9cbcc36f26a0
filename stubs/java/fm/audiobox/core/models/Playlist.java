package fm.audiobox.core.models;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the cloud client library's playlist (see README): one per drive, a folder holding a
 * TOKEN.properties per media and, for the cloud drive, the media's bytes in a file named TOKEN.
 */
public class Playlist {

  private final User user;
  private final MediaFile.Source source;

  Playlist( User user, MediaFile.Source source ) {
    this.user = user;
    this.source = source;
  }

  /** The drive's media; without tags only the token and md5 of each are kept. */
  public List<MediaFile> getMediaFilesHashesMap( boolean withTags ) throws ServiceException, LoginException {
    user.authenticate();
    try {
      return read( withTags );
    } catch( UncheckedIOException e ) {
      throw new ServiceException( e.getMessage(), 500, user.getAudioBox().getConfiguration() );
    }
  }

  /** Stores the media under a new token; the cloud drive keeps a copy of the file's bytes too. */
  public MediaFile upload( MediaFile media, File file ) throws ServiceException, LoginException {
    user.authenticate();
    String token = UUID.randomUUID().toString().replace( "-", "" );
    media.fields.setProperty( "token", token );
    media.fields.setProperty( "playCount", "0" );
    File folder = getFolder();
    folder.mkdirs();
    try( OutputStream out = new FileOutputStream( new File( folder, token + ".properties" ) ) ) {
      if( source == MediaFile.Source.cloud ) Files.copy( file.toPath(), new File( folder, token ).toPath() );
      media.fields.store( out, null );
    } catch( IOException e ) {
      throw new ServiceException( "Cannot store " + file + ": " + e.getMessage(), 500, user.getAudioBox().getConfiguration() );
    }
    return media;
  }

  /** Removes the media and its bytes; an unknown token removes nothing. */
  public void destroy( String token ) throws ServiceException, LoginException {
    user.authenticate();
    new File( getFolder(), token + ".properties" ).delete();
    new File( getFolder(), token ).delete();
  }

  List<MediaFile> read( boolean withTags ) {
    List<MediaFile> list = new ArrayList<MediaFile>();
    File[] files = getFolder().listFiles( ( dir, name ) -> name.endsWith( ".properties" ) );
    if( files == null ) return list;
    for( File f : files ) {
      MediaFile media = new MediaFile();
      try( InputStream in = new FileInputStream( f ) ) {
        media.fields.load( in );
      } catch( IOException e ) {
        throw new UncheckedIOException( e );
      }
      if( !withTags ) media.fields.keySet().retainAll( Arrays.asList( "token", "md5" ) );
      list.add( media );
    }
    return list;
  }

  private File getFolder() { return new File( user.getFolder(), source.name() ); }

}
