package fm.audiobox.core.models;

/**
 * Stand-in for the cloud client library's error model (see README).
 */
public class Error {

  private final String message;

  public Error( String message ) { this.message = message; }

  public String getMessage() { return message; }

}
