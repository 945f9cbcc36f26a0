/*
 * Checks a remote server for a newer build of the program for this OS and architecture, either
 * hourly on a timer or when the user asks, and can replace the running jar with it. start()
 * schedules an instance of this TimerTask, whose run() calls checkUpdates(false). checkUpdates
 * reads a version text file, compares it with the configured version, asks the platform for
 * consent, and then starts a download Runnable on its own thread. That Runnable writes the new jar
 * to a temporary file, renames it over the current jar, and restarts the application. The static
 * running flag is shared by the check and the download thread, so a new check is refused while
 * either is in progress.
 */
package fm.audiobox;

import fm.audiobox.configurations.Response;
import fm.audiobox.i18n.Texts;
import fm.audiobox.platforms.PlatformFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updates extends TimerTask {

    private static final Logger log = LoggerFactory.getLogger(Updates.class);

    /**
     * Buffer size for copying the downloaded jar: 512 * 1024 = 524288 bytes per read.
     */
    public static final int     CHUNK = 512 * 1024;

    /** da 1 ora = 1000 * 60 * 60 **/
    private final static long     INTERVAL = 3600000;

    /**
     * Set by checkUpdates and cleared by it when it stops early; after a download starts, the
     * download thread clears it when it finishes.
     */
    private static boolean running       = false;

    /**
     * Holds the timer created by the latest start() call; stop() sets it back to null.
     */
    private static Timer          UpdatesTimer;

    @Override
    public void run() {
        // Timer-driven checks pass false, so failures and "no updates" are only logged, with no
        // message to the user.
        checkUpdates(false);
    }

    public static void start() {
        log.info("Updates job is starting");
        // Cancelling the previous timer keeps repeated start() calls from leaving several timers
        // checking in parallel.
        if (UpdatesTimer != null) {
            UpdatesTimer.cancel();
            UpdatesTimer.purge();
        }

        UpdatesTimer = new Timer("socket-connection-timer");
        // The first check runs one INTERVAL (3600000 ms, one hour) after start, and later checks
        // repeat every hour.
        UpdatesTimer.schedule(new Updates(), INTERVAL, INTERVAL);

        log.warn("Updates has been scheduled in " + INTERVAL + " each " + INTERVAL);
    }

    public static void stop() {
        log.info("updates job is stopping");
        // Requires an earlier start(); if stop() is called twice or before start(), UpdatesTimer
        // is null and this throws NullPointerException.
        UpdatesTimer.cancel();
        UpdatesTimer.purge();
        UpdatesTimer = null;

        log.warn("updates job has been stopped");
    }

    /**
     * This path is the file that a successful download overwrites.
     */
    private static String getCurrentJarPath() {
        return IAbxApplication.getAppDir();
    }

    /**
     * 
     * @param interaction
     *            if true it is interactively called by the user. Any messages will be
     *            shown to the user
     * @return true if updates is starting, false otherwise
     */
    public static boolean checkUpdates(final boolean interaction) {

        // A check arriving while another check or a download is active returns false at once.
        if (running) {
            log.warn("updates is already running, skip this operation until finish");
            if (interaction)
                IAbxApplication.getApplication().showToolTipNotification(Texts.updates_running_tooltip_title, Texts.updates_already_running,
                        true);
            return false;
        }

        running = true;

        InputStream is = null;
        // The file name includes the OS/architecture name, so each platform reads its own version
        // file.
        String versionFile = "version_" + IAbxApplication.getOSArchName() + ".txt";
        try {
            String httpVersionFile = "http://updates.example/updates/desktop/" + versionFile;
            URL url = new URL(httpVersionFile);

            log.info("Requested updates file is: " + httpVersionFile);

            // check whether there are any updates
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only a 3 second read timeout is set; connecting uses the default.
            connection.setReadTimeout(3 * 1000);
            connection.setDoInput(true);
            connection.connect();

            int status = connection.getResponseCode();
            log.warn("Server has returned " + status);
            // getInputStream throws on an error status, whose text is in the error stream
            is = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when there is no body; an empty stream lets
            // streamToString and close run unchanged.
            if (is == null) is = InputStream.nullInputStream();

            // the server did not return the version file
            if (status != HttpURLConnection.HTTP_OK) {
                String reason = Response.streamToString(is);
                // Trims long error bodies for the log and report; substring(0, 49) keeps 49
                // characters.
                if (reason.length() > 50) {
                    reason = reason.substring(0, 49);
                }

                // A 404 is not logged as an error, but it is still reported and the check still
                // returns false.
                if (status != HttpURLConnection.HTTP_NOT_FOUND) {
                    log.error(reason);
                }
                if (interaction)
                    IAbxApplication.getApplication().notifyMessage(Texts.error_connecting_to_audiobox, true,
                            IAbxApplication.MSG_TYPE.WARN);
                StaticReport.report("Error while checking updates: " + reason);

                is.close();
                running = false;
                return false;
            }

            String remoteVersion = Response.streamToString(is);
            String currentVersion = StaticAudioBox.getAudioBox().getConfiguration().getVersion();

            // Both versions must parse as numbers, e.g. "1.9.0" gives 190; -1 marks a version that
            // cannot be read.
            long currentVersionNumber = versionStringToNumber(currentVersion);
            long remoteVersionNumber = versionStringToNumber(remoteVersion);

            is.close();

            boolean errorVersion = remoteVersionNumber == -1 || currentVersionNumber == -1;

            // The numbers above only validate the versions; ordering uses compareVersions. For
            // example, remote "1.10.0" against current "1.9.0" compares 1 = 1, then 10 > 9, so the
            // result is positive and an update follows.
            if (errorVersion || compareVersions(remoteVersion, currentVersion) <= 0) {
                log.warn("No updates found. Current version: " + currentVersion + " remote version: " + remoteVersion);
                if (interaction)
                    IAbxApplication.getApplication().notifyMessage(Texts.no_updates_found, true, IAbxApplication.MSG_TYPE.INFO);

                running = false;
                return false;
            }

            log.warn("updates found. Current version: " + currentVersion + " remote version: " + remoteVersion);

            // only YES downloads; the command line always answers YES
            if (PlatformFactory.getPlatform().askForUpdates() != SWT.YES) {
                running = false;
                return false;
            }

            // The download runs off the calling thread, and running stays true until that thread
            // clears it.
            Thread t = new Thread(updatesThread(interaction));
            t.start();
        } catch (MalformedURLException e1) {
            running = false;
            return false;
        } catch (IOException e) {
            log.warn("Error while checking updates: " + e);
            if (interaction)
                IAbxApplication.getApplication().notifyMessage(Texts.error_connecting_to_audiobox, true,
                        IAbxApplication.MSG_TYPE.WARN);
            running = false;
            return false;
        } finally {
            // Closes the stream when an exception skipped the earlier close; closing an already
            // closed stream here is harmless.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { }
            }
        }

        // True means only that the download thread was started, not that the update succeeded.
        return true;
    }

    private static Runnable updatesThread(final boolean interaction) {
        return new Runnable() {
            public void run() {
                running = true;

                InputStream is = null;
                FileOutputStream fos = null;
                File f = null;
                // The jar name follows the same OS/architecture naming as the version file.
                String jar_name = "updates_" + IAbxApplication.getOSArchName() + ".jar";
                try {
                    String urlFile = "http://updates.example/updates/desktop/" + jar_name;
                    URL url = new URL(urlFile);

                    log.info("Requested updates file is: " + urlFile);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    is = connection.getInputStream();

                    IAbxApplication.getApplication().showToolTipNotification(Texts.updates_running_tooltip_title,
                            Texts.updates_running_tooltip_description, true);

                    log.info("user wants to update");

                    File currentJarFile = new File(getCurrentJarPath());

                    log.warn("the current jar path is: " + currentJarFile.getAbsolutePath());

                    // The timestamp makes the name unique per attempt; createNewFile returns false
                    // when the file already exists and throws IOException on other failures, which
                    // the catch handles.
                    String fileName = "updates_" + System.currentTimeMillis() + ".jar";
                    // Writing next to the application directory keeps the later renameTo on the
                    // same file system as the jar, since File.renameTo may fail across file
                    // systems.
                    f = new File(IAbxApplication.getAppParentDir() + File.separator + fileName);
                    if (!f.createNewFile()) {
                        // can't create a file in the same directory of where the current jar is,
                        // let's try in the working directory
                        f = new File(IAbxApplication.getWorkingDirectory() + File.separator + fileName);
                        if (!f.createNewFile()) {
                            // The error message embeds the download URL so the user can fetch the
                            // jar by hand.
                            String msg = Texts.get(Texts.updates_error_cannot_write_file, urlFile);
                            IAbxApplication.getApplication().notifyMessage(msg, true, IAbxApplication.MSG_TYPE.ERROR);

                            running = false;

                            is.close();
                            StaticReport.report("Cannot write temporary jar file for updating");
                            return;
                        }
                    }

                    log.info("Temp file is: " + f.getAbsolutePath());

                    fos = new FileOutputStream(f);

                    byte[] bytes = new byte[CHUNK];
                    int read = -1;
                    long total = 0;
                    // total counts the bytes written so it can be checked against the declared
                    // length below.
                    while ((read = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, read);
                        total += read;
                    }

                    is.close();
                    fos.close();

                    // a dropped connection can end the stream early, and part of a jar must not
                    // replace the program
                    long length = connection.getContentLengthLong();
                    // getContentLengthLong returns -1 when the server sends no length, and then
                    // the check is skipped. For example, 1000 bytes received of 2048 declared
                    // throws, and the catch deletes the temporary file.
                    if (length >= 0 && total != length)
                        throw new IOException("Download interrupted: " + total + " of " + length + " bytes");

                    log.info("download completed");

                    // Makes the current jar writable so the rename can replace it.
                    currentJarFile.setWritable(true);
                    // renameTo reports failure by returning false rather than throwing, so it is
                    // handled here instead of in the catch.
                    boolean move = f.renameTo(currentJarFile);

                    if (!move) {
                        // couldn't move. Hum!
                        log.error("Cannot move the file :-/  updates went wrong");
                        IAbxApplication.getApplication().notifyMessage(Texts.updates_error_cannot_move_file, true, IAbxApplication.MSG_TYPE.ERROR);
                        
                        StaticReport.report("Cannot exec updates moving jar file");
                    } else {
                        log.info("everything went ok! Ask for restarting");
                        // The restart loads the newly placed jar.
                        IAbxApplication.getApplication().restart(true);
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    // a partly written temporary jar is of no use
                    if (f != null) f.delete();

                    if (interaction)
                        IAbxApplication.getApplication().notifyMessage(Texts.updates_error, true, IAbxApplication.MSG_TYPE.ERROR);
                    
                    StaticReport.report(e);
                } finally {
                    // The finally block closes the streams when an exception left them open,
                    // including streams the try already closed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }

                // Clearing the flag lets later scheduled or manual checks run again.
                running = false;
            }
        };
    }

    /**
     * Compares two versions part by part, so that 1.10.0 is newer than 1.9.0
     * 
     * @return a negative number, zero or a positive number as the first version is older than, the
     *         same as or newer than the second
     */
    private static int compareVersions(String first, String second) {
        // Splits on runs of non-digits, so "1.10.0" yields the parts 1, 10 and 0.
        Scanner a = new Scanner(first).useDelimiter("\\D+");
        Scanner b = new Scanner(second).useDelimiter("\\D+");
        // A version with fewer parts is padded with 0, so "1.2" equals "1.2.0".
        while (a.hasNextLong() || b.hasNextLong()) {
            int c = Long.compare(a.hasNextLong() ? a.nextLong() : 0, b.hasNextLong() ? b.nextLong() : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Convert a string version in number :)
     * 
     * @param version
     * @return -1 if cannot convert the string to numerical version, otherwise a number representing that
     *         string
     */
    public static long versionStringToNumber(String version) {
        try {
            // Removes every non-digit and parses the rest, so "1.10.0" gives 1100. No digits, too
            // many digits for a long, or a null version all end in the catch and return -1.
            return Long.parseLong(version.replaceAll("[^\\d]", ""));
        } catch (Throwable t) {
            log.warn("error while converting version string to number: " + version);
            return -1;
        }
    }

}
