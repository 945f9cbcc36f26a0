/*
 * Exercises DBService on SQLite files in a JUnit temporary folder: migrating an index made with an
 * older media_files layout, mapping files to root-relative reference paths, and finding and
 * deleting media and folder rows by path, with quotes in paths and titles. Each test opens its own
 * DBService on the folder and saves rows through the static MediaFileTable and FolderTable calls.
 * A CLIApplication is built once beforehand, since the expected schema version is the program's.
 */
package fm.audiobox.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fm.audiobox.CLIApplication;
import fm.audiobox.models.FolderTable;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.models.SchemaVersion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBServiceTest {

  /**
   * JUnit gives each test a new empty folder, so each test's index.db starts with no rows.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void application() {
    // the schema version is the program's, read through the cloud client
    new CLIApplication();
  }

  /**
   * Builds and saves a media row whose md5 comes from the token, e.g. t1 gives md5-t1, so tokens
   * must differ to satisfy the md5 column's UNIQUE rule; refPath is the file's folder relative to
   * the root.
   */
  private static MediaFileTable row( DBService db, String token, File file, String refFile ) {
    MediaFileTable row = db.createMediaFile();
    row.setToken( token );
    row.setMd5( "md5-" + token );
    row.setFullpath( file.getAbsolutePath() );
    row.setFileName( file.getName() );
    row.setRefPath( db.refPathByFile( file, false ) );
    row.setRefFile( refFile );
    assertTrue( MediaFileTable.save( row ) );
    return row;
  }

  @Test
  void migrationsRaiseTheVersionOfAnOldIndexOnce() throws Exception {
    // an index from before 1.0.3: no lastOperationTime nor refFile column
    try( Connection c = DriverManager.getConnection( "jdbc:sqlite:" + dir.resolve( "old.db" ) ) ) {
      // The try block closes this connection before DBService opens the same file, so the two
      // never hold it at once.
      c.createStatement().execute( "CREATE TABLE media_files (token VARCHAR PRIMARY KEY, md5 VARCHAR NOT NULL UNIQUE, fileName VARCHAR,"
          + " fullpath VARCHAR UNIQUE, title VARCHAR, artist VARCHAR, album VARCHAR, genre VARCHAR, year VARCHAR, size BIGINT,"
          + " lastModifiedDate BIGINT, etag VARCHAR, contentType VARCHAR, refPath VARCHAR)" );
    }
    DBService db = new DBService( dir.toFile(), "old.db" );
    // Opening the old file must leave it at the program's own schema version.
    assertEquals( SchemaVersion.getAbxVersion(), db.getCurrentVersion().getVersion() );
    // Saving a refFile only works if opening added that column to the old table.
    row( db, "t1", dir.resolve( "a.mp3" ).toFile(), "library.xml" );
    // The cutoff is now in epoch seconds plus one, so a row saved within this second falls before
    // it.
    assertEquals( 1, db.findAllMediaFilesBeforeTime( System.currentTimeMillis() / 1000 + 1 ).size() );
    // Releases the connection so a second DBService can reopen the same file, now already at the
    // current version.
    db.releaseConnection();

    // Reopening an up-to-date index must keep the version, record a positive last running time and
    // still return the saved row's refFile.
    db = new DBService( dir.toFile(), "old.db" );
    assertEquals( SchemaVersion.getAbxVersion(), db.getCurrentVersion().getVersion() );
    assertTrue( db.getCurrentVersion().getLastRunningTime() > 0 );
    assertEquals( "library.xml", db.find( "t1" ).getRefFile() );
  }

  @Test
  void refPathsAreRelativeToTheRoot() throws Exception {
    DBService db = new DBService( dir.toFile(), "index.db" );
    File file = Files.createDirectories( dir.resolve( "a" ) ).resolve( "b.mp3" ).toFile();
    // For a file under root/a the path with its name is /a/b.mp3, without it only the folder /a/
    // with a trailing slash; the root itself maps to /.
    assertEquals( "/a/b.mp3", db.refPathByFile( file, true ) );
    assertEquals( "/a/", db.refPathByFile( file, false ) );
    assertEquals( "/", db.refPathByFile( dir.toFile(), true ) );
  }

  @Test
  void findsAndDeletesByPath() throws Exception {
    DBService db = new DBService( dir.toFile(), "index.db" );
    // paths and titles with a quote, as many have, are values and not SQL
    File a = Files.createDirectories( dir.resolve( "Rock'n'Roll" ) ).resolve( "x.mp3" ).toFile();
    File b = Files.createDirectories( dir.resolve( "b" ) ).resolve( "y.mp3" ).toFile();
    // Both rows share one refFile, so the delete by that path below matches two rows.
    MediaFileTable x = row( db, "t1", a, "Ann's library.xml" );
    row( db, "t2", b, "Ann's library.xml" );
    x.setTitle( "Don't Stop" );
    // update is keyed by the token passed, here t1.
    assertTrue( MediaFileTable.update( x, "t1" ) );
    assertEquals( "Don't Stop", db.find( "t1" ).getTitle() );

    assertEquals( "t1", db.findByFullPath( a.getAbsolutePath() ).getToken() );
    assertEquals( "t2", db.findByPathAndFileName( b.getParent(), "y.mp3" ).getToken() );
    // The right file name in the wrong folder gives null, so the lookup needs both folder and name
    // to match.
    assertNull( db.findByPathAndFileName( a.getParent(), "y.mp3" ) );
    assertEquals( 2, db.findByItunesPath( "Ann's library.xml" ).size() );
    // true only when exactly one row goes
    assertFalse( db.deleteMediaFilesByItunesPath( "Ann's library.xml" ) );
    // Although the delete reported false, both rows are gone.
    assertEquals( 0, db.findAllMediaFiles().size() );

    // Folder rows store root-relative paths with trailing slashes, here /Rock'n'Roll/ and /b/.
    for( File folder : new File[] { a.getParentFile(), b.getParentFile() } ) {
      FolderTable row = db.createFolder();
      row.setFullpath( db.refPathByFile( folder, false ) );
      assertTrue( FolderTable.save( row ) );
    }
    assertEquals( "/b/", db.findFoldersNotIn( Arrays.asList( "/Rock'n'Roll/" ) ).get( 0 ).getFullpath() );
    // Deleting outside the list removes /b/ and leaves /Rock'n'Roll/ for the delete by list that
    // follows.
    assertTrue( db.deleteFolderNotIn( Arrays.asList( "/Rock'n'Roll/" ) ) );
    assertNull( db.findFolder( b.getParent(), false ) );
    assertTrue( db.deleteFolderIn( Arrays.asList( "/Rock'n'Roll/" ) ) );
    assertNull( db.findFolder( a.getParent(), false ) );
    // The quoted folder is saved again, then updated under its own path and deleted, each through
    // the static FolderTable calls.
    FolderTable rock = db.createFolder();
    rock.setFullpath( "/Rock'n'Roll/" );
    assertTrue( FolderTable.save( rock ) );
    assertTrue( FolderTable.update( rock, rock.getFullpath() ) );
    assertTrue( FolderTable.delete( rock ) );
  }

}
