package com.worldsworstsoftware.logging;

/**
 * Stand-in for the iTunes library parser's status logger, which is not served (see README).
 */
public interface StatusUpdateLogger {

  public void statusUpdate( String message );

}
