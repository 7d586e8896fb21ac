package de.dorrevia.logging;

import java.io.Serializable;

/**
 * Log levels. See {@link Log#log(Level, Object)} for usage.
 * 
 */
public final class Level implements Comparable<Level>, Serializable {
    //--- Public constant fields ---------------------------------
    /**
     * Fatal level.
     */
    public static final Level FATAL = new Level(100, "Fatal");
    /**
     * Error level.
     */
    public static final Level ERROR = new Level(200, "Error");
    /**
     * Warn level.
     */
    public static final Level WARN = new Level(300, "Warn");
    /**
     * Info level.
     */
    public static final Level INFO = new Level(400, "Info");
    /**
     * Debug level.
     */
    public static final Level DEBUG = new Level(500, "Debug");
    /**
     * Trace level.
     */
    public static final Level TRACE = new Level(600, "Trace");
    /**
     * Special level indicating no logging.
     */
    public static final Level OFF = new Level(0, "Off");
    
    //--- Private constant fields --------------------------------
    private static final long serialVersionUID = -250050561486899103L;
    
    //--- Private fields -----------------------------------------
    private final int intLevel;
    /**
     * This is the display name and the spelling get(String) accepts. Equality and ordering ignore
     * it.
     */
    private final String stringLevel;
    
    //--- Private constructor ------------------------------------
    
    // Creation only via fields
    private Level(final int intLevel, final String stringLevel) {
        this.intLevel = intLevel;
        this.stringLevel = stringLevel;
    }
    
    //--- Public methods -----------------------------------------
    
    /**
     * Returns numerical level for ordering.
     * 
     * @return numerical level for ordering
     */
    public int toInt() {
        return intLevel;
    }
    
    /**
     * Returns string-based level for presentation purposes
     * (like parsing from configuration).
     * 
     * @return string-based log level
     * @see #get(String)
     */
    public String toString() {
        return stringLevel;
    }
    
    /**
     * Returns hashCode consistent with {@link #equals(Object)}.
     * 
     * @return hashcode consistent with equals
     */
    public int hashCode() {
        // Only intLevel takes part in equals, so hashing it alone keeps equal levels consistent. A
        // deserialized Level is a new object that is equal to its constant, so compare levels with
        // equals or compareTo, not ==.
        return intLevel;
    }
    
    /**
     * Checks if this object equals another one.
     * This is true if the compared object is a {@link Level} 
     * and has the same level.
     * 
     * @param o object to compare to
     * @return <code>true</code>, if the compared object is equal,
     *     <code>false</code> otherwise.
     */
    public boolean equals(final Object o) {
        final boolean result;
        
        // A null argument fails instanceof, so equals(null) returns false.
        if (!(o instanceof Level)) {
            result = false;
        } else {
            final Level otherLevel = (Level) o;
            result = intLevel == otherLevel.intLevel;
        }
        
        return result;
    }
    
    /**
     * Compares to another level. Levels constants are ordered by magnitude.
     * This method structurally obeys the rules of {@link Comparable#compareTo(Object)}
     * 
     * @param otherLevel the level to compare to
     * @return -1 for lower level,
     *      1 for higher level,
     *      0 for equal levels
     */
    public int compareTo(final Level otherLevel) {
        // Explicit comparisons keep the result to -1, 0 or 1. A lower number is more severe: ERROR
        // (200) compared to WARN (300) gives -1, and OFF (0) sorts before FATAL (100).
        return intLevel < otherLevel.intLevel ? -1 : (intLevel > otherLevel.intLevel ? 1 : 0);
    }
    
    /**
     * Returns log level from string representation (e.g. from configuration).
     * 
     * @param level string representation of level (e.g. "debug")
     * @return level corresponding to input string, or <code>null</code> 
     *     if no such level constant could be found.
     */
    public static Level get(final String level) {
        Level result = null;
        
        // Matching ignores case, so "debug" and "DEBUG" both give DEBUG. A null or unknown name
        // matches no branch and yields null.
        if (OFF.stringLevel.equalsIgnoreCase(level)) {
            result =  OFF;
        } else if (TRACE.stringLevel.equalsIgnoreCase(level)) {
            result = TRACE;
        } else if (DEBUG.stringLevel.equalsIgnoreCase(level)) {
            result =  DEBUG;
        } else if (INFO.stringLevel.equalsIgnoreCase(level)) {
            result =  INFO;
        } else if (WARN.stringLevel.equalsIgnoreCase(level)) {
            result =  WARN;
        } else if (ERROR.stringLevel.equalsIgnoreCase(level)) {
            result =  ERROR;
        } else if (FATAL.stringLevel.equalsIgnoreCase(level)) {
            result =  FATAL;
        }
        
        return result;
    }
}
