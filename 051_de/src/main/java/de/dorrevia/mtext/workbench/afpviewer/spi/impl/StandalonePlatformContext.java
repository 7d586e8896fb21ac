/*
 * Standalone implementation of the platform hooks: it reports itself as standalone and uses the
 * standalone perspective. Each paint context it hands out resolves resources from the directory
 * configured in the plugin preferences, with no default resources. Errors go to this bundle's
 * Eclipse log.
 */
package de.dorrevia.mtext.workbench.afpviewer.spi.impl;

import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.afp.DocumentLoader;
import de.dorrevia.mtext.workbench.afpviewer.perspectives.AFPViewerStandalonePerspecitve;
import de.dorrevia.mtext.workbench.afpviewer.spi.PlatformContext;

import java.io.File;
import java.util.Collections;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class StandalonePlatformContext implements PlatformContext {
	private static final Bundle BUNDLE = FrameworkUtil.getBundle(AFPViewerPlugin.class);
	private static final ILog LOG = Platform.getLog(BUNDLE);

	@Override
	public String getPerspectiveId() {
		return AFPViewerStandalonePerspecitve.class.getName();
	}

	/**
	 * No startup work is needed in standalone mode.
	 */
	public void onBundleStart() {
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public AFPPaintContext getAFPPaintContext() {
		File afpResources = AFPViewerPlugin.getPreferences().getResourcesDirectory().toFile();
	    // Each call builds a new resource context, so the directory is listed again and the
	    // resource cache starts empty; with an empty default map, a resource whose file is missing
	    // resolves to null.
	    StandaloneAFPPaintResourceContext standaloneAFPPaintResourceContext = new StandaloneAFPPaintResourceContext(afpResources, Collections.emptyMap(), DefaultAFPColorManager.INSTANCE, DocumentLoader.DPI, 8);
	    return standaloneAFPPaintResourceContext.getPaintContext();
	}

	@Override
	public void logError(Class clazz, String message, Throwable t) {
		// The caller's class name becomes the status plugin id, which shows where the error was
		// logged.
		LOG.log(new Status(IStatus.ERROR, clazz.getName(), message, t));
	}

	@Override
	public void logError(Class clazz, String message) {
		LOG.log(new Status(IStatus.ERROR, clazz.getName(), message));
	}
}
