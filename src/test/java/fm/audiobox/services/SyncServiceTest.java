/*
 * Runs the whole sync program end to end and checks what the folder-watcher and iTunes services
 * send to, and remove from, the local and cloud drives. Before each test, cloud.dir and the
 * settings file point into a JUnit temporary folder holding one account. A CLIApplication subclass
 * counts each service's syncing and idling notices and releases the passes semaphore when a count
 * falls back to zero; run logs in, starts the services and waits for one permit per enabled
 * service before stopping. The drive helper then reads each drive's TOKEN.properties files back
 * into sorted name-to-token maps for comparison.
 */
package fm.audiobox.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fm.audiobox.CLIApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.services.jobs.itunes.iTunesSimpleParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncServiceTest {

  /** Released when a service's first pass, with all it sent, is over */
  static final Semaphore passes = new Semaphore( 0 );

  @TempDir
  Path dir;

  @BeforeAll
  static void application() {
    // Syncing depth per service: syncing adds one, idling subtracts one, and a pass ends when it
    // returns to zero, e.g. syncing, syncing, idling, idling releases a single permit.
    final Map<IService, Integer> depth = new ConcurrentHashMap<IService, Integer>();
    new CLIApplication() {
      @Override
      public void notifySyncing( IService service ) { depth.merge( service, 1, Integer::sum ); }

      @Override
      public void notifyIdling( IService service ) {
        if( depth.merge( service, -1, Integer::sum ) == 0 ) passes.release();
      }
    };
  }

  @BeforeEach
  void cloud() throws Exception {
    // Points the cloud client's data root at this test's temp folder, where the account file below
    // is read.
    System.setProperty( "cloud.dir", dir.toString() );
    Files.writeString( dir.resolve( "accounts.properties" ), "a@example.com=secret\n" );
    // Settings are read from, and kept in, a file in this test's temp folder rather than the
    // user's own.
    StaticAudioBox.SETTINGS_FILE_PATH = dir.resolve( "settings.properties" ).toString();
    StaticAudioBox.loadSettings();
    StaticAudioBox.setEmail( "a@example.com" );
    StaticAudioBox.setPassword( "secret" );
  }

  /**
   * Each service's settings sit under fm.audiobox.NS, e.g. stream gives
   * fm.audiobox.stream.enabled, .repository and .service-type.
   */
  private static void enable( String ns, Path repository, IService.ServiceType type ) {
    StaticAudioBox.setProperty( "fm.audiobox." + ns + ".enabled", "true" );
    StaticAudioBox.setProperty( "fm.audiobox." + ns + ".repository", repository.toString() );
    StaticAudioBox.setProperty( "fm.audiobox." + ns + ".service-type", type.toString() );
  }

  /** One run of the program: login, the services' first passes, stop. */
  private static void run( int services ) throws Exception {
    StaticAudioBox.login();
    // initApplication returns the start-up errors, and none are expected here.
    assertEquals( 0, StaticAudioBox.initApplication().size() );
    // Waits up to 30 seconds for one permit per enabled service, i.e. until every service has
    // finished its first pass.
    assertTrue( passes.tryAcquire( services, 30, TimeUnit.SECONDS ) );
    // the next run's rows are touched in a later second than this run ends
    Thread.sleep( 1100 );
    StaticAudioBox.destroyApplication();
  }

  /** File name to token of the media in the drive */
  private Map<String, String> drive( String source ) throws Exception {
    Map<String, String> media = new TreeMap<String, String>();
    // Drives are the folders local and cloud under cloud.dir/EMAIL; the TreeMap sorts names so
    // keySet strings compare in a fixed order.
    File[] files = dir.resolve( "a@example.com" ).resolve( source ).toFile().listFiles( ( d, name ) -> name.endsWith( ".properties" ) );
    for( File f : files ) {
      Properties p = new Properties();
      try( InputStream in = new FileInputStream( f ) ) { p.load( in ); }
      media.put( p.getProperty( "filename" ), p.getProperty( "token" ) );
    }
    return media;
  }

  @Test
  void folderJobSendsNewFilesOnceAndRemovesDeletedOnes() throws Exception {
    // getParent of music/sub gives music, so both folders exist and music is the repository.
    Path music = Files.createDirectories( dir.resolve( "music/sub" ) ).getParent();
    Files.writeString( music.resolve( "a.mp3" ), "a" );
    Files.writeString( music.resolve( "sub/b.flac" ), "b" );
    // notes.txt must not be sent: only a.mp3 and b.flac are expected on the local drive.
    Files.writeString( music.resolve( "notes.txt" ), "not music" );
    Path upload = Files.createDirectories( dir.resolve( "upload" ) );
    Files.writeString( upload.resolve( "c.ogg" ), "c bytes" );
    // stream feeds the local drive and upload the cloud drive, which also keeps the file's bytes
    // in a file named by its token.
    enable( "stream", music, IService.ServiceType.folder_watcher );
    enable( "upload", upload, IService.ServiceType.folder_watcher );

    run( 2 );
    Map<String, String> local = drive( "local" );
    assertEquals( "[a.mp3, b.flac]", local.keySet().toString() );
    String token = drive( "cloud" ).get( "c.ogg" );
    assertArrayEquals( "c bytes".getBytes(), Files.readAllBytes( dir.resolve( "a@example.com/cloud" ).resolve( token ) ) );

    // After a file is deleted, the next run must drop only its media from the local drive, while
    // the cloud drive keeps c.ogg under the same token.
    Files.delete( music.resolve( "sub/b.flac" ) );
    run( 2 );
    local.remove( "b.flac" );
    assertEquals( local, drive( "local" ) );
    assertEquals( "{c.ogg=" + token + "}", drive( "cloud" ).toString() );
  }

  /**
   * Writes a minimal iTunes XML property list: a Tracks dictionary keyed by id and one playlist
   * marked Music listing each id; track 3 is flagged Disabled and track 4 gets an empty Kind.
   */
  private static void library( Path file, int... tracks ) throws Exception {
    StringBuilder entries = new StringBuilder();
    StringBuilder items = new StringBuilder();
    for( int id : tracks ) {
      String extra = id == 3 ? "<key>Disabled</key><true/>" : "";
      String kind = id == 4 ? "" : "MPEG audio file";
      entries.append( "<key>" + id + "</key><dict><key>Track ID</key><integer>" + id + "</integer><key>Name</key><string>Song " + id
          + "</string><key>Kind</key><string>" + kind + "</string>" + extra + "<key>Location</key><string>"
          + file.resolveSibling( "song " + id + ".mp3" ).toUri().toString().replace( "file:///", "file://localhost/" ) + "</string></dict>" );
      items.append( "<dict><key>Track ID</key><integer>" + id + "</integer></dict>" );
    }
    Files.writeString( file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Tracks</key><dict>" + entries
        + "</dict><key>Playlists</key><array><dict><key>Name</key><string>Music</string><key>Music</key><true/><key>Playlist Items</key><array>"
        + items + "</array></dict></array></dict></plist>" );
  }

  @Test
  void itunesJobSendsTheLibraryTracksAndRemovesThoseTakenOut() throws Exception {
    Path xml = Files.createDirectories( dir.resolve( "itunes" ) ).resolve( "iTunes Library.xml" );
    // Only songs 1 to 4 get files, so track 5's location points at nothing.
    for( int id = 1; id <= 4; id++ ) Files.writeString( xml.resolveSibling( "song " + id + ".mp3" ), "song " + id );
    // 3 is disabled, 4 has no kind, 5 has no file
    library( xml, 1, 2, 3, 4, 5 );
    enable( "stream", xml, IService.ServiceType.itunes );

    run( 1 );
    Map<String, String> sent = drive( "local" );
    // Only tracks 1 and 2 pass all three checks named above.
    assertEquals( "[song 1.mp3, song 2.mp3]", sent.keySet().toString() );

    // the second run reparses, as the first sent files; the third finds the library unchanged
    run( 1 );
    run( 1 );
    assertEquals( sent, drive( "local" ) );

    library( xml, 1, 3, 4, 5 );
    // Track 2 is taken out and the modified time is set two seconds ahead, so the library counts
    // as changed even within the second of the last run.
    xml.toFile().setLastModified( System.currentTimeMillis() + 2000 );
    run( 1 );
    sent.remove( "song 2.mp3" );
    assertEquals( sent, drive( "local" ) );

    // a library that cannot be read, as while it is written, takes nothing out
    Files.writeString( xml, "<?xml version=\"1.0\"?><plist" );
    // Four seconds ahead, past the previous stamp, so this broken file also counts as changed and
    // is read.
    xml.toFile().setLastModified( System.currentTimeMillis() + 4000 );
    run( 1 );
    assertEquals( sent, drive( "local" ) );

    // With user.home at the temp folder, the library must be found under its Music/iTunes folder.
    System.setProperty( "user.home", dir.toString() );
    Files.move( xml, Files.createDirectories( dir.resolve( "Music/iTunes" ) ).resolve( xml.getFileName() ) );
    assertEquals( dir.resolve( "Music/iTunes/iTunes Library.xml" ).toString(), iTunesSimpleParser.findITunesFile() );
  }

  @Test
  void aMissingRepositoryIsOneError() throws Exception {
    // A repository path that does not exist makes initApplication report exactly one error; no
    // pass is awaited here, unlike run.
    enable( "stream", dir.resolve( "missing" ), IService.ServiceType.folder_watcher );
    StaticAudioBox.login();
    assertEquals( 1, StaticAudioBox.initApplication().size() );
    StaticAudioBox.destroyApplication();
  }

}
