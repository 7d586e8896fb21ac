/*
 * Process-wide log sink: log hands each message to one static provider, which prints to standard
 * error until initLogProvider replaces it for all later calls.
 */
package de.dorrevia.mtext.tonic.spell;

public class LogManager {
	private static LogProvider DEFAULT_LOG_PROVIDER = new LogProvider() {
		@Override
		public void log(String message) {
			System.err.println(message);
		}
	};

	private static LogProvider provider = DEFAULT_LOG_PROVIDER;
	
	public static void log(String message) {
		provider.log(message);
	}
	
	public static void initLogProvider(LogProvider logProvider) {
		provider = logProvider;
	}

	public interface LogProvider {
		void log(String message);
	}
}
