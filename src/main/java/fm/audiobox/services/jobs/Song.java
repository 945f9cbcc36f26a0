package fm.audiobox.services.jobs;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A track of an iTunes library, as iTunesSimpleParser fills it.
 */
public class Song {

	public int trackID;
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String kind;
	public long size;
	public int time;
	public int trackNumber;
	public int bitRate;
	public int sampleRate;
	public int playCount;
	public long playDate;
	public String persistentID;
	public String trackType;
	public String location;
	public String year;
	/** Absolute path of the library the track was read from */
	public String itunesFile;

	/**
	 * The track's file, from its URL-encoded file:// location. For example,
	 * "file://localhost/Music/a%20b.mp3" gives /Music/a b.mp3.
	 */
	public File getFile() {
		String path = location.replaceFirst("^file://(localhost)?", "");
		// A plus sign stands for itself in a location, not for a space.
		return new File(URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8));
	}

}
