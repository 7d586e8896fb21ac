package de.dorrevia.mtext.format.render;

/**
 * A painter capable of handling protected tabs
 */
public interface IFPainterProtectedTab {
}
