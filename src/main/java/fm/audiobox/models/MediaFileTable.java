/*
 * Maps one media file to a row of "media_files", keyed by a token and also kept unique by md5 and
 * full path. Most fields are columns, but disc number, position, bit, sample and duration have no
 * @DatabaseField and exist only in memory. As with folders, each row carries its DAO. The
 * synchronized static methods save, updateOperationTime, update and delete run through that DAO,
 * and each of the first three stamps lastOperationTime in seconds before it writes. All four
 * return true only when exactly one row changed. toJson builds a JSON snapshot of the stored
 * columns, apart from lastOperationTime, which save and update add to their error output.
 */
package fm.audiobox.models;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import fm.audiobox.StaticReport;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "media_files")
public class MediaFileTable {

    private static Logger log = LoggerFactory.getLogger(MediaFileTable.class);

    /**
     * Column names, equal to the field names they describe because ORMLite derives each column
     * name from its field. update and toJson use them, so renaming a field means changing its
     * constant too.
     */
    public static final String FULL_PATH_FIELD            = "fullpath";
    public static final String MD5_FIELD                  = "md5";
    public static final String TOKEN_FIELD                = "token";
    public static final String FILENAME_FIELD             = "fileName";
    public static final String TITLE_FIELD                = "title";
    public static final String ARTIST_FIELD               = "artist";
    public static final String ALBUM_FIELD                = "album";
    public static final String GENRE_FIELD                = "genre";
    public static final String YEAR_FIELD                 = "year";
    public static final String SIZE_FIELD                 = "size";
    public static final String LASTMODIFIEDDATE_FIELD     = "lastModifiedDate";
    public static final String ETAG_FIELD                 = "etag";
    public static final String CONTENTTYPE_FIELD          = "contentType";
    public static final String REF_FILE_FIELD             = "refFile";
    public static final String REF_PATH_FIELD             = "refPath";
    public static final String LAST_OPERATION_TIME_FIELD  = "lastOperationTime";


    /**
     * Null in rows made by the no-argument constructor until setDao is called; every static method
     * dereferences it.
     */
    private Dao<MediaFileTable, String> mediaFilesDao;

    /**
     * Primary key. update matches on the previous token and delete on the current one.
     */
    @DatabaseField(id = true, unique = true, index = true, canBeNull = false)
    private String token;

    /**
     * Unique and required, so inserting a second row with an md5 already stored throws
     * SQLException, and save then returns false.
     */
    @DatabaseField(unique = true, index = true, canBeNull = false)
    private String md5;
    
    @DatabaseField()
    private String fileName;
    
    /**
     * Unique like md5 but nullable, so a row may exist without a path.
     */
    @DatabaseField(unique = true, index = true)
    private String fullpath;

    @DatabaseField
    private String title;
    
    @DatabaseField
    private String artist;

    @DatabaseField
    private String album;
    
    @DatabaseField
    private String genre;

    @DatabaseField
    private String year;
    
    @DatabaseField
    private long size;
    
    @DatabaseField
    private long lastModifiedDate;
    
    @DatabaseField
    private String etag;

    /**
     * Defaults to the empty string, so an unset content type is stored as "" rather than null.
     */
    @DatabaseField
    private String contentType = "";
    
    private String discNumber = "";
    
    private String position = "";
    
    private String bit = "";
    
    private String sample = "";
    
    private int durationInSeconds = 0;
    
    /**
     * refFile and refPath default to "" so getFilePathAndName never sees a null path prefix on a
     * fresh row.
     */
    @DatabaseField
    private String refFile = "";
    
    @DatabaseField
    private String refPath = "";
    
    /**
     * Seconds since the epoch of the last write made through save, updateOperationTime or update;
     * 0 until the first such write.
     */
    @DatabaseField
    private long lastOperationTime = 0;
    

    public int getDurationInSeconds() {
        return this.durationInSeconds;
    }

