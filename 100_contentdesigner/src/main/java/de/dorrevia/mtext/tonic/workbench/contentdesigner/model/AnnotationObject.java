/*
 * Wraps one annotation of an annotated element as a content designer object that cannot be
 * restructured: its id cannot be modified, it has no generated id, it cannot be extracted to a
 * model and it accepts no children. The annotation is kept here, while the annotated element goes
 * to the superclass. getElement returns the annotation, so id and property lookups read from it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public abstract class AnnotationObject<T extends Annotation, A extends AnnotatedElement> extends
	AbstractAnnotationObject<A> {

    private T mAnnotation;

    protected AnnotationObject(T annotation, A annotatedElement, AbstractObject parent, ContentDesigner editor) {
	super(annotatedElement, parent, editor);
	mAnnotation = annotation;
    }

    @Override
    public T getElement() {
	return mAnnotation;
    }

    @Override
    protected String getObjectName() {
	// The label key comes from the annotation's runtime class, so an AnnotationStart instance
	// looks up "AnnotationStart.Label".
	final String key = mAnnotation.getClass().getSimpleName() + ".Label";
	return Messages.getString(key);
    }

    @Override
    protected String getId() {
	return getElement().getId();
    }

    @Override
    protected Operation modifyId(final String value) {
	// annotations can not be changed
	return null;
    }

    @Override
    public Long getGeneratedId() {
	return null;
    }

    @Override
    public boolean canExtractToModel() {
	return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
	return false;
    }

    @Override
    public Object getPropertyValue(Object id) {
	if (PropertyDescriptors.ANNOTATION_ID_PROPERTY.equals(id)) {
	    return getElement().getId();
	}

	return super.getPropertyValue(id);
    }
}
