/*
 * Checks CacheEntry's save and delete against a SQLite table in a temp folder, through the DAO
 * given to each entry.
 */
package fm.audiobox.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheEntryTest {

  @Test
  void savesUpdatesAndDeletesThroughTheDaoHandedIn( @TempDir Path dir ) throws Exception {
    JdbcConnectionSource source = new JdbcConnectionSource( "jdbc:sqlite:" + dir.resolve( "cache.db" ) );
    TableUtils.createTable( source, CacheEntry.class );
    // The table and the DAO come from the same connection source, which is closed at the end.
    Dao<CacheEntry, String> dao = DaoManager.createDao( source, CacheEntry.class );

    CacheEntry entry = new CacheEntry( dao );
    entry.setUrl( "http://cloud/a" );
    entry.setResponseCode( 404 );
    // The first save inserts the entry.
    assertTrue( entry.save() );
    // saved again, the new entry is updated and not created twice
    entry.setFormat( "xml" );
    assertTrue( entry.save() );
    assertEquals( "xml", dao.queryForAll().get( 0 ).getFormat() );

    CacheEntry loaded = dao.queryForAll().get( 0 );
    // Loaded entries get the DAO through setDao before they are saved or deleted.
    loaded.setDao( dao );
    loaded.setResponseCode( 200 );
    assertTrue( loaded.save() );
    assertEquals( 200, dao.queryForAll().get( 0 ).getResponseCode() );

    assertTrue( loaded.delete() );
    // A count of 0 shows the delete removed the only row.
    assertEquals( 0, dao.countOf() );
    source.close();
  }

}
