/*
 * Scroll listener that also reports page and line step sizes per orientation.
 */
package de.dorrevia.mtext.editor.view;

public interface ScrollBarTarget extends ScrollBarListener {
	public int getPageSize(Scrollbar.Orientation direction);
	public  int getLineSize(Scrollbar.Orientation direction);
}
