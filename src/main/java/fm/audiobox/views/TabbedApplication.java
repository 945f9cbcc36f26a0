/*
 * Builds the main window's two tabs and drives login from them. draw must run before login,
 * showMessage or blankDataUser have anything to work on, since it fills the static userData and
 * console fields. showMessage and blankDataUser can be called from any thread and write those
 * fields through Display.syncExec. The login button stores and saves the typed credentials, then
 * tears down and re-creates the application through StaticAudioBox, filling the user labels from
 * the returned user.
 */
package fm.audiobox.views;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.User;
import fm.audiobox.i18n.Texts;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main view: the account tab (credentials, login button, user data) and the console tab. The
 * user data and the console are static, as the login handler and the platform reach them.
 */
public class TabbedApplication {
  
  private static final Logger log = LoggerFactory.getLogger( TabbedApplication.class );
  
  /**
   * Stays null until draw runs; showMessage then only logs.
   */
  private static Text console = null;
  /**
   * An empty array until draw runs, so blankDataUser loops over nothing instead of failing.
   */
  private static Label[] userData = new Label[0];
  
  private final Shell shell;
  private Text email;
  private Text password;
  
  public TabbedApplication( Shell shell ) {
    this.shell = shell;
  }
  
  /**
   * With login true, logs in at once with the stored credentials.
   */
  public void draw( boolean login ) {
    shell.setLayout( new FillLayout() );
    TabFolder tabs = new TabFolder( shell, SWT.NONE );
    
    Composite account = new Composite( tabs, SWT.NONE );
    account.setLayout( new GridLayout( 2, false ) );
    email = field( account, Texts.email, SWT.BORDER );
    email.setText( StaticAudioBox.getEmail() );
    // Only the email is pre-filled from the settings; the password field starts empty.
    password = field( account, Texts.password, SWT.BORDER | SWT.PASSWORD );
    
    Button loginButton = new Button( account, SWT.PUSH );
    loginButton.setText( Texts.login );
    loginButton.setLayoutData( new GridData( SWT.END, SWT.CENTER, false, false, 2, 1 ) );
    loginButton.addSelectionListener( new SelectionAdapter() {
      @Override
      public void widgetSelected( SelectionEvent e ) {
        // The typed values replace the stored credentials and are saved before login runs.
        StaticAudioBox.setEmail( email.getText() );
        StaticAudioBox.setPassword( password.getText() );
        try {
          StaticAudioBox.saveSettings();
        } catch( IOException ex ) {
          log.error( "Cannot save the settings", ex );
        }
        login();
      }
    });
    
    // Names and the values built in login are paired by index, so both must keep this order: real
    // name, media files, playlists, play count.
    String[] names = { Texts.real_name, Texts.media_files_count, Texts.playlists_count, Texts.total_play_count };
    userData = new Label[ names.length ];
    for( int i = 0; i < names.length; i++ ) {
      new Label( account, SWT.NONE ).setText( names[i] );
      userData[i] = new Label( account, SWT.NONE );
      userData[i].setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    }
    
    // A read-only multi-line text with vertical scrolling, written only by showMessage.
    console = new Text( tabs, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL );
    tab( tabs, Texts.tab_account, account );
    tab( tabs, Texts.tab_console, console );
    // Lays the shell out again now that the tabs exist.
    shell.layout();
    
    if( login ) login();
  }
  
  /**
   * Logs in and starts the services. A failed login goes to the application's handler.
   */
  private void login() {
    // Each login first runs destroyApplication, so pressing the button again goes through the same
    // teardown before initApplication starts the services anew.
    StaticAudioBox.destroyApplication();
    try {
      User user = StaticAudioBox.login();
      // A null or empty real name shows the username in the first label instead.
      boolean noName = user.getRealName() == null || "".equals( user.getRealName() );
      String[] values = { noName ? user.getUsername() : user.getRealName(), String.valueOf( user.getMediaFilesCount() ),
          String.valueOf( user.getPlaylistsCount() ), String.valueOf( user.getTotalPlayCount() ) };
      for( int i = 0; i < values.length; i++ ) userData[i].setText( values[i] );
      
      // Errors from initApplication are shown one message each and leave the filled user data in
      // place.
      for( fm.audiobox.core.models.Error err : StaticAudioBox.initApplication() ) {
        IAbxApplication.getApplication().notifyMessage( err.getMessage(), false, IAbxApplication.MSG_TYPE.ERROR );
      }
    } catch( LoginException e ) {
      // Both failures go to fireGlobally. No label is touched here, since the values are set only
      // after login returns.
      e.fireGlobally();
    } catch( ServiceException e ) {
      e.fireGlobally();
    }
  }
  
  public static void blankDataUser() {
    // syncExec runs the loop on the UI thread and blocks the caller until it ends; disposed labels
    // are skipped.
    GUIApplication.getDisplay().syncExec( new Runnable() {
      public void run() {
        for( Label label : userData ) {
          if( !label.isDisposed() ) label.setText( "" );
        }
      }
    });
  }
  
  /**
   * Adds a line to the console tab.
   */
  public static void showMessage( final String message ) {
    // Logged first, so the message is kept even when no console exists yet.
    log.info( "Console: " + message );
    GUIApplication.getDisplay().syncExec( new Runnable() {
      public void run() {
        if( console != null && !console.isDisposed() ) console.append( message + "\n" );
      }
    });
  }
  
  private static Text field( Composite parent, String name, int style ) {
    new Label( parent, SWT.NONE ).setText( name );
    Text text = new Text( parent, style );
    text.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    return text;
  }
  
  private static void tab( TabFolder tabs, String name, org.eclipse.swt.widgets.Control control ) {
    TabItem item = new TabItem( tabs, SWT.NONE );
    item.setText( name );
    item.setControl( control );
  }
  
}
