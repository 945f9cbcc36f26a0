/*
 * Drives the real GUI inside this JVM, reading or touching widgets only inside syncExec on the
 * display thread. The first test starts the application on its own thread and accepts the
 * disclaimer through its button listener. It then checks the saved flag, the instance lock, the
 * signed-in main view, the console, and the logout after a login error. The second test is ordered
 * after it and reuses the display and tray the first left running.
 */
package fm.audiobox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.platforms.IPlatformUtils;
import fm.audiobox.platforms.PlatformFactory;
import fm.audiobox.views.TabbedApplication;

import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: run under Xvfb. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GUIApplicationTest {

  @TempDir
  static Path dir;

  private static <T> T onDisplay( final java.util.function.Supplier<T> read ) {
    final AtomicReference<T> value = new AtomicReference<T>();
    // syncExec blocks until the supplier has run on the UI thread; the AtomicReference carries its
    // value back.
    GUIApplication.getDisplay().syncExec( () -> value.set( read.get() ) );
    return value.get();
  }

  /** The texts of the widgets of one kind under the control */
  private static List<String> texts( Control control, Class<?> kind ) {
    List<String> texts = new ArrayList<String>();
    // kind must be Text, Label or Button, since any other matching widget is cast to Button.
    if( kind.isInstance( control ) ) texts.add( control instanceof Text ? ( (Text) control ).getText() : control instanceof Label ? ( (Label) control ).getText() : ( (Button) control ).getText() );
    if( control instanceof Composite ) {
      for( Control child : ( (Composite) control ).getChildren() ) texts.addAll( texts( child, kind ) );
    }
    return texts;
  }

  @Test
  @Order(1)
  void acceptingTheDisclaimerOpensTheMainViewSignedIn() throws Exception {
    CLIApplicationTest.accounts( dir );
    System.setProperty( "cloud.dir", dir.toString() );
    Path settings = dir.resolve( "settings.properties" );
    Files.writeString( settings, "fm.audiobox.email=a@example.com\nfm.audiobox.password=secret\n" );
    StaticAudioBox.SETTINGS_FILE_PATH = settings.toString();
    // Clears any registration left in this JVM, so the accept can register again.
    InstanceManager.unregisterInstance();
    // main may keep its thread in the event loop, so it runs on a daemon thread that does not hold
    // the JVM open.
    Thread ui = new Thread( () -> { try { IAbxApplication.main( new String[0] ); } catch( Exception e ) { throw new RuntimeException( e ); } } );
    ui.setDaemon( true );
    ui.start();
    // Waits up to 10 seconds, 100 tries of 100 ms, for the display and its first shell.
    for( int i = 0; i < 100 && ( GUIApplication.getDisplay() == null || onDisplay( () -> GUIApplication.getDisplay().getShells().length ) == 0 ); i++ ) Thread.sleep( 100 );

    Shell disclaimer = onDisplay( () -> GUIApplication.getDisplay().getShells()[0] );
    assertTrue( onDisplay( () -> texts( disclaimer, Label.class ) ).contains( Texts.disclaimer ) );
    GUIApplication.getDisplay().syncExec( () -> {
      for( Control c : disclaimer.getChildren() ) {
        if( c instanceof Button && Texts.accept.equals( ( (Button) c ).getText() ) ) {
          // A Selection event runs the accept listener as a click would, here on the UI thread.
          c.notifyListeners( SWT.Selection, new Event() );
          return;
        }
      }
    });
    assertTrue( Files.readString( settings ).contains( "fm.audiobox.disclaimer_1=true" ) );
    // After the accept this JVM holds the lock file, so locking it again here throws
    // OverlappingFileLockException.
    try( FileChannel lock = FileChannel.open( Paths.get( System.getProperty( "user.home" ), ".audiobox.fm-desktop.lock" ), StandardOpenOption.WRITE ) ) {
      assertThrows( OverlappingFileLockException.class, () -> lock.tryLock() );
    }

    Shell main = onDisplay( () -> GUIApplication.getShell() );
    assertTrue( onDisplay( () -> main.isVisible() ) );
    assertTrue( StaticAudioBox.isLogged() );
    List<String> labels = onDisplay( () -> texts( main, Label.class ) );
    // The real name from the account file fills the first user data label.
    assertTrue( labels.contains( "Ann Example" ), labels.toString() );

    TabbedApplication.showMessage( "hello console" );
    // showMessage adds a newline after each message.
    assertTrue( onDisplay( () -> texts( main, Text.class ) ).contains( "hello console\n" ) );

    // A sync thread meets the login error
    AtomicReference<Throwable> escaped = new AtomicReference<Throwable>();
    // Nothing may escape the thread; afterwards the user is logged out and the user data labels no
    // longer show the name.
    Thread sync = new Thread( () -> new LoginException( "refused", 401, StaticAudioBox.getAudioBox().getConfiguration() ).fireGlobally() );
    sync.setUncaughtExceptionHandler( ( t, e ) -> escaped.set( e ) );
    sync.start();
    sync.join();
    assertNull( escaped.get() );
    assertFalse( StaticAudioBox.isLogged() );
    assertFalse( onDisplay( () -> texts( main, Label.class ) ).contains( "Ann Example" ) );
  }

  private static void assertTray( String icon ) {
    ImageData expected = new ImageData( IAbxApplication.getResourceAsStream( "icons/" + icon + ".png" ) );
    ImageData shown = onDisplay( () -> GUIApplication.getTrayItem().getImage().getImageData() );
    // Only the colour of the top-left pixel is compared, looked up through each image's palette.
    assertEquals( expected.palette.getRGB( expected.getPixel( 0, 0 ) ), shown.palette.getRGB( shown.getPixel( 0, 0 ) ), icon );
  }

  @Test
  @Order(2)
  void trayImageFollowsSocketSyncingAndIdleStates() {
    IPlatformUtils platform = PlatformFactory.getPlatform();
    // Each step changes one state: socket down gives the error icon, syncing while down its active
    // form, socket up while syncing the active icon, and idling the plain one.
    platform.notifySocketState( false );
    assertTray( "tray_icon_error" );
    platform.notifySyncing( null );
    assertTray( "tray_icon_error_active" );
    platform.notifySocketState( true );
    assertTray( "tray_icon_active" );
    platform.notifyIdling( null );
    assertTray( "tray_icon" );
  }

}
