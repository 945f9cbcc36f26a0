/*
 * Windows behavior: relaunches the desktop executable and turns the update prompt into an offer to
 * open the download page in the default browser.
 */
package fm.audiobox.platforms;

import fm.audiobox.IAbxApplication;
import fm.audiobox.i18n.Texts;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsPlatform extends DefaultPlatform {
	
	private static Logger log = LoggerFactory.getLogger(WindowsPlatform.class);
	
	public static final String DOWNLOAD_PAGE = "http://cloudtunes.example/downloads";
	
	public WindowsPlatform() {
		log.info("Platform detected: Windows");
	}
	
	@Override
	public void restart(String startSource) throws IOException {
		File appDir = new File(startSource);
		// The executable is looked for in the parent directory of startSource; this only starts a
		// new process and leaves the current one running.
		String app = appDir.getParentFile().getAbsolutePath() + "\\AudioBox Desktop.exe";
		log.info("Restarting application via: " + app);
		ProcessBuilder pb = new ProcessBuilder(app);
		pb.start();
	}
	
	@Override
	public int askForUpdates() {
		final String msg = Texts.get(Texts.updates_found_download_question_win, DOWNLOAD_PAGE);
		final int res = IAbxApplication.getApplication().notifyQuestion(msg, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		
		if (res == SWT.YES) {
			Program.launch(DOWNLOAD_PAGE);
		}
		
		// Always answers NO, so the caller never treats the update as accepted; on this platform
		// the user downloads it from the page instead.
		return SWT.NO;
	}
}
