package de.dorrevia.mtext.unpaintable;

import java.awt.Graphics2D;

/**
 * Something that paints itself to a Graphics2D, possibly more than once: to evaluate what is
 * unpaintable, to build workaround images and to render.
 */
public interface UnpaintableSource
{
	void paint(Graphics2D g2d);
}
