/*
 * Base for structure tree nodes that wrap a UI contribution model. The shown ID is the title of an
 * input area or guide contribution. Property descriptors, values and edits are forwarded to the
 * edit part the editor finds for the model, falling back to the inherited handling when there is
 * none. The owning contribution model is taken from the parent chain.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public abstract class AbstractUIContributionObject<E extends BasicModel> extends AbstractObject
        implements UIContributionAwareObject {

    private final E mElement;

    public AbstractUIContributionObject(E element, AbstractObject parent, ContentDesigner editor) {
        super(parent, editor);
        this.mElement = element;
    }

    @Override
    protected String getId() {
        // Only input area and guide contributions have a title here; any other model, or a missing
        // title, gives an empty string.
        if (mElement instanceof InputAreaContributionModel) {
            return getLocalizableValue(((InputAreaContributionModel) mElement).getTitle());
        } else if (mElement instanceof GuideContributionModel) {
            return getLocalizableValue(((GuideContributionModel) mElement).getTitle());
        }
        return "";
    }

    /**
     * Method provides the value of provided title, or an empty string if none is set
     */
    protected String getLocalizableValue(Localizable title) {
        return title == null ? "" : title.getValue();
    }

    @Override
    protected String getObjectName() {
        String key = mElement.getClass().getSimpleName() + ".Label";
        return Messages.getString(key);
    }

    @Override
    protected Operation modifyId(String value) {
        // ID not supported
        return null;
    }

    @Override
    public Long getGeneratedId() {
        // generated ID not supported
        return null;
    }

    @Override
    public E getElement() {
        return mElement;
    }

    @Override
    public UIContributionModel getUIContributionModel() {
        // The question is passed to the parent. A parent of this same type passes it on again, so
        // the lookup climbs until some node answers. It returns null as soon as a parent is not
        // contribution aware.
        if (mParent instanceof UIContributionAwareObject) {
            return ((UIContributionAwareObject) mParent).getUIContributionModel();
        }
        return null;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Without an edit part the array is empty, so no properties are offered; values and edits
        // fall back to the inherited handling in that case.
        AbstractPart part = getEditPart();
        return part == null ? new IPropertyDescriptor[0] : part.getPropertyDescriptors();
    }

    @Override
    public Object getPropertyValue(Object id) {
        AbstractPart part = getEditPart();
        return part == null ? super.getPropertyValue(id) : part.getPropertyValue(id);
    }

    @Override
    public void applyPropertyValue(Object id, Object value) {
        AbstractPart part = getEditPart();
        if (part != null) {
            part.setPropertyValue(id, value);
        } else {
            super.applyPropertyValue(id, value);
        }
    }

    /**
     * A null editor or no matching edit part gives null, which switches the three property methods
     * to their fallbacks.
     */
    protected AbstractPart getEditPart() {
        if (mEditor == null) {
            return null;
        }
        AbstractPart part = mEditor.findUIContributionEditPart(mElement);
        return part;
    }

    @Override
    public boolean canExtractToModel() {
        return false;
    }

}
