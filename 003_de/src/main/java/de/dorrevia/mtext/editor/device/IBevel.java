package de.dorrevia.mtext.editor.device;

/**
 * A bevel is an invisible container which can be positioned and defines the
 * layout of its child components.
 */
public interface IBevel extends IPanel
{
}
