/*
 * Reads an iTunes library file with ItunesLibraryParser and turns the tracks of its first music
 * playlist into Song objects. parse checks that the file is an iTunes library and skips disabled
 * tracks and tracks with an empty kind. For each remaining track it notifies observers with the
 * Song and then appends it to tracks. The parsing flag is true only while parse runs, and stop
 * only sets the stopped flag, which this class never reads. tracks is never cleared, so repeated
 * parse calls on one instance append to it.
 */
package fm.audiobox.services.jobs.itunes;

import com.worldsworstsoftware.itunes.ItunesLibrary;
import com.worldsworstsoftware.itunes.ItunesPlaylist;
import com.worldsworstsoftware.itunes.ItunesTrack;
import com.worldsworstsoftware.itunes.parser.ItunesLibraryParser;
import com.worldsworstsoftware.itunes.parser.logging.DefaultParserStatusUpdateLogger;
import com.worldsworstsoftware.itunes.util.ItunesLibraryFinder;
import com.worldsworstsoftware.logging.DefaultStatusUpdateLogger;
import com.worldsworstsoftware.logging.StatusUpdateLogger;

import fm.audiobox.StaticAudioBox;
import fm.audiobox.StaticReport;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.services.jobs.Song;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Simple wrapper of ItunesLibraryParser
 * @see ItunesLibraryParser
 * @see Song
 *
 */
public class iTunesSimpleParser extends Observable {
	
	private static final Logger log	= LoggerFactory.getLogger(iTunesSimpleParser.class);
	
	/**
	 * Filled in playlist order during parse; observers see each Song before it is added here.
	 */
	private List<Song> tracks = new ArrayList<Song>(); 
	private File fName;
	
	protected boolean parsing = false;
	protected boolean stopped = false;
		
	public iTunesSimpleParser(File fname) throws IOException { this.fName = fname; }
	public iTunesSimpleParser(String fname) throws IOException { this(new File(fname)); }
	
	/**
	 * @return List<Song>
	 */
	public List<Song> getTracks() { return tracks; }
	
	public void stop() { stopped = true; }
	
	/**
	 * Scan disk and find itunes Music Library
	 * @return String
	 */
	public static String findITunesFile() {
		boolean isProduction = StaticAudioBox
				.getAudioBox().getConfiguration().getEnvironment()
				==
				IConfiguration.Environments.live;
		StatusUpdateLogger logger = new DefaultStatusUpdateLogger(!isProduction, System.out);
		String path = ItunesLibraryFinder.findLibrary(logger);
		// The path is returned only when it names an existing regular file; a missing path or a
		// directory yields null.
		if(path != null) {
			File file = new File(path);
			if(file.exists() && !file.isDirectory()) return path;
		}
		return null;
	}

	/**
	 * Parse itunes file and notify observers of each enabled track
	 * of the music playlist
	 */
	public void parse() throws IllegalArgumentException, Exception {
		parsing = true;
		try {
			parseLibrary();
		} finally {
			// Clearing parsing in finally, even when parseLibrary throws, keeps the job's
			// isRunning from staying true after a failure.
			parsing = false;
		}
	}

	private void parseLibrary() throws IllegalArgumentException, Exception {
		ItunesPlaylist musicPlaylist	= null;
		boolean isProduction			= StaticAudioBox
								.getAudioBox().getConfiguration().getEnvironment()
								== 
								IConfiguration.Environments.live;
				
		StatusUpdateLogger logger		= new DefaultStatusUpdateLogger(!isProduction, System.out);
		boolean isItunes				= ItunesLibraryFinder.fileIsItunesLibrary(fName.getAbsolutePath(), logger);
		// A file that is not an iTunes library fails here, before any track is reported; the job
		// turns this into an IOException.
		if(!isItunes) {
			throw new IllegalArgumentException("no itunes file");
		}
		
		DefaultParserStatusUpdateLogger parseLogger = new DefaultParserStatusUpdateLogger(!isProduction , System.out);
		ItunesLibrary library						= ItunesLibraryParser.parseLibrary(fName.getAbsolutePath(), parseLogger);
		List<ItunesPlaylist> playlists			= library.getPlaylists();

		// Only the first playlist marked as music is used; with none, parse returns without
		// notifying anyone, and tracks stays as it was.
		for(ItunesPlaylist pl : playlists) {
			if(pl.isMusic()) {
				musicPlaylist = pl;
				break;
			}
		}
		
		if(musicPlaylist == null) return;
		
		List<ItunesTrack> iTracks	= musicPlaylist.getPlaylistItems();

		for(ItunesTrack tr : iTracks) {
			// An empty kind is skipped but a null kind is not, since "".equals(null) is false.
			if(tr.isDisabled() || "".equals(tr.getKind())) {
				log.warn("track " + tr.getName()
						+ " has been skipped because is disabled or bad kind: "
						+ tr.getKind());
				continue;
			}
			
			Song song = new Song();
			song.trackID		= tr.getTrackID();
			song.title			= tr.getName();
			song.artist			= tr.getArtist(); 
			song.album			= tr.getAlbum(); 
			song.genre			= tr.getGenre(); 
			song.kind			= tr.getKind(); 
			song.size			= tr.getSize(); 
			// The total time is divided by 1000, so 245000 becomes 245.
			song.time			= tr.getTotalTime() / 1000;
			song.trackNumber	= tr.getTrackNumber(); 
			song.bitRate		= tr.getBitRate();
			song.sampleRate		= tr.getSampleRate();
			song.playCount		= tr.getPlayCount();
			song.playDate		= tr.getPlayDate(); 
			song.persistentID	= tr.getPersistentID(); 
			song.trackType		= tr.getTrackType(); 
			song.location		= tr.getLocation();
			// Negative years become 0: 1999 gives "1999" and -1 gives "0".
			song.year			= String.valueOf(tr.getYear() > -1 ? tr.getYear() : 0); 
			song.itunesFile		= fName.getAbsolutePath();
			
			// Observable calls update only when the changed flag is set, and notifyObservers
			// clears it, so the flag is set again for every track.
			setChanged();
			try {
				// A failing observer is reported and logged, and the song is still added and the
				// loop goes on.
				notifyObservers(song);
			} catch (Exception e) { 
				StaticReport.report(e);
				log.warn("Error while notifing observer for " + song.title, e);
			}
			tracks.add(song);
		}
	}
}
