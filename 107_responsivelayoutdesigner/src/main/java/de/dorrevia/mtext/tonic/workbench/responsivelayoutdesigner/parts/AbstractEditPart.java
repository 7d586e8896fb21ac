/*
 * Base for the designer's graphical edit parts. It stores a typed model at construction and
 * reaches shared services through the viewer's root part, which must be a RootPart.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutDesignerModelFactory;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Abstract super class of all edit parts.
 *
 * @param <M> the type of the encapsulated basic model
 */
public abstract class AbstractEditPart<M extends BasicModel> extends AbstractGraphicalEditPart {

    public AbstractEditPart(M model) {
        setModel(model);
    }

    @SuppressWarnings("unchecked")
    public M getTypedModel() {
        // The unchecked cast holds as long as the model is still the M passed to the constructor.
        return (M) super.getModel();
    }

    public RootModelProvider getRootModelProvider() {
        // Only valid once the part is attached under a RootPart root; otherwise this cast fails.
        RootPart root = (RootPart) getRoot();
        return root.getModelProvider();
    }

    public ResponsiveLayoutDesignerModelFactory getModelFactory() {
        RootPart root = (RootPart) getRoot();
        return root.getModelFactory();
    }
}
