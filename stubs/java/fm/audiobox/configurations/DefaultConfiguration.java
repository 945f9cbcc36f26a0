package fm.audiobox.configurations;

import fm.audiobox.interfaces.ILoginExceptionHandler;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.IServiceExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the cloud client library's configuration (see README). The version is the
 * program's own, read from version.properties, which the build fills in.
 */
public class DefaultConfiguration implements IConfiguration {

  private final String version;
  private Environments environment = Environments.live;
  private ILoginExceptionHandler loginHandler;
  private IServiceExceptionHandler serviceHandler;

  public DefaultConfiguration() {
    Properties p = new Properties();
    try( InputStream in = DefaultConfiguration.class.getResourceAsStream( "/version.properties" ) ) {
      p.load( in );
    } catch( IOException | NullPointerException e ) {
      throw new IllegalStateException( "version.properties is missing from the class path", e );
    }
    version = p.getProperty( "version" );
  }

  public String getVersion() { return version; }

  public Environments getEnvironment() { return environment; }

  public void setEnvironment( Environments environment ) { this.environment = environment; }

  public ILoginExceptionHandler getDefaultLoginExceptionHandler() { return loginHandler; }

  public void setDefaultLoginExceptionHandler( ILoginExceptionHandler handler ) { this.loginHandler = handler; }

  public IServiceExceptionHandler getDefaultServiceExceptionHandler() { return serviceHandler; }

  public void setDefaultServiceExceptionHandler( IServiceExceptionHandler handler ) { this.serviceHandler = handler; }

}
