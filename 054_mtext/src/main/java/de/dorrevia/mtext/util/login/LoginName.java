/*
 * Reads and writes a single login name in a login.properties file. The file sits in a directory
 * taken from the SerieMContext configuration, under section m/text, entry data. Both methods build
 * the file path the same way, adding a separator when the configured directory lacks a trailing
 * one. If the configuration entry is missing, or a context or I/O error occurs, reading returns an
 * empty string and saving does nothing.
 */
package de.dorrevia.mtext.util.login;

import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class LoginName {

    private static final String LOGIN_PROPERTIES_FILE = "login.properties";
    private static final String LOGIN_NAME_PROPERTY = "loginName";

    private static final String SECTION_PATH = "m/text";
    private static final String ENTRY = "data";

    @SuppressFBWarnings("SECPTI")
    public static String getLoginNameFromPropertyFile() {
        // Every failure path returns this empty string, as does a file without the loginName key.
        String previous = "";
        try {
            String path = 
                SerieMContext.getInstance().getString(new String[] { SECTION_PATH }, ENTRY, null);
            if (path == null) {
                return previous;
            }
            Properties prop = new Properties();

            // Example: a configured /home/u becomes /home/u/login.properties, while /home/u/ only
            // gets the file name appended.
            if (! path.endsWith(File.separator)) {
                path += File.separator;
            }
            path += LOGIN_PROPERTIES_FILE;

            try (FileInputStream in = new FileInputStream(path)) {
                prop.load(in);
            }

            String loginName = prop.getProperty(LOGIN_NAME_PROPERTY);
            previous = loginName == null ? "" : loginName;
        }
        catch (ContextException ex) {
        }
        catch (FileNotFoundException ex) {
        }
        catch (IOException ex) {
        }

        return previous;
    }

    /**
     * Replaces the file with one that holds only the loginName key. loginName must not be null,
     * because Properties rejects null values with a NullPointerException that is not caught here.
     */
    @SuppressFBWarnings("SECPTO")
    public static void saveLoginNameToPropertyFile(String loginName) {
        try {
            String path =
                SerieMContext.getInstance().getString(new String[] { SECTION_PATH }, ENTRY, null);

            if (path == null) {
                return;
            }

            Properties prop = new Properties();
            prop.setProperty(LoginName.LOGIN_NAME_PROPERTY, loginName);

            String filePath = path;
            if (! path.endsWith(File.separator)) {
                filePath = path + File.separator;
            }
            filePath += LoginName.LOGIN_PROPERTIES_FILE;

            try (FileOutputStream out = new FileOutputStream(filePath)) {
                prop.store(out, null);
            }

        }
        catch (ContextException ex) {}
        catch (IOException ex) {}
    }
}
