package fm.audiobox.interfaces;

import fm.audiobox.core.exceptions.LoginException;

/**
 * Stand-in for the cloud client library's handler of login errors (see README).
 */
public interface ILoginExceptionHandler {

  public void handle( LoginException exception );

}
