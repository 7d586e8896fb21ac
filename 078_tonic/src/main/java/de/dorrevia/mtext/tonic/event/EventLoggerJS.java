/*
 * Forwards event log entries from the GWT client to a JavaScript logger object on the host page
 * window. The three-argument logEvent adds the module name and the current time in milliseconds
 * and passes them to the inherited logEvent. performLog hands the values to the page through JSNI
 * and, when mGwtLogEnabled is set, also writes the formatted line to GWT.log.
 */
package de.dorrevia.mtext.tonic.event;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.logger.AbstractEventLogger;

public class EventLoggerJS extends AbstractEventLogger {
    private boolean mGwtLogEnabled = false;

    public EventLoggerJS() {
        super(false);
    }

    public void logEvent(String subSystem, String evtGroup, String type) {
        logEvent(GWT.getModuleName(), subSystem, evtGroup, Duration.currentTimeMillis(), type);
    }

    /**
     * Needs a loggerForLogEvent object with a logEventString function on the page window.
     */
    private native static void logEventJSNI(String module, String subSystem, String evtGroup, double time, String type) /*-{
		$wnd.loggerForLogEvent.logEventString(module, subSystem, evtGroup, time, type);
    }-*/;

    protected void performLog(String module, String subSystem, String evtGroup, double time, String type) {
        logEventJSNI(module, subSystem, evtGroup, time, type);
        if (mGwtLogEnabled) {
            additionalGwtLog(module, subSystem, evtGroup, time, type);
        }
    }

    private void additionalGwtLog(String module, String subSystem, String evtGroup, double time, String type) {
        String logLine = getLogString(module, subSystem, evtGroup, time, type);
        GWT.log(logLine);
    }
}
