package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;

import java.util.Map;

/**
 * View representing an external object.
 *
 * @see ParentedView
 */
public class ExternalObjectView extends ParentedView {

    /**
     * The view stores only the object's class, not an instance, so it carries no per-object state.
     */
    private final Class<? extends AbstractExternalObject> mExternalObjectClass;

    /**
     * Creates a new ExternalObjectView object.
     * 
     * @param parent
     *            parent view object
     * @param externalObjectClass
     *            class of the associated external object
     */
    public ExternalObjectView(ParentedView parent, Class<? extends AbstractExternalObject> externalObjectClass) {
        super(parent);
        mExternalObjectClass = externalObjectClass;
    }

    @Override
    protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData) {
        return handler.visitExternalObjectStart(this, userData);
    }

    @Override
    protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
        return handler.visitExternalObjectEnd(this, currentResult);
    }

    public Class<? extends AbstractExternalObject> getExternalObjectClass() {
        return mExternalObjectClass;
    }
}
