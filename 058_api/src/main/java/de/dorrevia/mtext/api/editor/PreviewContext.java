package de.dorrevia.mtext.api.editor;

/**
 * The context of the MTeXT editor preview functionality.
 *
 */
public interface PreviewContext extends UIWindowContext {
}
