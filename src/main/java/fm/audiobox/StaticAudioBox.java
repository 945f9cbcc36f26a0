package fm.audiobox;

import fm.audiobox.core.AudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.User;
import fm.audiobox.i18n.Texts;
import fm.audiobox.services.IService;
import fm.audiobox.services.SyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The core shared by both fronts: the settings file, the one cloud client, the logged user and the
 * running services.
 */
public class StaticAudioBox {
  
  private static final Logger log = LoggerFactory.getLogger( StaticAudioBox.class );
  
  public static String SETTINGS_FILE_PATH = System.getProperty( "user.home" ) + File.separator + ".audiobox.fm-desktop.properties";
  
  private static final String EMAIL_KEY    = "fm.audiobox.email";
  private static final String PASSWORD_KEY = "fm.audiobox.password";
  private static final String[] NAMESPACES = { "stream", "upload" };
  
  /** What a key reads when neither the file nor the program has set it. */
  private static final Properties DEFAULTS = new Properties();
  
  static {
    DEFAULTS.setProperty( EMAIL_KEY, "" );
    DEFAULTS.setProperty( PASSWORD_KEY, "" );
    DEFAULTS.setProperty( "fm.audiobox.disclaimer_1", String.valueOf( Boolean.FALSE ) );
    for( String ns : NAMESPACES ) {
      DEFAULTS.setProperty( "fm.audiobox." + ns + ".enabled", String.valueOf( Boolean.FALSE ) );
      DEFAULTS.setProperty( "fm.audiobox." + ns + ".repository", "" );
      DEFAULTS.setProperty( "fm.audiobox." + ns + ".service-type", IService.ServiceType.folder_watcher.toString() );
    }
  }
  
  private static Properties settings = new Properties( DEFAULTS );
  
  private static AudioBox audiobox = null;
  private static User user = null;
  private static List<IService> services = new ArrayList<IService>();
  private static boolean initialized = false;
  
  // == settings
  
  /**
   * Replaces the settings held with the file's. A missing file loads nothing, so a first run
   * starts from the defaults.
   */
  public static synchronized void loadSettings() throws IOException {
    settings = new Properties( DEFAULTS );
    File file = new File( SETTINGS_FILE_PATH );
    if( !file.exists() ) return;
    
    try( InputStream in = new FileInputStream( file ) ) {
      settings.load( in );
    }
  }
  
  /**
   * Writes the settings held over the file's own values; keys that are not held keep their value.
   */
  public static synchronized void saveSettings() throws IOException {
    Properties stored = new Properties();
    File file = new File( SETTINGS_FILE_PATH );
    if( file.exists() ) {
      try( InputStream in = new FileInputStream( file ) ) {
        stored.load( in );
      }
    }
    
    stored.putAll( settings );
    try( OutputStream out = new FileOutputStream( file ) ) {
      stored.store( out, null );
    }
  }
  
  public static void saveDefaultSettings( String path ) throws IOException {
    try( OutputStream out = new FileOutputStream( path ) ) {
      DEFAULTS.store( out, null );
    }
  }
  
  public static synchronized void setProperty( String key, String value ) { settings.setProperty( key, value ); }
  
  public static synchronized String getProperty( String key ) { return settings.getProperty( key ); }
  
  public static boolean getPropertyBool( String key ) { return Boolean.parseBoolean( getProperty( key ) ); }
  
  public static void setEmail( String email ) { setProperty( EMAIL_KEY, email ); }
  
  public static String getEmail() { return getProperty( EMAIL_KEY ); }
  
  public static void setPassword( String password ) { setProperty( PASSWORD_KEY, password ); }
  
  // == cloud
  
  /**
   * The one cloud client, created with the running application's exception handlers so that
   * fireGlobally() reaches them.
   */
  public static synchronized AudioBox getAudioBox() {
    if( audiobox == null ) {
      audiobox = new AudioBox();
      audiobox.getConfiguration().setDefaultLoginExceptionHandler( IAbxApplication.getApplication().getLoginExceptionHandler() );
      audiobox.getConfiguration().setDefaultServiceExceptionHandler( IAbxApplication.getApplication().getServiceExceptionHandler() );
    }
    return audiobox;
  }
  
  public static User login() throws LoginException, ServiceException {
    user = getAudioBox().login( getEmail(), getProperty( PASSWORD_KEY ) );
    log.info( "Logged in as " + user.getUsername() );
    return user;
  }
  
  public static User getCurrentUser() { return user; }
  
  public static boolean isLogged() { return user != null; }
  
  // == services
  
  /**
   * Starts a service for each enabled namespace and the hourly updates check. Returns one error
   * per service that could not start.
   */
  public static synchronized List<fm.audiobox.core.models.Error> initApplication() {
    List<fm.audiobox.core.models.Error> errors = new ArrayList<fm.audiobox.core.models.Error>();
    
    for( String ns : NAMESPACES ) {
      if( !getPropertyBool( "fm.audiobox." + ns + ".enabled" ) ) continue;
      
      String repository = getProperty( "fm.audiobox." + ns + ".repository" );
      try {
        IService service = new SyncService( ns, new File( repository ), IService.ServiceType.valueOf( getProperty( "fm.audiobox." + ns + ".service-type" ) ) );
        service.start();
        services.add( service );
      } catch( Exception e ) {
        log.error( "Service " + ns + " not started", e );
        errors.add( new fm.audiobox.core.models.Error( Texts.get( Texts.service_not_started, ns, repository, e.getMessage() ) ) );
      }
    }
    
    Updates.start();
    initialized = true;
    return errors;
  }
  
  /**
   * Stops what initApplication started and forgets the user. Safe when nothing runs.
   */
  public static synchronized void destroyApplication() {
    if( initialized ) Updates.stop();
    initialized = false;
    
    for( IService service : services ) {
      service.stop();
    }
    services.clear();
    user = null;
  }
  
}
