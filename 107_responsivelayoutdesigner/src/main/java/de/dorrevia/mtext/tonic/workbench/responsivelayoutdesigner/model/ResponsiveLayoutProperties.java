/*
 * Declares the properties of a responsive layout model. The five scalar grid and media settings
 * are kept separate from REGIONS, which holds the child region models. copyProperties fills a
 * model from a ResponsiveLayout DOM.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

public class ResponsiveLayoutProperties extends AbstractProperties {
	public static final String ID = "ResponsiveLayoutGroup";
	
    /**
     * The column, row and region lists are declared with the raw List class, so the element type
     * exists only in the generic field declaration.
     */
    public static final Property<List<GridColumn>> GRID_COLUMNS = new Property("Columns", List.class);
    public static final Property<List<GridRow>> GRID_ROWS = new Property("Rows", List.class);
    public static final Property<PixelValue> COLUMN_GAP = new Property("ColumnGap", PixelValue.class);
    public static final Property<PixelValue> ROW_GAP = new Property("RowGap", PixelValue.class);
    public static final Property<PixelValue> MIN_MEDIA_WIDTH = new Property("MinMediaWidth", PixelValue.class);
    public static final Property<List<ResponsiveRegionModel>> REGIONS = new Property("Regions", List.class);


    /**
     * Lists the scalar properties only; REGIONS is reported separately as a child property.
     */
    private static final Property[] PROPERTY_NAMES = {
    	GRID_COLUMNS,
    	GRID_ROWS,
    	COLUMN_GAP,
    	ROW_GAP,
    	MIN_MEDIA_WIDTH,
    };

    @Override
    @SuppressWarnings("rawtypes")
	public Property[] getPropertyNames() {
        return PROPERTY_NAMES;
    }
    
    private static final Property[] CHILDREN_PROPERTY_NAMES = {
        REGIONS,
    };
    
	@Override
	public Property getChildProperty(BasicModel child) {
        // Region models are placed under REGIONS; any other child type returns null.
        if (child instanceof ResponsiveRegionModel) {
            return REGIONS;
        } else {
            return null;
        }
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Property[] getChildrenPropertyNames() {
        return CHILDREN_PROPERTY_NAMES;
	}
	
	public static void copyProperties(ResponsiveLayout source, BasicModel target) {
		target.set(GRID_COLUMNS, source.getGrid().getGridColumns());
		target.set(GRID_ROWS, source.getGrid().getGridRows());
		target.set(COLUMN_GAP, source.getGrid().getColumnGap());
		target.set(ROW_GAP, source.getGrid().getRowGap());

		// Without a media query, MIN_MEDIA_WIDTH keeps its previous value; on a new model it stays
		// unset.
		final MediaQuery mediaQuery = source.getMediaQuery();
		if (mediaQuery != null) {
			target.set(MIN_MEDIA_WIDTH, mediaQuery.getMinMediaWidth());
		}
	}

}
