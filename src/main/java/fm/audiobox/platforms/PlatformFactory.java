/*
 * Detects the host operating system once, from the os.name property, and picks the single
 * IPlatformUtils implementation that the whole program shares through getPlatform.
 */
package fm.audiobox.platforms;

public class PlatformFactory {
	
	public static final String OS = System.getProperty("os.name").toLowerCase();
	
	public static final boolean WINDOWS = OS.startsWith("windows");
	public static final boolean MAC = OS.startsWith("mac os");
	public static final boolean LINUX = OS.equalsIgnoreCase("Linux");

	private static IPlatformUtils platform = null;

	static {
		if (WINDOWS) {
			platform = new WindowsPlatform();
		} else if (MAC) {
			platform = new MacPlatform();
		} else if (LINUX) {
			platform = new LinuxPlatform();
		} else {
			// Thrown from the static initializer, so on an unsupported system the first use of
			// this class fails with ExceptionInInitializerError.
			throw new RuntimeException("No platform supported: " + OS);
		}
	}
	
	public static IPlatformUtils getPlatform() {
		return platform;
	}
	
	// Platform tasks
	public static boolean setStartupAtLogin(boolean value){
		if (platform == null) {
			return false;
		}
		
		return platform.setStartup(value);
	}

}
