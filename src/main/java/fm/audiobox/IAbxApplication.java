package fm.audiobox;

import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.ILoginExceptionHandler;
import fm.audiobox.interfaces.IServiceExceptionHandler;
import fm.audiobox.services.IService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Base of the two fronts, the command line and the window. The one running application is kept in
 * a static field, so services, platforms and jobs reach it through getApplication().
 */
public abstract class IAbxApplication {
  
  public enum MSG_TYPE { INFO, WARN, ERROR }
  
  private static IAbxApplication application = null;
  
  // ===========================================================================
  
  protected static void _setApplication( IAbxApplication app ) { application = app; }
  
  public static IAbxApplication getApplication() { return application; }
  
  public abstract boolean start( IConfiguration.Environments env, CommandLine cmdLine );
  
  public abstract void start();
  
  public abstract void close();
  
  public abstract void restart( boolean interaction );
  
  public abstract void notifyIdling( IService service );
  
  public abstract void notifySyncing( IService service );
  
  public abstract void notifySocketState( boolean state );
  
  public abstract void show( String message, boolean msgbox, MSG_TYPE style );
  
  public abstract void hide();
  
  public abstract void showToolTipNotification( String title, String text, boolean autohide );
  
  public abstract void notifyMessage( String message, boolean messageBox, MSG_TYPE style );
  
  public abstract int notifyQuestion( String message, int style );
  
  public abstract ILoginExceptionHandler getLoginExceptionHandler();
  
  public abstract IServiceExceptionHandler getServiceExceptionHandler();
  
  // ===========================================================================
  
  /**
   * Absolute path of the running jar, or of the classes folder when not run from a jar. Updates
   * replaces this file, and restart runs the launcher beside it.
   */
  public static String getAppDir() {
    try {
      return new File( IAbxApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getAbsolutePath();
    } catch( URISyntaxException e ) {
      throw new IllegalStateException( e );
    }
  }
  
  public static String getAppParentDir() { return new File( getAppDir() ).getParent(); }
  
  public static String getWorkingDirectory() { return System.getProperty( "user.dir" ); }
  
  /**
   * Names the update files, e.g. "linux_amd64" or "windows_x86".
   */
  public static String getOSArchName() {
    return System.getProperty( "os.name" ).split( " " )[0].toLowerCase() + "_" + System.getProperty( "os.arch" );
  }
  
  public static InputStream getResourceAsStream( String path ) {
    return IAbxApplication.class.getClassLoader().getResourceAsStream( path );
  }
  
  // ===========================================================================
  
  /**
   * Any option of CLIApplication starts the command line, otherwise the window starts; "log" alone
   * counts for neither. generate_default_config only writes the default settings to its file.
   */
  public static void main( String[] args ) throws ParseException, IOException {
    Options options = new Options();
    options.addOption( CLIApplication.EMAIL_CMD_LINE, true, "email of the account" );
    options.addOption( CLIApplication.PWD_CMD_LINE, true, "password of the account" );
    options.addOption( CLIApplication.CONFIG_CMD_LINE, true, "settings file to use as it is" );
    options.addOption( CLIApplication.GENERATE_CONFIG_CMD_LINE, true, "write the default settings to this file and end" );
    options.addOption( CLIApplication.DESKTOP_PATH, true, "folder, or iTunes library, of the desktop drive" );
    options.addOption( CLIApplication.DESKTOP_ITUNES_CMD_LINE, false, "desktop_path is an iTunes library" );
    options.addOption( CLIApplication.CLOUD_PATH, true, "folder, or iTunes library, uploaded to the cloud drive" );
    options.addOption( CLIApplication.CLOUD_ITUNES_CMD_LINE, false, "cloud_path is an iTunes library" );
    options.addOption( "log", true, "info or debug" );
    
    CommandLine cmdLine = new DefaultParser().parse( options, args );
    
    if( cmdLine.hasOption( CLIApplication.GENERATE_CONFIG_CMD_LINE ) ) {
      StaticAudioBox.saveDefaultSettings( cmdLine.getOptionValue( CLIApplication.GENERATE_CONFIG_CMD_LINE ) );
      return;
    }
    
    boolean console = false;
    for( Option option : cmdLine.getOptions() ) {
      console |= !"log".equals( option.getOpt() );
    }
    
    IAbxApplication app = console ? new CLIApplication() : new GUIApplication();
    app.start( IConfiguration.Environments.live, cmdLine );
  }
  
}
