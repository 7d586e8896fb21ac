/*
 * Writes the CSS for one element's responsive grid layout: an optional media-query at-rule, a grid
 * rule on the element id, one grid-area rule per placed region, and display:none rules for listed
 * regions left out of the grid. Region names gathered while building grid-template-areas are
 * shared between the grid step and the region steps. As a result, per-region rules are written
 * only when the grid places at least one named region.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.CssFiller;
import de.dorrevia.mtext.tonic.responsive.Grid;
import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.RegionCell;
import de.dorrevia.mtext.tonic.responsive.RegionRow;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveRegion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts a {@link ResponsiveLayout} into CSS.
 *
 *
 */
public class ResponsiveLayoutFiller {

	/**
	 * Converts responsive layout configuration into CSS.
	 *
	 * @param cssBuilder the builder to add the CSS to
	 * @param responsiveLayout the responsive layout to add
	 * @param id the Id of the element
	 * @param allRegionNames the names of all regions; those not placed in the grid are hidden
	 * @param maxWidth the maximum width of the flow
	 */
	public void fill(final CssGroupBuilder cssBuilder, final ResponsiveLayout responsiveLayout,
			final String id, final List<String> allRegionNames,
			final PixelValue maxWidth) {

		MediaQuery mediaQuery = responsiveLayout.getMediaQuery();
		String standardMediaQuery = CssFiller.getMediaQueryRule(maxWidth, mediaQuery);
		// When the media-query rule is empty, every rule below goes straight into cssBuilder and
		// applies unconditionally; otherwise every rule below is nested inside the at-rule.
		CssGroupBuilder groupBuilder = cssBuilder;
		if (!standardMediaQuery.isEmpty()) {
			groupBuilder = cssBuilder.startAtRule(standardMediaQuery);
		}

		// This set is filled only while walking grid cells, and it stores names after spaces are
		// replaced. It stays empty when there is no grid, which skips the region rules below.
		Set<String> styledRegionNames = new HashSet<>();
		Grid grid = responsiveLayout.getGrid();
		if (grid != null) {
			CssStyleBuilder styleBuilder = groupBuilder.startStyle("#" + id, 0);
			styleBuilder.addProperty("display", "grid");

			final PixelValue columnGap = grid.getColumnGap();
			if (columnGap != null) {
				styleBuilder.addProperty("grid-column-gap", columnGap.toString());
			}

			final PixelValue rowGap = grid.getRowGap();
			if (rowGap != null) {
				styleBuilder.addProperty("grid-row-gap", rowGap.toString());
			}

			List<GridColumn> gridColumns = grid.getGridColumns();
			if (gridColumns != null) {
				// Values are joined with single spaces, so entries a and b give "a b". An empty
				// list writes an empty value, while a null list omits the property.
				StringBuilder gridColumnsDef = new StringBuilder();
				for (GridColumn gridColumn : gridColumns) {
					if (gridColumnsDef.length() > 0) {
						gridColumnsDef.append(" ");
					}
					gridColumnsDef.append(gridColumn.getResponsiveValue());
				}
				styleBuilder.addProperty("grid-template-columns", gridColumnsDef.toString());
			}

			List<GridRow> gridRows = grid.getGridRows();
			if (gridRows != null) {
				StringBuilder gridRowsDef = new StringBuilder();
				for (GridRow gridRow : gridRows) {
					if (gridRowsDef.length() > 0) {
						gridRowsDef.append(" ");
					}
					gridRowsDef.append(gridRow.getResponsiveValue());
				}
				styleBuilder.addProperty("grid-template-rows", gridRowsDef.toString());
			}

			List<RegionRow> gridRegions = grid.getGridRegions();
			StringBuilder regionLayoutDef = new StringBuilder();
			// Each RegionRow becomes one quoted string, and cells without a named region become
			// "." (an unnamed grid cell in CSS). For example, rows [header, header] and [nav, no
			// region] give 'header header' 'nav .'. A region named "main area" is written as
			// main_area, because a CSS area name cannot contain spaces.
			for (RegionRow regionRow : gridRegions) {
				if (regionLayoutDef.length() > 0) {
					regionLayoutDef.append(" ");
				}
				regionLayoutDef.append("'");
				boolean isFirstCell = true;
				for (RegionCell regionCell : regionRow.getCells()) {
					if (!isFirstCell) {
						regionLayoutDef.append(" ");
					}
					isFirstCell = false;
					ResponsiveRegion region = regionCell.getRegion();
					String regionName = (region == null) ? null : region.getName();
					if (regionName == null || regionName.isEmpty()) {
						regionName = ".";
					} else {
						regionName = regionName.replace(' ', '_');
						styledRegionNames.add(regionName);
					}
					regionLayoutDef.append(regionName);
				}
				regionLayoutDef.append("'");
			}
			// With no region rows the builder stays empty, and the property falls back to the CSS
			// keyword none.
			styleBuilder.addProperty("grid-template-areas", regionLayoutDef.length() == 0
					? "none" : regionLayoutDef.toString());
		}

		if (!styledRegionNames.isEmpty()) {
			// A placed name gets one rule however many cells it spans. HashSet iteration order is
			// not fixed, so the order of these rules in the output can vary.
			for (String regionName : styledRegionNames) {
				CssStyleBuilder styleBuilder = groupBuilder.startStyle("#" + id + " #" + regionName, 0);
				styleBuilder.addProperty("grid-area", regionName);
			}
			if (allRegionNames != null) {
				for (String regionName : allRegionNames) {
					// Entries of allRegionNames are compared as given against names whose spaces
					// were already turned into underscores.
					if (!styledRegionNames.contains(regionName)) {
						CssStyleBuilder styleBuilder = groupBuilder.startStyle("#" + id + " #" + regionName, 0);
						styleBuilder.addProperty("display", "none");
					}
				}
			}
		}

	}

}
