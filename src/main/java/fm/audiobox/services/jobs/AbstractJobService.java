package fm.audiobox.services.jobs;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.models.FolderTable;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.DBService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Observable;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the jobs that find music for a service. A found file is compared with its media_files
 * row and with the drive's media; new and changed files go to the observers, which send them.
 */
public abstract class AbstractJobService extends Observable {

	private static final List<String> MUSIC_TYPES = Arrays.asList("mp3", "m4a", "m4b", "m4p", "aac", "ogg", "oga", "flac", "wav", "wma", "aif", "aiff");

	protected Logger log;

	protected DBService db;

	/** The drive's media, read when the job starts */
	protected List<MediaFile> mediaFileMap = new ArrayList<MediaFile>();

	/** Set when a file was handed to the observers since the flag was last reset */
	protected boolean hasBeenNotified = false;

	protected String namespace;

	/** The md5 is taken of the file's bytes when true, else of its path */
	private boolean md5OnFile;

	public AbstractJobService(DBService db, String name, String namespace, boolean md5OnFile) {
		this.log = LoggerFactory.getLogger(name);
		this.db = db;
		this.namespace = namespace;
		this.md5OnFile = md5OnFile;
	}

	public abstract void start();

	public abstract void stop();

	public abstract boolean isRunning();

	public abstract List<MediaFile> getMediaFileMap();

	public abstract MediaFileTable getMediaFileTableFromDatabase(String path, String filename);

	public abstract String calculateRefPath(File file);

	/**
	 * Reads the drive's media into mediaFileMap. A failure goes to the application's handlers and
	 * gives false, and the job does not start.
	 */
	protected boolean readMediaFileMap(Playlist playlist) {
		try {
			this.mediaFileMap = playlist.getMediaFilesHashesMap(false);
			return true;
		} catch (ServiceException e) {
			log.error("Error retrieving media_files map", e);
			e.fireGlobally();
		} catch (LoginException e) {
			log.error("Login error");
			e.fireGlobally();
		}
		return false;
	}

	/**
	 * True when the file, or folder, has no saved timestamp or changed since it was saved.
	 */
	protected boolean shouldBeParsed(File file, boolean withFile) {
		FolderTable folder = db.findFolder(file.getAbsolutePath(), withFile);
		return folder == null || folder.getLastModifiedDate() != file.lastModified();
	}

	protected void _saveFolderTimestamp(File file, int count, boolean withFile) {
		FolderTable folder = db.createFolder();
		folder.setFullpath(db.refPathByFile(file, withFile));
		folder.setLastModifiedDate(file.lastModified());
		folder.setNumberOfFiles(count);
		FolderTable.save(folder);
	}

	/**
	 * Music files by extension. Directories pass only with acceptDirectories, as a watcher's
	 * filter needs them to go down the tree.
	 */
	protected boolean checkMediaType(File file, boolean acceptDirectories) {
		if (file.isDirectory()) return acceptDirectories;
		return MUSIC_TYPES.contains(FilenameUtils.getExtension(file.getName()).toLowerCase());
	}

	/**
	 * Fills the file's row (looked up when null) from the file and the song. A row whose md5 the
	 * drive already holds is only touched; a file the drive lacks is handed to the observers.
	 */
	protected void fileFound(MediaFileTable row, File file, Song song) {
		if (row == null) row = getMediaFileTableFromDatabase(file.getAbsolutePath(), file.getName());
		boolean stored = row != null;
		if (!stored) row = db.createMediaFile();

		row.setFullpath(file.getAbsolutePath());
		row.setFileName(file.getName());
		row.setRefPath(calculateRefPath(file));
		row.setRefFile(song != null ? song.itunesFile : "");
		row.setSize(file.length());
		row.setLastModifiedDate(file.lastModified());
		row.setTitle(song != null ? song.title : FilenameUtils.getBaseName(file.getName()));
		if (song != null) {
			row.setArtist(song.artist);
			row.setAlbum(song.album);
			row.setGenre(song.genre);
			row.setYear(song.year);
		}

		try {
			row.setMd5(md5(file));
		} catch (IOException e) {
			log.error("Cannot read " + file.getAbsolutePath(), e);
			return;
		}

		for (MediaFile media : getMediaFileMap()) {
			if (row.getMd5().equals(media.getMd5())) {
				log.debug("Already in the drive: " + file.getAbsolutePath());
				if (stored) {
					MediaFileTable.updateOperationTime(row);
				} else {
					// in the drive already, e.g. sent before the index was lost
					row.setToken(media.getToken());
					MediaFileTable.save(row);
				}
				return;
			}
		}

		hasBeenNotified = true;
		setChanged();
		notifyObservers(new MediaObject(file, stored ? MediaObject.State.modified : MediaObject.State.created, row));
	}

	private String md5(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			if (!md5OnFile) {
				return HexFormat.of().formatHex(digest.digest(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));
			}
			try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
				in.transferTo(OutputStream.nullOutputStream());
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
