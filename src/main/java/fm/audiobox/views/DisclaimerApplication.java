/*
 * Builds the disclaimer window: the text across both columns of a two-column grid, with two
 * equal-width buttons below it. Accept saves the acceptance flag and claims the single-instance
 * registration. Only if that succeeds does it dispose the window and start the application;
 * otherwise, as on Decline, the application is closed. The shell is returned packed, centred and
 * open.
 */
package fm.audiobox.views;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.IAbxApplication.MSG_TYPE;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shown until the disclaimer is accepted. Accept stores fm.audiobox.disclaimer_1 and starts the
 * application; Decline closes it.
 */
public class DisclaimerApplication {
  
  private static final Logger log = LoggerFactory.getLogger( DisclaimerApplication.class );
  
  public static Shell create() {
    final Shell shell = new Shell( GUIApplication.getDisplay(), SWT.TITLE | SWT.CLOSE );
    shell.setText( Display.getAppName() );
    shell.setImages( GUIApplication.getShellIcons( GUIApplication.getDisplay() ) );
    shell.setLayout( new GridLayout( 2, true ) );
    
    Label text = new Label( shell, SWT.WRAP );
    text.setText( Texts.disclaimer );
    GridData textData = new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 );
    // The width hint gives the wrapping label a fixed width, so pack sizes the window to the
    // wrapped text rather than to one long line.
    textData.widthHint = GUIApplication.WIDTH - 40;
    text.setLayoutData( textData );
    
    Button accept = new Button( shell, SWT.PUSH );
    accept.setText( Texts.accept );
    accept.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    accept.addSelectionListener( new SelectionAdapter() {
      @Override
      public void widgetSelected( SelectionEvent e ) {
        StaticAudioBox.setProperty( "fm.audiobox.disclaimer_1", String.valueOf( Boolean.TRUE ) );
        try {
          // A failed save is only logged; the flag stays set in memory and the start goes on.
          StaticAudioBox.saveSettings();
        } catch( IOException ex ) {
          log.error( "Cannot save the settings", ex );
        }
        // Registered as GUIApplication.start registers a start with the flag already set.
        if( InstanceManager.registerInstance() != InstanceManager.Status.OK ) {
          IAbxApplication.getApplication().notifyMessage( Texts.application_already_running, true, MSG_TYPE.ERROR );
          IAbxApplication.getApplication().close();
          return;
        }
        // Reached only after a successful registration, so the disclaimer is gone before the
        // application starts.
        shell.dispose();
        IAbxApplication.getApplication().start();
      }
    });
    
    Button decline = new Button( shell, SWT.PUSH );
    decline.setText( Texts.decline );
    decline.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    decline.addSelectionListener( new SelectionAdapter() {
      @Override
      public void widgetSelected( SelectionEvent e ) { IAbxApplication.getApplication().close(); }
    });
    
    // pack runs before center, so the centring uses the final window size.
    shell.pack();
    GUIApplication.center( shell );
    shell.open();
    return shell;
  }
  
}
