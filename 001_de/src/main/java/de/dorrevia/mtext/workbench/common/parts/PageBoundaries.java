/*
 * Supplies the page rectangle, in model units, that PrecisionGridLayer clips its grid to.
 */
package de.dorrevia.mtext.workbench.common.parts;

import org.eclipse.draw2d.geometry.Rectangle;

public interface PageBoundaries
{
   Rectangle getPageBoundariesDraw2D();
}
