package fm.audiobox.cache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class encapsulates the data in cache_entry table 
 */
@DatabaseTable(tableName = "cache_entry")
public class CacheEntry {

    private static Logger log = LoggerFactory.getLogger(CacheEntry.class);

    /** the DAO object to manipulate data */
    private Dao<CacheEntry, String> cacheEntryDao = null;

    public final static String      ID_FIELD                   = "id";
    public final static String      URL_FIELD                  = "url";
    public final static String      CACHEDETAIL_FIELD          = "cachedetail";
    public final static String      RESPONSECODE_FIELD         = "responseCode";
    public final static String      FORMAT_FIELD               = "format";
    public final static String      RESPONSE_FIELD             = "response";
    
    private boolean loaded = true;

    /**
     * ID - Primary Key
     */
    @DatabaseField(generatedId = true, unique = true, index = true, canBeNull = false,
            columnDefinition = "INTEGER PRIMARY KEY AUTOINCREMENT")
    private long id;
    /**
     * Url Field - Unique and not null
     */
    @DatabaseField(unique = true, index = true, canBeNull = false)
    private String url;
    /**
     * Cache Detail Field
     */
    @DatabaseField
    private String cachedetail;
    /***
     * The Response Code, e.g. 200, 400, 404 etc
     */
    @DatabaseField
    private int responseCode;
    /**
     * The format of a response. May be empty when only a response code is retrieved
     */
    @DatabaseField
    private String format;
    /**
     * The Response. E.g. an XML text
     */
    @DatabaseField
    private String response;

    /**
     * Declare Empty Constructor (Required)
     */
    public CacheEntry() {
    }

    /**
     * Constructor which sets the load flag to "false"
     * 
     * @param dao
     */
    protected CacheEntry(Dao<CacheEntry, String> dao) {
        setDao(dao);
    	loaded = false;
    }

    /**
     * @param dao
     *            set the CacheEntry DAO
     */
    public void setDao(Dao<CacheEntry, String> dao) {
        this.cacheEntryDao = dao;
    }

    /** getters and setters */
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getCachedetail() {
        return cachedetail;
    }
    
    public void setCachedetail(String cachedetail) {
        this.cachedetail = cachedetail;
    }
    
    public int getResponseCode() {
        return responseCode;
    }
    
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getFormat() {
        return format;
    }
    
    public void setFormat(String format) {
        this.format = format;
    }
    
    public String getResponse() {
        return response;
    }
    
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * save a cache entry
	 * @return true if the entry has been successfully saved
     */
    public boolean save() {
        try {
        	if (loaded && id != 0) {
        		return update(id);
        	}
            if (cacheEntryDao.create(this) == 1) {
                // the row now exists, so the next save updates it
                loaded = true;
                return true;
            }

        } catch (SQLException e) {
            log.error("CacheEntry couldn't be saved: " + this.id, e);
        }

        return false;
    }


	/**
	 * update a cache entry
	 * @param olderId
	 * @return true if the entry has been successfully updated
	 */
	public boolean update(long olderId) {
		// new update/replace builder
	    UpdateBuilder<CacheEntry, String> ub;
		try {
			ub = cacheEntryDao.updateBuilder();
		    ub.updateColumnValue(ID_FIELD, this.id);
		    ub.updateColumnValue(URL_FIELD, this.url);
		    ub.updateColumnValue(CACHEDETAIL_FIELD, this.cachedetail);
		    ub.updateColumnValue(RESPONSECODE_FIELD, this.responseCode);
		    ub.updateColumnValue(FORMAT_FIELD, this.format);
		    ub.updateColumnValue(RESPONSE_FIELD, this.response);

		    // need a where for an update
		    ub.where().eq(ID_FIELD, olderId);
		    // UPDATE cache_entry SET id = '...', url = '...', ... WHERE id = olderId
		    if (cacheEntryDao.update(ub.prepare()) == 1) {
		    	return true;
		    }
		    
		} catch (SQLException e) {
            log.error("CacheEntry couldn't be updated, " + this.id, e);
		}

		return false;
	}

	/**
	 * delete a cache entry
	 * @return true if the entry has been successfully deleted,
	 * otherwise false
	 */
	public boolean delete() {
        DeleteBuilder<CacheEntry, String> db;
		try {
			db = cacheEntryDao.deleteBuilder();
			// Where id = this.id
		    db.where().eq(ID_FIELD, this.id);
		    // DELETE FROM cache_entry WHERE id = this.id
		    if (cacheEntryDao.delete(db.prepare()) == 1) {
			    return true;
		    }
		} catch (SQLException e) {
            log.error("CacheEntry couldn't be deleted, " + this.id, e);
		}
		
		return false;
	}
}
