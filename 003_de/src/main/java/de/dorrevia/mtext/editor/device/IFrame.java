/*
 * Exposes an underlying java.awt.Frame to callers.
 */
package de.dorrevia.mtext.editor.device;

import java.awt.Frame;

public interface IFrame
{
    Frame getFrame();
}
