/*
 * Reports music files of one folder tree to the job's observers, through fileFound for files found
 * or changed and fileDeleted for files gone. start must run first. It loads the playlist's media
 * file map, reports each indexed row whose file no longer exists and walks the tree with
 * parseFolder. Only after that does it register this object as listener of a polling observer, so
 * live events never arrive before the first walk ends. stop sets the flag that cuts the walk short
 * and halts the monitor.
 */
package fm.audiobox.services.jobs.folder;

import fm.audiobox.IAbxApplication;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.i18n.Texts;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.DBService;
import fm.audiobox.services.jobs.AbstractJobService;
import fm.audiobox.services.jobs.MediaObject;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * Watches one folder. On start it reports the indexed files that are gone, walks the folders
 * changed since their saved timestamp, then watches the tree for music files that come, change or
 * go.
 */
public class FolderWatcherJob extends AbstractJobService implements FileAlterationListener {

	public static final String SERVICE_TYPE = "folder_watcher";

	private File folder;
	/**
	 * Polls every 10000 ms, as the iTunes job does.
	 */
	private FileAlterationMonitor fileMonitor = new FileAlterationMonitor(10000L);
	private Playlist playlist;

	/**
	 * Set by stop and read by parseFolder at each folder and by start after the walk; start clears
	 * it, so a stopped job can be started again.
	 */
	private boolean stopped = false;
	private boolean running = false;

	public FolderWatcherJob(File folder, String namespace, DBService db, Playlist pl, boolean md5OnFile) {
		super(db, FolderWatcherJob.class.getName(), namespace, md5OnFile);
		this.folder = folder;
		this.playlist = pl;
	}

	public void start() {
		stopped = false;
		running = true;

		// If the map cannot be read, nothing is reported and no monitor starts.
		if (!readMediaFileMap(this.playlist)) return;

		// Rows are checked against the disk before the walk, so a file removed while the job was
		// not running is still reported as deleted.
		for (MediaFileTable row : db.findAllMediaFiles()) {
			if (!new File(row.getFullpath()).exists()) fileDeleted(new File(row.getFullpath()));
		}

		parseFolder(folder);
		if (stopped) return;

		// Only files this filter accepts reach onFileCreate, onFileChange and onFileDelete.
		FileAlterationObserver observer = new FileAlterationObserver(folder, new FileFilter() {
			public boolean accept(File file) {
				return checkMediaType(file, true);
			}
		});
		observer.addListener(this);
		fileMonitor.addObserver(observer);

		try {
			// A failed start is logged and shown to the user as a warning.
			fileMonitor.start();
		} catch (Exception e) {
			log.error("FileMonitor not started on " + folder.getAbsolutePath(), e);
			IAbxApplication.getApplication().notifyMessage(Texts.get(Texts.error_filemonitor_not_started, folder.getAbsolutePath()), true, IAbxApplication.MSG_TYPE.WARN);
		}
	}

	public void stop() {
		stopped = true;
		try {
			// FileAlterationMonitor throws when stopped without having started; that case is only
			// logged.
			fileMonitor.stop();
		} catch (Exception e) {
			log.warn("Monitor is not running, silently fail");
		}
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public List<MediaFile> getMediaFileMap() {
		return mediaFileMap;
	}

	/**
	 * The files of a changed folder are each found; its timestamp is saved only when none of them
	 * had to be sent, so a failed send is tried again at the next start.
	 */
	private void parseFolder(File dir) {
		File[] children = dir.listFiles();
		// listFiles gives null for a path that is not a readable directory. The stopped check here
		// is what ends a walk after stop, one folder at a time.
		if (children == null || stopped) return;

		if (shouldBeParsed(dir, false)) {
			// Cleared before this folder's files are handled, so after the loop it reflects only
			// them.
			hasBeenNotified = false;
			int count = 0;
			for (File child : children) {
				if (checkMediaType(child, false)) {
					fileFound(null, child, null);
					count++;
				}
			}
			if (!hasBeenNotified) _saveFolderTimestamp(dir, count, false);
		} else {
			log.debug("Unchanged since the last run: " + dir.getAbsolutePath());
		}

		// Subfolders are walked whether or not this folder changed, since each folder is checked
		// against its own timestamp.
		for (File child : children) {
			if (child.isDirectory()) parseFolder(child);
		}
	}

	private void fileDeleted(File file) {
		setChanged();
		notifyObservers(new MediaObject(file, MediaObject.State.deleted));
	}

	/**
	 * Looks a row up by the folder part of path. For example, path /m/a/x.mp3 with filename x.mp3
	 * searches folder /m/a for x.mp3.
	 */
	public MediaFileTable getMediaFileTableFromDatabase(String path, String filename) {
		return db.findByPathAndFileName(new File(path).getParent(), filename);
	}

	public String calculateRefPath(File file) {
		return db.refPathByFile(file, false);
	}

	/**
	 * Created and changed files take the same route as files found by the walk, with no row
	 * supplied.
	 */
	public void onFileCreate(File file) { fileFound(null, file, null); }

	public void onFileChange(File file) { fileFound(null, file, null); }

	public void onFileDelete(File file) { fileDeleted(file); }

	/**
	 * Directory and start/stop events need no handling, as file events alone are reported.
	 */
	public void onStart(FileAlterationObserver observer) { }

	public void onDirectoryCreate(File directory) { }

	public void onDirectoryChange(File directory) { }

	public void onDirectoryDelete(File directory) { }

	public void onStop(FileAlterationObserver observer) { }

}
