/*
 * Subclass of PartOfFileNameDefault with only its own serialVersionUID and an empty constructor;
 * it adds no fields or behaviour.
 */
package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileNameDefault;

public class FramingLinePartDefault extends PartOfFileNameDefault {

	/**
	 * SerialversionUID
	 */
	private static final long serialVersionUID = 1L;

	public FramingLinePartDefault() {

	}

}
