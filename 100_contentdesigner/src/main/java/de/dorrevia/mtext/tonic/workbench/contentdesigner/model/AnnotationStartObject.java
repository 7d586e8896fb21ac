/*
 * Represents an AnnotationStart in the content designer and adds its type as a read-only property,
 * on top of the annotation id that the superclass already answers.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * Content designer object for an AnnotationStart DOM element
 */
public class AnnotationStartObject<A extends AnnotatedElement> extends AnnotationObject<AnnotationStart, A> implements
	MessagesHolderObject {

    public AnnotationStartObject(AnnotationStart annotationStart, A annotatedElement, AbstractObject parent,
	    ContentDesigner editor) {
	super(annotationStart, annotatedElement, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
	return PropertyDescriptors.AnnotationStartPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Object getPropertyValue(Object id) {
	// Only the type is answered here; every other id, including the annotation id, falls through
	// to AnnotationObject, and from there to the superclasses.
	if (PropertyDescriptors.ANNOTATION_START_TYPE_PROPERTY.equals(id)) {
	    return getElement().getType();
	}

	return super.getPropertyValue(id);
    }
}
