/*
 * Supplies the AFP viewer's platform hooks when it runs inside the workbench. It builds a paint
 * context from the editor's "preview" FOP setup, names the viewer perspective, reports
 * non-standalone mode and forwards errors to the common plugin's log.
 */
package de.dorrevia.mtext.workbench.afpviewer.spi.impl;

import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.extensions.afp.afpbox.resources.MTextAFPImageSharedResourceContext;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.workbench.afpviewer.afp.DocumentLoader;
import de.dorrevia.mtext.workbench.afpviewer.perspectives.AFPViewerPerspective;
import de.dorrevia.mtext.workbench.afpviewer.spi.PlatformContext;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;

public class MWorkbenchPlatformContext implements PlatformContext
{
	public MWorkbenchPlatformContext()
	{
		super();
	}
	@Override
	public AFPPaintContext getAFPPaintContext() throws Exception
	{
		// The same reference DPI goes to the shared resource context and to the paint context, so
		// both work at one resolution.
		double referenceDPI = DocumentLoader.DPI;

		AFPColorManager colorManager = DefaultAFPColorManager.INSTANCE;

		CommonPlugin.getInstance();

		UI editorImpl = UI.getInstance();
		FOPFactoryHolder fopFactoryHolder = editorImpl.getFormatterFactory();

		// The "preview" key is also passed to makeAFPResourceMappers, so the factory and the
		// mappers use one configuration.
		FopFactory fopFactory = fopFactoryHolder.getFopFactory("preview");
		FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
		List<AFPResourceMapper> afpResourceMapper = fopFactoryHolder.makeAFPResourceMappers("preview",
				foUserAgent);

		MTextAFPImageSharedResourceContext sharedResourceContext = new MTextAFPImageSharedResourceContext(
				afpResourceMapper, colorManager, referenceDPI,
				-2147483640);
		// The same colour manager, DPI and constant are passed here as to the shared resource
		// context.
		AFPPaintContext context = new AFPPaintContext(sharedResourceContext, colorManager, referenceDPI,
				-2147483640);

		// Puts the FOP factory's image context into the paint context's custom variables under
		// this key.
		context.mCustomVariables.put("AFPIMAGE_IMAGE_CONTEXT", fopFactory.getImageContext());

		return context;
	}

	@Override
	public void onBundleStart()
	{
	}

	@Override
	public String getPerspectiveId()
	{
		// The perspective id is the perspective class's fully qualified name.
		return AFPViewerPerspective.class.getName();
	}

	@Override
	public boolean isStandalone()
	{
		return false;
	}

	@Override
	public void logError(Class clazz, String message, Throwable t)
	{
		// Errors are logged under the caller's class name.
		CommonPlugin.logError(clazz.getName(), message, t);
	}

	@Override
	public void logError(Class clazz, String message)
	{
		CommonPlugin.logError(clazz.getName(), message);
	}

}
