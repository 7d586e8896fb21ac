/*
 * Designer tree object for inline images that reports the element's generated id and the inline
 * image style, and opts out of extraction to a model.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

/**
 * AbstractObject class for <code>InlineImage</code> elements.
 *
 */
public class InlineImageObject extends AbstractImageObject<InlineImage>
{
    public InlineImageObject(InlineImage element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    public Long getGeneratedId()
    {
        // The id comes straight from the InlineImage element rather than from the inherited
        // implementation.
        return mElement.getGeneratedId();
    }

    @Override
    public Class<? extends Style> getStyleClass()
    {
        return InlineImageStyle.class;
    }

    @Override
    public boolean canExtractToModel()
    {
        return false;
    }
}