    public void setDurationInSeconds(int durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDiscNumber() {
        return this.discNumber;
    }

    public void setDiscNumber(String discNumber) {
        this.discNumber = discNumber;
    }

    public String getPosition() {
        return this.position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getBit() {
        return this.bit;
    }

    public void setBit(String bit) {
        this.bit = bit;
    }

    public String getSample() {
        return this.sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }

    public MediaFileTable() {
    }

    public MediaFileTable(Dao<MediaFileTable, String> dao) {
        this.setDao(dao);
    }

    public void setDao(Dao<MediaFileTable, String> dao){
        this.mediaFilesDao = dao;
    }
    
    public long getLastOperationTime() {
      return lastOperationTime;
    }

    public void setLastOperationTime(long lastOperationTime) {
      this.lastOperationTime = lastOperationTime;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    
    public String getMd5() {
        return this.md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

    public String getFullpath() {
        return this.fullpath;
    }

    public void setFullpath(String fullPath) {
        this.fullpath = fullPath;
    }
    
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
    
    public String getAlbum() {
        return this.album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
    
    public String getGenre() {
        return this.genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }
    
    public String getEtag() {
        return this.etag;
    }
    
    public void setEtag(String etag) {
        this.etag = etag;
    }
    
    public String getRefFile() {
      return this.refFile;
    }
    
    public void setRefFile(String refFile) {
      this.refFile = refFile;
    }

    public String getRefPath() {
      return this.refPath;
    }
    
    /**
     * Plain concatenation with no separator added, so refPath "music/" and fileName "a.mp3" give
     * "music/a.mp3", while "music" would give "musica.mp3". With fileName null the result ends in
     * the text "null".
     */
    public String getFilePathAndName(){
      return getRefPath()+getFileName();
    }

    public void setRefPath(String refPath) {
      this.refPath = refPath;
    }

    /**
     * Stamps the operation time first so the stored row carries it, then inserts the row or
     * replaces the stored one with the same token.
     */
    public static synchronized boolean save(MediaFileTable row){

        try {
            // Whole seconds: 12345678 ms becomes 12345.
            row.setLastOperationTime( System.currentTimeMillis() / 1000 );
            
            Dao.CreateOrUpdateStatus status = row.mediaFilesDao.createOrUpdate(row);
            if (status.getNumLinesChanged() == 1) {
              return true;
            } else{
              return false;
            }
            
        } catch (SQLException e) {
            log.error("MediaFile couldn't be saved", e);
            // Logs the row's JSON snapshot so the failing values can be seen next to the error.
            log.warn("MediaFile: "+row.toJson().toString());
            return false;
        }
    }
    
    /**
     * Writes only the lastOperationTime column of the row with this token and leaves the other
     * columns as stored. The in-memory value is changed before the SQL runs, so it stays changed
     * even when the update fails or matches no row.
     */
    public static synchronized boolean updateOperationTime(MediaFileTable row){
      row.lastOperationTime = System.currentTimeMillis() / 1000;
       
      UpdateBuilder<MediaFileTable, String> updateBuilder = row.mediaFilesDao.updateBuilder();
      try {
          updateBuilder.updateColumnValue(LAST_OPERATION_TIME_FIELD, row.lastOperationTime);
          updateBuilder.where().eq(TOKEN_FIELD, row.getToken());    
          
          int lines = row.mediaFilesDao.update(updateBuilder.prepare());
          if (lines == 1) {
              return true;
          } else{
              return false;
          }
      } catch (SQLException e) {
          log.error("Cannot update operation time", e);
          return false;
      }
    }

    /**
     * Writes the row's columns, its new token included, onto the stored row whose token is
     * olderToken, so a file whose token changed keeps a single row. Text that may hold quotes,
     * such as paths, names and tags, is bound through SelectArg as a parameter. Returns false when
     * no row has olderToken.
     */
    public static synchronized boolean update(MediaFileTable row, String olderToken){
    	
        try {
        		// The time is set on the object and then written as a column below, so the object
        		// and the stored row agree on success.
        		row.lastOperationTime = System.currentTimeMillis() / 1000;
            
            UpdateBuilder<MediaFileTable, String> updateBuilder = row.mediaFilesDao.updateBuilder();
            
            updateBuilder.updateColumnValue(FULL_PATH_FIELD, new SelectArg(row.fullpath));
            updateBuilder.updateColumnValue(MD5_FIELD, row.md5);
            updateBuilder.updateColumnValue(TOKEN_FIELD, row.token);
            updateBuilder.updateColumnValue(FILENAME_FIELD, new SelectArg(row.fileName));
            updateBuilder.updateColumnValue(TITLE_FIELD, new SelectArg(row.title));
            updateBuilder.updateColumnValue(ARTIST_FIELD, new SelectArg(row.artist));
            updateBuilder.updateColumnValue(ALBUM_FIELD, new SelectArg(row.album));
            updateBuilder.updateColumnValue(GENRE_FIELD, new SelectArg(row.genre));
            updateBuilder.updateColumnValue(YEAR_FIELD, row.year);
            updateBuilder.updateColumnValue(SIZE_FIELD, row.size);
            updateBuilder.updateColumnValue(LASTMODIFIEDDATE_FIELD, row.lastModifiedDate);
            updateBuilder.updateColumnValue(ETAG_FIELD, row.etag);
            updateBuilder.updateColumnValue(CONTENTTYPE_FIELD, row.contentType);
            updateBuilder.updateColumnValue(REF_PATH_FIELD, new SelectArg(row.refPath));
            updateBuilder.updateColumnValue(LAST_OPERATION_TIME_FIELD, row.lastOperationTime);
            
            // the where statement depends on the field type
            updateBuilder.where().eq(TOKEN_FIELD, olderToken);    

            // Execute the prepared statement
            int lines = row.mediaFilesDao.update(updateBuilder.prepare());

            if (lines == 1) {
                return true;
            } else{
                return false;
            }
        } catch (SQLException e) {
        		// Besides logging, sends the row's JSON and the exception to StaticReport, so
        		// update failures reach the report as well as the log.
        		StaticReport.report("Media not updated: "+row.toJson().toString());
        		StaticReport.report( e);
            log.error("MediaFile couldn't be updated", e);
            return false;
        }
      }
    
    /**
     * Deletes the row with the current token and returns false when no row has it.
     */
    public static synchronized boolean delete(MediaFileTable row){
        
        try {
            DeleteBuilder<MediaFileTable, String> deleteBuilder = row.mediaFilesDao.deleteBuilder();

            // the where statement depends on the field type
            deleteBuilder.where().eq(TOKEN_FIELD, row.token);    

            int lines = row.mediaFilesDao.delete(deleteBuilder.prepare());
            
            if (lines == 1) {
                return true;
            } else{
                return false;
            }
        } catch (SQLException e) {
            log.error("MediaFile couldn't be deleted", e);
            return false;
        }
    }
    

	public String getYear() {
		return this.year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModifiedDate() {
		return this.lastModifiedDate;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }

  /**
   * Leaves out the memory-only fields and lastOperationTime. Gson stores a null string, such as an
   * unset title, as JSON null.
   */
  public JsonObject toJson(){
    JsonObject json = new JsonObject();



    json.addProperty(FULL_PATH_FIELD, fullpath);
    json.addProperty(MD5_FIELD, md5);
    json.addProperty(TOKEN_FIELD, token);
    json.addProperty(FILENAME_FIELD, fileName);
    json.addProperty(TITLE_FIELD, title);
    json.addProperty(ARTIST_FIELD, artist);
    json.addProperty(ALBUM_FIELD, album);
    json.addProperty(GENRE_FIELD, genre);
    json.addProperty(YEAR_FIELD, year);
    json.addProperty(SIZE_FIELD, size);
    json.addProperty(LASTMODIFIEDDATE_FIELD, lastModifiedDate);
    json.addProperty(ETAG_FIELD, etag);
    json.addProperty(CONTENTTYPE_FIELD, contentType);
    json.addProperty(REF_FILE_FIELD, refFile);
    json.addProperty(REF_PATH_FIELD, refPath);
    return json;
  }

}
