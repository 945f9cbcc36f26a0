package com.worldsworstsoftware.logging;

import java.io.PrintStream;

/**
 * Stand-in for the iTunes library parser's status logger (see README): prints each status line to
 * the stream when verbose.
 */
public class DefaultStatusUpdateLogger implements StatusUpdateLogger {

  private final boolean verbose;
  private final PrintStream out;

  public DefaultStatusUpdateLogger( boolean verbose, PrintStream out ) {
    this.verbose = verbose;
    this.out = out;
  }

  public void statusUpdate( String message ) {
    if( verbose ) out.println( message );
  }

}
