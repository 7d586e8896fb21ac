package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;

/**
 * Reaches the type of an annotation's start.
 */
public class AnnotationStartIndirection extends PropertySheetIndirection
{
	@Override
	public Property getProperty()
	{
		return PropertyDescriptors.ANNOTATION_START_TYPE_PROPERTY;
	}
}
