/*
 * Resource loader that also accepts trace messages through traceLog.
 */
package de.dorrevia.mtext.tonic.resource.loader;

public interface TracingResourceLoader extends ResourceLoader {
	void traceLog(String message);
}
