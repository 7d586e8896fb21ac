/*
 * Bridges Log4j 2 events into the de.dorrevia logging API. Log4j builds the appender through the
 * plugin factory from the configured attributes. Each appended event is then re-logged through the
 * named target logger, with its level mapped, the process prefix put in front and any throwable
 * kept.
 */
package de.dorrevia.moms.logging;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.logging.configuration.LevelMapper;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name="Log4JHookAppender", category="Core", elementType="appender")
public class Log4JHookAppender extends AbstractAppender {
		
	/**
	 * Stays empty unless configured. An empty process prefix still adds the separating space, so
	 * the message "started" becomes " started".
	 */
	private String loggerName = "";
	private String processPrefix = "";
	
	public Log4JHookAppender(String name, String pLoggerName, String pProcessPrefix, Filter filter) {
		// No layout is given because append uses the event's formatted message directly. Passing
		// false for ignoreExceptions lets failures in the target logger propagate back to Log4j.
		super(name, filter, null, false, null);
		if (pLoggerName != null) {
			this.loggerName = pLoggerName;
		}
		if (pProcessPrefix != null) {
			this.processPrefix = pProcessPrefix;
		}
	}
	
	@PluginFactory
	public static Log4JHookAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter, @PluginAttribute("loggerName") String loggerName, 
			@PluginAttribute("processPrefix") String processPrefix) {
        return new Log4JHookAppender(name, loggerName, processPrefix, filter);
    }
	
	public void append(LogEvent event) {
		// The target logger is looked up through LogFactory on every event rather than cached.
		Log requestedLogger = LogFactory.getLog(loggerName);
		Level level = LevelMapper.getMappedLevel(event.getLevel());
		Throwable throwable = event.getThrown();
		if (event.getThrown() != null) {
			requestedLogger.log(level, processPrefix + " " + event.getMessage().getFormattedMessage(), throwable);
		} else {
			requestedLogger.log(level, processPrefix + " " + event.getMessage().getFormattedMessage());		
		}		
	}
}
