/*
 * Application logger that sends every message to Android logcat and, depending on two settings
 * read once at class load, also appends it to a private log.txt file and keeps it in a bounded
 * in-memory queue for an on-screen console. The level helpers at the bottom call Log first and
 * then log(). On its first call with file logging on, log() reloads earlier file lines into the
 * queue through LogEntry.parse, so the console also shows entries written before the current
 * process. LogEntry.toString writes the file format and parse reads it back, so the two must stay
 * in step; the text field holds an HTML rendering for display.
 */
package app.astro;

import android.content.Context;
import android.util.Log;

import com.drabemex.base.App;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public final class AppLog {
    /**
     * Both flags are fixed when the class is first initialised, so changing the settings later has
     * no effect here until the process restarts.
     */
    public static final boolean fileLoggingEnabled = Settings.LOG_WRITE_TO_DISK.getBoolean();
    public static final boolean memoryLoggingEnabled = Settings.LOG_PROVIDE_CONSOLE.getBoolean();

    /**
     * Opened lazily in append mode by log() and then kept open and reused; stays null while no
     * Context is available.
     */
    public static FileOutputStream logFile;
    /**
     * Set true only after log.txt was loaded or found missing, so a call made before a Context
     * exists, or one whose read failed, is retried on the next log() call.
     */
    public static boolean logFileRead;

    /**
     * Holds at most 300 entries, oldest at the head; every change made in this class happens while
     * holding the queue's own monitor.
     */
    public static final Queue<LogEntry> memoryEntries = new LinkedList<>();

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    /**
     * One log record: text is the HTML form used for the console and toString is the plain line
     * written to log.txt.
     */
    public static class LogEntry {
        public final LogLevel level;
        public final long timestamp;
        public final String message;
        public final String text;
        public final Throwable error;

        /**
         * Builds text as a font tag coloured by level that wraps the formatted time and message
         * and, for a non-null error, its message plus at most the first four stack frames, each
         * indented with three tabs and ended by a br tag.
         */
        public LogEntry(LogLevel level, long timestamp, String message, Throwable error) {
            this.timestamp = timestamp;
            this.level = level;
            this.message = message;

            String colour;

            switch (level) {
                case DEBUG:   colour = "#A0A0FF"; break;
                case INFO:    colour = "#A0FFA0"; break;
                case WARNING: colour = "#FFFFA0"; break;
                case ERROR:   colour = "#FFA0A0"; break;
                case VERBOSE:
                default:      colour = "#A0A0A0"; break;
            }

            StringBuilder textBuilder = new StringBuilder();

            textBuilder.append(String.format("<font color='%s'>%s %s<br />", colour, Theme.current().dateTimeFormat.format(timestamp), message));
            if (error != null) {
                textBuilder.append(String.format("\t\t\t%s<br />", error.getMessage()));

                StackTraceElement[] ste = error.getStackTrace();
                // Example: a trace of 10 frames contributes frames 0 to 3, while a trace of 2
                // frames contributes both.
                for (int problemIterator = 0; problemIterator < Math.min(ste.length, 4); ++problemIterator) {
                    textBuilder.append(String.format("\t\t\t%s<br />", ste[problemIterator].toString()));
                }
            }
            textBuilder.append("</font>");

            this.text = textBuilder.toString();
            this.error = error;
        }

        /**
         * Reverses toString for the first line of an entry: level letter at index 0, formatted
         * time at indexes 2 to 20, then ": " and the message from index 23, which lines up only
         * when the theme's date format yields 19 characters. Returns null for a line under 24
         * characters, an unknown first character (so tab-indented stack trace lines are skipped)
         * or an unparsable time. The result has no error, so stored trace lines are not restored.
         */
        public static LogEntry parse(String line) {
            LogEntry result = null;
            // An entry with an empty message is 23 characters once readLine strips the line end,
            // so it fails this check and is dropped on reload.
            if (line.length() >= 24) {
                LogLevel level;
                switch (line.charAt(0)) {
                    case 'D':
                        level = LogLevel.DEBUG;
                        break;
                    case 'I':
                        level = LogLevel.INFO;
                        break;
                    case 'W':
                        level = LogLevel.WARNING;
                        break;
                    case 'E':
                        level = LogLevel.ERROR;
                        break;
                    case 'V':
                        level = LogLevel.VERBOSE;
                        break;
                    default:
                        return null;
                }

                long timestamp;
                try {
                    Date parsedDate = Theme.current().dateTimeFormat.parse(line.substring(2, 21));
                    if (parsedDate == null) {
                        return null;
                    }

                    timestamp = parsedDate.getTime();
                } catch (ParseException pe) {
                    return null;
                }

                String message = line.substring(23);
                result = new LogEntry(level, timestamp, message, null);
            }

            return result;
        }

        /**
         * Produces the log.txt form: level letter, formatted time, a colon and the message, then
         * the error message and up to four stack frames on tab-indented lines, each ended by the
         * platform line separator.
         */
        @Override
        public String toString() {
            String levelString;
            switch (level) {
                case DEBUG:   levelString = "D"; break;
                case INFO:    levelString = "I"; break;
                case WARNING: levelString = "W"; break;
                case ERROR:   levelString = "E"; break;
                case VERBOSE:
                default:      levelString = "V"; break;
            }

            String timeString = Theme.current().dateTimeFormat.format(timestamp);

            if (error != null) {
                StringBuilder textBuilder = new StringBuilder();
                textBuilder.append(String.format("\t\t\t%s%n", error.getMessage()));

                StackTraceElement[] ste = error.getStackTrace();
                for (int problemIterator = 0; problemIterator < Math.min(ste.length, 4); ++problemIterator) {
                    textBuilder.append(String.format("\t\t\t%s%n", ste[problemIterator].toString()));
                }

                return String.format("%s %s: %s%n", levelString, timeString, message) + textBuilder.toString();
            } else {
                return String.format("%s %s: %s%n", levelString, timeString, message);
            }
        }
    }

    /**
     * Synchronized on the class, so the one-time file load and the writes to logFile are
     * serialised across threads. With file logging on, the first successful call fills
     * memoryEntries from log.txt even when memory logging is off.
     */
    public static synchronized void log(LogLevel level, String message, Throwable error) {
        if (fileLoggingEnabled) {
            // Load the entries of the existing log file into memory once
            if (!logFileRead) {
                // Stays false when there is no Context yet or reading throws anything other than
                // FileNotFoundException.
                boolean logFileReadResult = false;
                Context context = App.getContext();
                if (context != null) {
                    BufferedReader logFileReader = null;

                    try {
                        FileInputStream logFileStream = context.openFileInput("log.txt");
                        logFileReader = new BufferedReader(new InputStreamReader(logFileStream, Charset.forName("UTF-8")));
                        String line;

                        synchronized (memoryEntries) {
                            while ((line = logFileReader.readLine()) != null) {
                                LogEntry logEntry = LogEntry.parse(line);
                                if (logEntry != null) {
                                    // Keeps the queue at 300 by dropping the oldest entry before
                                    // each add, so a file of 1000 valid lines leaves only its last
                                    // 300.
                                    while (memoryEntries.size() >= 300) {
                                        memoryEntries.remove();
                                    }
                                    memoryEntries.add(logEntry);
                                }
                            }
                        }
                        logFileReadResult = true;
                    } catch (FileNotFoundException exc) {
                        // No log file yet: there is nothing to load.
                        logFileReadResult = true;
                    } catch (Exception exc) {
                        Log.e("HABOVE", "Failed to read log", exc);
                    } finally {
                        if (logFileReader != null) {
                            try {
                                logFileReader.close();
                            } catch (IOException ioe) {
                                // ignore
                            }
                        }
                    }
                }

                logFileRead = logFileReadResult;
            }

            // This entry feeds the file; the in-memory copy below is built separately and takes
            // its own timestamp.
            LogEntry logEntry = new LogEntry(
                level,
                System.currentTimeMillis(),
                message,
                error);
            try {
                Context context = App.getContext();
                // Opening is retried on each call until a Context exists. Write and open failures
                // are reported only to logcat, so logging never throws to its caller.
                if ((logFile == null) && (context != null)) {
                    logFile = context.openFileOutput("log.txt", Context.MODE_APPEND);
                }
                if (logFile != null) {
                    logFile.write(logEntry.toString().getBytes(Charset.forName("UTF-8")));
                }
            } catch (Exception exc) {
                Log.e("HABOVE", "Failed to write log", exc);
            }
        }
        if (memoryLoggingEnabled) {
            synchronized (memoryEntries) {
                // Same 300-entry cap as used when loading from the file.
                while (memoryEntries.size() >= 300) {
                    memoryEntries.remove();
                }
                memoryEntries.add(new LogEntry(
                    level,
                    System.currentTimeMillis(),
                    message,
                    error));
            }
        }
    }

    /**
     * Each helper writes to logcat under the same tag first and then passes the message to log();
     * the WithCause variants also forward the throwable, so its message and first four frames are
     * stored.
     */
    public static void debug(String message) {
        Log.d("HABOVE", message);
        log(LogLevel.DEBUG, message, null);
    }

    /**
     * Formats with the default locale before logging at debug level.
     */
    public static void debugFormat(String format, Object... args) {
        debug(String.format(format, args));
    }

    public static void error(String message) {
        Log.e("HABOVE", message);
        log(LogLevel.ERROR, message, null);
    }

    public static void errorWithCause(String message, Throwable cause) {
        Log.e("HABOVE", message, cause);
        log(LogLevel.ERROR, message, cause);
    }

    public static void info(String message) {
        Log.i("HABOVE", message);
        log(LogLevel.INFO, message, null);
    }

    public static void infoWithCause(String message, Throwable cause) {
        Log.i("HABOVE", message, cause);
        log(LogLevel.INFO, message, cause);
    }

    public static void verbose(String message) {
        Log.v("HABOVE", message);
        log(LogLevel.VERBOSE, message, null);
    }

    public static void verboseWithCause(String message, Throwable cause) {
        Log.v("HABOVE", message, cause);
        log(LogLevel.VERBOSE, message, cause);
    }

    public static void warn(String message) {
        Log.w("HABOVE", message);
        log(LogLevel.WARNING, message, null);
    }

    public static void warnWithCause(String message, Throwable cause) {
        Log.w("HABOVE", message, cause);
        log(LogLevel.WARNING, message, cause);
    }
}
