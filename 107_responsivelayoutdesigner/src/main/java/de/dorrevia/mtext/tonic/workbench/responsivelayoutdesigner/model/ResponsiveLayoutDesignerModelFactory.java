/*
 * Converts between the responsive layout DOM and the editable designer model, in both directions.
 * createModel copies the grid settings into a ResponsiveLayoutModel and resolves the layout's
 * regions into name-keyed start and end coordinates. It wraps each region in a
 * ResponsiveRegionModel that shares the layout model's root. createDOM rebuilds a ResponsiveLayout
 * from such a model and turns the region rectangles back into one row of region cells per grid
 * row. The listener passed to the constructor is attached to every model that createModel and
 * createNewRegionModel produce.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model;

import de.dorrevia.mtext.tonic.responsive.Grid;
import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.RegionCell;
import de.dorrevia.mtext.tonic.responsive.RegionRow;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveRegion;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveLayoutResolver;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveRegionInfo;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;

public class ResponsiveLayoutDesignerModelFactory {
	private ModelListener mModelListener;

	public ResponsiveLayoutDesignerModelFactory(ModelListener listener) {
		mModelListener = listener;
	}

	public ResponsiveLayoutModel createModel(ResponsiveLayout dom) {
		ResponsiveLayoutModel result = new ResponsiveLayoutModel();
		// The listener is attached only after this copy and the REGIONS set, so it is not
		// registered while those set calls run.
		ResponsiveLayoutProperties.copyProperties(dom, result);

		Map<String, ResponsiveRegionInfo> responsiveRegionsInfos = ResponsiveLayoutResolver
				.resolveResponsiveRegions(dom);
		List<ResponsiveRegionModel> regionModels = new ArrayList<>();
		// Region models are created in the key iteration order of the resolver's map.
		for (String regionName : responsiveRegionsInfos.keySet()) {
			ResponsiveRegionInfo responsiveRegionInfo = responsiveRegionsInfos.get(regionName);
			ResponsiveRegionModel regionModel = new ResponsiveRegionModel();
			// Each region shares the root of the new layout model, so region and layout belong to
			// the same tree.
			regionModel.setRoot(result.getRoot());
			ResponsiveRegionProperties.copyProperties(regionName, responsiveRegionInfo.getStartingCoordinate(),
					responsiveRegionInfo.getEndingCoordinate(), regionModel);
			regionModel.addListener(mModelListener);
			regionModels.add(regionModel);
		}
		result.set(ResponsiveLayoutProperties.REGIONS, regionModels);
		result.addListener(mModelListener);

		return result;
	}

	/**
	 * Creates an empty region model with the given root and the shared listener; the caller must
	 * set its name and coordinates.
	 */
	public ResponsiveRegionModel createNewRegionModel(BasicModel root) {
		ResponsiveRegionModel responsiveRegionModel = new ResponsiveRegionModel();
		responsiveRegionModel.setRoot(root);
		responsiveRegionModel.addListener(mModelListener);
		return responsiveRegionModel;
	}

	public ResponsiveLayout createDOM(ResponsiveLayoutModel model) {
		final ResponsiveLayout.Builder responsiveLayoutBuilder = ResponsiveLayout.builder();

		final PixelValue minMediaWidth = model.get(ResponsiveLayoutProperties.MIN_MEDIA_WIDTH);
		// With no minimum media width, the layout is built without a media query.
		if (minMediaWidth != null) {
			responsiveLayoutBuilder
					.setMediaQuery(MediaQuery.builder().setMinMediaWidth(minMediaWidth).build());
		}

		final Grid.Builder gridBuilder = Grid.builder();

		List<GridColumn> gridColumns = model.get(ResponsiveLayoutProperties.GRID_COLUMNS);
		// GRID_COLUMNS and GRID_ROWS must be set; a null list causes a NullPointerException in
		// these loops.
		for (GridColumn gridColumn : gridColumns) {
			gridBuilder.addGridColumn(gridColumn);
		}
		List<GridRow> gridRows = model.get(ResponsiveLayoutProperties.GRID_ROWS);
		for (GridRow gridRow : gridRows) {
			gridBuilder.addGridRow(gridRow);
		}
		gridBuilder.setColumnGap(model.get(ResponsiveLayoutProperties.COLUMN_GAP));
		gridBuilder.setRowGap(model.get(ResponsiveLayoutProperties.ROW_GAP));

		List<ResponsiveRegionModel> regions = model.get(ResponsiveLayoutProperties.REGIONS);
		for (int i = 0; i < gridRows.size(); i++) {
			// Each grid row yields one array with one cell per grid column.
			RegionCell[] regionCells = new RegionCell[gridColumns.size()];
			// Each column is decided on its own, so the descending order of j does not change the
			// result.
			for (int j = gridColumns.size() - 1; j >= 0; j--) {
				for (ResponsiveRegionModel responsiveRegionModel : regions) {
					Point startPoint = responsiveRegionModel.get(ResponsiveRegionProperties.STARTING_COORDINATE);
					Point endPoint = responsiveRegionModel.get(ResponsiveRegionProperties.ENDING_COORDINATE);
					// A region covers cell (i, j) when i lies between its start and end x values
					// and j lies between its start and end y values. x holds the row index and y
					// the column index. For example, a region from (0,1) to (1,2) in a two-row,
					// three-column grid gives the cells [empty, R, R] in both rows.
					if (startPoint.x <= i && startPoint.y <= j && endPoint.x >= i && endPoint.y >= j) {
						RegionCell.Builder regionCellBuilder = RegionCell.builder();
						ResponsiveRegion.Builder regionBuilder = ResponsiveRegion.builder();
						regionBuilder.setName(
								responsiveRegionModel.get(ResponsiveRegionProperties.NAME));
						regionCellBuilder.setRegion(regionBuilder.build());
						// If several regions cover the same cell, the one that comes last in the
						// list overwrites the others.
						regionCells[j] = regionCellBuilder.build();
					}
				}
				// A cell covered by no region becomes an empty RegionCell, so no array slot is
				// left null.
				if (regionCells[j] == null) {
					regionCells[j] = RegionCell.builder().build();
				}
			}
			RegionRow.Builder regionRowBuilder = RegionRow.builder();
			for (RegionCell regionCell : regionCells) {
				regionRowBuilder.addCell(regionCell);
			}

			gridBuilder.addGridRegion(regionRowBuilder.build());
		}

		return responsiveLayoutBuilder.setGrid(gridBuilder.build()).build();
	}

}
