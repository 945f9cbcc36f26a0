package fm.audiobox.menus;

import fm.audiobox.GUIApplication;
import fm.audiobox.Updates;
import fm.audiobox.i18n.Texts;
import fm.audiobox.platforms.PlatformFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The tray's pop-up menu: Open, Check for updates, About and Exit.
 */
public class TrayIconMenu {
  
  private final Menu menu;
  
  private TrayIconMenu( Menu menu ) { this.menu = menu; }
  
  /**
   * The menu hangs on the main shell, not on the one given: the shell of an open pop-up turns
   * active, and GUIApplication.getShell() takes the active shell for the main one.
   */
  public static TrayIconMenu createMenu( Shell shell ) {
    TrayIconMenu trayMenu = new TrayIconMenu( new Menu( GUIApplication.getShell(), SWT.POP_UP ) );
    
    trayMenu.addItem( Texts.menu_open, new Runnable() {
      public void run() { PlatformFactory.getPlatform().show(); }
    });
    trayMenu.addItem( Texts.menu_check_updates, new Runnable() {
      public void run() { Updates.checkUpdates( true ); }
    });
    trayMenu.addItem( Texts.menu_about, new Runnable() {
      public void run() { PlatformFactory.getPlatform().about(); }
    });
    trayMenu.addItem( Texts.menu_exit, new Runnable() {
      public void run() { PlatformFactory.getPlatform().exit(); }
    });
    
    return trayMenu;
  }
  
  public void show() { menu.setVisible( true ); }
  
  private void addItem( String text, final Runnable action ) {
    MenuItem item = new MenuItem( menu, SWT.PUSH );
    item.setText( text );
    item.addSelectionListener( new SelectionAdapter() {
      @Override
      public void widgetSelected( SelectionEvent e ) { action.run(); }
    });
  }
  
}
