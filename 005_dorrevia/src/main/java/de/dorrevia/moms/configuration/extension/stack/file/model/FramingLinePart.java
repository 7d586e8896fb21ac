/*
 * Subclass of PartOfFileName with only its own serialVersionUID and an empty constructor; it adds
 * no fields.
 */
package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileName;

public class FramingLinePart extends PartOfFileName {

	/**
	 * SerialversionUID
	 */
	private static final long serialVersionUID = 1L;

	public FramingLinePart() {

	}


}
