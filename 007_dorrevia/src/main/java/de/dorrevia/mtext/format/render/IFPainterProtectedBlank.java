package de.dorrevia.mtext.format.render;

import org.apache.fop.render.intermediate.IFPainter;

/**
 * A painter capable of handling protected blank characters
 */
public interface IFPainterProtectedBlank extends IFPainter {
}
