package com.worldsworstsoftware.itunes.parser.logging;

import com.worldsworstsoftware.logging.DefaultStatusUpdateLogger;

import java.io.PrintStream;

/**
 * Stand-in for the iTunes library parser's own status logger (see README).
 */
public class DefaultParserStatusUpdateLogger extends DefaultStatusUpdateLogger {

  public DefaultParserStatusUpdateLogger( boolean verbose, PrintStream out ) {
    super( verbose, out );
  }

}
