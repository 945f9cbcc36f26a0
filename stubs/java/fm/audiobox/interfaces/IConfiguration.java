package fm.audiobox.interfaces;

/**
 * Stand-in for the cloud client library's configuration, which can't be had (see README): the
 * environment, the program's version and the handlers that fireGlobally() reaches.
 */
public interface IConfiguration {

  public enum Environments { live, development }

  public String getVersion();

  public Environments getEnvironment();

  public void setEnvironment( Environments environment );

  public ILoginExceptionHandler getDefaultLoginExceptionHandler();

  public void setDefaultLoginExceptionHandler( ILoginExceptionHandler handler );

  public IServiceExceptionHandler getDefaultServiceExceptionHandler();

  public void setDefaultServiceExceptionHandler( IServiceExceptionHandler handler );

}
