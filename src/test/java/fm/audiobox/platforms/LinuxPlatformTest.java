/*
 * Checks that LinuxPlatform.restart, given a jar path, runs the executable AudioBoxDesktop script
 * in the jar's folder; the script touches a marker file that the test waits for.
 */
package fm.audiobox.platforms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxPlatformTest {

  @Test
  void restartRunsTheLauncherBesideTheJar( @TempDir Path dir ) throws Exception {
    Path launcher = dir.resolve( "AudioBoxDesktop" );
    Files.writeString( launcher, "#!/bin/sh\ntouch \"$(dirname \"$0\")/restarted\"\n" );
    launcher.toFile().setExecutable( true );

    new LinuxPlatform().restart( dir.resolve( "audiobox-desktop.jar" ).toString() );
    // The script may finish after restart returns, so this polls up to 50 times at 100 ms, about
    // five seconds, before asserting.
    for( int i = 0; i < 50 && !Files.exists( dir.resolve( "restarted" ) ); i++ ) Thread.sleep( 100 );
    assertTrue( Files.exists( dir.resolve( "restarted" ) ) );
  }

}
