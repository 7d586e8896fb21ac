package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.config.GlobalSettings;

/** Provides interfaces of MText-related classes with configuration parameters. */
public interface MTextConfiguration {
    /** Gets the decimal separator for a specific locale.
     * @param locale The locale code. */
    public char getDecimalSeparator(int locale);

    /** Gets the thousands grouping character for a specific locale.
     * @param locale The locale code. */
    public char getThousandSeparator(int locale);

    /** Whether the sign of numbers is placed on the left. */
    boolean isLeftSign();

    /** Gets the configuration class that holds global settings. */
    public GlobalSettings getGlobalSettings();

    /** The local character encoding.
     *  @return the local character encoding. */
    public String getLocalEncoding();
}
