package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;

import java.util.Map;

/**
 * Utility class for page size property page
 */
public class PropertyPageSizeUtil {

	/**
	 * The name of the user defined page size
	 */
	public static final String NAME_CUSTOM = "Custom";

	/**
	 * Returns a page size from a given dimension
	 * 
	 * @param width - Seek page width
	 * @param height - Seek page height
	 * @param isLandscape - True for landscape orientation
	 * @return The page size with the given dimension
	 */
	public static PageSize getPageSizeFromDimension(UnitValue width, UnitValue height, boolean isLandscape) {

		Map<String, PageSize> pageSizeMap = PageSize.BY_NAME;
		// The first matching entry in the map's iteration order wins, so which name is returned
		// for shared dimensions depends on that order.
		for (String name : pageSizeMap.keySet()) {
			PageSize possiblePageSize = pageSizeMap.get(name);
			// In landscape the given width is compared with the entry's height, and the given
			// height with its width. The entry is returned as stored.
			if (isLandscape == true) {
				if (possiblePageSize.getWidth().equals(height) && possiblePageSize.getHeight().equals(width)) {
					return possiblePageSize;
				}
			} else {
				if (possiblePageSize.getWidth().equals(width) && possiblePageSize.getHeight().equals(height)) {
					return possiblePageSize;
				}
			}
		}
		
		// With no match, a custom size keeps the exact dimensions. A4 is used only if creating
		// that size fails.
		try {	
			return PageSize.newPageSize(NAME_CUSTOM, width, height);
		} catch (SerializationException e) {
			return PageSize.A4;
		}
	}

	/**
	 * Returns the page size as string ordered by width and height
	 * 
	 * @param pageSize - The current page size
	 * @param isLandscape - True for landscape orientation
	 * @return The page size as string in the form of width x height in the
	 *         correct orientation and ordering
	 */
	public static String getPageSizeText(PageSize pageSize, boolean isLandscape) {
		
		// Landscape prints width first, portrait prints height first.
		return UnitValueActionAdapter.localize(isLandscape ?
				pageSize.getWidth() + " x " + pageSize.getHeight() : //$NON-NLS-1$
				pageSize.getHeight() + " x " + pageSize.getWidth()); //$NON-NLS-1$
	}
}
