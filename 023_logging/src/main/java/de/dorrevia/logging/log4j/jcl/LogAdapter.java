/*
 * Commons Logging adapter that hands out Log instances backed by Log4j loggers from a Log4j
 * context. It picks a context per calling class when the Log4j factory is class-loader dependent.
 * It passes every context it resolves to the project's configureContext before returning it. A
 * configuration failure is printed, and the context is still returned.
 */
package de.dorrevia.logging.log4j.jcl;

import de.dorrevia.logging.LogConfigurationException;
import de.dorrevia.util.context.ContextException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.jcl.Log4jLog;
import org.apache.logging.log4j.spi.AbstractLoggerAdapter;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.util.StackLocatorUtil;

public class LogAdapter extends AbstractLoggerAdapter<Log> {
	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	protected Log newLogger(final String name, final LoggerContext context) {
		return new Log4jLog(context.getLogger(name));
	}

	@Override
	protected LoggerContext getContext() {
		// The caller is found by walking the stack past LogFactory. Without class-loader
		// dependence, null lets the base class choose the context.
		return getContext(
				LogManager.getFactory().isClassLoaderDependent() ? StackLocatorUtil.getCallerClass(LogFactory.class)
						: null);
	}

	@Override
	protected LoggerContext getContext(Class<?> callerClass) {
		LoggerContext context = super.getContext(callerClass);
		try {
			// This runs on every context lookup, not only the first.
			de.dorrevia.logging.LogFactory.configureContext(context);
		} catch (LogConfigurationException | ContextException e) {
			e.printStackTrace();
		}
		return context;
	}
}
