/*
 * Runs the program's main inside this JVM with its data folder in the temp folder and checks what
 * it prints. The accounts helper writes the account file that the other application tests rely on
 * as well.
 */
package fm.audiobox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class CLIApplicationTest {

  @TempDir
  static Path dir;

  /** Runs the program as its start does, with the cloud stand-in in dir, and returns what it printed. */
  static String run( Path cloud, String... args ) throws Exception {
    // The property and System.out change for the whole JVM; out is restored in finally even when
    // main throws.
    System.setProperty( "cloud.dir", cloud.toString() );
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut( new PrintStream( printed, true ) );
    try {
      IAbxApplication.main( args );
    } finally {
      System.setOut( out );
    }
    return printed.toString();
  }

  static void accounts( Path cloud ) throws Exception {
    // Each plain line maps an email to its password; a .name line adds a real name, which the
    // second account lacks.
    Files.writeString( cloud.resolve( "accounts.properties" ), "a@example.com=secret\na@example.com.name=Ann Example\nb@example.com=pw\n" );
  }

  @Test
  void signInPrintsTheUserDataAndRefusesAWrongPassword() throws Exception {
    accounts( dir );
    Path drive = Files.createDirectories( dir.resolve( "a@example.com/local" ) );
    // One file in the account's local folder, with play count 3, is where the printed counts 1, 1
    // and 3 come from.
    Files.writeString( drive.resolve( "t1.properties" ), "token=t1\nmd5=m1\nplayCount=3\n" );
    StaticAudioBox.SETTINGS_FILE_PATH = dir.resolve( "settings.properties" ).toString();

    String printed = run( dir, "-u", "a@example.com", "-p", "secret", "-log", "info" );
    assertTrue( printed.contains( "Real name: Ann Example\nMedia files count: 1\nPlaylists count: 1\nTotal play count: 3" ), printed );
    assertEquals( Level.INFO, ( (Logger) LoggerFactory.getLogger( "fm.audiobox" ) ).getLevel() );

    // With no real name, the username is printed instead.
    assertTrue( run( dir, "-u", "b@example.com", "-p", "pw" ).contains( "Username: b@example.com" ) );

    printed = run( dir, "-u", "a@example.com", "-p", "wrong" );
    assertFalse( printed.contains( "Real name" ), printed );
    assertFalse( StaticAudioBox.isLogged() );
  }

}
