package fm.audiobox.instance;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One running instance per user: a lock on a file in the user's home, which the OS frees when
 * the process ends.
 */
public class InstanceManager {
  
  private static final Logger log = LoggerFactory.getLogger( InstanceManager.class );
  
  public enum Status { OK, ALREADY_RUNNING, ERROR }
  
  private static FileChannel channel = null;
  private static FileLock lock = null;
  
  /**
   * OK when this process holds the lock, ALREADY_RUNNING when another one does.
   */
  public static synchronized Status registerInstance() {
    if( lock != null ) return Status.OK;
    
    File file = new File( System.getProperty( "user.home" ), ".audiobox.fm-desktop.lock" );
    try {
      channel = new RandomAccessFile( file, "rw" ).getChannel();
      lock = channel.tryLock();
      if( lock == null ) {
        channel.close();
        log.warn( "Another instance holds " + file );
        return Status.ALREADY_RUNNING;
      }
      return Status.OK;
    } catch( IOException e ) {
      log.error( "Cannot lock " + file, e );
      return Status.ERROR;
    }
  }
  
  public static synchronized void unregisterInstance() {
    if( lock == null ) return;
    try {
      lock.release();
      channel.close();
    } catch( IOException e ) {
      log.warn( "Cannot release the instance lock", e );
    }
    lock = null;
  }
  
}
