package fm.audiobox.services.jobs;

import fm.audiobox.models.MediaFileTable;

import java.io.File;

/**
 * What a job hands to its observers: a file that is new, changed or gone. New and changed files
 * carry their filled media_files row.
 */
public class MediaObject {

	public enum State { created, modified, deleted }

	private final File file;
	private final State state;
	private final MediaFileTable row;

	public MediaObject(File file, State state) {
		this(file, state, null);
	}

	public MediaObject(File file, State state, MediaFileTable row) {
		this.file = file;
		this.state = state;
		this.row = row;
	}

	public File getFile() { return file; }

	public State getState() { return state; }

	public MediaFileTable getRow() { return row; }

}
