package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * Adapter for an OptionalContainer of MText model to provide access to properties the label provider
 * of the outline view.
 */
public class OptionalContainerObject extends NonLeafContentElementObject<OptionalContainer> {

    /**
     * Constructor.
     * 
     * @param optionalContainer the optional container, that should be adapted.
     * @param parent parent object of this object.
     * @param containingEditor the parent content designer.
     */
    public OptionalContainerObject(OptionalContainer optionalContainer, AbstractObject parent,
            ContentDesigner containingEditor) {
        super(optionalContainer, parent, containingEditor);
    }

    /**
     * {@inheritDoc}.
     */
    protected String getDisplayId() {
        // An empty own id falls back to the region reference of the style, if a style is set.
        String id = super.getDisplayId();
        if (Utils.isEmpty(id) && (getElement().getStyle() != null)) {
            // The cast relies on the style being an OptionalContainerStyle, matching
            // getStyleClass.
            OptionalContainerStyle style = (OptionalContainerStyle)getElement().getStyle();
            id = style.getRegionRef();
        }
        return id;
    }

    /**
     * {@inheritDoc}.
     */
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.OptionalContainerPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    /**
     * {@inheritDoc}.
     */
    public Class<? extends Style> getStyleClass() {
        return OptionalContainerStyle.class;
    }

    /**
     * {@inheritDoc}.
     */
    public boolean canAcceptChild(AbstractObject child) {
        // Any element that is a ContainerChild is accepted; everything else is left to the base
        // rules.
        if (child.getElement() instanceof ContainerChild) {
            return true;
        }
        return super.canAcceptChild(child);
    }

    /**
     * @param propertyId the id of the property, whose value should be provided.
     * @return the property value.
     */
    public Object getPropertyValue(Object propertyId) {

        if (PropertyDescriptors.OPTIONAL_CONTAINER_GROUP_ID_PROPERTY.equals(propertyId)) {
            String groupId = getElement().getGroupId();
            // A missing group id is shown as an empty string.
            return groupId == null ? "" : groupId;
        }

        return super.getPropertyValue(propertyId);
    }

    /**
     * {@inheritDoc}
     */
    public void applyPropertyValue(Object id, Object value) {

        if (PropertyDescriptors.OPTIONAL_CONTAINER_GROUP_ID_PROPERTY.equals(id)) {
            String groupId = (String)value;
            // An empty entry is stored as null, which removes the group id. Together with the
            // getter this round-trips: null shows as "", and "" saves as null.
            if (Utils.isEmpty(groupId)) {
                groupId = null;
            }
            changePropertyValue(modifyGroupId(groupId));
        }
        super.applyPropertyValue(id, value);
    }

    /**
     * Modifies the group id.
     * 
     * @param groupId the group id. If it is set to null, the groupId will be removed
     * @return the applied operations for undo and redo.
     */
    private Operation modifyGroupId(String groupId) {
        // Null removes the group id. The returned operation is recorded for undo and redo.
        return getElement().setGroupId(groupId);
    }

}
