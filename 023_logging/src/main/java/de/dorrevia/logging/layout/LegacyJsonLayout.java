/*
 * Log4j layout plugin that renders each event as a single JSON object followed by CRLF, giving one
 * record per line. Each record carries a UTC millisecond timestamp, a fixed version of 1, the
 * thread, level, host, logger name and formatted message. When the event carries a throwable, a
 * nested exception object is added with its stack trace, class and message. The host name is
 * looked up once at construction and reused for every event. The one date formatter is shared by
 * all calls, so formatting is synchronized on it.
 */
package de.dorrevia.logging.layout;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;

/**
 * Subclass of AbstractStringLayout that formats events as JSON objects in the
 * legacy log format.
 */
@Plugin(name = "LegacyJsonLayout", category = "Core", elementType = "layout", printObject = true)
public final class LegacyJsonLayout extends AbstractStringLayout {
	// ==========================================================================
	// Constructors
	// ==========================================================================

	/**
	 * Default constructor
	 */
	public LegacyJsonLayout() {
		super(StandardCharsets.UTF_8);
		// Field initializers run before this body, so the formatter already exists; setting it to
		// the "Z" zone makes the time it formats match the literal 'Z' suffix in its pattern.
		dateFormat.setTimeZone(TimeZone.getTimeZone("Z"));
		String hn;
		try {
			hn = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			// A failed lookup gives an empty source_host in every record instead of making
			// construction fail.
			hn = "";
		}
		hostName = hn;
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	public String toSerializable(LogEvent event) {
		StringWriter out = new StringWriter(2048);
		try (JsonGenerator generator = Json.createGenerator(out)) {
			Date ts = new Date(event.getTimeMillis());
			generator.writeStartObject();
			// SimpleDateFormat keeps mutable state while formatting, and one layout instance may
			// be called from several logging threads.
			synchronized (dateFormat) {
				generator.write("@timestamp", dateFormat.format(ts));
			}
			generator.write("@version", 1).write("thread_name", event.getThreadName())
					.write("level", event.getLevel().toString()).write("source_host", hostName)
					.write("logger_name", event.getLoggerName())
					.write("message", event.getMessage().getFormattedMessage());

			Throwable ex = event.getThrown();
			// Events without a throwable get no exception key at all, not an empty object.
			if (ex != null) {
				StringWriter sw = new StringWriter(1024);
				try (PrintWriter stackTrace = new PrintWriter(sw)) {
					ex.printStackTrace(stackTrace);
				}
				// A throwable with a null message gets an empty exception_message string.
				generator.writeStartObject("exception").write("stacktrace", sw.toString())
						.write("exception_class", ex.getClass().getName())
						.write("exception_message", Objects.toString(ex.getMessage(), ""))
						.writeEnd();
			}

			generator.writeEnd();
		}
		// The line break is appended after the generator is closed, so it follows the complete
		// JSON object.
		out.write("\r\n");
		return out.toString();
	}

	// ==========================================================================
	// Attributes
	// ==========================================================================

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private final String hostName;
}
