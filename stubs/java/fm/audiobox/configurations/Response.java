package fm.audiobox.configurations;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the cloud client library's response helper (see README).
 */
public class Response {

  /** Reads the whole stream as UTF-8 text. */
  public static String streamToString( InputStream is ) throws IOException {
    return new String( is.readAllBytes(), StandardCharsets.UTF_8 );
  }

}
