/*
 * Keeps the media index in step with one iTunes library file. start loads the indexed files,
 * parses the library when shouldBeParsed allows it, and then polls the file every ten seconds
 * through a commons-io monitor, reparsing it on each change. During a parse, iTunesSimpleParser
 * calls update once per track, which records the path in backupTracks and hands the file to
 * fileFound. backupPreviousTracks holds the paths seen before, so after a reparse any old path
 * missing from the new list is sent to observers as deleted, and the new list then becomes the
 * next baseline.
 */
package fm.audiobox.services.jobs.itunes;

import fm.audiobox.IAbxApplication;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.i18n.Texts;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.models.SchemaVersion;
import fm.audiobox.services.DBService;
import fm.audiobox.services.jobs.AbstractJobService;
import fm.audiobox.services.jobs.MediaObject;
import fm.audiobox.services.jobs.Song;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class iTunesParserJob extends AbstractJobService implements FileAlterationListener, Observer, Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String SERVICE_TYPE = "itunes";

	private File itunesFile;
	/**
	 * Polls every 10000 ms; it is started at the end of start and stopped in stop.
	 */
	private FileAlterationMonitor fileMonitor = new FileAlterationMonitor(10000L);
	private FileAlterationObserver fileObserver;
	private Playlist playlist;
	
	/**
	 * stopped makes start return early after a failed parse; running is set by start and cleared
	 * by stop.
	 */
	private boolean stopped = false;
	private boolean running = false;
	
	private iTunesSimpleParser itunesParser;
	/**
	 * Baseline paths from the previous parse, or loaded from the database, that the next parse is
	 * compared against.
	 */
	private List<String> backupPreviousTracks = new LinkedList<String>();
	/**
	 * Paths reported by update during the parse in progress; emptied once they have been compared
	 * or merged.
	 */
	private List<String> backupTracks = new LinkedList<String>();

	public iTunesParserJob(File file, String namespace, DBService db, Playlist pl, MediaFile.Source s, boolean md5OnFile) {
		super(db, iTunesParserJob.class.getName(), namespace, md5OnFile);
		this.itunesFile = file;
		this.db = db;
		this.playlist = pl;
		
		log.info("Job instantiated");
	}

	public void start() {
		stopped = false;
		running = true;
		
		// When the indexed files cannot be read, the job returns without parsing or watching the
		// library file.
		if(!readMediaFileMap(this.playlist)) return;

		log.info("is starting for " + itunesFile.getAbsolutePath());

		if(stopped) return;

		try {
			if(shouldBeParsed(itunesFile, true)) {
				parseFile(this.itunesFile);
				//Merge backupTracks into backupPreviousTracks
				backupPreviousTracks.addAll(backupTracks);
				backupTracks.clear();
				// Only a reparse touches the rows of the tracks still in the library.
				searchFileDeletedByParsedFolder();
			} else {
				// Unparsed, the indexed tracks are the baseline of the next change.
				for(MediaFileTable row : db.findByItunesPath(itunesFile.getAbsolutePath())) backupPreviousTracks.add(row.getFullpath());
			}
		} catch (IOException e) {
			log.error("Error while parsing file: " + itunesFile.getAbsolutePath(), e);
			IAbxApplication.getApplication().notifyMessage(Texts.error_parsing_itunes_file, true, IAbxApplication.MSG_TYPE.WARN);
			this.stopped = true;
		}

		if(stopped) return;

		// hasBeenNotified is reset in parseFile; while it is still false, the library timestamp is
		// saved with the track count.
		if(!hasBeenNotified) {
			updateFolders();
		}

		// The observer scans the parent folder, but the filter accepts only the library file
		// itself, so changes to sibling files raise no event.
		this.fileObserver = new FileAlterationObserver(this.itunesFile.getParentFile(), new FileFilter() {
			public boolean accept(File file) {
				return file.getAbsolutePath().equals(iTunesParserJob.this.itunesFile.getAbsolutePath());
			}
		});

		this.fileObserver.addListener(this);
		this.fileMonitor.addObserver(this.fileObserver);

		try {
			// If the monitor fails to start, the job has no change detection and the user is
			// warned, but the initial parse stands.
			this.fileMonitor.start();
		} catch(Exception e) {
			log.error("FileMonitor started on " + itunesFile.getAbsolutePath(), e);
			
			String message = Texts.get(Texts.error_filemonitor_not_started, itunesFile.getAbsolutePath());
			IAbxApplication.getApplication().notifyMessage(message, true, IAbxApplication.MSG_TYPE.WARN);
		}
	}

	/**
	 * Stop this iTunesParserJob stopping FileMonitor
	 */
	public void stop() {
		// This only sets the parser's stopped flag, which makes updateFolders skip saving the
		// timestamp.
		if(itunesParser != null) { itunesParser.stop(); }
		try {
			// commons-io throws IllegalStateException when the monitor is not running, as after an
			// early return from start.
			this.fileMonitor.stop();
		} catch (IllegalStateException i) {
			log.warn("Monitor is not running, silently fail");
		}
		catch (Exception e) { 
			log.warn("An error occurred while stopping monitor", e);
		}
		this.running = false;
	}

	public boolean isRunning() {
		// The job counts as running until stop, and also while the current parser is inside parse,
		// so a parse still in progress after stop is reported.
		if(!running && (itunesParser == null || !itunesParser.parsing)) {
			return false;
		}
		return true;
	}
	
	@Override
	public List<MediaFile> getMediaFileMap() {
		return mediaFileMap;
	}

	/**
	 * Save the folder timestamp for itunesFile with the number of parsed tracks
	 */
	public void updateFolders() {
		// Skipped when no parse has happened or the parser was stopped; the saved count is the
		// size of the parser's track list.
		if(itunesParser != null && !itunesParser.stopped) {
			_saveFolderTimestamp(this.itunesFile, this.itunesParser.getTracks().size(), true);
		}
	}

	/**
	 * FileParser for iTunes Library
	 *  
	 * @param file
	 * @throws IOException
	 */
	private void parseFile(File file) throws IOException {
		if(itunesParser != null) {
			// Detaching the old parser first keeps any track it still reports from reaching update
			// and backupTracks.
			itunesParser.deleteObserver(this);
			itunesParser.stop();
			itunesParser = null;
		}
		
		itunesParser = new iTunesSimpleParser(file);
		itunesParser.addObserver(this);
		
		try {
			hasBeenNotified = false;
			itunesParser.parse();
		} catch(Exception e) {
			log.error("Error while parsing file: " + file.getAbsolutePath(), e);
			// the callers stop here, as an unread library holds no track and would take them all out
			throw new IOException(e);
		}
	}

	/**
	 * Notify as deleted the files of itunesFile stored before the last running time
	 */
	private void searchFileDeletedByParsedFolder() {
		SchemaVersion sv				= db.getCurrentVersion();
		long lastOperTime				= sv.getLastRunningTime();
		// Every row stored before the last running time whose refFile equals this library's path
		// is sent to observers as deleted.
		List<MediaFileTable> mediaTables	= db.findAllMediaFilesBeforeTime(lastOperTime);
		
		for(MediaFileTable mediaTable : mediaTables) {
			if(itunesFile.getAbsolutePath().equals(mediaTable.getRefFile())) {
				MediaObject mObj = new MediaObject(new File(mediaTable.getFullpath()), MediaObject.State.deleted);
				setChanged();
				notifyObservers(mObj);
			}
		}
	}

	/**
	 * Notify deleted files using backupTracks and backupPreviousTracks
	 */
	private boolean notifyDeletedFiles() {
		// Removes from backupPreviousTracks each path that the new parse also found, comparing
		// without case, and reports the rest as deleted. Example: previous [A, B, C] and current
		// [a, C] leave [B], so only B is reported. Each match removes one entry, so a path listed
		// twice before and once now leaves one copy. The result is always true.
		int l = this.backupTracks.size();
		for(int i=0; i<l; i++) {
			String actualFilePath = this.backupTracks.get(i);

			int z = this.backupPreviousTracks.size();
			for(int j=0; j<z; j++) {
				String filePath = this.backupPreviousTracks.get(j);				
				if(actualFilePath.equalsIgnoreCase(filePath)) {
					// Breaking right after the removal keeps the index valid; z is read again on
					// each outer pass because the list shrinks.
					this.backupPreviousTracks.remove(j);
					break;
				}
			}
		}

		int z = this.backupPreviousTracks.size();
		for(int j=0; j<z; j++) {
			String filePath = this.backupPreviousTracks.get(j);
			MediaObject mObj = new MediaObject(new File(filePath), MediaObject.State.deleted);
			setChanged();
			notifyObservers(mObj);
		}

		return true;
	}

	/**
	 * do nothing
	 */
	public void onStart(FileAlterationObserver observer) {}

	/**
	 * do nothing
	 */
	public void onDirectoryCreate(File directory) { }

	/**
	 * do nothing
	 */
	public void onDirectoryChange(File directory) { }

	/**
	 * do nothing
	 */
	public void onDirectoryDelete(File directory) { }

	/**
	 * do nothing, only logs
	 */
	public void onFileCreate(File file) {
		log.info("PORCOD IO create");
	}

	/**
	 * if file changed, try to reparse it
	 */
	public void onFileChange(File file) {
		try {
			// Reparsing refills backupTracks through update before the comparison below.
			parseFile(this.itunesFile);
		} catch (IOException e) {
			log.error("Error while parsing file: " + itunesFile.getAbsolutePath(), e);
			IAbxApplication.getApplication().showToolTipNotification(null, Texts.error_parsing_itunes_file, true);
			// the last full parse stays the baseline
			backupTracks.clear();
			return;
		}
		
		if(!hasBeenNotified) { 
			updateFolders(); 
		}
		// This must run before the lines below, which replace the baseline with the new track
		// list.
		notifyDeletedFiles();
		backupPreviousTracks.clear();
		backupPreviousTracks.addAll(backupTracks);
		backupTracks.clear();
	}

	public void onFileDelete(File file) {
		log.info("PORCOD IO deleted");
	}

	public void onStop(FileAlterationObserver observer)	{ }

	/**
	 * Notifed by iTunesSimpleParser
	 */
	public void update(Observable job, Object objSong) {
		// Only the parser notifies this job, and each notification carries a Song.
		Song song = (Song) objSong;
		File file = song.getFile();

		// A missing or unsupported file is not added to backupTracks, so if it was in the
		// baseline, the next change reports it as deleted.
		if(!file.exists()) {
			log.error("File not exists: " + file.getAbsolutePath());
			return;
		}

		if(!checkMediaType(file, false)) {
			log.warn("File is not supported: " + file.getAbsolutePath());
			return;
		}
		
		backupTracks.add(file.getAbsolutePath());

		// The first argument is null for tracks that come from the library.
		fileFound(null, file, song);
	}

	public MediaFileTable getMediaFileTableFromDatabase(String path, String filename) {
		// The filename argument is ignored; the lookup uses only the full path.
		return db.findByFullPath(path);
	}

	public String calculateRefPath(File file) {
		// The reference path is the file's containing folder.
		return file.getParentFile().getAbsolutePath();
	}

}
