/*
 * Receives a scrollbar's request to move to an offset along one orientation.
 */
package de.dorrevia.mtext.editor.view;

public interface ScrollBarListener {
	public void moveTo(Scrollbar.Orientation direction, int offset);
}
