/*
 * Adds fill attributes and a border-drawing flag to a shape's line attributes.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.graf.FillAttributes;

public interface IGrfFilledShapeSyntaxElement extends IGrfShapeSyntaxElement
{
    public FillAttributes getFillAttributes();
    public void setFillAttributes(FillAttributes fillAttributes);
    public boolean isDrawBorder();
    public void setDrawBorder(boolean drawBorder);
}
