/*
 * Base platform behavior: it turns shell events into hide-or-quit decisions, runs window, tooltip
 * and tray updates on the UI thread, and tracks the tray state. Every method that touches the UI
 * returns early when the display is disposed; otherwise it runs its work synchronously through the
 * display's syncExec. The tray image comes from two shared fields: socket_state, set by
 * notifySocketState, and numberServiceRunning, a counter that notifySyncing raises and
 * notifyIdling lowers, so each service should pair one syncing call with one idling call.
 * createTrayTip must run before showToolTipNotification, which uses the tooltip it stores.
 */
package fm.audiobox.platforms;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.i18n.Texts;
import fm.audiobox.msg.ManagerMessage;
import fm.audiobox.services.IService;
import fm.audiobox.views.TabbedApplication;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TrayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because restart from IPlatformUtils is not implemented here; subclasses supply it and
 * can override anything else.
 */
abstract public class DefaultPlatform implements IPlatformUtils {
	
	private static final Logger log = LoggerFactory
			.getLogger(DefaultPlatform.class);
	
	/**
	 * Balloon tooltip that pops from the tray icon; null until createTrayTip runs.
	 */
	protected ToolTip trayTip = null;
	
	/**
	 * Count of services currently syncing; notifyIdling never leaves it below zero.
	 * notifySocketState reads it on the UI thread to choose the busy or idle tray image.
	 */
	protected int numberServiceRunning = 0;
	
	/**
	 * Last state passed to notifySocketState; it starts true and decides which of the two base
	 * values goes into every tray image.
	 */
	protected boolean socket_state = true;
	
	/**
	 * Startup registration is not supported here: these three methods return false unless a
	 * subclass overrides them.
	 */
	@Override
	public boolean setStartup(boolean value) {
		return false;
	}

	@Override
	public boolean removeFromStartup() {
		return false;
	}

	@Override
	public boolean addToStartup() {
		return false;
	}

	@Override
	public int askForUpdates() {
		return IAbxApplication.getApplication().notifyQuestion(Texts.updates_found_download_question, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
	}
	
	@Override
	public void shellActivated(ShellEvent event) {
		log.debug("Shell activated");
	}
	
	@Override
	public void shellClosed(ShellEvent e) {
		// Only a logged-in session asks for confirmation; when not logged in, closing the window
		// quits the application at once.
		if (StaticAudioBox.isLogged()) {
			int returnCode = IAbxApplication.getApplication().notifyQuestion(Texts.exit_question, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
	    
		    // anything but YES minimizes to tray
		    if (returnCode != SWT.YES) {
		        hide();
		        // Setting doit to false vetoes the close, so the shell survives hidden and can be
		        // shown again later.
		        e.doit = false;
		        return;
		    }
		}
		
		log.debug("Shell closed");
		// Reached on YES or when not logged in; the close goes ahead and the whole application
		// shuts down.
		IAbxApplication.getApplication().close();
	}
	
	@Override
	public void shellDeactivated(ShellEvent event) {
		log.debug("Shell deactivated");
	}
	
	@Override
	public void shellDeiconified(ShellEvent event) {
		log.debug("Shell deiconified");
	}
	
	@Override
	public void shellIconified(ShellEvent e) {
		log.debug("Shell iconified");
	}

	@Override
	public void addListeners(Shell shell) {
		// Registering this object for shell events is what lets shellClosed intercept the close.
		shell.addShellListener(this);
	}

	@Override
	public int getShellStyle() {
		return SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.APPLICATION_MODAL;
	}

	@Override
	public void createTrayTip(Shell shell, TrayItem tray) {
		// The tooltip is parented to a new Shell, not the one passed in, and is attached to the
		// tray item so it pops from the tray icon.
		trayTip = new ToolTip(new Shell(), SWT.BALLOON | SWT.ICON_INFORMATION);
		tray.setToolTip(trayTip);
	}
	
	@Override
	public void showToolTipNotification(String title, final String message, boolean autohide) {
	    if (GUIApplication.getDisplay().isDisposed()) return;
	    // A null title falls back to a fixed application name.
	    if(title == null)
	      title = "AudioBox.fm Desktop";
	    
	    final String trayTitle = title;
	    // syncExec blocks the caller until the tooltip is set on the UI thread, so background
	    // services can call this.
	    GUIApplication.getDisplay().syncExec(new Runnable() {
	    	@Override
	        public void run() {
		    	trayTip.setText(trayTitle);
				trayTip.setMessage(message);
				trayTip.setAutoHide(true);
				trayTip.setVisible(true);
	        }
	    });
	}

	@Override
	public void exit() {
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
	        public void run() {
	        	// Closing the shell goes through shellClosed, so a logged-in user is still asked
	        	// to confirm and the exit may end as a hide.
	        	GUIApplication.getShell().close();
		    }
		});
	}
	
