/*
 * Gives a shape get and set access to its line attributes.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.graf.LineAttributes;

public interface IGrfShapeSyntaxElement
{
    public LineAttributes getLineAttributes();
    public void setLineAttributes(LineAttributes lineAttributes);
}
