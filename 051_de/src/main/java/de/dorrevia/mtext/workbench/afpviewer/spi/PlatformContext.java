/*
 * Abstracts what the viewer needs from its host platform, so an implementation can supply
 * perspective, paint context, startup hook and error logging.
 */
package de.dorrevia.mtext.workbench.afpviewer.spi;

import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

public interface PlatformContext {
	
	String getPerspectiveId();

	boolean isStandalone();
	
	void onBundleStart();
	
	AFPPaintContext getAFPPaintContext() throws Exception;
	
	void logError(Class clazz, String message, Throwable t);
	
	void logError(Class clazz, String msg);
	
}
