package de.dorrevia.mtext.afpbox.validator;

import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;

/**
 * Bean with configuration for validation context.
 *
 * @see AFPValidator
 * @see AFPValidationContext
 */
public class AFPValidationConfig {
	
	public boolean mValidateAsDocumentPart = false;
	/**
	 * Public mutable fields; null means no external resource context is supplied.
	 */
	public AFPPaintResourceContext mExternalResourceContext = null;
	
}
