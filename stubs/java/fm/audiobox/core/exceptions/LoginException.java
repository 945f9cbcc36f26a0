package fm.audiobox.core.exceptions;

import fm.audiobox.interfaces.IConfiguration;

/**
 * Stand-in for the cloud client library's login error (see README): the cloud refused the
 * credentials.
 */
public class LoginException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;
  private final IConfiguration configuration;

  public LoginException( String message, int errorCode, IConfiguration configuration ) {
    super( message );
    this.errorCode = errorCode;
    this.configuration = configuration;
  }

  public int getErrorCode() { return errorCode; }

  /** Hands this error to the login handler registered in the configuration, if any. */
  public void fireGlobally() {
    if( configuration != null && configuration.getDefaultLoginExceptionHandler() != null ) {
      configuration.getDefaultLoginExceptionHandler().handle( this );
    }
  }

}
