/*
 * Type over IControl that declares no members of its own.
 */
package de.dorrevia.mtext.editor.device;

public interface IScrollable extends IControl
{
}
