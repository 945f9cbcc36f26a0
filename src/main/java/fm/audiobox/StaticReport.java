package fm.audiobox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error reports. The report server is not rebuilt, so each report goes to the log.
 */
public class StaticReport {
  
  private static final Logger log = LoggerFactory.getLogger( StaticReport.class );
  
  public static void report( String message ) {
    log.warn( "Report: " + message );
  }
  
  public static void report( Throwable t ) {
    log.warn( "Report: " + t.getMessage(), t );
  }
  
}
