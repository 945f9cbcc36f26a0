/*
 * Connects a tray icon to the window and the tray menu: createSystemTrayIcon sets the tooltip to
 * the application name and registers one listener for both clicks and menu requests, and
 * handleEvent tells them apart by event type.
 */
package fm.audiobox.listeners;

import fm.audiobox.menus.TrayIconMenu;
import fm.audiobox.platforms.PlatformFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

/**
 * A click on the tray icon shows the window; the menu request opens the tray menu.
 */
public class TrayIconListener implements Listener {
  
  private final TrayIconMenu menu;
  
  private TrayIconListener( TrayIconMenu menu ) { this.menu = menu; }
  
  public static TrayIconListener createSystemTrayIcon( Shell shell, TrayItem trayItem, TrayIconMenu menu ) {
    TrayIconListener listener = new TrayIconListener( menu );
    trayItem.setToolTipText( Display.getAppName() );
    trayItem.addListener( SWT.Selection, listener );
    trayItem.addListener( SWT.MenuDetect, listener );
    return listener;
  }
  
  public void handleEvent( Event event ) {
    // Only MenuDetect opens the menu; a Selection, the only other registered event, shows the
    // window through the platform.
    if( event.type == SWT.MenuDetect ) menu.show();
    else PlatformFactory.getPlatform().show();
  }
  
}
