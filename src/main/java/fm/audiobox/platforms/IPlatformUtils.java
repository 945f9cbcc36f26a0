package fm.audiobox.platforms;

import fm.audiobox.IAbxApplication;
import fm.audiobox.services.IService;

import java.io.IOException;

import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Per-OS operations, reached through PlatformFactory.getPlatform(). Implementations are also the
 * ShellListener for the main shell.
 */
public interface IPlatformUtils extends ShellListener {

	/**
	 * In DefaultPlatform this registers the platform itself, so close and minimize events reach
	 * its listener methods.
	 */
	public void addListeners(Shell shell);

	/*
	 * Add application to startup launchers  
	 */
	public boolean setStartup(boolean value);
	
	/*
	 * Remove application from startup launchers
	 */
	public boolean removeFromStartup();
	
	/*
	 * Add application to startup
	 */
	public boolean addToStartup();
	
	public int getShellStyle();

	public void createTrayTip(Shell shell, TrayItem tray);
	
	/**
	 * In DefaultPlatform a null title falls back to the application name and the balloon is always
	 * set to auto-hide.
	 */
	public void showToolTipNotification(String title, String text, boolean autohide);
	
	/*
	 * Restart the running application
	 */
	public void restart(String startSource) throws IOException;
	
	/*
	 * Hack method to deal with different application behaviors
	 */
	public int askForUpdates();
	
	/*
	 * Display the main application
	 */
	public void show();

	/*
	 * Display the main application with a message loaded on console panel
	 */
	public void show(String message);

	/*
	 * Display the a message of main application
	 */
	public void show(String message, boolean msgbox, IAbxApplication.MSG_TYPE msgtype);

	/*
	 * Exit application
	 */
	public void exit();
	
	/*
	 * Hide application
	 */
	public void hide();
	
	/*
	 * Show about dialog
	 */
	public boolean about();

	/*
	 * Listener implemented by platform to receive socket status
	 */
	public void notifySocketState(boolean state);

	/*
	 * Used by services to notify to platforms when they want to work
	 */
	public void notifySyncing(IService service);

	/*
	 * Used by services to notify to platforms when they become available again
	 */
	public void notifyIdling(IService service);
	
}
