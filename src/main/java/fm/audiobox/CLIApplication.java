/*
 * Runs the program without a window. start reads the log level, registers the single instance,
 * adds a shutdown hook and checks for updates. It then folds command-line options into the saved
 * settings, logs in, prints the user's counts and initialises the services. Every notification is
 * printed to standard output, and every question is answered yes. Settings live in
 * StaticAudioBox's static state, so populateProperties saves them before start loads them again
 * for login. close and restart both end the JVM with System.exit.
 */
package fm.audiobox;

import ch.qos.logback.classic.Level;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.User;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.ILoginExceptionHandler;
import fm.audiobox.interfaces.IServiceExceptionHandler;
import fm.audiobox.services.IService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.eclipse.swt.SWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLIApplication extends IAbxApplication {
  
  private static final Logger log = LoggerFactory.getLogger( CLIApplication.class );
  
  // == command line parameters
  
  public static final String EMAIL_CMD_LINE = "u";
  /**
   * Option names read from the parsed CommandLine; restart passes CONFIG_CMD_LINE back with a
   * leading dash.
   */
  public static final String PWD_CMD_LINE   = "p";
  /**
   * When this option is present, populateProperties only records the settings path and ignores
   * every option below.
   */
  public static final String CONFIG_CMD_LINE = "config";
  public static final String GENERATE_CONFIG_CMD_LINE = "generate_default_config";
  public static final String DESKTOP_ITUNES_CMD_LINE = "desktop_itunes";
  public static final String CLOUD_ITUNES_CMD_LINE   = "cloud_itunes";
  public static final String CLOUD_PATH   = "cloud_path";
  public static final String DESKTOP_PATH = "desktop_path";
  
  // ===========================================================================
  
  public CLIApplication() {
    super();
    // Hands this instance to the base class before start runs.
    _setApplication( this );
  }
  
  @Override
  public boolean start( IConfiguration.Environments env, final CommandLine cmdLine ) {
    // The log option only changes the level of the fm.audiobox logger; values other than info or
    // debug leave the level as it is.
    if( cmdLine.hasOption( "log" ) ) {
      ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger( "fm.audiobox" );
      String level = cmdLine.getOptionValue( "log" );
      if( level.equals( "info" ) ) rootLogger.setLevel( Level.INFO );
      else if( level.equals( "debug" ) ) rootLogger.setLevel( Level.DEBUG );
    }
    
    log.info( "Starting application" );
    StaticAudioBox.getAudioBox().setEnvironment( env );
    // Only one running instance is allowed; any status but OK prints an error, and close() then
    // exits the JVM.
    InstanceManager.Status registering_status = InstanceManager.registerInstance();
    
    if( registering_status != InstanceManager.Status.OK ) {
      notifyMessage( Texts.application_already_running, true, MSG_TYPE.ERROR );
      close();
      return false;
    }
    
    // A kill or Ctrl-C stops the services too, so their databases keep the last running time.
    Runtime.getRuntime().addShutdownHook( new Thread( StaticAudioBox::destroyApplication ) );
    
    Updates.checkUpdates( false );

    // populateProperties has already saved the merged settings, and they are loaded again here so
    // login reads the saved file, including a file named with the config option, which
    // populateProperties itself does not load.
    if( populateProperties( cmdLine ) ) {
      try {
        StaticAudioBox.loadSettings();
      } catch( IOException e1 ) {
        log.error( "Failed load settings file", e1 );
        return false;
      }
      
      // Tears down the application state before logging in and before initApplication starts it
      // again below.
      StaticAudioBox.destroyApplication();
      
      try {
        // A LoginException is only logged here with the settings path, while a ServiceException is
        // handed to fireGlobally; both make start return false.
        StaticAudioBox.login();
        printUserData( StaticAudioBox.getCurrentUser() );
      } catch( LoginException e ) {
        log.error( "Login error using configuration: " + StaticAudioBox.SETTINGS_FILE_PATH );
        return false;
      } catch( ServiceException e ) {
        e.fireGlobally();
        return false;
      }
      
      // An empty error list means initialisation succeeded. Otherwise the messages are joined, one
      // per line: errors "A" and "B" give "A\nB\n", printed as one ERROR block.
      List<fm.audiobox.core.models.Error> errors = StaticAudioBox.initApplication();
      boolean ok = ( errors.size() == 0 );
      
      if( !ok ) {
        String errors_string = "";
        for( fm.audiobox.core.models.Error err : errors ) {
          errors_string += err.getMessage() + "\n";
        }
        
        IAbxApplication.getApplication().notifyMessage( errors_string, true, MSG_TYPE.ERROR );
        
        return true;
      }
      
      return true;
    }
    
    return false;
  }
  
  @Override
  public void start() {
  }
  
  /**
   * Merges command-line options into the settings and saves them, returning true only if
   * saveSettings succeeds. With the config option only the path changes. Otherwise the current
   * file is loaded first, so settings not named on the command line survive the save, and an
   * unreadable file returns false before anything is written.
   */
  private boolean populateProperties( final CommandLine cmdLine ) {
    if( cmdLine.hasOption( CONFIG_CMD_LINE ) ) {
      StaticAudioBox.SETTINGS_FILE_PATH = cmdLine.getOptionValue( CONFIG_CMD_LINE );
    } else { 
      try {
        StaticAudioBox.loadSettings();
      } catch( IOException e1 ) {
        log.error( "Error opening configuration file: " + StaticAudioBox.SETTINGS_FILE_PATH, e1 );
        return false;
      }
      
      // Email and password overwrite the loaded values only when their options are given.
      if( cmdLine.hasOption( EMAIL_CMD_LINE ) ) {
        StaticAudioBox.setEmail( cmdLine.getOptionValue(EMAIL_CMD_LINE) );
      }
      
      if( cmdLine.hasOption( PWD_CMD_LINE ) ) {
        StaticAudioBox.setPassword( cmdLine.getOptionValue(PWD_CMD_LINE) );
      }
      
      // A desktop path enables streaming from that folder, with service type itunes only if
      // DESKTOP_ITUNES_CMD_LINE is also given and folder_watcher otherwise;
      // DESKTOP_ITUNES_CMD_LINE without a path changes nothing.
      if( cmdLine.hasOption( DESKTOP_PATH ) ) {
        StaticAudioBox.setProperty( "fm.audiobox.stream.enabled", String.valueOf( Boolean.TRUE ) );
        StaticAudioBox.setProperty( "fm.audiobox.stream.repository", cmdLine.getOptionValue( DESKTOP_PATH ) );
      
        if( cmdLine.hasOption( DESKTOP_ITUNES_CMD_LINE ) ) {
          StaticAudioBox.setProperty( "fm.audiobox.stream.service-type", IService.ServiceType.itunes.toString() );
        } else {
          StaticAudioBox.setProperty( "fm.audiobox.stream.service-type", IService.ServiceType.folder_watcher.toString() );
        }
      }
      
      // The same scheme, applied to the upload settings under the cloud options.
      if( cmdLine.hasOption( CLOUD_PATH ) ) {
        StaticAudioBox.setProperty( "fm.audiobox.upload.enabled", String.valueOf( Boolean.TRUE ) );
        StaticAudioBox.setProperty( "fm.audiobox.upload.repository", cmdLine.getOptionValue( CLOUD_PATH ) );

        if( cmdLine.hasOption( CLOUD_ITUNES_CMD_LINE ) ) {
          StaticAudioBox.setProperty( "fm.audiobox.upload.service-type", IService.ServiceType.itunes.toString() );
        } else {
          StaticAudioBox.setProperty( "fm.audiobox.upload.service-type", IService.ServiceType.folder_watcher.toString() );
        }
      }
    }
    
    // FileNotFoundException is caught before its parent IOException so each gets its own log
    // message; both lead to false.
    try {
      StaticAudioBox.saveSettings();
      return true;
    } catch( FileNotFoundException e ) {
      log.error( "Settings file not found", e );
    } catch( IOException e ) {
      log.error( "Error saving settings", e );
    }
    
    return false;
  }
  
  /**
   * The username is printed only when the real name is null or empty; the three counters follow in
   * either case.
   */
  private void printUserData( final User user ) {
    if( user.getRealName() == null || "".equals( user.getRealName() ) ) {
      System.out.println( "Username: " + user.getUsername() );
    } else {
      System.out.println( "Real name: " + user.getRealName() );
    }
    
    System.out.println( "Media files count: " + user.getMediaFilesCount() );
    System.out.println( "Playlists count: " + user.getPlaylistsCount() );
    System.out.println( "Total play count: " + user.getTotalPlayCount() );
  }
  
  // ===========================================================================
  
  @Override
  public void close() {
    // The services stop, then the single-instance registration is released, then the JVM ends, so
    // no caller of close ever resumes.
    log.info( "Application is closing" );
    StaticAudioBox.destroyApplication();
    InstanceManager.unregisterInstance();
    log.warn( "Exit!" ); System.exit(0);
  }
  
  @Override
  public void restart( boolean interaction ) {
    // The launcher sits beside the application directory: for an app dir of /opt/abx/app it is
    // /opt/abx/AudioBoxDesktop.
    File app_dir = new File( getAppDir() );
    String app = app_dir.getParentFile().getAbsolutePath() + "/AudioBoxDesktop";
    log.info( "Restarting application via: " + app );
    // The registration is released before the new process starts, so the child's registerInstance
    // call does not find this one still running.
    InstanceManager.unregisterInstance();
    
    try {
      // A failed launch only warns; close() below still ends this process.
      // Back as the command line, with the settings this run has saved, printing where this run did.
      new ProcessBuilder( app, "-" + CONFIG_CMD_LINE, StaticAudioBox.SETTINGS_FILE_PATH ).inheritIO().start();
    } catch( IOException e ) {
      log.error( "Error occurred while restarting", e );
      notifyMessage( Texts.error_restart_manually_application, true, MSG_TYPE.WARN );
    }
    
    close();
  }
  
  @Override
  public void notifyIdling( IService service ) { }
  
  @Override
  public void show( String message, boolean msgbox, MSG_TYPE style ) {
    // A null message prints nothing; msgbox and style are passed on unchanged.
    if( message != null ) { notifyMessage( message, msgbox, style ); }
  }
  
  @Override
  public void hide() { }
  
  @Override
  public void showToolTipNotification( String title, String text, boolean autohide ) {
    // The title and text are joined by " :: " and printed as an INFO block.
    notifyMessage( title + " :: " + text, true, MSG_TYPE.INFO );
  }
  
  @Override
  public void notifyMessage( String message, final boolean messageBox, final MSG_TYPE style ) {
    StringBuffer msg = new StringBuffer();
    // For style WARN and message "x" this prints a blank line, "*** WARN ***", "- x -", and a
    // blank line from the trailing newline plus println.
    msg.append( "\n*** " + style.toString().toUpperCase() + " ***\n" );
    msg.append( "- " + message + " -\n" );
    System.out.println( msg.toString() );
  }
  
  @Override
  public int notifyQuestion( String message, int style ) {
    // The question text is never printed; the caller always receives SWT.YES.
    return SWT.YES; /* In console autoaccept question */
  }
  
  @Override
  public void notifySocketState( boolean state ) { }
  
  @Override
  public void notifySyncing( IService service ) { }
  
  // ===========================================================================
  
  @Override
  public ILoginExceptionHandler getLoginExceptionHandler() {
    // Each call builds a new handler. On a login failure it stops the services, prints the error
    // code, reports the email and message, and then exits the JVM.
    return new ILoginExceptionHandler() {
      public void handle( final LoginException exception ) {
        log.error( "Invalid credentials" );
        StaticAudioBox.destroyApplication();
        notifyMessage( Texts.loginError(String.valueOf( exception.getErrorCode() )), false, MSG_TYPE.WARN );
        StaticReport.report( "Login error for user: " + StaticAudioBox.getEmail() + " - " + exception.getMessage() );
        close();
      }
    };
  }
  
  @Override
  public IServiceExceptionHandler getServiceExceptionHandler() {
    // Service errors are only printed and reported; unlike the login handler, this one leaves the
    // process running.
    return new IServiceExceptionHandler() {
      public void handle( final ServiceException exception ) {
        log.error( "Connection error", exception );
        notifyMessage( Texts.serviceError(String.valueOf( exception.getErrorCode() )), true, MSG_TYPE.WARN );
        StaticReport.report( exception );
      }
    };
  }
  
}
