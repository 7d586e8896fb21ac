package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.List;

/**
 * Adapter for the OutputSettings of MText model to provide access to properties the label provider
 * of the outline view.
 */
public class OutputSettingsObject extends AbstractObject {

    /** Outputsettings */
    private OutputSettings mOutputSettings;

    /**
     * Constructor.
     * 
     * @param outputSettings the output settings, that should be adapted.
     * @param parent parent object of this object.
     * @param containingEditor the parent content designer.
     */
    public OutputSettingsObject(OutputSettings outputSettings, AbstractObject parent, ContentDesigner containingEditor) {
        super(parent, containingEditor);
        // The settings are kept here because this adapter does not extend ContentElementObject;
        // getElement returns this field.
        mOutputSettings = outputSettings;
    }

    /**
     * {@inheritDoc}.
     */
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.OutputSettingsPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    /**
     * @param propertyId the id of the property, whose value should be provided.
     * @return the property value.
     */
    public Object getPropertyValue(Object propertyId) {

        // These values are returned as the settings provide them, with no replacement of null.
        if (PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(propertyId)) {
            Iterable<TargetParamDef> parameters = getElement().getParameters();
            return parameters;
        } else if (PropertyDescriptors.STAPLE_PROPERTY.equals(propertyId)) {
            Boolean staple = getElement().getStaple();
            return staple;
        } else if (PropertyDescriptors.RENDERER_METADATA_KEYS_PROPERTY.equals(propertyId)) {
            Iterable<Key> keys = getElement().getRendererMetadataKeys();
            return keys;
        } else if (PropertyDescriptors.USER_DATA_KEYS_PROPERTY.equals(propertyId)) {
            Iterable<UserData> keys = getElement().getUserData();
            return keys;
        } 
        
        return super.getPropertyValue(propertyId);
    }
    
    /**
     * {@inheritDoc}
     */
  public void applyPropertyValue(Object id, Object value) {
      
    // A value of the wrong type is ignored, and no operation is recorded. The list elements are
    // not checked before the unchecked cast.
    if (PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(id)) {
        if (value instanceof List) {
            changePropertyValue(modifyParameters((List)value));
        } 
    } else if (PropertyDescriptors.STAPLE_PROPERTY.equals(id)) {
        // Only a Boolean changes staple; anything else is dropped silently.
        if (value instanceof Boolean) {
            changePropertyValue(modifyStaple((Boolean)value));
        }
    } else if (PropertyDescriptors.RENDERER_METADATA_KEYS_PROPERTY.equals(id)) {
        if (value instanceof List) {
            changePropertyValue(modifyRendererMetadataKeys((List)value));
        } 
    } else if (PropertyDescriptors.USER_DATA_KEYS_PROPERTY.equals(id)) {
        if (value instanceof List) {
            changePropertyValue(modifyUserData((List)value));
        }
    } else {
        // Properties not handled here go to the base class.
        super.applyPropertyValue(id, value);
    }
    }
  
    /**
     * Modifies the parameters of this OutputSettings.
     * 
     * @param params new parameters.
     * @return operation to undo the changes.
     */
    private Operation modifyParameters(List<TargetParamDef> params) {
        return getElement().setParameters(params);
    }
    
    /**
     * Modifies the staple of this OutputSettings.
     * 
     * @param staple the new staple.
     * @return operation to undo the changes.
     */
    private Operation modifyStaple(Boolean staple) {
        return getElement().setStaple(staple);
    }

    /**
     * Modifies the list of required renderer metadata keys.
     * 
     * @param rendererMetaDataKeys the new keys.
     * @return operation to undo the change.
     */
    private Operation modifyRendererMetadataKeys(List<Key> rendererMetaDataKeys) {
        return getElement().setRenderMetadataKeys(rendererMetaDataKeys);
    }

    /**
     * Modifies the user data.
     * 
     * @param userData new user data.
     * @return operation to undo the change.
     */
    private Operation modifyUserData(List<UserData> userData) {
        return getElement().setUserData(userData);
    }

    @Override
    protected String getObjectName() {
        // The message key is built from the runtime class name. For example, OutputSettings gives
        // "OutputSettings.Label", while a subclass would look up its own key.
        String key = mOutputSettings.getClass().getSimpleName() + ".Label";        
        return Messages.getString(key);
    }

    @Override
    public Long getGeneratedId() {
        // Output settings have no generated id.
        return null;
    }

    @Override
    public OutputSettings getElement() {
        return mOutputSettings;
    }

    @Override
    protected String getId() {
        // Output settings have no id of their own.
        return null;
    }

    @Override
    protected Operation modifyId(String id) {
        // Returns null instead of an operation, because there is no id to change.
        return null;
    }

    @Override
    public boolean canMoveDown() {
        // The settings have a fixed place, so they cannot be moved, extracted or given children.
        return false;
    }

    @Override
    public boolean canMoveUp() {
        return false;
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
