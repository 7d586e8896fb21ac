/*
 * A sorter whose integer sort direction can be set and read back.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

public interface IDirectionalSorter {
	public void setDirection(final int direction);

	public int getDirection();
}
