package fm.audiobox.platforms;

import fm.audiobox.instance.InstanceManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxPlatform extends DefaultPlatform {
	
	private static Logger log = LoggerFactory.getLogger(LinuxPlatform.class);
	
	public LinuxPlatform() {
		log.info("Platform detected: " + PlatformFactory.OS);
	}
	
	@Override
	public void restart(String startSource) throws IOException {
		File appDir = new File(startSource);
		// Starts the launcher that sits in the same directory as startSource, as the command line
		// does. For example, "/opt/abx/app.jar" gives "/opt/abx/AudioBoxDesktop".
		String app = appDir.getParentFile().getAbsolutePath() + "/AudioBoxDesktop";
		log.info("Restarting application via: " + app);
		// Unregistered before the new process starts, so it does not see this one as running.
		InstanceManager.unregisterInstance();
		new ProcessBuilder(app).start();
	}
}
