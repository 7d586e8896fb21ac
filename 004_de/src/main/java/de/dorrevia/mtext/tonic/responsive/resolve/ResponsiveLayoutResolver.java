package de.dorrevia.mtext.tonic.responsive.resolve;

import de.dorrevia.mtext.tonic.responsive.Grid;
import de.dorrevia.mtext.tonic.responsive.RegionCell;
import de.dorrevia.mtext.tonic.responsive.RegionRow;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the responsive regions of a layout in its grid: each region takes the rectangle from the
 * first to the last cell that names it.
 */
public class ResponsiveLayoutResolver {

	private ResponsiveLayoutResolver() {
	}

	/**
	 * @return the regions by name, in the order in which they first appear in the grid (row by
	 *         row, cell by cell); empty if the layout has no grid.
	 */
	public static Map<String, ResponsiveRegionInfo> resolveResponsiveRegions(ResponsiveLayout responsiveLayout) {
		Map<String, ResponsiveRegionInfo> result = new LinkedHashMap<>();
		Grid grid = responsiveLayout.getGrid();
		if (grid == null) {
			return result;
		}
		List<RegionRow> rows = grid.getGridRegions();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			List<RegionCell> cells = rows.get(rowIndex).getCells();
			for (int columnIndex = 0; columnIndex < cells.size(); columnIndex++) {
				RegionCell cell = cells.get(columnIndex);
				// A cell without a region is a filler cell.
				if (cell == null || cell.getRegion() == null || cell.getRegion().getName() == null) {
					continue;
				}
				String name = cell.getRegion().getName();
				ResponsiveRegionInfo info = result.get(name);
				if (info == null) {
					RegionCoordinate coordinate = new RegionCoordinate(rowIndex, columnIndex);
					result.put(name, new ResponsiveRegionInfo(name, coordinate, coordinate));
				} else {
					info.include(rowIndex, columnIndex);
				}
			}
		}
		return result;
	}

}
