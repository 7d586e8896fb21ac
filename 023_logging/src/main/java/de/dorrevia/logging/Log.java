package de.dorrevia.logging;

import de.dorrevia.logging.configuration.LevelMapper;

import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;

/**
 * Logging interface of this library, backed by a log4j logger. Every log has an
 * associated log level (this can also be retrieved from {@link #getLevel()}). 
 * Every message to log has also a log level, typically one of {@link Level#TRACE}, 
 * {@link Level#DEBUG}, {@link Level#INFO} {@link Level#WARN}, {@link Level#ERROR}
 * and {@link Level#FATAL}.
 * 
 */
public class Log {
    //--- Private fields -----------------------------------------
    private final String name;
    /**
     * Declared as the API Logger, but setLevel and getResolvedLevel cast it to the log4j core
     * Logger. Any other implementation makes those two throw ClassCastException.
     */
    private final Logger logger;
    
    //--- Constructor --------------------------------------------
    
    // Only use creator, avoid calling unsynchronized constructor externally
    Log(final Class<?> clazz, final Logger logger) {
        // The log name is the fully qualified class name, e.g. "a.b.Foo".
        this(clazz.getName(), logger);
    }
    
    /**
     * Both constructors are package-private so that LogFactory can create and cache one Log per
     * name.
     */
    Log(final String name, final Logger logger) {
        this.name = name;
        this.logger = logger;
    }
    
    //--- Public methods -----------------------------------------
    
    /**
     * Logs message with trace level.
     * 
     * @param message message to log
     */
    public void trace(final Object message) {
        logger.trace(message);
    }
    
    /**
     * Logs message with trace level.
     * 
     * @param message message to log
     * @param cause exception to log
     */
    public void trace(final Object message, final Throwable cause) {
        // With a Throwable as second argument, Java picks this overload over the varargs one, so
        // the exception is logged as the cause rather than taken as a format parameter.
        logger.trace(message, cause);
    }
    
    /**
     * Logs message with trace level.
     * 
     * @param message message to log
     * @param params parameters for format string provided via message
     */
    public void trace(final String message, final Object... params) {
        // The message is passed on as a log4j parameterized message whose {} placeholders are
        // filled from params.
        logger.trace(message, params);
    }
    
    /**
     * Logs message with debug level.
     * 
     * @param message message to log
     */
    public void debug(final Object message) {
        logger.debug(message);
    }
    
    /**
     * Logs message with debug level.
     * 
     * @param message message to log
     * @param cause exception to log
     */
    public void debug(final Object message, final Throwable cause) {
        logger.debug(message, cause);
    }
    
    /**
     * Logs message with debug level.
     * 
     * @param message message to log
     * @param params parameters for format string provided via message
     */
    public void debug(final String message, final Object... params) {
        logger.debug(message, params);
    }
    
    /**
     * Logs message with info level.
     * 
     * @param message message to log
     */
    public void info(final Object message) {
        logger.info(message);
    }
    
    /**
     * Logs message with info level.
     * 
     * @param message message to log
     * @param cause exception to log
     */
    public void info(final Object message, final Throwable cause) {
        logger.info(message, cause);
    }
    
    /**
     * Logs message with info level.
     * 
     * @param message message to log
     * @param params parameters for format string provided via message
     */
    public void info(final String message, final Object... params) {
        logger.info(message, params);
    }
    
    /**
     * Logs message with warn level.
     * 
     * @param message message to log
     */
    public void warn(final Object message) {
        logger.warn(message);
    }
    
    /**
     * Logs message with warn level.
     * 
     * @param message message to log
     * @param cause exception to log
     */
    public void warn(final Object message, final Throwable cause) {
        logger.warn(message, cause);
    }
    
    /**
     * Logs message with warn level.
     * 
     * @param message message to log
     * @param params parameters for format string provided via message
     */
    public void warn(final String message, final Object... params) {
        logger.warn(message, params);
    }
    
    /**
     * Logs message with error level.
     * 
     * @param message message to log
     */
    public void error(final Object message) {
        logger.error(message);
    }
    
    /**
     * Logs message with error level.
     * 
     * @param message message to log
     * @param cause exception to log
     */
    public void error(final Object message, final Throwable cause) {
        logger.error(message, cause);
    }
    
    /**
     * Logs message with error level.
     * 
     * @param message message to log
     * @param params parameters for format string provided via message
     */
    public void error(final String message, final Object... params) {
        logger.error(message, params);
    }
    
    /**
     * Logs message with fatal level.
     * 
     * @param message message to log
     */
    public void fatal(final Object message) {
        logger.fatal(message);
    }
    
    /**
     * Logs message with fatal level.
     * 
     * @param message message to log
     * @param cause exception to log
     */
    public void fatal(final Object message, final Throwable cause) {
        logger.fatal(message, cause);
    }
    
    /**
     * Logs message with fatal level.
     * 
     * @param message message to log
     * @param params parameters for format string provided via message
     */
    public void fatal(final String message, final Object... params) {
        logger.fatal(message, params);
    }
    
