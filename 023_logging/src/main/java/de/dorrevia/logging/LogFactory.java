package de.dorrevia.logging;

import de.dorrevia.logging.configuration.ConfigurationReader;
import de.dorrevia.util.context.ContextException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.spi.LoggerContext;

/**
 * Log factory. In most cases usage pattern looks like  
 * <pre>
 * private static final Log LOG = LogFactory.getLog(MyClass.class);
 * </pre>
 * 
 * Logs are based on log4j.
 * 
 */
public final class LogFactory {
    //--- Private constants --------------------------------------
	private static final String PREFIX = "dorrevia";
    
    //--- Private fields -----------------------------------------
	// Internally source name is the same as public one
    private static final Map<String, Log> ALL_LOGGERS = new HashMap<String, Log>();
    
    //--- Private constructor and creator ------------------------
    
    // Only creator and no instance
    private LogFactory() {
    }
    
    //--- Public methods -----------------------------------------
    
    /**
     * Returns log related to the given class. The log name is internally set
     * to the full class name and loggers and levels are looked up from configuration.
     * Thread-safe method.
     * 
     * @param clazz class to which the log belongs 
     * @return log object. Multiple calls with equal arguments yield 
     *         the same object.
     * @throws LogConfigurationException if configuration error occured
     */
    public static Log getLog(final Class<?> clazz) throws LogConfigurationException {
        return getLog(clazz.getName());
    }

    /**
     * Once set, configureContext does nothing for any context, including later log4j core ones.
     */
    private static boolean hadForeignContext = false;
    /**
     * Configures and injects the dorrevia configuration into the given logger context,
     * once per context. The context is marked as configured via a context object. 
     * Only Log4j core contexts are supported; if another context type is encountered,
     * <code>hadForeignContext</code> is set, a warning is logged and no further
     * configuration takes place.
     * 
     * @param context the logger context of the internal logging system
     * @throws LogConfigurationException if something went wrong
     * @throws ContextException if a problem occurred (serious)
     */
    public static void configureContext(final LoggerContext context) throws LogConfigurationException, ContextException {
        final Object configured = context.getObject("dorrevia-configuration");

        if (configured == null && !hadForeignContext) {
            // The context is marked before the configuration is read, so a getLog call made while
            // configuring does not start it again. If reading throws, the context stays marked and
            // is not retried.
            context.putObject("dorrevia-configuration", Boolean.TRUE);
            if (context instanceof org.apache.logging.log4j.core.LoggerContext) {
                final org.apache.logging.log4j.core.LoggerContext internalContext = (org.apache.logging.log4j.core.LoggerContext) context;
                final Configuration config = internalContext.getConfiguration();
                ConfigurationReader.readAndInjectConfiguration(null, config);
            } else {
                hadForeignContext = true;
                // This nested getLog re-enters the ALL_LOGGERS lock, since Java monitors are
                // reentrant. The marker and flag set above stop it from configuring again.
                getLog(LogFactory.class).warn("Could not configure log4j from dorrevia context, unsupported context class: " + context.getClass()); 
            }
        }

    }

    /**
     * Returns log related to the given name. The log name is internally set
     * to the name under <code>prefix.</code> and loggers and levels are looked up from configuration.
     * Thread-safe method.
     * 
     * @param name name of log 
     * @return log object. Multiple calls with equal arguments yield 
     *         the same object.
     * @throws LogConfigurationException if configuration error occured
     */
    public static Log getLog(final String name) throws LogConfigurationException {
    	Log result;
    	
    	// HashMap is not thread-safe. Every access to ALL_LOGGERS holds this monitor, which also
    	// serializes the one-time configuration.
    	synchronized (ALL_LOGGERS) {
            // Configure the current logger context as long as the configuration is not initialized
            if (!ConfigurationReader.isInitialized()) {
                try {
                    final LoggerContext context = LogManager.getContext(false);
                    configureContext(context);
                } catch (ContextException ex) {
                    // ContextException is wrapped so that callers only see
                    // LogConfigurationException.
                    throw new LogConfigurationException(ex);
                }
            }
            
            if (ALL_LOGGERS.containsKey(name)) {
                result = ALL_LOGGERS.get(name);
            } else {    
                // Obtain described log4j object
                final Logger logger = LogManager.getLogger(getInternalName(name));
                
                // The log4j logger uses the prefixed name, e.g. "a.b.Foo" becomes
                // "dorrevia.a.b.Foo", while the Log keeps "a.b.Foo" as its name and cache key.
                result = new Log(name, logger);
                ALL_LOGGERS.put(name, result);
            }
            
            return result;
    	}
    }
    
    /**
     * Releases the given log. This removes the log from the internal factory
     * so a later call to {@link #getLog(String)} or {@link #getLog(Class)} will 
     * return another object.
     * 
     * @param log log to release
     */
    public static void release(final Log log) {
    	synchronized (ALL_LOGGERS) {
            // This removes whatever Log is cached under this name. The released object keeps its
            // log4j logger and can still be used.
            if (ALL_LOGGERS.containsKey(log.getName())) {
                ALL_LOGGERS.remove(log.getName());
            }
    	}
    }
    
    /**
     * Releases all created {@link Log} objects. Equivalent to {@link LogFactory#release(Log)}
     * on all created logs.
     */
    public static void releaseAll() {
        synchronized (ALL_LOGGERS) {
            // Only the cache is cleared. The log4j configuration and the context marker stay as
            // they are.
            ALL_LOGGERS.clear();
        }
    }
    
    /**
     * Returns internal name of this log, i.e. the name under which the 
     * log is configured internally within log4j. In general full class name with
     * some prefix.
     * 
     * @param name external name of log, see {@link #getLog(String)}
     * @return internal name of log
     */
    public static String getInternalName(final String name) {
        final String result;

        if (name == null) {
            result = PREFIX;
        } else {
            // The capacity is exact: prefix, dot and name. For example, "a.B" gives 6 + 1 + 3 = 10
            // chars for "dorrevia.a.B".
            final StringBuilder temp = new StringBuilder(PREFIX.length() + 1 + name.length());
            temp.append(PREFIX).append('.').append(name);
            result = temp.toString();
        }
        
        return result;
    }
    
    /**
     * Returns all active loggers in an unmodifiable list, sorted by name. 
     * This is only a snapshot list which must not be
     * modified.
     * 
     * @return snapshot list of all active loggers (can be empty)
     */
    public static Iterator<Log> getCurrentLoggers() {
        synchronized (ALL_LOGGERS) {
            // Names are sorted and copied under the lock, so later getLog or release calls do not
            // change the returned snapshot.
            final SortedSet<String> nameSet = new TreeSet<String>(ALL_LOGGERS.keySet());
            final List<Log> list = new ArrayList<Log>(nameSet.size());
            for (final Iterator<String> iter = nameSet.iterator(); iter.hasNext(); ) {
                final String name = iter.next();
                final Log logger = ALL_LOGGERS.get(name);
                list.add(logger);
            }
            
            // The list is wrapped as unmodifiable, so the iterator's remove throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(list).iterator();
        }
    }
}
