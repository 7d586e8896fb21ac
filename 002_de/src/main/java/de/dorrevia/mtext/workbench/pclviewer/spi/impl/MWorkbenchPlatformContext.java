/*
 * Workbench implementation of the platform context. It reports that the viewer is not standalone,
 * returns the viewer perspective id and forwards error logging to the common plugin. It also
 * builds a 300 DPI PCL paint context whose printer fonts come from the image context of a
 * "preview" renderer. If choosing those fonts throws, it logs the error to the viewer plugin log
 * and falls back to the default printer fonts.
 */
package de.dorrevia.mtext.workbench.pclviewer.spi.impl;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLImageFontUtil;
import de.dorrevia.mtext.format.intermediate.MTextIFRenderer;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFonts;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.pclviewer.PCLViewerPlugin;
import de.dorrevia.mtext.workbench.pclviewer.perspectives.PCLViewerPerspective;
import de.dorrevia.mtext.workbench.pclviewer.spi.PlatformContext;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.Policy;

public class MWorkbenchPlatformContext implements PlatformContext {

    /**
     * Used for both the normal paint context and the fallback one.
     */
    private static final int DPI = 300;

    @Override
    public PCLPaintContext getPCLPaintContext() throws Exception {
        CommonPlugin.getInstance();
        final UI ui = UI.getInstance();
        // As the document editor does, the UI reads its resources from the workspace: the formatter
        // configuration of the Configuration project gives the PCL typeface mappings.
        ui.setResourceProviderFactory(null, CommonPlugin::getWorkbenchResourceProvider);
        // Exceptions thrown while getting the renderer, document handler or image context are not
        // caught here and reach the caller. Only the font lookup below has a fallback.
        final MTextIFRenderer renderer = ui.getIFRendererFactory(null).newRenderer("preview");
        final IFDocumentHandler documentHandler = renderer.getDocumentHandler(null);
        final ImageContext imageContext = documentHandler.getContext().getUserAgent().getFactory().getImageContext();

        try {
            return new PCLPaintContext(DPI, PCLImageFontUtil.needPrinterFonts(imageContext));
        } catch (Exception e) {
            // Goes through the private log helper, so this error lands in the viewer plugin log
            // rather than in the common plugin's log.
            log(IStatus.ERROR, e.getMessage(), e);
            return new PCLPaintContext(DPI, PCLPrinterFonts.DEFAULT);
        }

    }

    @Override
    public String getPerspectiveId() {
        // Gives the same value as PCLViewerPerspective.PERSPECTIVE_ID, since both are the class
        // name.
        return PCLViewerPerspective.class.getName();
    }

    @Override
    public boolean isStandalone() {
        return false;
    }

    /**
     * log an error.
     * @param clazz class where log is invoked
     * @param message message text
     * @param throwable exception
     */
    @Override
    public void logError(final Class<?> clazz, final String message, final Throwable throwable) {
        CommonPlugin.logError(clazz.getName(), message, throwable);
    }

    /**
     * log an error.
     * @param clazz class where log is invoked
     * @param message message text
     */
    @Override
    public void logError(final Class<?> clazz, final String message) {
        CommonPlugin.logError(clazz.getName(), message);
    }


    private void log(int severity, String message, Throwable exception) {
        IStatus status = new Status(severity, "de.dorrevia.mtext.workbench.pclviewer", 0, message, exception);
        PCLViewerPlugin plugin = PCLViewerPlugin.getDefault();
        // When the plugin instance is not available, the status is written to the JFace policy log
        // instead, so it is not lost.
        if (plugin != null)
            plugin.getLog().log(status);
        else
            Policy.getLog().log(status);
    }
}
