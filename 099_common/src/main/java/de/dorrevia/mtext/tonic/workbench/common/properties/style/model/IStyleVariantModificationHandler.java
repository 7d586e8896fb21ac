/*
 * Declares the edits for a style variant: setting its minimum media width and deleting it.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.responsive.PixelValue;

public interface IStyleVariantModificationHandler {

	void changeMinMediaWidthProperty( PixelValue minMediaWidth );

	void deleteStyleVariant();

}
