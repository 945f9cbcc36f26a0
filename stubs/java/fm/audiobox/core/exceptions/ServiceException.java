package fm.audiobox.core.exceptions;

import fm.audiobox.interfaces.IConfiguration;

/**
 * Stand-in for the cloud client library's service error (see README): the cloud or a local
 * resource could not do what was asked.
 */
public class ServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;
  private final IConfiguration configuration;

  public ServiceException( String message ) {
    this( message, 0, null );
  }

  public ServiceException( String message, int errorCode, IConfiguration configuration ) {
    super( message );
    this.errorCode = errorCode;
    this.configuration = configuration;
  }

  public int getErrorCode() { return errorCode; }

  /** Hands this error to the service handler registered in the configuration, if any. */
  public void fireGlobally() {
    if( configuration != null && configuration.getDefaultServiceExceptionHandler() != null ) {
      configuration.getDefaultServiceExceptionHandler().handle( this );
    }
  }

}
