/*
 * Turns FOP error events about images and SVG into exceptions so that document processing stops.
 * At class load a static table is built, with one EventInfo per entry pairing a FOP event ID with
 * a message pattern and the event parameter names that fill its placeholders. processEvent checks
 * every error-severity event against that table. A matching entry throws a
 * DocumentHandlerProcessingException with the formatted message and, when one is found, the
 * event's exception as cause. Events of other severities, and unmatched IDs, are ignored.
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

public class DocumentHandlerEventListener implements EventListener {

    private static final List<EventInfo> ERROR_EVENTS = new ArrayList<EventInfo>();

    private static final class EventInfo {

        private final String mEventID;

        private final String mErrorMessage;

        private final List<String> mParams;

        EventInfo(String eventID, String errorMessage, String... params) {
            mEventID = eventID;
            mErrorMessage = errorMessage;
            // Keeps mParams non-null so formatErrorMessage can loop over it even when an explicit
            // null is passed for the varargs array.
            mParams = params == null ? Collections.<String>emptyList() : Arrays.asList(params);
        }

        public void  checkEvent(Event event) throws DocumentHandlerProcessingException {
            if (event.getEventID().equals(mEventID)) {
                Exception exception = findExceptionParameter(event);
                if (exception != null) {
                    throw new DocumentHandlerProcessingException(formatErrorMessage(event), exception);
                }
                else {
                    throw new DocumentHandlerProcessingException(formatErrorMessage(event));
                }
            }
        }

        /**
         * Builds the arguments in mParams order, so {0} gets the first listed parameter; an
         * exception value is replaced by its localized message, or by its class name if that
         * message is null or empty.
         */
        private String formatErrorMessage(Event event) {
            List<Object> paramValues = new ArrayList<Object>();
            for (String param: mParams) {
                Object value = event.getParam(param);
                if (value instanceof Exception) {
                    String message = ((Exception)value).getLocalizedMessage();
                    if ((message == null) || (message.length() == 0)) {
                        message = value.getClass().getName();
                    }
                    value = message;
                }
                paramValues.add(value);
            }
            return MessageFormat.format(mErrorMessage, paramValues.toArray());
        }
    }
    
    static {
        registerErrorEvent(new EventInfo("org.apache.fop.ResourceEventProducer.imageNotFound", "Image not found: {0}", "uri"));
        registerErrorEvent(new EventInfo("org.apache.fop.ResourceEventProducer.imageIOError", "Error reading image: {0}\n{1}", "uri", "ioe"));
        registerErrorEvent(new EventInfo("org.apache.fop.ResourceEventProducer.imageError", "Error processing image: {0}\n{1}", "uri", "e"));
        registerErrorEvent(new EventInfo("org.apache.fop.ResourceEventProducer.imageWritingError", "Error writing image: {0}", "e"));
        
        // Parameters are listed as e, uri, so {1} is the URI and {0} the exception text; the
        // message therefore shows the URI first, then the error.
        registerErrorEvent(new EventInfo("org.apache.fop.svg.SVGEventProducer.svgRenderingError", "Error rendering SVG image: {1}\n{0}", "e", "uri"));
        registerErrorEvent(new EventInfo("org.apache.fop.svg.SVGEventProducer.svgNotBuilt", "Error building SVG image: {1}\n{0}", "e", "uri"));
        registerErrorEvent(new EventInfo("org.apache.fop.svg.SVGEventProducer.error", "Error processing SVG image: {0}\n{1}", "message", "e"));
    }
    
    private static final void registerErrorEvent(EventInfo eventInfo) {
        ERROR_EVENTS.add(eventInfo);
    }

    /**
     * Prefers the parameter named "e". All parameters are scanned for the first Exception only
     * when "e" is absent, so an "e" holding a non-exception gives null.
     */
    protected static Exception findExceptionParameter(Event event) {
        Object exception = event.getParam("e");
        if (exception instanceof Exception) {
            return (Exception) exception;
        }
        if (exception == null) {
            for (Object v: event.getParams().values()) {
                if (v instanceof Exception) {
                    return (Exception) v;
                }
            }
        }
        return null;
    }

    public void processEvent(Event event) {
        // The first matching entry throws out of this loop, so later entries are not examined for
        // that event.
        if (EventSeverity.ERROR.equals(event.getSeverity())) {
            for (EventInfo errorEvent: ERROR_EVENTS) {
                errorEvent.checkEvent(event);
            }
        }
    }
}
