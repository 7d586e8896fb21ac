/*
 * Represents the annotation collection of an annotated element as a leaf in the content designer.
 * It has no id of its own, so getId and modifyId both yield null. It reports no generated id and
 * refuses both children and model extraction. getElement returns the collection rather than the
 * annotated element that was passed to the superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

public class AnnotationsObject<A extends AnnotatedElement> extends AbstractAnnotationObject<A> {

    private Annotations mAnnotations;

    public AnnotationsObject(Annotations annotations, A annotatedElement, AbstractObject parent, ContentDesigner editor) {
	super(annotatedElement, parent, editor);
	mAnnotations = annotations;
    }

    @Override
    protected String getId() {
	return null;
    }

    @Override
    protected String getObjectName() {
	// The label key is built from the collection's runtime simple class name followed by ".Label".
	final String key = mAnnotations.getClass().getSimpleName() + ".Label";
	return Messages.getString(key);
    }

    @Override
    protected Operation modifyId(final String value) {
	// annotation ids can not be changed
	return null;
    }

    @Override
    public Long getGeneratedId() {
	return null;
    }

    @Override
    public Annotations getElement() {
	return mAnnotations;
    }

    @Override
    public boolean canExtractToModel() {
	return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
	return false;
    }
}
