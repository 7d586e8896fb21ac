/*
 * Paints single pages of a PCL document into AWT images and hands them back as SWT image data. The
 * constructor opens the viewer input once and keeps a random-access page painter over it, using
 * the paint context from the plugin's platform context. renderPCLToSWT can then be called
 * repeatedly for any page, and close releases the painter.
 */
package de.dorrevia.mtext.workbench.pclviewer.pcl;

import de.dorrevia.mtext.pclbox.paint.PCLRandomAccessPagePainter;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.painters.G2DPCLBoxPainter;
import de.dorrevia.mtext.workbench.pclviewer.PCLViewerPlugin;
import de.dorrevia.mtext.workbench.pclviewer.pcl.input.PCLViewerInput;
import de.dorrevia.mtext.workbench.pclviewer.swt.ViewerUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;

public class PageRenderer implements Closeable {
    private PCLRandomAccessPagePainter mPCLRandomAccessPagePainter;
    private BufferedImage mBufferedImage;


    public PageRenderer(PCLViewerInput pclViewerInput) throws Exception {
        PCLPaintContext pclPaintContext = PCLViewerPlugin.getPlatformContext().getPCLPaintContext();

        InputStream contents = pclViewerInput.getContents();
        try {
            mPCLRandomAccessPagePainter = new PCLRandomAccessPagePainter(contents, pclPaintContext);
        } catch (Exception e) {
            contents.close();
            throw e;
        }
    }


    @Override
    public void close() throws IOException {
        mPCLRandomAccessPagePainter.close();
    }

    public ImageData renderPCLToSWT(Page page, Rectangle area, AffineTransform pageTransform) throws IOException, InterruptedException {
        // A new image sized to the target area is made on each call, and the page is drawn into it
        // through pageTransform.
        mBufferedImage = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = mBufferedImage.createGraphics();
        prepareG2D(g2d);

        G2DPCLBoxPainter g2pclBoxPainter = new G2DPCLBoxPainter(g2d, pageTransform);
        // Page numbers are shifted down by one for the painter's index, so page 1 is requested as
        // index 0.
        mPCLRandomAccessPagePainter.paintPage(page.mNumber - 1, g2pclBoxPainter);
        return ViewerUtils.convertImageToSWT(mBufferedImage);
    }

    private void prepareG2D(Graphics2D g2d) {
        // Fill with white first, because a new TYPE_INT_RGB image starts out black.
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, mBufferedImage.getWidth(), mBufferedImage.getHeight());
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }
}