    /**
     * Checks if messages in {@link Level#TRACE} are logged.
     * 
     * @return <code>true</code> if messages in {@link Level#TRACE} are logged,
     *     <code>false</code> otherwise.
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }
    
    /**
     * Checks if messages in {@link Level#DEBUG} are logged.
     * 
     * @return <code>true</code> if messages in {@link Level#DEBUG} are logged,
     *     <code>false</code> otherwise.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }
    
    /**
     * Checks if messages in {@link Level#INFO} are logged.
     * 
     * @return <code>true</code> if messages in {@link Level#INFO} are logged,
     *     <code>false</code> otherwise.
     */
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }
    
    /**
     * Checks if messages in {@link Level#WARN} are logged.
     * 
     * @return <code>true</code> if messages in {@link Level#WARN} are logged,
     *     <code>false</code> otherwise.
     */
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }
    
    /**
     * Checks if messages in {@link Level#ERROR} are logged.
     * 
     * @return <code>true</code> if messages in {@link Level#ERROR} are logged,
     *     <code>false</code> otherwise.
     */
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }
    
    /**
     * Checks if messages in {@link Level#FATAL} are logged.
     * 
     * @return <code>true</code> if messages in {@link Level#FATAL} are logged,
     *     <code>false</code> otherwise.
     */
    public boolean isFatalEnabled() {
        return logger.isFatalEnabled();
    }

    /**
     * Checks if messages in given level are logged.
     * 
     * @param level level 
     * @return <code>true</code> if messages in the given level are logged,
     *     <code>false</code> otherwise.
     */
    public boolean isLevelEnabled(final Level level) {
        // Our Level is translated to a log4j level first, so the check follows log4j's own level
        // ordering.
        final org.apache.logging.log4j.Level internalLevel = LevelMapper.getMappedLevel(level);
        return logger.isEnabled(internalLevel);
    }

    /**
     * Logs a message with the given level.
     * 
     * @param level level 
     * @param message message to log
     */
    public void log(final Level level, final Object message) {
        final org.apache.logging.log4j.Level internalLevel = LevelMapper.getMappedLevel(level);
        logger.log(internalLevel, message);
    }
    
    /**
     * Logs a message with the given level.
     * 
     * @param level level 
     * @param message message to log
     * @param cause exception to log 
     */
    public void log(final Level level, final Object message, final Throwable cause) {
        final org.apache.logging.log4j.Level internalLevel = LevelMapper.getMappedLevel(level);
        logger.log(internalLevel, message, cause);
    }

    /**
     * Returns the name used to get this {@link Log}.
     * 
     * @return name related to issued {@link LogFactory#getLog(Class)} or {@link LogFactory#getLog(String)}
     */
    public String getName() {
        // This is the unprefixed name given at creation. LogFactory keys its cache by this name,
        // so release(Log) relies on it.
        return name;
    }
    
    /**
     * Forcefully sets level of this log, overriding configuration and
     * overriding levels implicitly inherited from parent hierarchy logs.
     * A level of <code>null</code> means using level resolution from
     * configuration and let log inherit level from its parent hierarchy
     * logs.
     * 
     * @param level new log level or <code>null</code> meaning no preconfigured level 
     */
    public void setLevel(final Level level) {
        // null is handed straight to log4j without going through LevelMapper.
        final org.apache.logging.log4j.Level internalLevel = level == null ? null : LevelMapper.getMappedLevel(level);
        ((org.apache.logging.log4j.core.Logger) logger).setLevel(internalLevel);
    }
    
    /**
     * Returns the directly configured log level. Returns <code>null</code> if the 
     * level is implicitly inherited from the hierarchy.
     * 
     * @return level of this logger if explicitly configured or <code>null</code> 
     *      if log level is implicitly inherited from parent loggers from 
     *      hierarchy structure.
     */
    public Level getLevel() {
        final org.apache.logging.log4j.Level internalLevel = logger.getLevel();
        // A null from log4j is returned as is and means the logger has no level of its own. Only
        // non-null levels are mapped back.
        return internalLevel == null ? null : LevelMapper.getMappedLevel(internalLevel);
    }
    
    /**
     * Returns resolved log level for this log. I.e. if <code>null</code> was set via 
     * {@link #setLevel(Level)}, a valid level from the logger hierarchy is resolved.
     * 
     * @return resolved actual log level for this log (depending on 
     *     configuration and level hierarchy)
     * @throws LogConfigurationException if no log level can be found.
     */
    public Level getResolvedLevel() {
        // The cast is needed because getParent exists only on the core Logger.
        org.apache.logging.log4j.core.Logger category = (org.apache.logging.log4j.core.Logger) logger;
        org.apache.logging.log4j.Level internalLevel = logger.getLevel();

        // Walk up the parent chain until a logger with its own level is found. The first non-null
        // level wins.
        while (internalLevel == null) {
            category = category.getParent();
            
            // Reached end of hierachy and no assigned level found
            if (category == null) {
                // Past the root with no level at all. The message names the external name, not the
                // prefixed log4j one.
                throw new LogConfigurationException("No assigned level found in hierarchy for logger '"
                    + name + "'");
            }
            
            internalLevel = category.getLevel();
        }
        
        return LevelMapper.getMappedLevel(internalLevel);
    }
    
    @Override
    public String toString() {
        // Formats as name(level), e.g. "a.b.Foo(Debug)". With no level of its own, MessageFormat
        // prints "a.b.Foo(null)".
        return MessageFormat.format("{0}({1})", name, getLevel());
    }
}
