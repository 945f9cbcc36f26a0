package fm.audiobox.core;

import fm.audiobox.configurations.DefaultConfiguration;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.User;
import fm.audiobox.interfaces.IConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the cloud music service's client, which can't be had (see README). It does the work
 * on this machine: the folder named by the system property cloud.dir holds accounts.properties
 * (EMAIL=PASSWORD, EMAIL.name=REAL NAME) and, per user, a folder per drive holding a
 * TOKEN.properties per media and, in the cloud drive, the uploaded bytes.
 */
public class AudioBox {

  private final IConfiguration configuration = new DefaultConfiguration();

  public IConfiguration getConfiguration() { return configuration; }

  public void setEnvironment( IConfiguration.Environments environment ) {
    configuration.setEnvironment( environment );
  }

  /** Returns the user when accounts.properties holds this email with this password. */
  public User login( String email, String password ) throws LoginException, ServiceException {
    Properties accounts = authenticate( email, password );
    return new User( this, email, password, accounts.getProperty( email + ".name" ) );
  }

  /** Checks the credentials again, as each request to the service does. */
  public Properties authenticate( String email, String password ) throws LoginException, ServiceException {
    Properties accounts = new Properties();
    File file = new File( getRoot(), "accounts.properties" );
    if( file.exists() ) {
      try( Reader in = new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) ) {
        accounts.load( in );
      } catch( IOException e ) {
        throw new ServiceException( "Cannot read " + file + ": " + e.getMessage(), 500, configuration );
      }
    }
    if( password == null || password.isEmpty() || !password.equals( accounts.getProperty( String.valueOf( email ) ) ) ) {
      throw new LoginException( "Invalid email or password", 401, configuration );
    }
    return accounts;
  }

  public static File getRoot() {
    return new File( System.getProperty( "cloud.dir", System.getProperty( "user.home" ) + File.separator + ".cloud-music" ) );
  }

}
