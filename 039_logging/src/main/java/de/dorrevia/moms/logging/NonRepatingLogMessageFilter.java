/*
 * Throttles repeated messages so each message id is logged at most once per maxAgeMs window,
 * tracking last log times under the object's lock.
 */
package de.dorrevia.moms.logging;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;

import java.util.HashMap;
import java.util.Map;

public class NonRepatingLogMessageFilter {
	
	private Map<Integer, Long> lastEjbTimeoutLogMessages = new HashMap<Integer, Long>();
	private long maxAgeMs;
	
	public NonRepatingLogMessageFilter(long maxAgeMs) {
		this.maxAgeMs = maxAgeMs; 
	}
	
	public synchronized void filterLogMessage(Integer messageId, Log logger, Level level, String msg) {
		if (!doLog(messageId)) {
			return;
		}
		logger.log(level, msg);		
		lastEjbTimeoutLogMessages.put(messageId, System.currentTimeMillis());
	}
	
	private boolean doLog(Integer messageId) {
		Long lastLogTime = lastEjbTimeoutLogMessages.get(messageId);
		// With maxAgeMs 60000 and a last log at 1000, the message passes again only once
		// currentTimeMillis exceeds 61000.
		return (lastLogTime == null || lastLogTime < System.currentTimeMillis() - maxAgeMs);
	}

}
