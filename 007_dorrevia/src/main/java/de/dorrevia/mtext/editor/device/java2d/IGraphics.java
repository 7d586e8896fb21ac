package de.dorrevia.mtext.editor.device.java2d;

import java.awt.Graphics2D;

/**
 * Graphics interface for java 2D implementation of a Graphics class.
 */
public interface IGraphics
{
	/**
	 * Exposes the underlying Java2D context.
	 */
	Graphics2D getGraphics2D();
}
