/*
 * Runs the windowed program on SWT. start sets the log level and environment, creates the Display,
 * loads settings, and shows either the disclaimer window or the main shell. It then drives the SWT
 * event loop until that shell is disposed. The Display, main shell, tray item and tabbed view are
 * static fields shared by the static helpers, so the Display must exist before any of those
 * helpers run. Most notifications go to the platform object from PlatformFactory, and calls from
 * other threads are moved onto the display thread with syncExec.
 */
package fm.audiobox;

import ch.qos.logback.classic.Level;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.ILoginExceptionHandler;
import fm.audiobox.interfaces.IServiceExceptionHandler;
import fm.audiobox.listeners.TrayIconListener;
import fm.audiobox.menus.TrayIconMenu;
import fm.audiobox.msg.ManagerMessage;
import fm.audiobox.platforms.PlatformFactory;
import fm.audiobox.services.IService;
import fm.audiobox.views.DisclaimerApplication;
import fm.audiobox.views.TabbedApplication;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIApplication extends IAbxApplication {
  
  private static final Logger log = LoggerFactory.getLogger( GUIApplication.class );

  /**
   * Size of the main shell; center uses these constants rather than the shell's actual size.
   */
  public static final int WIDTH  = 440;
  public static final int HEIGHT = 460;
  
  /**
   * Static state filled in by the two start methods; getShell may replace shell with the display's
   * active shell.
   */
  private static Display display         = null;
  private static Shell shell             = null; // Main shell
  private static TabbedApplication mainView = null;
  private static TrayItem trayItem;
  
  // ===========================================================================
  
  public GUIApplication() {
    super();
    _setApplication( this );
  }
  
  @Override
  public boolean start( final IConfiguration.Environments env, final CommandLine cmdLine ) {
    if( cmdLine.hasOption( "log" ) ) {
      ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger( "fm.audiobox" );
      String level = cmdLine.getOptionValue( "log" );
      
      if( level.equals( "info" ) )       rootLogger.setLevel( Level.INFO );
      else if( level.equals( "debug" ) ) rootLogger.setLevel( Level.DEBUG );
    }
    
    StaticAudioBox.getAudioBox().setEnvironment( env );
    
    log.info( "Starting application" );
    log.warn( "Settings file is: " + StaticAudioBox.SETTINGS_FILE_PATH );
    
    // App name and version are set before new Display() below.
    Display.setAppName( "AudioBox.fm Desktop" );
    Display.setAppVersion( StaticAudioBox.getAudioBox().getConfiguration().getVersion() );
    
    display = new Display();
    
    try {
      StaticAudioBox.loadSettings();
    } catch (IOException e1) {
      log.error( "Failed load settings file", e1 );
    }
    
    // Until the disclaimer property is true, the disclaimer window takes the place of the main
    // shell, no instance is registered and start() is not called.
    boolean disclaimer = StaticAudioBox.getPropertyBool( "fm.audiobox.disclaimer_1" );
    
    if( !disclaimer ) {
      shell = DisclaimerApplication.create();
    } else {
      shell = createShell( display );
      
      // Only one running instance is allowed; any status but OK shows an error, and close() then
      // exits the JVM.
      InstanceManager.Status registering_status = InstanceManager.registerInstance();
      
      if( registering_status != InstanceManager.Status.OK ) {
        notifyMessage( Texts.application_already_running, true, MSG_TYPE.ERROR );
        close();
        return false;
      }
      
      start();
    }
    
    // The SWT event loop runs on this thread until whichever shell was chosen is disposed, so
    // start returns only after that.
    while( !shell.isDisposed() ) {
      if( !display.readAndDispatch() ) display.sleep();
    }
    
    // If the Display has been disposed as well, the JVM exits here; otherwise start returns true.
    if( display.isDisposed() ) {
      log.warn( "Forced Exit!" ); System.exit(0);  
    }
    log.warn( "App seems ended" );
    
    return true;
  } 
  
  @Override
  public void start() {
  	// Reuses the shell set by start(env, cmdLine), else the display's active one, and creates a
  	// new shell only when neither is usable.
  	if( shell == null ) shell = display.getActiveShell();
    if( shell == null || shell.isDisposed() ) shell = createShell( display );
    
    PlatformFactory.getPlatform().addListeners( shell );
    shell.open();
    
    createSystemTray();
    // Sets the first tray icon: 16777216 is 0x1000000, which has none of the three bits
    // setTrayImage tests, so it becomes tray_icon.png.
    setTrayImage( 16777216 );
    
    // Settings are loaded again after the tray is built, and a failure here shows a message to the
    // user instead of only being logged.
    try {
      StaticAudioBox.loadSettings();
    } catch( Exception e ) {
      ManagerMessage.viewMessage( Texts.get( Texts.file_not_loaded, StaticAudioBox.SETTINGS_FILE_PATH ), MSG_TYPE.ERROR );
    }
    
    // The view draws with false when updates were found and true otherwise.
    boolean updatesFound = Updates.checkUpdates( false );
    mainView = new TabbedApplication( shell );
    mainView.draw( !updatesFound );
  }

  // ===========================================================================
  
  private static Shell createShell( final Display display ) {
	// The shell takes its style from the platform, and is sized, given icons and centred before
	// start() opens it.
	Shell s = new Shell( display, PlatformFactory.getPlatform().getShellStyle() );
    s.setText( "AudioBox.fm Desktop" );
    s.setSize( WIDTH, HEIGHT );
    s.setImages( getShellIcons( display ) );
    
    center( s );
    
    return s;
  }
  
  /**
   * Return an image array with the application icon in several sizes
   */
  public static Image[] getShellIcons( final Display disp ) {
    // Each call creates six new Image objects from the bundled PNGs and returns them in ascending
    // size.
    Image img16  = new Image( display, getResourceAsStream( "icons/audiobox_16.png" ) );
    Image img32  = new Image( display, getResourceAsStream( "icons/audiobox_32.png" ) );
    Image img48  = new Image( display, getResourceAsStream( "icons/audiobox_48.png" ) );
    Image img64  = new Image( display, getResourceAsStream( "icons/audiobox_64.png" ) );
    Image img128 = new Image( display, getResourceAsStream( "icons/audiobox_128.png" ) );
    Image img256 = new Image( display, getResourceAsStream( "icons/audiobox_256.png" ) );

    return new Image[] { img16, img32, img48, img64, img128, img256 };
  }
  
  /* ============================================================================= */
  /* Getters */

  public static Display getDisplay() { return display; }

  public static Shell getShell() { 
    // Prefers the display's active shell and caches it in the static field; when no shell is
    // active, the last cached one is returned, which callers check for null and disposal.
    if( display.getActiveShell() == null ) {
      log.info( "Display has not an active shell" );
    } else {
      shell = display.getActiveShell();
    }
    return shell; 
  }
  
  public static TrayItem getTrayItem() { return trayItem; }
  
  public static TabbedApplication getView() { return mainView; }
  
  private static void createSystemTray() {
    // One tray item is created, and its menu, icon listener and tray tip each get their own new
    // Shell.
    Tray tray = display.getSystemTray();
    trayItem = new TrayItem(tray, SWT.NONE); // SystemTray

    TrayIconMenu menu = TrayIconMenu.createMenu( new Shell() );
    TrayIconListener.createSystemTrayIcon( new Shell(), trayItem, menu );
    PlatformFactory.getPlatform().createTrayTip( new Shell(), trayItem );
  }

  @Override
  public void close() {
    log.info( "Application is closing" );
    // Services stop first, then the shell from getShell is disposed, the instance registration is
    // released and the Display is disposed before the JVM exits.
    StaticAudioBox.destroyApplication();
    
    Shell shell = getShell();
    
    if( shell != null && !shell.isDisposed() ) {
      shell.dispose();
    }
    
    InstanceManager.unregisterInstance();
    
    if( !( display.isDisposed() ) ) display.dispose();
    log.warn("Exit!"); System.exit(0);
  }
  
  // ===========================================================================

  @Override
  public void restart( boolean ask ) {
    try { 
      // With ask set, any answer but yes returns without closing. Otherwise the platform restart
      // is tried, and the application closes even when that threw IOException and showed an error.
      if( ask ) {
        int result = notifyQuestion( Texts.error_force_restart_after_updates, SWT.YES | SWT.NO | SWT.ICON_QUESTION );
        if( result != SWT.YES ) return;
      }
      
      PlatformFactory.getPlatform().restart( getAppDir() );
    } catch( IOException e ) {
      log.error( "Cannot restart", e );
      ManagerMessage.viewMessage( Texts.error_cannot_restart, MSG_TYPE.ERROR );
    }
    
    // Closed on the display's thread, as restart runs on the updates thread.
    display.syncExec( new Runnable() {
      public void run() { close(); }
    });
  }
  
  // ===========================================================================

  public static void setTrayIconToolTipText( String msg ) {
    // Does nothing before createSystemTray has run or after the item is disposed.
    if( trayItem != null && !trayItem.isDisposed() ) {
      trayItem.setToolTipText( msg );
    }
  }
  
  public static void setTrayImage( int state ) {
    // The icon is the error variant only when bit 0x4000000 is clear and bit 0x8000000 is set, and
    // _active is added when bit 0x2000000 is set. For example, 0x8000000 | 0x2000000 gives
    // tray_icon_error_active.png.
    boolean socket_state = (state & 0x4000000) != 0;
    if( !socket_state ) socket_state = (state & 0x8000000) == 0;
    
    String icon = "tray_icon";
    if( !socket_state ) icon += "_error";
    if( (state & 0x2000000) != 0 ) icon += "_active";
    
    if( trayItem != null && !trayItem.isDisposed() ) {
      // the image it replaces is released, as each state makes a new one
      Image old = trayItem.getImage();
      trayItem.setImage( new Image( display, getResourceAsStream( "icons/" + icon + ".png" ) ) );
      if( old != null ) old.dispose();
    }
  }
  
  /* ============================================================================= */
  
  public static void center( final Shell shell )  {
    // Centres by the WIDTH and HEIGHT constants on the primary monitor: a 1920x1080 monitor at 0,0
    // gives x = (1920-440)/2 = 740 and y = (1080-460)/2 = 310.
    Monitor primary = display.getPrimaryMonitor();
    Rectangle bounds = primary.getBounds();
    int x = bounds.x + ( bounds.width - WIDTH )   / 2;
    int y = bounds.y + ( bounds.height - HEIGHT ) / 2;
    shell.setLocation( x, y );
  }
  
  @Override
  public int notifyQuestion( String message, int style ) {
    // The platform window is shown first so the dialog has a visible parent. Returns the SWT id of
    // the pressed button, such as SWT.YES.
    // The dialog opens on the display's thread, as the updates thread asks too.
    PlatformFactory.getPlatform().show();
    // A one-element array carries the answer out of the Runnable; syncExec blocks until the dialog
    // closes, so result[0] is set before it is returned.
    final int[] result = new int[1];
    display.syncExec( new Runnable() {
      public void run() {
        final Shell shell = getShell();
        final MessageBox dialog = new MessageBox( shell, style );
        dialog.setText( "AudioBox.fm Desktop" );
        dialog.setMessage( message );
        result[0] = dialog.open();
      }
    });
    return result[0];
  }
  
  @Override
  public void notifyMessage( String message, final boolean messageBox, final MSG_TYPE type ) {
    // messageBox and type go to the platform unchanged, the same as show below.
    PlatformFactory.getPlatform().show( message, messageBox, type );
  }

  /* ============================================================================= */
  
  public static void openBrowser( String link ) {
    // Opens the link with the program the system associates with it.
    Program.launch( link );
  }
  
  /* ============================================================================= */
  
  @Override
  public void notifyIdling( IService service ) {
    PlatformFactory.getPlatform().notifyIdling( service );
  }
  
  @Override
  public void show( String message, final boolean msgbox, final MSG_TYPE type ) {
    PlatformFactory.getPlatform().show( message, msgbox, type );
  }
  
  @Override
  public void hide() { PlatformFactory.getPlatform().hide(); }
  
  @Override
  public void notifySocketState( boolean state ) {
    PlatformFactory.getPlatform().notifySocketState( state );
  }
  
  @Override
  public void notifySyncing( final IService service ) {
    PlatformFactory.getPlatform().notifySyncing( service );
  }
  
  @Override
  public void showToolTipNotification( String title, String text, final boolean autohide ) {
    PlatformFactory.getPlatform().showToolTipNotification( title, text, autohide ); 
  }

  // ===========================================================================

  @Override
  public ILoginExceptionHandler getLoginExceptionHandler() {
    // Unlike the console handler, this one keeps the application open. It shows the error code,
    // stops the services, clears the user data in the view, and shows a tooltip only when there is
    // no visible shell.
    return new ILoginExceptionHandler() {
      public void handle( final LoginException exception ) {
        notifyMessage( Texts.loginError( String.valueOf( exception.getErrorCode() ) ), false, MSG_TYPE.WARN );
        StaticAudioBox.destroyApplication();
        TabbedApplication.blankDataUser();
        
        // The shell is read on the display's thread, as a sync thread fires this handler too.
        display.syncExec( new Runnable() {
          public void run() {
            if( getShell() == null || !getShell().isVisible() ) {
              showToolTipNotification( Texts.tooltip_title_login_error, Texts.tooltip_description_login_error, true );
            }
          }
        });
        
        StaticReport.report( "Login error for user: " + StaticAudioBox.getEmail() + " - " + exception.getMessage() );
      }
    };
  }
  
  @Override
  public IServiceExceptionHandler getServiceExceptionHandler() {
    return new IServiceExceptionHandler() {
      public void handle( final ServiceException exception ) {
        // Same as the console version: the error is shown and reported, and nothing is stopped.
        log.error( "Connection error", exception );
        notifyMessage( Texts.serviceError( String.valueOf( exception.getErrorCode() ) ), true, MSG_TYPE.WARN );
        StaticReport.report( exception );
      }
    };
  }
  
}
