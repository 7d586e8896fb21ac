/*
 * Root edit part of the responsive layout designer, holding the model provider and model factory
 * passed to its constructor. Its figure is the Viewport from the superclass, with a layout that
 * stretches the contents to the visible client area but never below the minimum size that the
 * current grid model needs. That minimum is recomputed from the root model on every layout pass:
 * fixed column widths and row heights, scaled fragment tracks, and gaps. If the root model is
 * null, the contents simply fill the client area.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutDesignerModelFactory;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;
import de.dorrevia.mtext.workbench.common.parts.PatternHelper;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.ViewportLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class RootPart extends PatternHelper.ScalableRoot
{
	private RootModelProvider mRootModelProvider;

	private ResponsiveLayoutDesignerModelFactory mModelFactory;

	public RootPart(RootModelProvider rootModelProvider, ResponsiveLayoutDesignerModelFactory modelFactory)
	{
		mRootModelProvider = rootModelProvider;
		mModelFactory = modelFactory;
	}

	/**
	 * Returns the typed contents of this EditPart.
	 *
	 * @return the contents
	 */
	public ResponsiveLayoutPart getTypedContents()
	{
		// Throws ClassCastException if the contents part is not a ResponsiveLayoutPart.
		return (ResponsiveLayoutPart) getContents();
	}

	@Override
	protected IFigure createFigure()
	{
		// Relies on the superclass figure being a Viewport; only its layout manager is replaced.
		Viewport viewPort = (Viewport) super.createFigure();
		// Without this layout, the contents would not grow to the minimum grid size, and a small
		// viewport would squeeze the tracks.
		viewPort.setLayoutManager(new ResizableViewPortLayout());
		return viewPort;
	}

	/**
	 * A specialized <code>ViewportLayout</code> that sizes the contents of the Viewport
	 * to its client area, but never smaller than the minimum size needed by the grid.
	 */
	public class ResizableViewPortLayout extends ViewportLayout
	{
		/**
		 * Minimum pixel width given to the smallest fragment column; larger fragments get
		 * proportionally more.
		 */
		private static final int MIN_COLUMN_WIDTH = 50;
		private static final int MIN_ROW_HEIGHT = 50;

		/**
		 * Sizes the contents to the client area of the viewport, enlarged to the
		 * minimum content size of the grid where necessary.
		 *
		 * @see org.eclipse.draw2d.ViewportLayout#layout(org.eclipse.draw2d.IFigure)
		 */
		@Override
		public void layout(IFigure viewPortFigure)
		{
			Viewport viewport = (Viewport) viewPortFigure;
			IFigure contents = viewport.getContents();
			// With no contents figure there is nothing to size, so the pass is skipped.
			if (contents == null)
			{
				return;
			}
			Point p = viewport.getLocation();
			Dimension newSize = viewport.getClientArea().getSize();

			// Each axis is enlarged on its own, so a wide viewport can still need vertical room
			// beyond its height.
			Point minContentSize = computeMinContentSize();
			newSize.setHeight(Math.max(newSize.height(), minContentSize.y()));
			newSize.setWidth(Math.max(newSize.width(), minContentSize.x()));

			// The contents keep the viewport's location as their origin; only their size changes.
			contents.setBounds(new Rectangle(p, newSize));
		}

		/**
		 * Computes the minimum size of the grid: absolute sizes and gaps, plus the
		 * smallest fragment scaled to the minimum column width / row height.
		 */
		private Point computeMinContentSize()
		{
			ResponsiveLayoutModel responsiveLayoutModel = mRootModelProvider.getRoot();

			if (responsiveLayoutModel != null)
			{
				// column width
				List<GridColumn> gridColumns = (List<GridColumn>) responsiveLayoutModel.get(ResponsiveLayoutProperties.GRID_COLUMNS);
				PixelValue columnGap = (PixelValue) responsiveLayoutModel.get(ResponsiveLayoutProperties.COLUMN_GAP);

				double width = 0;
				double fragmentCount = 0;
				// Starts at Double.MAX_VALUE so any real fragment replaces it; with no auto or
				// fragment columns, fragmentCount stays 0 and the scaled term below adds 0.
				double minFragment = Double.MAX_VALUE;
				for (GridColumn gridColumn : gridColumns)
				{
					if (gridColumn.hasAbsoluteResponsiveValue())
					{
						width += gridColumn.getResponsiveValue().getValue();
					}
					else if (gridColumn.hasAutoResponsiveValue())
					{
						// An auto column counts as a 1-fragment track, both in the total and in
						// the smallest-fragment check.
						fragmentCount += 1;
						if (minFragment > 1)
							minFragment = 1;
					}
					else if (gridColumn.hasFragmentResponsiveValue())
					{
						double fragment = gridColumn.getResponsiveValue().getValue();
						fragmentCount += fragment;
						if (minFragment > fragment)
							minFragment = fragment;
					}
				}

				// Scales so the smallest fragment gets MIN_COLUMN_WIDTH: columns 100px, 2fr, 1fr
				// and auto give 100 + (4 / 1) * 50 = 300.
				width += (fragmentCount / minFragment) * MIN_COLUMN_WIDTH;

				// Gaps sit between columns, so n columns add n - 1 gaps; with a 10px gap, the four
				// columns above reach 330.
				if (columnGap != null && columnGap.getValue() != 0)
					width += columnGap.getValue() * (gridColumns.size() - 1);


				// row height
				List<GridRow> gridRows = (List<GridRow>) responsiveLayoutModel.get(ResponsiveLayoutProperties.GRID_ROWS);
				PixelValue rowGap = (PixelValue) responsiveLayoutModel.get(ResponsiveLayoutProperties.ROW_GAP);

				double height = 0;
				double fragmentCount1 = 0;
				double minFragment1 = Double.MAX_VALUE;
				for (GridRow gridRow : gridRows)
				{
					if (gridRow.hasAbsoluteResponsiveValue())
					{
						height += gridRow.getResponsiveValue().getValue();
					}
					else if (gridRow.hasAutoResponsiveValue())
					{
						fragmentCount1 += 1;
						if (minFragment1 > 1)
							minFragment1 = 1;
					}
					else if (gridRow.hasFragmentResponsiveValue())
					{
						double fragment = gridRow.getResponsiveValue().getValue();
						fragmentCount1 += fragment;
						if (minFragment1 > fragment)
							minFragment1 = fragment;
					}
				}

				// Same scaling as for columns, with the smallest row fragment mapped to
				// MIN_ROW_HEIGHT.
				height += (fragmentCount1 / minFragment1) * MIN_ROW_HEIGHT;

				if (rowGap != null && rowGap.getValue() != 0)
					height += rowGap.getValue() * (gridRows.size() - 1);

				// Casting to int truncates any fractional pixels from fractional fragments.
				return new Point((int) width, (int) height);
			}

			// With no root model, the minimum is zero, so layout uses only the client area.
			return new Point(0, 0);
		}

	}

	public RootModelProvider getModelProvider()
	{
		return mRootModelProvider;
	}

	public ResponsiveLayoutDesignerModelFactory getModelFactory()
	{
		return mModelFactory;
	}
}
