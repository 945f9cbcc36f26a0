/*
 * Each test copies the built jar into a folder of its own and runs it as a separate JVM. That
 * JVM's home and data folder are the temp folder, its credentials come from the command line, and
 * its HTTP proxy points at a local server. The server answers version file requests with the
 * served field, or 404 when it is null. Other requests under the update path get the UPDATE bytes,
 * cut to four when interrupted is set. Tests read the process output from a log file and the
 * launcher's restarted file.
 */
package fm.audiobox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fm.audiobox.i18n.Texts;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar, as its launcher does, against a local update server that it reaches as
 * its HTTP proxy.
 */
class ApplicationIT {

  private static final Path JAR = Paths.get( "target", "audiobox-desktop.jar" );
  private static final byte[] UPDATE = "the new jar".getBytes();

  @TempDir
  Path dir;

  private HttpServer server;
  private volatile String served;
  private volatile boolean interrupted;

  @BeforeEach
  void updateServer() throws Exception {
    // Port 0 lets the system pick a free port; start reads the real one for the proxy setting.
    server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/updates/desktop/", exchange -> {
      boolean version = exchange.getRequestURI().getPath().endsWith( ".txt" );
      byte[] body = version ? ( served != null ? served : "File not found" ).getBytes() : UPDATE;
      exchange.sendResponseHeaders( version && served == null ? 404 : 200, body.length );
      // An interrupted download still announces the full length but writes only four bytes, so the
      // client sees the body end early.
      exchange.getResponseBody().write( body, 0, interrupted && !version ? 4 : body.length );
      exchange.close();
    });
    server.start();
    CLIApplicationTest.accounts( dir );
  }

  @AfterEach
  void stopServer() { server.stop( 0 ); }

  /** A copy of the jar in its own folder, beside a launcher that only writes down its arguments */
  private Path install( String name ) throws Exception {
    Path folder = Files.createDirectories( dir.resolve( name ) );
    Files.copy( JAR, folder.resolve( JAR.getFileName() ) );
    Path launcher = folder.resolve( "AudioBoxDesktop" );
    // The script finds its own folder through dirname of $0, so restarted lands beside it whatever
    // the working folder.
    Files.writeString( launcher, "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/restarted\"\n" );
    launcher.toFile().setExecutable( true );
    return folder;
  }

  private Process start( Path folder, String log ) throws Exception {
    return new ProcessBuilder( "java", "-Duser.home=" + dir, "-Dcloud.dir=" + dir, "-Dhttp.proxyHost=127.0.0.1",
        "-Dhttp.proxyPort=" + server.getAddress().getPort(), "-jar", folder.resolve( JAR.getFileName() ).toString(),
        "-u", "a@example.com", "-p", "secret" ).redirectErrorStream( true ).redirectOutput( dir.resolve( log ).toFile() ).start();
  }

  private boolean printed( String log, String text ) throws Exception {
    // Polls the log every 100 ms for up to 300 tries, about 30 seconds.
    for( int i = 0; i < 300; i++ ) {
      if( Files.readString( dir.resolve( log ) ).contains( text ) ) return true;
      Thread.sleep( 100 );
    }
    return false;
  }

  /** Runs the program until it has printed the text, then ends it */
  private void runUntilPrinted( Path folder, String log, String text ) throws Exception {
    Process app = start( folder, log );
    assertTrue( printed( log, text ) );
    app.destroy();
    // Waiting for the exit keeps the next run in the same folder from overlapping this one.
    app.waitFor();
  }

  @Test
  void anUpdateReplacesTheJarOnlyWhenNewer() throws Exception {
    Properties version = new Properties();
    try( InputStream in = ApplicationIT.class.getResourceAsStream( "/version.properties" ) ) { version.load( in ); }

    Path same = install( "same" );
    // 1.1.10 is older than 1.2.0, though its digits make a larger number
    for( String older : new String[] { version.getProperty( "version" ), "1.1.10" } ) {
      served = older;
      runUntilPrinted( same, older + ".log", "No updates found" );
    }
    // a version file the server does not have is reported
    served = null;
    runUntilPrinted( same, "missing.log", "Report: Error while checking updates: File not found" );
    assertArrayEquals( Files.readAllBytes( JAR ), Files.readAllBytes( same.resolve( JAR.getFileName() ) ) );
    assertFalse( Files.exists( same.resolve( "restarted" ) ) );

    served = "99.0.0";
    // a download cut short does not replace the jar, and its part is not kept
    interrupted = true;
    runUntilPrinted( same, "interrupted.log", "Report: Download interrupted: 4 of " + UPDATE.length + " bytes" );
    assertArrayEquals( Files.readAllBytes( JAR ), Files.readAllBytes( same.resolve( JAR.getFileName() ) ) );
    // Only the jar and the launcher remain: no partial download and no restarted file.
    try( Stream<Path> files = Files.list( same ) ) { assertEquals( 2, files.count() ); }

    interrupted = false;
    Path newer = install( "newer" );
    // The run must end on its own within 60 seconds, having replaced the jar with the served
    // bytes.
    assertTrue( start( newer, "newer.log" ).waitFor( 60, TimeUnit.SECONDS ) );
    assertArrayEquals( UPDATE, Files.readAllBytes( newer.resolve( JAR.getFileName() ) ) );
    // The launcher may write restarted after the program ends, so the file is awaited for up to 5
    // seconds.
    for( int i = 0; i < 50 && !Files.exists( newer.resolve( "restarted" ) ); i++ ) Thread.sleep( 100 );
    assertTrue( Files.exists( newer.resolve( "restarted" ) ) );
    // The restart passes -config with the settings file inside the home folder set through
    // user.home.
    assertEquals( "-config " + dir.resolve( ".audiobox.fm-desktop.properties" ) + "\n", Files.readString( newer.resolve( "restarted" ) ) );
  }

  @Test
  void aSecondRunEndsAsTheFirstRuns() throws Exception {
    // An older version, so the first run finds no update and stays up.
    served = "0.0.1";
    Path folder = install( "app" );
    Process first = start( folder, "first.log" );
    assertTrue( printed( "first.log", "Real name: Ann Example" ) );

    Process second = start( folder, "second.log" );
    // The second run must end by itself within 60 seconds and print the already-running message
    // while the first keeps running.
    assertTrue( second.waitFor( 60, TimeUnit.SECONDS ) );
    assertTrue( printed( "second.log", Texts.application_already_running ) );
    first.destroy();
  }

}
