/*
 * Exposes one ContentHubViewEntry to the Eclipse property sheet. It shows read-only descriptors
 * under a "Resource" category, plus an "Original resource" group when the entry's parent carries
 * both a pristine parent ID and a pristine parent version. State can be edited as a combo box only
 * for overlaid, non-version resources. Picking a value sends a SET_RESOURCE_STATE task through the
 * server communication, and the entry's state changes only when the task returns code 0. Combo
 * indexes line up with State ordinals because getStateValues lists the states in State.values()
 * order.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.State;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ContentHubViewPropertySource implements IPropertySource {

    /**
     * Descriptor IDs are used both when building descriptors and as switch labels in
     * getPropertyValue and setPropertyValue, so they must stay compile-time constants. The state
     * ID is public.
     */
    private static final String NAME_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.name";
    public static final String STATE_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.state";
    private static final String ID_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.id";
    private static final String CONTENT_HASH_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.contenthash";
    private static final String CREATED_BY_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.createdby";
    private static final String CREATED_ON_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.createdon";
    private static final String MODIFIED_BY_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.modifiedby";
    private static final String MODIFIED_ON_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.modifiedon";
    private static final String ACTIVE_VERSION_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.activeversion";
    private static final String PARENT_ID_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.parentid";
    private static final String PARENT_VERSION_PROPERTY_DESCRIPTOR = "de.dorrevia.mtext.workbench.controlcenter.views.property.parentversion";

    /**
     * Category labels are literal strings, unlike the localized property names.
     */
    private static final String PARENT_CATEGORY = "Original resource";
    private static final String RESOURCE_CATEGORY = "Resource";

    /**
     * Built on the first request and cached, so later changes to the entry's parent data do not
     * change which rows appear.
     */
    private IPropertyDescriptor[] mPropertyDescriptors;
    private ContentHubViewServerCommunication mServerCommunication;
    private ContentHubViewEntry mContentHubResource;

    public ContentHubViewPropertySource(ContentHubViewServerCommunication serverCommunication, ContentHubViewEntry contentHubResource) {
        mServerCommunication = serverCommunication;
        mContentHubResource = contentHubResource;
    }

    @Override
    public Object getEditableValue() {
        return this;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {

        if (mPropertyDescriptors == null) {

            PropertyDescriptor state;
            // getPropertyValue tests the same condition to decide between returning an ordinal
            // index and returning a display string, so the two checks must change together.
            if (mContentHubResource.isOverlaid() && !mContentHubResource.isVersion()) {
                state = new ComboBoxPropertyDescriptor(STATE_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.State"), getStateValues());
            } else {
                state = new PropertyDescriptor(STATE_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.State"));
            }
            state.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor activeVersion = new PropertyDescriptor(ACTIVE_VERSION_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.ActiveVersion"));
            activeVersion.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor name = new PropertyDescriptor(NAME_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.Name"));
            name.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor id = new PropertyDescriptor(ID_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.ID"));
            id.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor hash = new PropertyDescriptor(CONTENT_HASH_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.Hash"));
            hash.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor modifiedBy = new PropertyDescriptor(MODIFIED_BY_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.ModifiedBy"));
            modifiedBy.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor modifiedOn = new PropertyDescriptor(MODIFIED_ON_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.ModifiedOn"));
            modifiedOn.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor createdBy = new PropertyDescriptor(CREATED_BY_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.CreatedBy"));
            createdBy.setCategory(RESOURCE_CATEGORY);

            PropertyDescriptor createdOn = new PropertyDescriptor(CREATED_ON_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.CreatedOn"));
            createdOn.setCategory(RESOURCE_CATEGORY);

            // These reuse the ID and ActiveVersion labels; only the category tells them apart from
            // the resource's own rows.
            PropertyDescriptor pristineParentId = new PropertyDescriptor(PARENT_ID_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.ID"));
            pristineParentId.setCategory(PARENT_CATEGORY);

            PropertyDescriptor pristineParentVersion = new PropertyDescriptor(PARENT_VERSION_PROPERTY_DESCRIPTOR, Messages.getString("ContentHubProperties.ActiveVersion"));
            pristineParentVersion.setCategory(PARENT_CATEGORY);

            // Both pristine parent fields must be present to add the two extra rows (11
            // descriptors); otherwise there are 9.
            if (mContentHubResource.getResourceParent() != null && mContentHubResource.getResourceParent().getPristineParentId() != null && mContentHubResource.getResourceParent().getPristineParentVersion() != null) {
                mPropertyDescriptors = new IPropertyDescriptor[]{name, state, id, hash, modifiedBy, modifiedOn, createdBy, createdOn, activeVersion, pristineParentId, pristineParentVersion};
            } else {
                mPropertyDescriptors = new IPropertyDescriptor[]{name, state, id, hash, modifiedBy, modifiedOn, createdBy, createdOn, activeVersion};
            }
        }
        return mPropertyDescriptors;
    }

    static String[] getStateValues() {

        // Element i is the display string of State.values()[i], which is what lets the combo index
        // be turned back into a State by ordinal.
        return Arrays.stream(State.values()).map(ContentHubViewStateConverter::getString).toArray(String[]::new);
    }

    /**
     * A null date gives null and epoch 0 gives "". Any other value uses the Timestamp's toString,
     * such as "2000-01-02 03:04:05.0", because callers pass a Timestamp.
     */
    private static String formatTime(Date time) {

        String result = null;
        if (time != null) {
            result = time.toString();
            if (time.getTime() == 0) {
                result = "";
            }
        }
        return result;
    }

    @Override
    public Object getPropertyValue(Object id) {

        if (id instanceof String) {
            switch ((String) id) {
                case NAME_PROPERTY_DESCRIPTOR: {
                    return mContentHubResource.getName();
                }
                case STATE_PROPERTY_DESCRIPTOR: {
                    if (mContentHubResource.isOverlaid() && !mContentHubResource.isVersion()) {
                        // The combo editor expects the index of the selected item, so the state's
                        // ordinal is returned rather than its text.
                        return (mContentHubResource.getState().ordinal());
                    } else {
                        // A resource that is not overlaid always shows the fixed pristine-active
                        // message, whatever its stored state.
                        return mContentHubResource.isOverlaid() ?
                                ContentHubViewStateConverter.getString(mContentHubResource.getState()) : Messages.getString("ContentHubView.pristine_state_active");
                    }
                }
                case ID_PROPERTY_DESCRIPTOR: {
                    return mContentHubResource.getId();
                }
                case CONTENT_HASH_PROPERTY_DESCRIPTOR: {
                    return mContentHubResource.getContentHash();
                }
                case CREATED_BY_PROPERTY_DESCRIPTOR:
                    // Whether the current folder has a git path decides which label is used for
                    // synchronization-made entries.
                    return createUserProperty(mContentHubResource.getCreatedBy(), mContentHubResource.getCreatedByUserName(),
                            mServerCommunication.getContentHubView().getCurrentFolder().getGitPath() != null);
                case CREATED_ON_PROPERTY_DESCRIPTOR:
                    // -1 marks a missing date and shows as empty; 0 also ends up empty through
                    // formatTime.
                    if (mContentHubResource.getCreatedOn() == -1) {
                        return "";
                    } else {
                        return formatTime(new Timestamp(mContentHubResource.getCreatedOn()));
                    }
                case MODIFIED_BY_PROPERTY_DESCRIPTOR:
                    return createUserProperty(mContentHubResource.getModifiedBy(), mContentHubResource.getModifiedByUserName(),
                            mServerCommunication.getContentHubView().getCurrentFolder().getGitPath() != null);
                case MODIFIED_ON_PROPERTY_DESCRIPTOR:
                    if (mContentHubResource.getModifiedOn() == -1) {
                        return "";
                    } else {
                        return formatTime(new Timestamp(mContentHubResource.getModifiedOn()));
                    }
                case ACTIVE_VERSION_PROPERTY_DESCRIPTOR: {
                    return mContentHubResource.getActiveVersion();
                }
                case PARENT_ID_PROPERTY_DESCRIPTOR: {
                    if (mContentHubResource.getResourceParent() != null && mContentHubResource.getResourceParent().getPristineParentId() != null) {
                        return mContentHubResource.getResourceParent().getPristineParentId();
                    } else {
                        return "";
                    }
                }
                case PARENT_VERSION_PROPERTY_DESCRIPTOR: {
                    if (mContentHubResource.getResourceParent() != null && mContentHubResource.getResourceParent().getPristineParentVersion() != null) {
                        return mContentHubResource.getResourceParent().getPristineParentVersion();
                    } else {
                        return "";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Used for both creator and modifier. Name "N" with id "G" gives "N (G)". If either value is
     * "_activationserver_", a fixed label is shown instead, chosen by gitMode.
     */
    private static String createUserProperty(String createdById, String createdByUserName, boolean gitMode) {

        StringBuilder sb = new StringBuilder();
        if (!"_activationserver_".equals(createdByUserName) && !"_activationserver_".equals(createdById)) {

            sb.append(createdByUserName);
            sb.append(" (");
            sb.append(createdById);
            sb.append(")");
        } else { //Repository Sync
            if (gitMode) {
                sb.append("Version Control System");
            } else {
                sb.append("Repository Synchronization");
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isPropertySet(Object id) {
        // Every property is reported as not set, and resetPropertyValue does nothing.
        return false;
    }

    @Override
    public void resetPropertyValue(Object id) {

    }

    @Override
    public void setPropertyValue(Object id, Object value) {

        if (id instanceof String) {
            // Only the state property is writable; values for any other ID are ignored.
            switch ((String) id) {
                case STATE_PROPERTY_DESCRIPTOR: {
                    setContentHubState(value);
                }
            }
        }
    }

    private void setContentHubState(Object value) {

        // The combo editor supplies an Integer index; values of any other type are ignored.
        if (value instanceof Integer) {

            TaskContentHubOperationData taskData = new TaskContentHubOperationData();
            taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.SET_RESOURCE_STATE.getRequestTypeId());
            // The view fills in its git context first, before the request-specific fields are set.
            mServerCommunication.getContentHubView().setGitContextInfo(taskData);

            // The index is turned into a State by ordinal, matching the order of getStateValues.
            taskData.setState(State.values()[(Integer) value]);
            taskData.setResourcePath(mContentHubResource.getViewPath());
            taskData.setResourceId(mContentHubResource.getId());
            taskData.setResourceVersion(mContentHubResource.getActiveVersion());

            TaskResultContentHubOperation result = mServerCommunication.executeContentHubTask(taskData, true);

            // A null result or a non-zero return code leaves the entry's state unchanged, so the
            // sheet keeps showing the previous state.
            if (result != null && result.getReturnCode() == 0) {

                mContentHubResource.setState(State.values()[(Integer) value]);
            }
        }
    }
}
