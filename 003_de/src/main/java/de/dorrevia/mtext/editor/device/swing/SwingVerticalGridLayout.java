/*
 * Lays out a container's children in a grid filled column by column, with extra space above and
 * below the rows. getGrid works out the row and column counts that layoutContainer uses to place
 * each child, and the size methods add the two gaps to GridLayout's own sizes.
 */
package de.dorrevia.mtext.editor.device.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * A grid layout that fills the cells column by column (top to bottom, then left to right), with
 * extra gaps above the first and below the last row. The gaps may be negative to pull the rows
 * together.
 */
class SwingVerticalGridLayout extends GridLayout
{
	private static final long serialVersionUID = 1L;

	private final int mTopGap;
	private final int mBottomGap;

	SwingVerticalGridLayout(int rows, int cols, int hgap, int vgap, int topGap, int bottomGap)
	{
		super(rows, cols, hgap, vgap);
		mTopGap = topGap;
		mBottomGap = bottomGap;
	}

	private int[] getGrid(Container parent)
	{
		int count = parent.getComponentCount();
		int rows = getRows();
		int cols = getColumns();
		// A positive row count wins and the columns follow from it: 5 children in 2 rows need 3
		// columns. Otherwise the rows follow from the fixed column count.
		if (rows > 0)
			cols = (count + rows - 1) / rows;
		else
			rows = (count + cols - 1) / cols;
		return new int[] { Math.max(rows, 1), Math.max(cols, 1) };
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		Dimension d = super.preferredLayoutSize(parent);
		return new Dimension(d.width, d.height + mTopGap + mBottomGap);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		Dimension d = super.minimumLayoutSize(parent);
		return new Dimension(d.width, d.height + mTopGap + mBottomGap);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			int count = parent.getComponentCount();
			if (count == 0)
				return;
			int[] grid = getGrid(parent);
			int rows = grid[0];
			int cols = grid[1];
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			// The top and bottom gaps come out of the height the rows share, so negative gaps make
			// each cell taller.
			int height = parent.getHeight() - insets.top - insets.bottom - mTopGap - mBottomGap;
			int cellWidth = (width - (cols - 1) * getHgap()) / cols;
			int cellHeight = (height - (rows - 1) * getVgap()) / rows;
			for (int i = 0; i < count; i++)
			{
				// Indexes run down a column first: with 2 rows, child 3 lands in column 1, row 1.
				int col = i / rows;
				int row = i % rows;
				Component c = parent.getComponent(i);
				c.setBounds(insets.left + col * (cellWidth + getHgap()),
						insets.top + mTopGap + row * (cellHeight + getVgap()), cellWidth, cellHeight);
			}
		}
	}
}
