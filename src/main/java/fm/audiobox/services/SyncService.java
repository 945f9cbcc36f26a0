package fm.audiobox.services;

import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.jobs.AbstractJobService;
import fm.audiobox.services.jobs.MediaObject;
import fm.audiobox.services.jobs.folder.FolderWatcherJob;
import fm.audiobox.services.jobs.itunes.iTunesParserJob;

import java.io.File;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one repository, a folder or an iTunes library, in step with a drive of the user: "stream"
 * registers the media in the local drive, "upload" sends their bytes to the cloud drive. The job
 * finds the files; this service sends new and changed ones and removes those that are gone.
 */
public class SyncService implements IService, Observer {

	private static final Logger log = LoggerFactory.getLogger(SyncService.class);

	private String name;
	private DBService db;
	private Playlist drive;
	private AbstractJobService job;

	/**
	 * The database lies in the repository folder, or in the library's folder for itunes.
	 */
	public SyncService(String namespace, File repository, ServiceType type) throws ServiceException, SQLException {
		File repo = repository.getAbsoluteFile();
		if (!repo.exists()) throw new ServiceException(repo + " does not exist");

		boolean upload = "upload".equals(namespace);
		boolean itunes = type == ServiceType.itunes;
		MediaFile.Source source = upload ? MediaFile.Source.cloud : MediaFile.Source.local;

		this.name = namespace + " " + type + " " + repo;
		this.db = new DBService(itunes ? repo.getParentFile() : repo, DBService.DATABASE_NAME_PREFIX + namespace + DBService.DATABASE_NAME_EXT);
		this.drive = StaticAudioBox.getCurrentUser().getPlaylist(source);
		this.job = itunes ? new iTunesParserJob(repo, namespace, db, drive, source, upload) : new FolderWatcherJob(repo, namespace, db, drive, upload);
		this.job.addObserver(this);
	}

	public String getServiceName() { return name; }

	/**
	 * The job's first pass runs on a thread of its own; the watching goes on after it.
	 */
	public void start() {
		new Thread(new Runnable() {
			public void run() {
				IAbxApplication.getApplication().notifySyncing(SyncService.this);
				try {
					job.start();
				} finally {
					IAbxApplication.getApplication().notifyIdling(SyncService.this);
				}
			}
		}, name).start();
	}

	public void stop() {
		job.stop();
		try {
			db.releaseConnection();
		} catch (SQLException e) {
			log.error("Cannot release the database of " + name, e);
		}
	}

	public synchronized void update(Observable o, Object arg) {
		MediaObject media = (MediaObject) arg;
		IAbxApplication.getApplication().notifySyncing(this);
		try {
			if (media.getState() == MediaObject.State.deleted) {
				MediaFileTable row = db.findByFullPath(media.getFile().getAbsolutePath());
				if (row != null) {
					forget(row.getToken());
					MediaFileTable.delete(row);
					log.info("Removed " + media.getFile());
				}
			} else {
				send(media.getFile(), media.getRow());
			}
		} catch (ServiceException e) {
			log.error("Cannot sync " + media.getFile(), e);
			e.fireGlobally();
		} catch (LoginException e) {
			log.error("Login error");
			e.fireGlobally();
		} finally {
			IAbxApplication.getApplication().notifyIdling(this);
		}
	}

	/**
	 * A changed file replaces the media sent before; the row then moves to the new token.
	 */
	private void send(File file, MediaFileTable row) throws ServiceException, LoginException {
		String oldToken = row.getToken();
		if (oldToken != null) forget(oldToken);

		MediaFile media = new MediaFile();
		media.setMd5(row.getMd5());
		media.setFilename(row.getFileName());
		media.setTitle(row.getTitle());
		media.setArtist(row.getArtist());
		media.setAlbum(row.getAlbum());
		media.setGenre(row.getGenre());
		media.setYear(row.getYear());
		drive.upload(media, file);
		job.getMediaFileMap().add(media);

		row.setToken(media.getToken());
		boolean saved = oldToken == null ? MediaFileTable.save(row) : MediaFileTable.update(row, oldToken);
		log.info("Sent " + file + (saved ? "" : ", not indexed"));
	}

	private void forget(final String token) throws ServiceException, LoginException {
		drive.destroy(token);
		job.getMediaFileMap().removeIf(media -> token.equals(media.getToken()));
	}

}
