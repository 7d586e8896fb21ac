/*
 * Keeps a static table of FOP event IDs, each with a MessageFormat pattern and an ordered list of
 * event parameter names. processEvent compares only ERROR-severity events against the entries in
 * registration order. The first entry whose ID matches throws a
 * DocumentHandlerProcessingException; its message is built from the named parameters and its cause
 * comes from findExceptionParameter. Events that match no entry, or are not errors, are ignored.
 */
package de.dorrevia.mtext.format;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

/**
 * Event listener translating FOP events into {@link DocumentHandlerProcessingException}.
 */
public class DocumentHandlerEventListener implements EventListener {

	private static final List<EventInfo> ERROR_EVENTS = new ArrayList<>();

	private static final class EventInfo {
		private final String mEventID;
		private final String mErrorMessage;
		private final List<String> mParams;

		/**
		 * The parameter names are given in order, so the first fills {0}, the second fills {1},
		 * and so on.
		 */
		EventInfo(String eventID, String errorMessage, String... params) {
			mEventID = eventID;
			mErrorMessage = errorMessage;
			// A null varargs array is treated as no parameters.
			mParams = params == null ? Collections.emptyList() : Arrays.asList(params);
		}

		public void checkEvent(Event event) throws DocumentHandlerProcessingException {
			if (event.getEventID().equals(mEventID)) {
				Exception exception = findExceptionParameter(event);
				if (exception != null) {
					throw new DocumentHandlerProcessingException(formatErrorMessage(event), exception);
				} else {
					throw new DocumentHandlerProcessingException(formatErrorMessage(event));
				}
			}
		}

		private String formatErrorMessage(Event event) {
			List<Object> paramValues = new ArrayList<>();
			for (String param : mParams) {
				Object value = event.getParam(param);
				// Exception values are replaced by their localized message, or by their class name
				// when the message is null or empty, so the text never depends on toString.
				if (value instanceof Exception) {
					String message = ((Exception) value).getLocalizedMessage();
					if (message == null || message.length() == 0) {
						message = value.getClass().getName();
					}
					value = message;
				}
				paramValues.add(value);
			}
			// For example, imageNotFound with uri "a.png" gives "Image not found: a.png".
			return MessageFormat.format(mErrorMessage, paramValues.toArray());
		}
	}

	private static final void registerErrorEvent(EventInfo eventInfo) {
		ERROR_EVENTS.add(eventInfo);
	}

	static {
		registerErrorEvent(
				new EventInfo("org.apache.fop.ResourceEventProducer.imageNotFound", "Image not found: {0}", "uri"));

		registerErrorEvent(new EventInfo("org.apache.fop.ResourceEventProducer.imageIOError",
				"Error reading image: {0}\n{1}", "uri", "ioe"));

		registerErrorEvent(new EventInfo("org.apache.fop.ResourceEventProducer.imageError",
				"Error processing image: {0}\n{1}", "uri", "e"));

		registerErrorEvent(new EventInfo("org.apache.fop.ResourceEventProducer.imageWritingError",
				"Error writing image: {0}", "e"));

		registerErrorEvent(new EventInfo("org.apache.fop.svg.SVGEventProducer.svgRenderingError",
				"Error rendering SVG image: {1}\n{0}", "e", "uri"));

		registerErrorEvent(new EventInfo("org.apache.fop.svg.SVGEventProducer.svgNotBuilt",
				"Error building SVG image: {1}\n{0}", "e", "uri"));

		registerErrorEvent(
				new EventInfo("org.apache.fop.svg.SVGEventProducer.error", "Error processing SVG image: {0}\n{1}",
						"message", "e"));
	}

	/**
	 * Prefers the "e" parameter when it is an Exception. Only when "e" is absent does it scan all
	 * parameters and take the first Exception it finds in map iteration order. A non-exception "e"
	 * gives null.
	 */
	protected static Exception findExceptionParameter(Event event) {
		Object exception = event.getParam("e");
		if (exception instanceof Exception) {
			return (Exception) exception;
		}
		if (exception == null) {
			for(Object v : event.getParams().values()) {
				if (v instanceof Exception) {
					return (Exception) v;
				}
			}
		}
		return null;
	}
	
	public void processEvent(Event event) {

		// Warnings and other severities pass through without any check.
		if (EventSeverity.ERROR.equals(event.getSeverity())) {
			for (EventInfo errorEvent : ERROR_EVENTS) {
				// processEvent declares no checked exceptions, so the exception thrown here must
				// be unchecked; it propagates to FOP's event dispatch at the first match.
				errorEvent.checkEvent(event);
			}
		}
	}
}
