/*
 * Extends the visitor adapter so that, when the superclass lets traversal continue into an image,
 * any inline image data whose value is a content element is also handed to contentElementStart and
 * contentElementEnd with this visitor.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Map;

/**
 * Abstract base class for visitors that iterate across the DOM of a document.
 *
 */
abstract class AbstractDOMNodeVisitor extends DOMVisitorAdapter
{
    public AbstractDOMNodeVisitor(boolean visitPartInstances, PartInstancePath currentInstancePath)
    {
        super(visitPartInstances, currentInstancePath);
    }

    @Override
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
    {
        // The superclass decides first; only a CONTINUE result leads into the inline content.
        DOMVisitorResult result = super.visitImageStart(element, userData);
        if (result == DOMVisitorResult.CONTINUE)
        {
            if (element.getInlineImageData() != null)
            {
                ForeignNamespaceObject inline = element.getInlineImageData();
                if (inline.getValue() instanceof ContentElement)
                {
                    try
                    {
                        // The end call sits in finally so it runs even when the start call throws,
                        // and it receives the image's own result.
                        contentElementStart(this, (ContentElement) inline.getValue(), userData);
                    } finally
                    {
                        contentElementEnd(this, (ContentElement) inline.getValue(), result);
                    }
                }
            }
        }
        // The superclass result is returned unchanged, whether or not inline content was visited.
        return result;
    }
}
