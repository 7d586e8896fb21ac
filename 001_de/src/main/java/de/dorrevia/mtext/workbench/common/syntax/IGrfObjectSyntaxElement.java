/*
 * Lets a graphic object report its bounding rectangle.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Rectangle;

public interface IGrfObjectSyntaxElement
{
    public Rectangle getBounds();
}
