/*
 * Checks that a generated config file is read as written and is not rewritten by a run that names
 * it with -config. It also checks that a later -u changes only the email in that file.
 */
package fm.audiobox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

  @TempDir
  Path dir;

  private static Properties load( Path file ) throws IOException {
    Properties p = new Properties();
    try( InputStream in = new FileInputStream( file.toFile() ) ) { p.load( in ); }
    return p;
  }

  @Test
  void configFileIsUsedAsItIsAndOptionsOverrideOnlyWhatTheyName() throws Exception {
    CLIApplicationTest.accounts( dir );
    Path config = dir.resolve( "config.properties" );
    CLIApplicationTest.run( dir, "-generate_default_config", config.toString() );
    Properties settings = load( config );
    // The generated defaults have an empty email and streaming disabled.
    assertEquals( "", settings.getProperty( "fm.audiobox.email" ) );
    assertEquals( "false", settings.getProperty( "fm.audiobox.stream.enabled" ) );

    settings.setProperty( "fm.audiobox.email", "a@example.com" );
    settings.setProperty( "fm.audiobox.password", "secret" );
    try( OutputStream out = new FileOutputStream( config.toFile() ) ) { settings.store( out, null ); }

    String printed = CLIApplicationTest.run( dir, "-config", config.toString() );
    assertTrue( printed.contains( "Real name: Ann Example" ), printed );
    // Comparing the whole Properties shows the run wrote nothing back.
    assertEquals( settings, load( config ) );

    // without -config the settings file is loaded, and -u changes the email alone
    printed = CLIApplicationTest.run( dir, "-u", "b@example.com" );
    // The saved password belongs to the first account, so signing in as the second fails and no
    // user data is printed.
    assertTrue( !printed.contains( "Username" ), printed );
    settings.setProperty( "fm.audiobox.email", "b@example.com" );
    // Only the email differs from what the test stored.
    assertEquals( settings, load( config ) );
  }

}
