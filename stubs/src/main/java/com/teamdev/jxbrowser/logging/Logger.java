package com.teamdev.jxbrowser.logging;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the
 * browser's log. Only the member the workbench calls. Messages go to the java.util.logging logger
 * "com.teamdev.jxbrowser" and, if the system property jxbrowser.logging.file names a file, are
 * appended to that file as well.
 */
public final class Logger {

    private static final String LOGGING_FILE_PROP = "jxbrowser.logging.file";

    private static java.util.logging.Logger sLogger;

    private Logger() {
    }

    public static void info(String message) {
        logger().log(Level.INFO, message);
    }

    private static synchronized java.util.logging.Logger logger() {
        if (sLogger == null) {
            sLogger = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");
            String file = System.getProperty(LOGGING_FILE_PROP);
            if (file != null && !file.trim().isEmpty()) {
                try {
                    FileHandler handler = new FileHandler(file.trim(), true);
                    handler.setFormatter(new SimpleFormatter());
                    sLogger.addHandler(handler);
                } catch (IOException e) {
                    sLogger.log(Level.WARNING, "Cannot write the log file " + file, e);
                }
            }
        }
        return sLogger;
    }
}
