/*
 * Exposes one user object's properties to the Eclipse properties view. The constructor picks the
 * visible properties, dropping the compression or encryption flag for attribute definitions. It
 * then builds one descriptor per property once, keeping them in an array for the view and in a map
 * keyed by property. Each descriptor's editability comes from the readonly argument, the
 * property's always-read-only flag and the user's read-only or new state. Reads go through the
 * current user operation handler and writes through the user's property store, both passing values
 * through the descriptor's converter when it has one.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;
import de.dorrevia.mtext.workbench.common.property.LanguagePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyBooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDatePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyIntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserPropertyDescriptionProvider;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ParticipantPasswordPropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ProxyUserPropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyAttributeTypePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.UserPropertyDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class MTextUserPropertySource implements IPropertySource
{
    /**
     * User shown in the sheet; passed to the operation handler on reads and to its own property
     * store on writes.
     */
    private final MUserObject mUser;

    /**
     * Properties shown, in the same order as the descriptor array; for attribute definitions a
     * filtered copy, otherwise the list returned by getVisibleProperties.
     */
    public final List<UserProperty<?>> mVisibleUserProperties;

    /**
     * Built once in the constructor and returned as is on each request, so state such as
     * mUser.isNew() or isReadOnly() is read only at build time.
     */
    private final IPropertyDescriptor[] DESCRIPTORS;

    /**
     * Lets propertyToEditor and editorToProperty find a property's descriptor, and so its value
     * converter, by id; filled by initDescriptors.
     */
    private final HashMap<UserProperty<?>, IPropertyDescriptor> propertyDescriptorsMap;

    public MTextUserPropertySource(MUserObject user, boolean readonly)
    {
        super();
        mUser = user;
        // Must exist before initDescriptors runs at the end of the constructor, because that
        // method fills it.
        propertyDescriptorsMap = new HashMap<UserProperty<?>, IPropertyDescriptor>();

        // Attribute definitions get a new list, so removing entries below does not change the list
        // returned by the property store.
        if (user instanceof MUserAttributeDefinition)
        {
            mVisibleUserProperties = new ArrayList<UserProperty<?>>();

            mVisibleUserProperties.addAll(initVisibleUserProperties((MUserObject) user));

            // attribute types 1 and 14 keep COMPRESSED, type 19 keeps ENCRYPTED, all others keep neither
            switch (((MUserAttributeDefinition) user).getAttributeType())
            {
                // Types 1 and 14 drop COMPRESSED, so only ENCRYPTED of the two can remain; type 19
                // drops ENCRYPTED; every other type drops both. Removing a property that is not in
                // the list leaves it unchanged.
                case 1:
                case 14:
                    mVisibleUserProperties.remove(UserProperty.COMPRESSED);
                    break;
                case 19:
                    mVisibleUserProperties.remove(UserProperty.ENCRYPTED);
                    break;
                default:
                    mVisibleUserProperties.remove(UserProperty.COMPRESSED);
                    mVisibleUserProperties.remove(UserProperty.ENCRYPTED);
                    break;
            }
        }
        else
            mVisibleUserProperties =
                initVisibleUserProperties(user);

        // Runs last because it reads mVisibleUserProperties, mUser and the map, all assigned
        // above.
        DESCRIPTORS = initDescriptors(readonly);
    }

    private final static List<UserProperty<?>> initVisibleUserProperties(MUserObject user)
    {
        return user.getUserProperties().getVisibleProperties();
    }

    /**
     * Walks the visible properties in order, so the array lines up with mVisibleUserProperties,
     * and stores each descriptor in the map under its property.
     */
    private IPropertyDescriptor[] initDescriptors(boolean readonly)
    {
        List<IPropertyDescriptor> descList = new ArrayList<IPropertyDescriptor>();
        IPropertyDescriptor propertyDescriptor = null;
        for (UserProperty<?> userProperty : mVisibleUserProperties)
        {
            propertyDescriptor = getPropertyDescriptor(userProperty, readonly);

            descList.add(propertyDescriptor);
            propertyDescriptorsMap.put(userProperty, propertyDescriptor);
        }
        return descList.toArray(new IPropertyDescriptor[descList.size()]);
    }

    /**
     * Looks up the plugin's handler on every call, so reads use whichever handler is current at
     * that moment, while descriptors built below keep the handler current at build time.
     */
    protected static MUserOperationHandler getOperationHandler()
    {
        return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
    }

    /**
     * Picks a descriptor class by property id and, for ids not listed, by value class, then adds a
     * category and a validator.
     */
    IPropertyDescriptor getPropertyDescriptor(UserProperty<?> userProperty, final boolean readonly)
    {
        IPropertyDescriptor descriptor = null;

        switch (userProperty.getId())
        {
        case SHORTNAME:
        case NAME:
        case LOGINID:
        {
            // Read-only if the caller asked for it, the property is always read-only, or the user
            // is read-only; for example readonly false with a read-only user still gives true.
            descriptor =
                new ReadOnlyStringPropertyDescriptor(
                    userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly
                        || userProperty.getAlwaysReadOnly() || mUser.isReadOnly(), false, true);
            break;
        }
        case GUID:
        {
            // Same read-only rule as the name fields, with mUser.isNew() passed in as well.
            descriptor =
                new ReadOnlyIntegerPropertyDescriptor(
                    userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly
                        || userProperty.getAlwaysReadOnly() || mUser.isReadOnly(), false, false, mUser.isNew());
            break;
        }
        case LANGUAGE:
            // Only the caller's readonly flag is passed here; a read-only user or always-read-only
            // property is instead handled by the validator set below.
            descriptor =
                new LanguagePropertyDescriptor(userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), UserLanguage
                        .getDisplayNames(), readonly);
            break;
        case REPORTSTO:
            descriptor =
                new UserPropertyDescriptor(userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), getOperationHandler(),
                    mUser)
                {
                    @Override
                    public CellEditor createPropertyEditor(Composite parent)
                    {
                        // Returning no cell editor leaves this row without an editor in the
                        // property sheet, so it cannot be edited while readonly is set.
                        return readonly ? null : super.createPropertyEditor(parent);
                    }
                };
            break;
        case TITLE:
            descriptor =
                new EditableComboBoxPropertyDescriptor(userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()),
                    MUserPropertyDescriptionProvider.TITLE)
                {
                    @Override
                    public CellEditor createPropertyEditor(Composite parent)
                    {
                        return readonly ? null : super.createPropertyEditor(parent);
                    }
                };
            ((PropertyDescriptor) descriptor).setLabelProvider(new LabelProvider());
            break;

        case PASSWORD:
            descriptor =
                new ParticipantPasswordPropertyDescriptor(userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly
                        || userProperty.getAlwaysReadOnly() || mUser.isReadOnly());
            break;
        // Editable only for a new user when the caller did not ask for read-only; for an existing
        // user the flag is shown but fixed.
        case COMPRESSED:
            descriptor =
                new ReadOnlyBooleanPropertyDescriptor(
                    userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly || !mUser.isNew(),
                    false);
            break;
        case ATTRIBUTETYPE:
            descriptor =
                new ReadOnlyAttributeTypePropertyDescriptor(userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly || !mUser.isNew());
            break;
        case ENCRYPTED:
            descriptor =
                new ReadOnlyBooleanPropertyDescriptor(
                    userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly || !mUser.isNew(),
                    false);
            break;
        case PROXY_USERS:
            descriptor =
                new ProxyUserPropertyDescriptor(userProperty,
                    MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), getOperationHandler(),
                    mUser)
                {
                    @Override
                    public CellEditor createPropertyEditor(Composite parent)
                    {
                        return readonly ? null : super.createPropertyEditor(parent);
                    }
                };
            break;
        // Other ids fall back to the value class: String, Integer, Boolean or Date. Any other
        // class leaves descriptor null, so the category and validator steps below are skipped.
        default:
            if (userProperty.getPropertyClass() == String.class)
            {
                descriptor =
                    new ReadOnlyStringPropertyDescriptor(
                        userProperty,
                        MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()),
                        readonly || userProperty.getAlwaysReadOnly() || mUser.isReadOnly());
            }
            else if (userProperty.getPropertyClass() == Integer.class)
            {
                descriptor =
                    new ReadOnlyIntegerPropertyDescriptor(
                        userProperty,
                        MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()),
                        readonly || userProperty.getAlwaysReadOnly() || mUser.isReadOnly());
            }
            else if (userProperty.getPropertyClass() == Boolean.class)
            {
                descriptor =
                    new ReadOnlyBooleanPropertyDescriptor(userProperty,
                        MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly
                            || userProperty.getAlwaysReadOnly() || mUser.isReadOnly(), false);
            }
            else if (userProperty.getPropertyClass() == Date.class)
            {
                descriptor =
                    new ReadOnlyDatePropertyDescriptor(userProperty,
                        MUserPropertyDescriptionProvider.getPropertyTitle(userProperty.getId()), readonly
                            || userProperty.getAlwaysReadOnly() || mUser.isReadOnly());
            }
        }
        if (descriptor != null)
        // set category
        {
            MUserPropertyDescriptionProvider.UserPropertyCategory userPropertyCategory =
                MUserPropertyDescriptionProvider.getUserPropertyCategory(userProperty.getId());
            // The label comes from a message key built from the enum constant name, e.g. a
            // category named X reads key UsersTreeColumns.categories_X; properties without a
            // category get none.
            if (userPropertyCategory != null) {
            	((PropertyDescriptor) descriptor).setCategory(Messages.getString("UsersTreeColumns.categories_" + userPropertyCategory.name()));
            }

            // set validator: read-only properties reject every value, the name rejects dots
            if (userProperty.getAlwaysReadOnly() || mUser.isReadOnly())
            {
                ((PropertyDescriptor) descriptor).setValidator(new ICellEditorValidator()
                {
                    // Returning a message for every value makes the cell editor treat each edit as
                    // invalid, even for descriptors whose readonly argument was false.
                    public String isValid(Object value)
                    {
                    		// read only
                        return Messages.getString("MTextUserPropertySourceProvider.read_only");
                    }
                });
            }
            else if (userProperty == UserProperty.NAME) {
            ((PropertyDescriptor) descriptor).setValidator(new ICellEditorValidator() {
                public String isValid(Object value) {
                    // Names containing a dot are refused: "a.b" yields the invalid-value message,
                    // while "ab" returns null, which JFace treats as valid.
                    if (((String) value).contains("."))
                        return Messages.getString("MTextUserPropertySourceProvider.invalid_value");
                    return null;
                }
            });
            }
        }

        return descriptor;
    }

    /**
     * No separate editable value object; the sheet works through the get and set methods below.
     */
    public Object getEditableValue()
    {
        return null;
    }

    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        return DESCRIPTORS;
    }

    /**
     * Asks the current handler for the value, passing the user's full visible list rather than the
     * filtered mVisibleUserProperties, then converts it for the editor; id must be a UserProperty,
     * as the cast requires.
     */
    public Object getPropertyValue(Object id)
    {
        final Object value =
            getOperationHandler().getPropertyValue(mUser, (UserProperty<?>) id,
                mUser.getUserProperties().getVisibleProperties());
        return propertyToEditor(id, value);
    }

    /**
     * Reporting false for every id means no property ever has a value to reset, matching the empty
     * resetPropertyValue.
     */
    public boolean isPropertySet(Object id)
    {
        return false;
    }

    public void resetPropertyValue(Object id)
    {
        // do nothing
    }

    /**
     * Raw types let the converted value reach setProperty, whose generic type cannot be checked
     * here.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setPropertyValue(Object id, Object value)
    {
        // Ids that are not UserProperty objects are ignored. The value is converted back from its
        // editor form before it is stored.
        if (id instanceof UserProperty<?>)
        {
            value = editorToProperty(id, value);
            mUser.getUserProperties().setProperty(mUser, (UserProperty) id, value);
        }
    }

    /**
     * Only descriptors that implement IPropertyValueConverter change the value; any other
     * descriptor, or none, passes it through unchanged. The first argument is null in every call
     * made here.
     */
    protected Object propertyToEditor(Object id, Object value)
    {
        IPropertyDescriptor descriptor = propertyDescriptorsMap.get(id);
        if (descriptor instanceof IPropertyValueConverter)
            value = ((IPropertyValueConverter) descriptor).propertyToEditor(null, value);

        return value;
    }

    /**
     * Reverse of propertyToEditor, used by setPropertyValue before the value is stored.
     */
    protected Object editorToProperty(Object id, Object value)
    {
        IPropertyDescriptor descriptor = propertyDescriptorsMap.get(id);
        if (descriptor instanceof IPropertyValueConverter)
            value = ((IPropertyValueConverter) descriptor).editorToProperty(null, value);

        return value;
    }

}
