/*
 * Stores in "db_version" the application version the database schema was last upgraded to, and
 * upgrades the schema in place. migration uses reflection to find each method of this class
 * annotated @Migration whose version is above the stored one. It hands that method the DAO for the
 * table the annotation names and runs it. Afterwards it replaces the stored row with one holding
 * the running application version and the current time in seconds. Each migration method issues
 * raw ALTER TABLE SQL and reports its SQL errors instead of throwing, so a failed step stops
 * neither the other steps nor the version bump.
 */
package fm.audiobox.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fm.audiobox.StaticAudioBox;
import fm.audiobox.StaticReport;
import fm.audiobox.Updates;
import fm.audiobox.services.DBService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "db_version")
public class SchemaVersion {

    private static Logger log = LoggerFactory.getLogger(SchemaVersion.class);
    private DBService db;

    /**
     * Primary key, so each version value is its own row. migration therefore deletes and
     * re-inserts instead of editing the key.
     */
    @DatabaseField(id = true, unique = true, index = true, canBeNull = false)
    private int    version;

    @DatabaseField(unique = true, canBeNull = false)
    private long   lastRunningTime;

    public SchemaVersion() {
    }

    public SchemaVersion(DBService db) {
        this.db = db;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getLastRunningTime() {
        return lastRunningTime;
    }

    public void setLastRunningTime(long lastRunningTime) {
        this.lastRunningTime = lastRunningTime;
    }

    public static int getAbxVersion() {
        return (int) Updates.versionStringToNumber(StaticAudioBox.getAudioBox()
                .getConfiguration().getVersion());
    }

   /**
    * The stored version this compares against is the version field of this instance, so it must be
    * the row read from db_version. A fresh instance has version 0, and every migration would run.
    * Returns true in every path, even when a migration or the version write failed.
    */
   public boolean migration(DBService db, Dao<MediaFileTable,String> mediaFilesDao, Dao<FolderTable,String> folderDao, Dao<SchemaVersion,String> schemaDao ){
      Dao<?,?> dao = null;
      // Java does not specify the order of getDeclaredMethods, so migrations can run in any order
      // and none may rely on another having run first.
      Method[] all_methods = getClass().getDeclaredMethods();

      // run every @Migration method newer than the stored schema version
      for(Method m : all_methods){
         Migration info = m.getAnnotation(Migration.class);
         dao = null;
         if (info != null){
            // Strict comparison: with stored version 103, the 103 migration is skipped and the 111
            // one runs.
            if (this.getVersion() < info.version()){
               Migration.Table infoTable = info.table();
               if ( infoTable == Migration.Table.media_files)
                  dao = mediaFilesDao;
               else if (infoTable == Migration.Table.folders)
                  dao = folderDao;
               else if (infoTable == Migration.Table.version)
                  dao = schemaDao;
              if(dao != null){
                  try {
                     log.info("Executing migration: "+m.getName());
                     // Reflection failures and exceptions thrown inside a migration are logged as
                     // warnings, and the loop moves on to the next method.
                     m.invoke(this, dao);
                  } catch (IllegalArgumentException e) {
                      log.warn("migration error: "+m.getName(),e);
                  } catch (IllegalAccessException e) {
                      log.warn("migration error: "+m.getName(),e);
                  } catch (InvocationTargetException e) {
                      log.warn("migration error: "+m.getName(),e);
                  }
               }
               else
                  log.error("no dao found for: "+infoTable.toString());
            }
         }
     }

      // Kept only so a failed save can report which version was being replaced.
      int storedVersion = this.getVersion();
      try {
         // Deletes first because the version is the id. Setting a new version and saving would
         // otherwise leave the old row behind under its old key.
         schemaDao.delete(this);
         this.setVersion(getAbxVersion());
         this.setLastRunningTime(System.currentTimeMillis() / 1000L);
         schemaDao.createOrUpdate(this);
      } catch (SQLException e) {
         log.error("Cannot save the version try to update");
         // Fallback: tries to update the row by its new version id if delete or insert threw.
         try {
            schemaDao.update(this);
         } catch (SQLException ex) {
             log.error("Cannot save the version into DB nor update", ex);
             StaticReport.report("Saving new version: "+storedVersion+" - "+ex.getMessage());
          }
      }

      return true;
    }


    /**
     * Adds lastOperationTime as a bigint defaulting to 0, so existing rows read as never stamped.
     * The table name comes from the annotation on MediaFileTable, so it follows any change to that
     * name.
     */
    @Migration(table=Migration.Table.media_files, version=103)
    public void addLastOperationTimeColumn(Dao<MediaFileTable, String> mediaFilesDao){
        try {
          StringBuilder sb = new StringBuilder();
          sb.append("ALTER TABLE "+MediaFileTable.class.getAnnotation(DatabaseTable.class).tableName());
          sb.append(" ADD COLUMN lastOperationTime");
          sb.append("  bigint default 0");
         mediaFilesDao.executeRaw(sb.toString());
        } catch (SQLException e) {
            log.error("Cannot perform the migration, "+e.getMessage());
            StaticReport.report("Migration: "+this.getVersion()+" - "+e.getMessage());
        }
      }
    
    /**
     * Adds the nullable refFile column. Rows that already existed get NULL here, not the empty
     * string a new object starts with.
     */
    @Migration(table=Migration.Table.media_files, version=111)
    public void addRefFileColumn(Dao<MediaFileTable, String> mediaFilesDao){
        try {
          StringBuilder sb = new StringBuilder();
          sb.append("ALTER TABLE "+MediaFileTable.class.getAnnotation(DatabaseTable.class).tableName());
          sb.append(" ADD COLUMN refFile");
          sb.append("  varchar null");

          mediaFilesDao.executeRaw(sb.toString());
        } catch (SQLException e) {
            log.error("Cannot perform the migration, "+e.getMessage());
            StaticReport.report("Migration: "+this.getVersion()+" - "+e.getMessage());
        }
    }

}
