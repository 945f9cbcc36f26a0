/*
 * Maps one row of the "folders" table, keyed by a folder's full path and holding its last-modified
 * time and file count. Each row object carries its own ORMLite DAO, given through the constructor
 * or setDao. The static save, update and delete methods run their SQL through that DAO, so a row
 * must have one before any of them is called. They are synchronized on the class and return true
 * only when exactly one database row changed; SQL errors are logged and become false instead of
 * propagating.
 */
package fm.audiobox.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "folders")
public class FolderTable {

    private static Logger log = LoggerFactory.getLogger(FolderTable.class);

    /**
     * Column names. ORMLite names each column after its field, so these strings must stay equal to
     * the field names below.
     */
    public static final String FULL_PATH_FIELD          = "fullpath";
    public static final String LAST_MODIFIED_DATE_FIELD = "lastModifiedDate";
    public static final String NUMBER_OF_FILES_FIELD    = "numberOfFiles";


    private Dao<FolderTable, String> folderDao;

    /**
     * Primary key. The path doubles as the id, so createOrUpdate in save finds an existing row by
     * it.
     */
    @DatabaseField(id = true, unique = true, index = true, canBeNull = false)
    private String fullpath;

    @DatabaseField
    private long   lastModifiedDate;

    @DatabaseField
    private long   numberOfFiles;


    public FolderTable() {
        log.info("PlaylistTable row instanciated *without* DAO");
    }

    public FolderTable(Dao<FolderTable, String> dao) {
        log.info("PlaylistTable row instanciated *with* DAO, maybe a new row");
        this.setDao(dao);
    }

    public void setDao(Dao<FolderTable, String> dao){
        this.folderDao = dao;
    }

    public String getFullpath() {
        return this.fullpath;
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    public long getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public long getNumberOfFiles() {
        return this.numberOfFiles;
    }

    public void setNumberOfFiles(long numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }


    /**
     * Inserts the row, or overwrites the stored row with the same fullpath. Either case reports
     * one changed line, so any other count, such as zero, yields false.
     */
    public static synchronized boolean save(FolderTable row){
        try {
            Dao.CreateOrUpdateStatus status = row.folderDao.createOrUpdate(row);
            if (status.getNumLinesChanged() == 1) {
                return true;
            } else{
                return false;
            }
        } catch (SQLException e) {
            log.error("Playlist couldn't be saved", e);
            return false;
        }
    }

    /**
     * Rewrites all three columns of the row stored under oldFullPath, key column included, which
     * lets a folder move to a new path in place. Paths go through SelectArg so they are bound as
     * parameters and a quote in a folder name cannot break the statement. Returns false when no
     * row has oldFullPath.
     */
    public static synchronized boolean update(FolderTable row, String oldFullPath){
        try {

            UpdateBuilder<FolderTable,String> updateBuilder = row.folderDao.updateBuilder();
            updateBuilder.updateColumnValue("fullpath", new SelectArg(row.fullpath));
            updateBuilder.updateColumnValue("lastModifiedDate", row.lastModifiedDate);
            updateBuilder.updateColumnValue("numberOfFiles", row.numberOfFiles);

            // the where statement depends on the field type
            updateBuilder.where().eq("fullpath", new SelectArg(oldFullPath));

            int lines = row.folderDao.update(updateBuilder.prepare());

            if (lines == 1) {
                return true;
            } else{
                return false;
            }
        } catch (SQLException e) {
            log.error("Playlist couldn't be updated", e);
            return false;
        }
    }

    /**
     * Deletes by the row's current fullpath. If the path was changed in memory but never saved,
     * nothing matches and the result is false.
     */
    public static synchronized boolean delete(FolderTable row){
        try {

            DeleteBuilder<FolderTable, String> deleteBuilder = row.folderDao.deleteBuilder();

            // the where statement depends on the field type
            deleteBuilder.where().eq("fullpath", new SelectArg(row.fullpath));

            int lines = row.folderDao.delete(deleteBuilder.prepare());

            if (lines == 1) {
                return true;
            } else{
                return false;
            }
        } catch (SQLException e) {
            log.error("Playlist couldn't be deleted", e);
            return false;
        }
    }

}
