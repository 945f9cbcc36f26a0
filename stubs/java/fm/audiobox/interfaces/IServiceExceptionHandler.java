package fm.audiobox.interfaces;

import fm.audiobox.core.exceptions.ServiceException;

/**
 * Stand-in for the cloud client library's handler of service errors (see README).
 */
public interface IServiceExceptionHandler {

  public void handle( ServiceException exception );

}
