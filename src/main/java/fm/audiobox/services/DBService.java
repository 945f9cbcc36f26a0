/*
 * Wraps one SQLite database of media files, folders and schema versions kept under a root folder,
 * and answers lookups and deletes through ORMLite DAOs. The constructor opens the connection,
 * creates the three tables if absent and runs the current schema version's migration, so every
 * other method relies on it having finished. Each query exists twice: an instance method that
 * passes its own DAO, and a static synchronized method that takes the DAO explicitly. The static
 * form locks on the class, which serializes queries across all instances. Paths are made relative
 * to the root folder by refPathByFile, and releaseConnection records the run time and closes the
 * connection, so it comes last.
 */
package fm.audiobox.services;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.models.FolderTable;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.models.SchemaVersion;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBService {
	
	/**
	 * Prefix and extension for database file names; the constructor itself uses whatever name it
	 * is given.
	 */
	public static final String DATABASE_NAME_PREFIX = ".audiobox.fm-";
	public static final String DATABASE_NAME_EXT = ".db";
	
	private static Logger log = LoggerFactory.getLogger(DBService.class);
	
	/**
	 * Root folder that holds the database file and that every ref path is relative to.
	 */
	private File folder;
	
	/**
	 * Shared by the three DAOs and closed by releaseConnection.
	 */
	private ConnectionSource connectionSource;
	
	private Dao<MediaFileTable, String> mediaFilesDao;
	
	private Dao<FolderTable, String> folderDao;
	
	private Dao<SchemaVersion, String> schemaDao;
	
	/**
	 * A folder that is null, missing, not a directory or not writable is rejected with
	 * ServiceException before the database is touched; SQLException comes from opening the
	 * connection, creating the tables or building the DAOs.
	 */
	public DBService(File folder, String name) throws SQLException, ServiceException 
	{
		if(folder == null || !folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
			log.error("Invalid specified folder");
			throw new ServiceException("Folder " + (folder != null ? folder.getAbsolutePath() : null) + " cannot be write or read");
		}
		
		this.folder = folder;
		
		File dbFile = new File(folder, name);
		String path = dbFile.getAbsolutePath();
	    // The URL points at the absolute path of name inside folder; SQLite creates the file there
	    // if it does not exist.
	    String databaseUrl = "jdbc:sqlite:" + path;
	    log.info("Connecting to db: " + databaseUrl);
	    connectionSource = new JdbcConnectionSource(databaseUrl);
	    
	    // Tables are created before the DAOs and the migration, which both expect them to exist.
	    TableUtils.createTableIfNotExists(connectionSource, MediaFileTable.class);
	    TableUtils.createTableIfNotExists(connectionSource, FolderTable.class);
	    TableUtils.createTableIfNotExists(connectionSource, SchemaVersion.class);
	    
	    mediaFilesDao = DaoManager.createDao(connectionSource, MediaFileTable.class);
	    folderDao     = DaoManager.createDao(connectionSource, FolderTable.class);
	    schemaDao     = DaoManager.createDao(connectionSource, SchemaVersion.class);
	    
	    // Force UTF-8 encoding
	    try { mediaFilesDao.executeRaw("PRAGMA encoding = \"UTF-8\";"); } catch(Throwable t) { log.error("Cannot perform UTF-8 encode on media_files table"); }
	    // An encoding failure is only logged, so construction still succeeds.
	    try { folderDao.executeRaw("PRAGMA encoding = \"UTF-8\";"); }     catch(Throwable t) { log.error("Cannot perform UTF-8 encode on folder table"); }
		try { schemaDao.executeRaw("PRAGMA encoding = \"UTF-8\";"); }     catch(Throwable t) { log.error("Cannot perform UTF-8 encode on schema table"); }
	    
	    // The migration runs on the newest stored schema row, or on a fresh SchemaVersion when the
	    // table is empty.
	    getCurrentVersion().migration(this, mediaFilesDao, folderDao, schemaDao);

	}
	
	public File getFolder()
	{
		return folder;
	}
	
	public SchemaVersion getCurrentVersion() {
		return getCurrentVersion(schemaDao, this);
	}
	
	/**
	 * Takes the last row returned by queryForAll as the current version; an empty table or a
	 * SQLException yields a new SchemaVersion bound to db.
	 */
	public synchronized static SchemaVersion getCurrentVersion(Dao<SchemaVersion, String> dao, DBService db) {
		try {
			List<SchemaVersion> allVersions = dao.queryForAll();
			if (allVersions.size() > 0) {
				return allVersions.get(allVersions.size() - 1);
			}
		} catch (SQLException e) {
			log.warn("No SchemaVersion got from db: " + e.getMessage());
		}
		return new SchemaVersion(db);
	}
	
	/**
	 * Maps a file to its path relative to the root, with a leading and trailing separator for
	 * directories. It climbs to parents until it reaches an existing directory under the root,
	 * then appends the file name on the way back. Example with root /r: /r/a/b.mp3 is not a
	 * directory, so its parent /r/a/ becomes /a/, and withFile true gives /a/b.mp3 while false
	 * gives /a/. The root itself maps to /.
	 */
	public String refPathByFile(File file, boolean withFile) {
		
		// isDirectory is false for a path that does not exist, so such a path is treated as a file
		// and its parent is used.
		if (file.isDirectory()) {
			String path = file.getAbsolutePath() + File.separator;
			if (path.startsWith(getFolder().getAbsolutePath())) {
				return path.substring(getFolder().getAbsolutePath().length());
			}
		}
		
		File parent = file.getParentFile();
		
		if (!withFile)
			return refPathByFile(parent, false);
		
		return refPathByFile(parent, false) + file.getName();
	}
	
	public String refPathByFile(String filePath, boolean withFile) {
		return refPathByFile(new File(filePath), withFile);
	}
	
	public void releaseConnection() throws SQLException {
		SchemaVersion sv = getCurrentVersion();
		// Stored in whole seconds since the epoch.
		sv.setLastRunningTime(System.currentTimeMillis() / 1000L);
		// createOrUpdate inserts the row or updates it, depending on whether it already exists,
		// before the connection is closed.
		schemaDao.createOrUpdate(sv);
		connectionSource.close();
	}
	
	// Factories
	public MediaFileTable createMediaFile() {
		// Each factory hands the matching DAO to the new row object.
		return new MediaFileTable(mediaFilesDao);
	}
	
	public FolderTable createFolder() {
		return new FolderTable(folderDao);
	}
			
	// Find by
	/*
	 * MediaFiles
	 */
	
	public MediaFileTable find(String token) {
		return find(token, mediaFilesDao);
	}
	
	/**
	 * Looks up by primary key and attaches the DAO to a found row; returns null both when no row
	 * has this token and on SQLException.
	 */
	public synchronized static MediaFileTable find(String token, Dao<MediaFileTable, String> dao) {		
		try {
			MediaFileTable mediaTable = dao.queryForId(token);
			if (mediaTable != null) {
				mediaTable.setDao(dao);
			}
			return mediaTable;
		} catch (SQLException e) {
			log.error("Error occurrs", e);
		}
		return null;
	}	

	/*
	 * Folders 
	 */
	
	public FolderTable findFolder(String fullPath, boolean withFile) {
		return findFolder(fullPath, withFile, folderDao, this);
	}
	
	/**
	 * The folder id is a ref path, so fullPath is converted first. withFile true keeps the last
	 * element in the key; false uses the parent's key unless fullPath is an existing directory.
	 */
	public synchronized static FolderTable findFolder(String fullPath, boolean withFile, Dao<FolderTable, String> dao, DBService db) {		
		try {
			String refFullPath = db.refPathByFile(fullPath, withFile);
			FolderTable folderTable = dao.queryForId(refFullPath);
			if (folderTable != null) {
				folderTable.setDao(dao);
			}
			return folderTable;
		} catch (SQLException e) {
			log.error("Error occurrs", e);
		}
		
		return null;
	}	

	
	/*
	 * MediaFiles
	 */
	
	public MediaFileTable findByMd5(String md5) {
		return findByMd5(md5, mediaFilesDao);
	}
	
	/**
	 * Returns the first row the query yields for this md5 and ignores any others; returns null
	 * when none match or the query fails.
	 */
	public synchronized static MediaFileTable findByMd5(String md5, Dao<MediaFileTable, String> dao) {		
		try {
			QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
			Where<MediaFileTable, String> where = queryBuilder.where();
			SelectArg selectArg = new SelectArg(md5);
			where.eq("md5", selectArg);
			PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
			List<MediaFileTable> mediaList = dao.query(preparedQuery);
			if (mediaList.size() <= 0) return null;
			MediaFileTable mediaTable = mediaList.get(0);
			mediaTable.setDao(dao);
			
			return mediaTable;
		} catch (SQLException e) {
			log.error("Error occurrs", e);
		}
		
		return null;
	}
	
	public boolean deleteMediaFilesByItunesPath(String refFilePath) {
		return deleteMediaFilesByItunesPath(refFilePath, mediaFilesDao);
	}
	
	/**
	 * Deletes every row with this refFile but reports true only when exactly one row was removed;
	 * zero rows, several rows or a SQLException all give false.
	 */
	public synchronized static boolean deleteMediaFilesByItunesPath(String refFilePath, Dao<MediaFileTable, String> dao) {		
		DeleteBuilder<MediaFileTable, String> deleteBuilder = dao.deleteBuilder();
		try {
			deleteBuilder.where().eq("refFile", new SelectArg(refFilePath));
			int res = dao.delete(deleteBuilder.prepare());
						
			if (res == 1) {
				return true;		
			} else {
				return false;
			}
		} catch (SQLException e) {
			log.error("Cannot delete files", e);
			return false;
		}
	}	
	
	public List<MediaFileTable> findByItunesPath(String refFilePath) {
		return findByItunesPath(refFilePath, mediaFilesDao);
	}
	
	/**
	 * Returns all rows with this refFile and an empty list when none match, but null if the query
	 * throws; unlike the single-row finders it attaches no DAO.
	 */
	public synchronized static List<MediaFileTable> findByItunesPath(String refFilePath, Dao<MediaFileTable, String> dao) {
		try {
			QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
			Where<MediaFileTable, String> where = queryBuilder.where();
			SelectArg selectArg = new SelectArg(refFilePath);
			where.eq("refFile", selectArg);
			PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
			return dao.query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error occurrs", e);
		}
		
		return null;
	}
	
	public MediaFileTable findByFullPath(String path) {
		return findByFullPath(path, mediaFilesDao, this);
	}
	
	/**
	 * Compares the fullpath column with the string as given, without converting it to a ref path;
	 * returns the first match or null.
	 */
	public synchronized static MediaFileTable findByFullPath(String fullpath, Dao<MediaFileTable, String> dao, DBService db) {
		try {
			QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
			Where<MediaFileTable, String> where = queryBuilder.where();
			where.eq("fullpath", new SelectArg(fullpath));
			PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
			
			List<MediaFileTable> mediaList = dao.query(preparedQuery);
			if (mediaList.size() <= 0) return null;
			MediaFileTable mediaTable = mediaList.get(0);
			mediaTable.setDao(dao);
			
			return mediaTable;
		} catch (SQLException e) {
			log.error("Error occurrs", e);
		}
		
		return null;
	}
	
	public MediaFileTable findByPathAndFileName(String folder, String filename) {
		return findByPathAndFileName(folder, filename, mediaFilesDao, this);
	}
	
	public synchronized static MediaFileTable findByPathAndFileName(String folder, String filename, Dao<MediaFileTable, String> dao, DBService db) {
		try {
			QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
			Where<MediaFileTable, String> where = queryBuilder.where();
			// Only the folder is converted to a root-relative ref path, with withFile false; the
			// file name is compared as given.
			folder = db.refPathByFile(folder, false);
			where.eq("refPath", new SelectArg(folder)).and().eq("fileName", new SelectArg(filename));
			PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
			
			List<MediaFileTable> mediaList = dao.query(preparedQuery);
			if (mediaList.size() <= 0) {
				return null;
			}			
			MediaFileTable mediaTable = mediaList.get(0);
			mediaTable.setDao(dao);
			
			return mediaTable;
		} catch (SQLException e) {
			log.error("Error occurrs", e);
		}
		
		return null;
	}	
		
	public List<MediaFileTable> findAllMediaFilesBeforeTime(long time) {
		return findAllMediaFilesBeforeTime(time, mediaFilesDao);
	}
	
	/**
	 * Selects rows whose lastOperationTime is not at or after time, meaning strictly earlier: with
	 * time 100, a row at 99 is returned and one at 100 is not. A query error gives an empty list,
	 * so callers cannot tell a failure from no matches.
	 */
	public synchronized static List<MediaFileTable> findAllMediaFilesBeforeTime(long time, Dao<MediaFileTable, String> dao) {
		List<MediaFileTable> beforeMediaFiles = null;
		
		try {
			QueryBuilder<MediaFileTable, String> queryBuilder = dao.queryBuilder();
			Where<MediaFileTable, String> where = queryBuilder.where();
			
			where.not(where.ge("lastOperationTime", time));
			
			PreparedQuery<MediaFileTable> preparedQuery = queryBuilder.prepare();
			beforeMediaFiles = dao.query(preparedQuery);
		} catch (SQLException e) {
			log.error("Error occurrs", e);
			beforeMediaFiles = new ArrayList<MediaFileTable>();
		}

		return beforeMediaFiles;

	}	
	
	public boolean deleteFolderIn(List<String> paths) {
		return deleteFolderIn(paths, folderDao);
	}
	
	/**
	 * Deletes folders whose fullpath is in paths, with each path bound as a query argument.
	 * Returns true however many rows went, and false only on SQLException.
	 */
	public synchronized static boolean deleteFolderIn(List<String> paths, Dao<FolderTable, String> dao) {
		DeleteBuilder<FolderTable, String> deleteBuilder = dao.deleteBuilder();
		try {
			deleteBuilder.where().in("fullpath", args(paths));
			dao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			log.error("Cannot delete folders", e);
			return false;
		}
			
		return true;
	}
	
	public boolean deleteFolderNotIn(List<String> paths) {
		return deleteFolderNotIn(paths, folderDao);
	}
	
	/**
	 * Deletes every folder whose fullpath is absent from paths, with the same return rule as
	 * deleteFolderIn.
	 */
	public synchronized static boolean deleteFolderNotIn(List<String> paths, Dao<FolderTable, String> dao) {
		DeleteBuilder<FolderTable, String> deleteBuilder = dao.deleteBuilder();
		try {
			deleteBuilder.where().notIn("fullpath", args(paths));
			dao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			log.error("Cannot delete folders", e);
			return false;
		}
			
		return true;
	}
	
	public List<FolderTable> findFoldersNotIn(List<String> paths) {
		return findFoldersNotIn(paths, folderDao);
	}
	
	/**
	 * Returns the folders whose fullpath is not listed; a SQLException is logged and gives an
	 * empty list.
	 */
	public synchronized static List<FolderTable> findFoldersNotIn(List<String> paths, Dao<FolderTable, String> dao) {
		QueryBuilder<FolderTable, String> queryBuilder = dao.queryBuilder();
		Where<FolderTable, String> where = queryBuilder.where();
		try {
			where.notIn("fullpath", args(paths));
			return dao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			log.warn("No folder found due to", e);
			return new ArrayList<FolderTable>();
		}
	}
	
	/**
	 * The paths as query arguments, bound rather than written into the SQL text.
	 */
	private static List<SelectArg> args(List<String> paths) {
		List<SelectArg> args = new ArrayList<SelectArg>();
		for (String path : paths) args.add(new SelectArg(path));
		return args;
	}
	
	public List<MediaFileTable> findAllMediaFiles() {
		return findAllMediaFiles(mediaFilesDao);
	}
	
	/**
	 * Returns every media row without attaching the DAO to them; a SQLException is logged and
	 * gives an empty list.
	 */
	public synchronized static List<MediaFileTable> findAllMediaFiles(Dao<MediaFileTable, String> dao) {
		List<MediaFileTable> allMediaFiles;
		
		try {
			allMediaFiles = dao.queryForAll();
		} catch (SQLException e) {
			log.error("Error while selecting all", e);
			allMediaFiles = new ArrayList<MediaFileTable>();
		}

		return allMediaFiles;
	}

}
