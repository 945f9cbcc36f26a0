package fm.audiobox.core.models;

import fm.audiobox.core.AudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud client library's user (see README). The counts are read from the user's
 * drive folders each time they are asked for.
 */
public class User {

  private final AudioBox audiobox;
  private final String username;
  private final String password;
  private final String realName;

  public User( AudioBox audiobox, String username, String password, String realName ) {
    this.audiobox = audiobox;
    this.username = username;
    this.password = password;
    this.realName = realName;
  }

  public String getRealName() { return realName; }

  public String getUsername() { return username; }

  /** The user's drive of the given source. */
  public Playlist getPlaylist( MediaFile.Source source ) { return new Playlist( this, source ); }

  public int getMediaFilesCount() { return allMediaFiles().size(); }

  /** One playlist per drive that holds anything. */
  public int getPlaylistsCount() {
    File[] drives = getFolder().listFiles( File::isDirectory );
    return drives == null ? 0 : drives.length;
  }

  public long getTotalPlayCount() {
    long count = 0;
    for( MediaFile media : allMediaFiles() ) count += media.getPlayCount();
    return count;
  }

  File getFolder() { return new File( AudioBox.getRoot(), username ); }

  void authenticate() throws LoginException, ServiceException {
    audiobox.authenticate( username, password );
  }

  AudioBox getAudioBox() { return audiobox; }

  private List<MediaFile> allMediaFiles() {
    List<MediaFile> all = new ArrayList<MediaFile>();
    for( MediaFile.Source source : MediaFile.Source.values() ) {
      all.addAll( getPlaylist( source ).read( true ) );
    }
    return all;
  }

}
