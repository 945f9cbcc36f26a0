package fm.audiobox.msg;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Message boxes of the window, with the icon of the message's type.
 */
public class ManagerMessage {
  
  /**
   * Runs on the display's thread, so any thread may call it. Nothing is shown once the display is
   * disposed.
   */
  public static void viewMessage( final String message, final IAbxApplication.MSG_TYPE type ) {
    final Display display = GUIApplication.getDisplay();
    if( display == null || display.isDisposed() ) return;
    
    display.syncExec( new Runnable() {
      public void run() {
        int icon = SWT.ICON_INFORMATION;
        if( type == IAbxApplication.MSG_TYPE.WARN ) icon = SWT.ICON_WARNING;
        else if( type == IAbxApplication.MSG_TYPE.ERROR ) icon = SWT.ICON_ERROR;
        
        MessageBox box = new MessageBox( GUIApplication.getShell(), icon | SWT.OK );
        box.setText( Display.getAppName() );
        box.setMessage( message );
        box.open();
      }
    });
  }
  
}
