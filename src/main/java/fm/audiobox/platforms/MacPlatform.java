package fm.audiobox.platforms;

/**
 * Mac restarts through the same launcher as Linux.
 */
public class MacPlatform extends LinuxPlatform {
}
