/*
 * Draws images into PostScript in one of three ways: by a remapped alias from the document
 * handler, by a form already registered for the URI, or by the inherited FOP path. The alias is
 * checked first, then the form.
 */
package de.dorrevia.mtext.fop.render.ps;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.ps.PSImageForm;
import org.apache.fop.render.ps.PSRenderingUtil;
import org.apache.xmlgraphics.ps.PSGenerator;

public class PSPainter extends org.apache.fop.render.ps.PSPainter
{

    private PSDocumentHandler mDocumentHandler;

    public PSPainter(PSDocumentHandler documentHandler)
    {
        super(documentHandler);
        mDocumentHandler = documentHandler;
    }

    @Override
    public void drawImage(String uri, Rectangle rect) throws IFException
    {
        // A non-null alias means the image is emitted as a named call instead of being loaded and
        // embedded.
        String alias = mDocumentHandler.checkImageRemapping(uri);
        if (alias == null)
        {
            if (mDocumentHandler.hasFormForImage(uri))
            {
                PSImageForm form = mDocumentHandler.getFormForImage(uri, null, null);
                try
                {
                    // Any open text object is closed first so the image operators are not written
                    // inside a text block.
                    endTextObject();
                    PSRenderingUtil.drawForm(form, rect, getGenerator());
                }
                catch (IOException ioe)
                {
                    throw new IFException("I/O error in drawImage()", ioe);
                }
            }
            else
            {
                super.drawImage(uri, rect);
            }
        }
        else
        {
            try
            {
                endTextObject();
                PSGenerator generator = getGenerator();
                generator.saveGraphicsState();
                // Intermediate-format coordinates are in millipoints, so a left edge of 72000
                // becomes 72 points.
                Rectangle2D targetRect = new Rectangle2D.Double(rect.getMinX() / 1000d, rect
                    .getMinY() / 1000d, rect.getWidth() / 1000d, rect.getHeight() / 1000d);
                generator.writeln(generator.formatDouble(targetRect.getX()) + " " + generator.formatDouble(targetRect.getY()) + " translate");
                // The alias is passed as a PostScript string to GetTiff after the origin has been
                // moved, and the save and restore around it keep that translation from leaking
                // into later drawing.
                generator.writeln("(" + alias + ") GetTiff");
                generator.restoreGraphicsState();
            }
            catch (IOException ioe)
            {
                throw new IFException("I/O error in drawImage()", ioe);
            }
        }
    }

}