	@Override
	public void hide() {
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
	        public void run() {
	        	// Only hides, without disposing, so show can bring back the same shell.
	        	GUIApplication.getShell().setVisible(false);
	        }
		});
	}
	
	@Override
	public boolean about() {
	    GUIApplication.openBrowser("http://cloudtunes.example/");
	    return true;
	}
	
	@Override
	public void show() {
		show(null);
	}
	
	@Override
	public void show(String message) {
		// Messages sent this way go to the tabbed panel; the WARN type matters only on the dialog
		// path.
		show(message, false, IAbxApplication.MSG_TYPE.WARN);
	}
	  
	@Override
	public void show(final String message, final boolean messageBox, final IAbxApplication.MSG_TYPE msgtype) {
	    if (GUIApplication.getDisplay().isDisposed()) return;
	    
	    GUIApplication.getDisplay().syncExec(new Runnable() {
	        public void run() {
	        	// A disposed shell cannot be shown again, so the application is started anew
	        	// instead.
	        	if (GUIApplication.getShell().isDisposed()) {
	        		IAbxApplication.getApplication().start();
	        	} else {
		        	GUIApplication.getShell().setVisible(true);
		        	// Also un-minimizes, because a visible but iconified window would stay out of
		        	// sight.
		        	GUIApplication.getShell().setMinimized(false);
	        	}
	        	GUIApplication.getShell().forceActive();
	        	GUIApplication.getShell().forceFocus();
	        	
	        	if (message != null) {
		        	// messageBox true opens a dialog of type msgtype; false writes the text into
		        	// the tabbed view.
		        	if (messageBox)
		        		ManagerMessage.viewMessage(message, msgtype);
		        	else
		        		TabbedApplication.showMessage(message);
	          }
	        }
	    });
	}

	@Override
	public void notifySocketState(boolean state) {
		this.socket_state = state;
		// The state is stored even when the display is gone, so later syncing and idling calls
		// still use it.
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			public void run() {
				// tray image flags: connection state combined with syncing (0x2000000) or idling (0x1000000)
				if(numberServiceRunning > 0) {
					GUIApplication.setTrayImage((socket_state ? 67108864 : 134217728) | 0x2000000);
				} else {
					GUIApplication.setTrayImage((socket_state ? 67108864 : 134217728) | 0x1000000);
				}
			}
		});
	}
	
	@Override
	public void notifySyncing(IService service) {
		if (service != null) {
			log.info("Service is running: " + service.getServiceName());
		} 
		
		// Counted before the disposed check, so the count stays balanced with notifyIdling even
		// after the UI is gone.
		numberServiceRunning++;
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			public void run() {
				GUIApplication.setTrayIconToolTipText(Texts.application_is_syncing);
				GUIApplication.setTrayImage((socket_state ? 67108864 : 134217728) | 0x2000000);
			}
		});
	}
	
	@Override
	public void notifyIdling(IService service) {
		if (service != null) {
			log.info("Service is stopping: " + service.getServiceName());
		} 
		
		// Only the last service going idle switches the tray back. Example: two notifySyncing
		// calls leave the count at 2; the first notifyIdling drops it to 1 and the tray still
		// shows syncing; the second reaches 0 and the idle image returns.
		if (--numberServiceRunning <= 0) {
			// An unmatched idling call would take the count to -1; clamping to 0 keeps the next
			// notifySyncing from being cancelled out.
			numberServiceRunning = 0;
			
			if (GUIApplication.getDisplay().isDisposed()) return;
			GUIApplication.getDisplay().syncExec(new Runnable() {
				public void run() {
					GUIApplication.setTrayIconToolTipText(Texts.application_stopped_syncing);
					GUIApplication.setTrayImage((socket_state ? 67108864 : 134217728) | 0x1000000);
				}
			});
		}
	}
	
}
