/*
 * Holds the messages the application shows as string constants, and builds messages from patterns
 * through get(), which hands the pattern and its arguments to java.text.MessageFormat. A pattern
 * with {n} slots is passed to get() with its values in order; loginError and serviceError do the
 * same with fixed patterns that take one error code.
 */
package fm.audiobox.i18n;

import java.text.MessageFormat;

/**
 * What users read. Patterns take their arguments through get(), as {0}, {1}...
 */
public class Texts {
  
  public static final String application_already_running = "The application is already running";
  public static final String application_is_syncing = "Syncing your music";
  public static final String application_stopped_syncing = "Your music is in sync";
  /**
   * Takes three arguments in order; for example get(service_not_started, "upload", "/music",
   * "denied") gives "The upload service could not start on /music: denied".
   */
  public static final String service_not_started = "The {0} service could not start on {1}: {2}";
  public static final String file_not_loaded = "The settings file {0} could not be loaded";
  /**
   * In a pattern passed to get(), MessageFormat reads a single quote as the start of quoted text,
   * so an apostrophe added to such a pattern must be written twice to appear once.
   */
  public static final String exit_question = "Do you want to quit? Choose No to keep syncing from the tray";
  
  public static final String error_cannot_restart = "The application could not restart";
  public static final String error_restart_manually_application = "The application could not restart: please start it again";
  public static final String error_force_restart_after_updates = "The update is installed. Restart now?";
  public static final String error_connecting_to_audiobox = "The update server could not be reached";
  public static final String error_filemonitor_not_started = "Changes to {0} are not watched: the monitor could not start";
  public static final String error_parsing_itunes_file = "The iTunes library could not be read";
  
  public static final String no_updates_found = "No updates found: you have the latest version";
  public static final String updates_already_running = "An update check is already running";
  public static final String updates_error = "The update could not be downloaded";
  public static final String updates_error_cannot_move_file = "The update could not replace the application";
  public static final String updates_error_cannot_write_file = "The update {0} could not be saved";
  public static final String updates_found_download_question = "A new version is available. Download and install it now?";
  public static final String updates_found_download_question_win = "A new version is available. Open {0} to download it?";
  public static final String updates_running_tooltip_title = "Updates";
  public static final String updates_running_tooltip_description = "Downloading the new version";
  
  public static final String tooltip_title_login_error = "Login failed";
  public static final String tooltip_description_login_error = "Check your email and password";
  
  public static final String disclaimer = "This application keeps the music of your folders and of your iTunes library in step with your cloud music account. It reads those files and sends them, or their tags, to the service. Accept to go on.";
  public static final String accept = "Accept";
  public static final String decline = "Decline";
  public static final String tab_account = "Account";
  public static final String tab_console = "Console";
  public static final String email = "Email";
  public static final String password = "Password";
  public static final String login = "Login";
  public static final String real_name = "Name";
  public static final String media_files_count = "Media files";
  public static final String playlists_count = "Playlists";
  public static final String total_play_count = "Total plays";
  public static final String menu_open = "Open";
  public static final String menu_check_updates = "Check for updates";
  public static final String menu_about = "About";
  public static final String menu_exit = "Exit";
  
  /**
   * A slot with no matching argument stays in the output as written, e.g. "{2}" when only two
   * values are given, and extra arguments are ignored. Number arguments are formatted for the
   * default locale, so 1234 becomes "1,234" in English.
   */
  public static String get( String pattern, Object... args ) {
    return MessageFormat.format( pattern, args );
  }
  
  /**
   * The code is a String, so it is inserted as it is, with no number grouping; e.g. "401" gives
   * "Login failed (error 401): check your email and password".
   */
  public static String loginError( String code ) {
    return get( "Login failed (error {0}): check your email and password", code );
  }
  
  public static String serviceError( String code ) {
    return get( "The service reported an error (error {0})", code );
  }
  
}
