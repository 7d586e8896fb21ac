package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyBooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDatePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDoublePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyIntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.AttributeDefinitionsSelectionDialog;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ConfigAttributePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyBlobPropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyDateRangePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyDoubleRangePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyIntegerRangePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyListPropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyStringRangePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.property.descriptors.TenantsAttributePropertyDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property Source that displays the attributes of an MUserObject
 * Because the Attributes are displayed grouped by their parent attribute dictionaries,
 * we also provide an additional parent key for displaying only the attributes of this dictionary.
 */
public class AttributesPropertySource  extends KeyBasedPropertySource implements IPropertySource, BlobAttrValueProvider {

    /**
     * a Map of the attribute values of roles of a user or role.
     * (Only for User Tree Property Views will it not be null)
     * The attribute may not be one of the direct or indirect attributes of a user or role
     * but a role can overwrite an attribute of a role that is higher in the hierarchy.
     * Attributes that are user attributes are in the user properties of the user tree container
     */
    private Map<Object, Object> mUserRoleElements = null;

    /**
     * When false, IconLabelProvider returns no image for any attribute origin.
     */
    private boolean mShowGraphics;

    /*
     * if mUserRoleElements == null it equals mElements, else it is the union of UserRoleElements and mElements.
     * Use it for read access.
     */
    private Map<Object, Object> mAllElements;

    /**
     * @param  currentPropertyDesc : the property desc
     * @return information about attribute overwrite.
     */
    @Override
    public Boolean getAttrCanBeOverWritten(IPropertyDescriptor currentPropertyDesc){
        // Only role owners report the overwrite flag. For other owners, non-attribute ids or
        // entries that are not ResultAttributeInformation, null is returned rather than false.
        if (mOwner instanceof MUserRole) {
            Object id = currentPropertyDesc.getId();
            if (id instanceof MUserAttributeDefinition) {
                int key = (Integer) ((MUserAttributeDefinition) id).getKey();
                Object obj = mElements.get(key);
                if (obj instanceof ResultAttributeInformation) {
                    return ((ResultAttributeInformation)obj).getCanBeOverWritten();
                }
            }
        }
        return null;

    }

    /**
     * Keeps the wrapped provider's text and picks the icon by origin: 0 for user, 1 for role, 2
     * for user plus role, as assigned in createDesc. Any other origin falls back to the default
     * image.
     */
    class IconLabelProvider extends LabelProvider {
        final int mOrigin;

        final ILabelProvider mOriginalLabelProvider;

        public IconLabelProvider(ILabelProvider iLabelProvider, int origin) {
            super();
            mOriginalLabelProvider = iLabelProvider;
            mOrigin = origin;
        }

        public Image getImage(Object element) {
            if (!mShowGraphics)
                return null;
            switch (mOrigin) {
                case 0 :
                    return MUserPlugin.getImage("icons/user_attribute.gif");
                case 1 :
                    return MUserPlugin.getImage("icons/role_attribute.gif");
                case 2 :
                    return MUserPlugin.getImage("icons/user_role_attribute.gif");
                default :
                    return super.getImage(element);
            }
        }

        public String getText(Object element) {
            // Without a wrapped provider, the default LabelProvider text is used: toString of the
            // element, or an empty string for null.
            if (mOriginalLabelProvider != null)
                return mOriginalLabelProvider.getText(element);
            return super.getText(element);
        }
    }

    /**
     * Attribute dictionaries keyed by their dictionary key; used to walk from an attribute's
     * dictionary up through its parents.
     */
    static HashMap<Integer, MUserDictionary> getAttributeDictionaries() {
        return getMUserOperationHandler().getMUserHelper().getAttributeDicitionaryMap();
    }

    /**
     * if we do not need the additional constructor parameters just used by the tree property source section
     *
     * @param owner         the owner of the attributes, shown in this property source
     * @param userProperty  UserProperties (user or role)
     * @param attributes    the attributes property
     * @param showAsTree | here is equal true
     * @param showGraphics  | here is equal true
     */
    public AttributesPropertySource(MUserObject owner, UserProperties userProperty, UserProperty<KeyBasedProperty> attributes, boolean showAsTree, boolean showGraphics) {
        // Starts at the root attribute dictionary with no preloaded role values. initDescriptors
        // loads the role values itself when the owner is an MTextUser.
        this(owner, userProperty, attributes, showAsTree, showGraphics, (Integer) getMUserOperationHandler().getMUserHelper().getAttributeDicitionaryRoot().getKey(), null);
    }

    /**
     * @param owner         the owner of the attributes, shown in this property source
     * @param userProperty  UserProperties (user or role)
     * @param attributeProperty  the attributes property
     * @param showAsTree    | here is equal true
     * @param showGraphics  | here is equal true
     * @param key           e.g. the dictionary id if we have a inherited dictionary
     */
    public AttributesPropertySource(MUserObject owner, UserProperties userProperty, UserProperty<KeyBasedProperty> attributeProperty,
                                    boolean showAsTree, boolean showGraphics, int key,
                                    Map<Object, Object> parentRoleElements) {
        // parentRoleElements is shared with nested dictionary sources so they do not fetch role
        // values again; it may be null.
        super(owner, userProperty, attributeProperty, showAsTree, key);
        mUserRoleElements = parentRoleElements;
        mShowGraphics = showGraphics;
    }

    /**
     * Returns null while disconnected; createDesc then skips the attribute.
     */
    MUserAttributeDefinition getAttributeDefinition(int attrDefKey) {
        if (getMUserOperationHandler().isConnected())
            return getMUserOperationHandler().getMUserHelper().getAttributeDefinitionByKey(attrDefKey);

        return null;
    }

    /**
     * get the Property Descriptor for an Attribute due to the AttributeType
     *
     * @param attrDef           the MUserAttributeDefinition for this attribute
     * @param readOnly          true if only a read access is allowed
     * @return the correct PropertyDescriptor
     */
    PropertyDescriptor getAttributePropertyDescriptor(MUserAttributeDefinition attrDef, boolean readOnly) {
        // Maps the attribute type code to a descriptor class. Any unknown code gets a string
        // descriptor that is always read only, whatever readOnly says.
        PropertyDescriptor desc;
        switch (attrDef.getAttributeType()) {
            case 1:
                String attrName = attrDef.getName();
                // These two names are matched exactly. Their descriptors are built without the
                // readOnly flag.
                if(attrName.equals("Tenants"))
                    desc = new TenantsAttributePropertyDescriptor(attrDef, attrDef.getName());
                else if(attrName.equals("Rights.MText.ContentHub.VCSConfig"))
                {
                    desc = new ConfigAttributePropertyDescriptor(attrDef, attrDef.getName());
                }
                 else
                desc = new ReadOnlyStringPropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 2:
                desc = new ReadOnlyIntegerPropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 3:
                desc = new ReadOnlyBooleanPropertyDescriptor(attrDef, attrDef.getName(), readOnly, false);
                break;
            case 4:
                desc = new ReadOnlyDatePropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 5:
                desc = new ReadOnlyDoublePropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 10:
                desc = new ReadOnlyIntegerRangePropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 11:
                desc = new ReadOnlyDateRangePropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 12:
                desc = new ReadOnlyDoubleRangePropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 13:
                desc = new ReadOnlyStringRangePropertyDescriptor(attrDef, attrDef.getName(), readOnly);
                break;
            case 14:
                // Types 14 to 18 share the list descriptor and differ only in its last argument, 1
                // to 5.
                desc = new ReadOnlyListPropertyDescriptor(attrDef, attrDef.getName(), readOnly, 1);
                break;
            case 15:
                desc = new ReadOnlyListPropertyDescriptor(attrDef, attrDef.getName(), readOnly, 2);
                break;
            case 16:
                desc = new ReadOnlyListPropertyDescriptor(attrDef, attrDef.getName(), readOnly, 3);
                break;
            case 17:
                desc = new ReadOnlyListPropertyDescriptor(attrDef, attrDef.getName(), readOnly, 4);
                break;
            case 18:
                desc = new ReadOnlyListPropertyDescriptor(attrDef, attrDef.getName(), readOnly, 5);
                break;
            case 19:
                // This source is passed in so the descriptor can fetch the bytes through
                // getBlobValue.
                desc = new ReadOnlyBlobPropertyDescriptor(attrDef, attrDef.getName(), readOnly, this);
                break;
            default:
                // unknown attribute type
                desc = new ReadOnlyStringPropertyDescriptor(attrDef, attrDef.getName(), true);
                break;
        }
        return desc;
    }

    /*
 * (non-Javadoc)
 * @see org.eclipse.ui.views.properties.IPropertySource#getEditableValue()
 */
    public Object getEditableValue() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
     */
    public Object getPropertyValue(Object id) {
        // The user's own value wins. The role value is used only when the own entry is missing or
        // marked removed. Any other id type yields null.
        Object result = null;
        if (id instanceof MUserAttributeDefinition) {
            // the ResultAttributeInformation value.
            Object obj = mElements != null ? mElements.get(((MUserAttributeDefinition) id).getKey()) : null;
            // A removed own value counts as absent, so an inherited role value shows through.
            if ((obj == null || obj == ResultRemovedValue.REMOVED_VALUE) && mUserRoleElements != null)
                obj = mUserRoleElements.get(((MUserAttributeDefinition) id).getKey());
            if (obj instanceof ResultAttributeInformation)
                result = ((ResultAttributeInformation) obj).getValue();
        } else if (id instanceof MUserDictionary) {
            // attribute dictionary found: create a property source for it.
            // the property source will get offsets for all subtrees
            return new AttributesPropertySource(mOwner, mUserProperties, mProperty, mShowAsTree, mShowGraphics, (Integer) ((MUserDictionary) id).getKey(), mUserRoleElements);
        }
        // A dictionary id returns a nested source rooted at that dictionary. The role map is
        // passed along, so inherited values stay visible at every level.
        return result;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#isPropertySet(java.lang.Object)
     */
    public boolean isPropertySet(Object id) {
        // Always false, and resetPropertyValue does nothing to match.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#resetPropertyValue(java.lang.Object)
     */
    public void resetPropertyValue(Object id) {
    }

    /**
     * Sets the new value for current record.
     *
     * @param value - the new value.
     */
    public void setPropertyValue(Object id, Object value) {
        // An edit is always stored as the owner's own attribute through setOrAddKeyBasedProperty.
        // Editing an inherited role value therefore creates an own entry.
        if (id instanceof MUserAttributeDefinition) {
            int key = (Integer) ((MUserAttributeDefinition) id).getKey();
            Object obj = mElements != null ? mElements.get(key) : null;
            // Unlike getPropertyValue, any own entry that is not attribute information, including
            // a removed marker, falls back to the role value.
            if (!(obj instanceof ResultAttributeInformation) && mUserRoleElements != null)
                obj = mUserRoleElements.get(key);
            if (obj != null &&
                    getMUserOperationHandler().canSetValue(mOwner, obj)) {
                // The cached information is cloned so that the entry in mElements or the role map
                // is not changed in place before the property store records the change.
                ResultAttributeInformation r = ((ResultAttributeInformation) obj).clone();
                r.setValue(value);
                mUserProperties.setOrAddKeyBasedProperty(mOwner, UserProperty.ATTRIBUTES, key, r);
            }
        }
    }

    /**
     * Returns the blob value of this Attribute
     * @param key   the id of the attribute
     * @return the blob as a byte[]
     */
    public byte[] getBlobValue(int key) {
        Object val = null;
        // The last argument is true when the owner has no live own entry for the key: no element
        // map, no such key, or a removed value.
        val = getMUserOperationHandler().requestBlobAttributeValue(mOwner, key, mElements == null || !mElements.containsKey(key) || (mElements.get(key)) instanceof ResultRemovedValue);

        // Any other result, including null, yields null. The stored value is cast to byte[].
        if (val instanceof ResultAttributeInformation)
            return (byte[]) ((ResultAttributeInformation) val).getValue();
        else
            return null;
    }

    /**
     * Can remove every attribute (we can remove also removed)
     */
    public boolean isDeletable(IPropertyDescriptor desc) {
        // Only the id type is checked here. Rights are checked in removeKeyPropertyItem, which
        // warns instead of removing.
        return (desc.getId() instanceof MUserAttributeDefinition);
    }

    /**
     * Determines the property desc for an attribute returned at the specified index.
     *
     * @param index - the index.
     */
    public IPropertyDescriptor getKeyPropertyItem(int index) {
        // The index must lie within DESCRIPTORS; otherwise an ArrayIndexOutOfBoundsException is
        // thrown.
        return DESCRIPTORS[index];
    }

    /**
     * Removes a key property in current property list.
     *
     * @param keyPropertyItem - the attribute's property item to remove.
     */
    public void removeKeyPropertyItem(IPropertyDescriptor keyPropertyItem) {
        Object id = keyPropertyItem.getId();
        if (id instanceof MUserAttributeDefinition) {
            int key = (Integer) ((MUserAttributeDefinition) id).getKey();
            // Only the own entry is checked, never the role map, so the rights check may receive
            // null for an attribute that is purely inherited.
            Object obj = mElements.get(key);
            if (getMUserOperationHandler().canSetValue(mOwner, obj))
                mUserProperties.removeKeyBasedPropertyValue(mOwner, mProperty, key);
            // Show warning message if deleting is not possible
            else {
                // The read-only warning opens in the active workbench window.
                IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
                CommonPlugin.displayWarningMessage(window.getShell(),
                        Messages.getString("AttributesPropertySource.S_WARNING"), //$NON-NLS-1$
                        Messages.getString("AttributesPropertySource.S_READONLY")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Adds properties (attributes) to the sourced properties.
     *
     * @param currentPropertyDesc - the property that was selected for adding to the user
     * @param userList            - the list of attributes that were selected for adding to the user
     */
    public void createKeyPropertyItem(IPropertyDescriptor currentPropertyDesc, List<MUserObject> userList) {
        // Each selected attribute definition is added with a default value for its type. Other
        // selected objects are ignored.
        for (MUserObject userObj : userList) {
            if (userObj instanceof MUserAttributeDefinition) {
                MUserAttributeDefinition attrDef = (MUserAttributeDefinition) userObj;
                // New entries start as overwritable and without a value.
                ResultAttributeInformation propVal = new ResultAttributeInformation(true, null);
                Object val = null;
                switch (attrDef.getAttributeType()) {
                    case 1:
                        val = "";
                        break;
                    case 2:
                        // Type 2 starts with the Integer 0, type 5 with the Double 0.0.
                        val = 0;
                        break;
                    case 5:
                        val = 0.0;
                        break;
                    case 3:
                        val = false;
                        break;
                    case 4:
                        // Date types start at the current time. The range type 11 below uses two
                        // current times.
                        val = new Date();
                        break;
                    case 10:
                        // Range types 10 and 12 start as a mutable two-element list [0, 0], of
                        // Integers and Doubles respectively. Type 13 starts as ["", ""].
                        val = new ArrayList<Integer>(Arrays.asList(new Integer[]{0, 0}));
                        break;
                    case 12:
                        val = new ArrayList<Double>(Arrays.asList(new Double[]{0.0, 0.0}));
                        break;
                    case 11:
                        val = new ArrayList<Date>(Arrays.asList(new Date[]{new Date(), new Date()}));
                        break;
                    case 13:
                        val = new ArrayList<String>(Arrays.asList(new String[]{"", ""}));
                        break;
                    // List, blob and unknown types keep a null value.
                    default:
                        break;
                }
                if (val != null)
                    propVal.setValue(val);
                // Check if such key was already added
                Object key = attrDef.getKey();
                Object object = null;
                if (mElements != null) object = mElements.get(key);
                // Added only if the key is absent or removed, so re-adding an existing attribute
                // keeps its current value.
                if (object == null || object == ResultRemovedValue.REMOVED_VALUE)
                    mUserProperties.addKeyBasedProperty(mOwner, mProperty, key, propVal);
            }
        }
    }

    /**
     * Opens the dialog for selecting the necessary values for the keys property type.
     * In this case it shows the user attribute definition selection dialog.
     */
    @SuppressWarnings("unchecked")
    public List<MUserObject> selectObjectDefinition(Shell shell) {
        // Returns the selected definitions, or null when the dialog is cancelled.
        final AttributeDefinitionsSelectionDialog dialog = new AttributeDefinitionsSelectionDialog(shell, getMUserOperationHandler().getMTextActivationServer(), true);
        dialog.setFilter(new DialogFilter());
        if (dialog.open() == Window.OK) {
            return dialog.getResult();
        }
        return null;
    }


    /**
     * Set the information about the over writable of the attribute
     *
     * @param currentPropertyDesc   the property decs of the current attribute (e.g. selected attribute)
     * @param value     true for over writable this attribute
     */
    public void setCanAttrOverwrite(IPropertyDescriptor currentPropertyDesc, boolean value) {
        // A null descriptor is ignored.
        if (currentPropertyDesc == null)
            return;
        Object id = currentPropertyDesc.getId();
        if (id instanceof MUserAttributeDefinition) {
            int key = (Integer) ((MUserAttributeDefinition) id).getKey();
            // Only the owner's own entries can change their flag; purely inherited values are left
            // alone. A new ResultAttributeInformation with the same value replaces the entry, so
            // the cached object is not mutated.
            Object obj = mElements.get(key);
            if (obj instanceof ResultAttributeInformation) {
                //create a new copy of the ResultAttributeInformation
                mUserProperties.setKeyBasedProperty(mOwner, UserProperty.ATTRIBUTES, key, new ResultAttributeInformation(value, ((ResultAttributeInformation)obj).getValue()));
            }
        }
    }

  @Override
  public void doDefaultAction(IPropertyDescriptor currentPropertyDesc) {
    try {
      // Opens the attribute definitions view and selects the definition behind the chosen
      // descriptor.
      IViewPart view = org.eclipse.ui.internal.Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.muser.views.AttributeDefinitionsView");
      if (view != null) {
        StructuredSelection s = new StructuredSelection(currentPropertyDesc.getId());
        view.getSite().getSelectionProvider().setSelection(s);
      }
    }
    catch (PartInitException e) {
      // A view that fails to open is only printed, not reported to the user.
      e.printStackTrace();
    }
  }


  /**
     * Overwrites the default impl in KeyBasedPS.
     * @return all elements of the source (user role attrs + own user attrs)
     */
    @Override
    protected Map<Object, Object> getAllElements(){
        // Set by readAllElements during initDescriptors, so it is null until descriptors have been
        // built once.
        return mAllElements;
    }


    /**
     * Parse the provided Property Values into an array of org.eclipse.ui.views.properties.IPropertyDescriptor and
     * sort the descriptors alphabetically.
     *
     * @return array of IPropertyDescriptor.
     */
    protected IPropertyDescriptor[] initDescriptors(boolean refresh) {
        // Order matters. Role values are reset and reloaded, own values are read from the property
        // cache, both are merged, and then descriptors are built. The result is dictionaries
        // first, then attributes, each group sorted alphabetically.
        List<IPropertyDescriptor> dictDescList = new ArrayList<IPropertyDescriptor>(); // will only contain the subtrees (only when list as a tree is shown!)
        List<IPropertyDescriptor> descList = new ArrayList<IPropertyDescriptor>(); // will only contain the attributes
        HashMap<Integer, MUserDictionary> attributeDictionaries = getAttributeDictionaries();
        KeyBasedProperty property;

        // A refresh drops the role values so they are fetched again. For owners that are not an
        // MTextUser they stay null afterwards, even if they were passed in.
        if (refresh)
            mUserRoleElements = null;

        // only for User Tree Property Views: check local read cache
        if ((mUserRoleElements == null) && (mOwner instanceof MTextUser))
            mUserRoleElements = getMUserOperationHandler().getUserRolesAttributeValues((MTextUser) mOwner);

        // update the attribute values from the user property cache
        property = (KeyBasedProperty) mUserProperties.getProperty(mProperty, null);
        // If the property is not in the cache, mElements keeps its previous content.
        if (property != null)
            mElements = property.getElements();

        // read all elements (selected prop + all props of the selected role/user)
        readAllElements();

        // do we have anything to display?
        if (mAllElements == null)
             return new IPropertyDescriptor[0];

        /*
         * fill the dictionary description list
         */
        if (mShowAsTree) {
            // A dictionary is listed only if its parent is the current dictionary and some
            // displayed attribute lies in it or in any dictionary below it.
            for (MUserDictionary dict : attributeDictionaries.values()) {
                // a dictionary is displayed if an atribute of this dictionary exists
                boolean found = false;

                // display only attributes of the own dictionary
                if (dict.getParentKey() == mParentDictKey.intValue()) {
                    // for all attributes in the list with the same dictionary
                    for (Object attrDefKey : mAllElements.keySet()) {
                        MUserAttributeDefinition attributeDefinition = getAttributeDefinition((Integer)attrDefKey) ;
                        MUserDictionary mUserDictionary=null;
                        if(attributeDefinition!=null)
                            mUserDictionary = attributeDictionaries.get(attributeDefinition.getDictionaryKey());
                        // check also parent keys
                        while ((!found) && (mUserDictionary != null)) {
                            if (dict.getKey() == mUserDictionary.getKey()) {
                                found = true;
                            } else {
                                // The walk up ends when a parent key is not in the map. Example:
                                // an attribute in dictionary C, with C under B and B under A,
                                // makes B visible when listing A's children, found through C then
                                // B.
                                mUserDictionary = attributeDictionaries.get(mUserDictionary.getParentKey());
                            }
                        }
                        // if an atribute of this dictionary exists, it is displayed
                        if (found) {
                            break;
                        }
                    }
                }
                // add only dictionaries to the list if an attribute of this
                // dictionary is displayed
                if (found) {
                    ReadOnlyStringPropertyDescriptor desc = new ReadOnlyStringPropertyDescriptor(dict, getDisplayName(dict), true);
                    dictDescList.add(desc);
                }
            }
            // Only dictionaries are sorted here. Attributes are sorted separately, so dictionaries
            // always come first.
            sortListAlphabetically(dictDescList);
        }

        // fill the attribute property description list
        for (Map.Entry<Object, Object> entry : mAllElements.entrySet()) {
            // createDesc skips unknown attributes, attributes of other dictionaries in tree mode,
            // and entries that are not attribute information.
            createDesc(descList, entry);
        }
        sortListAlphabetically(descList);


        // no dictionary description? just return the descriptions of the attributes
        if (dictDescList.isEmpty())
            return descList.toArray(new IPropertyDescriptor[descList.size()]);

        // add the dictionary descriptions to the beginning of the attribute property description list
        dictDescList.addAll(descList);

        // Dictionary descriptors precede attribute descriptors in the returned array.
        return dictDescList.toArray(new IPropertyDescriptor[dictDescList.size()]);

    }

    /**
     * Builds the merged read view: role values first, then own ResultAttributeInformation entries
     * overwrite them. Removed own entries do not hide role values.
     */
    private void readAllElements() {
        if (mUserRoleElements != null) {
            // Example: role {5: R, 6: S} and own {5: U, 7: removed} give {5: U, 6: S}.
            mAllElements = new HashMap<>();
            mAllElements.putAll(mUserRoleElements);
            if (mElements != null)
                for (Map.Entry<Object, Object> entry : mElements.entrySet())
                    if (entry.getValue() instanceof ResultAttributeInformation)
                        mAllElements.put(entry.getKey(), entry.getValue());
        } else {
            // Without role values, the merged view is the same map object as mElements, removed
            // entries included.
            mAllElements = mElements;
        }
    }

  /**
     * @param dict is the attribute dictionary
     * @return the display name of the dictionary element
     */
    protected String getDisplayName(MUserDictionary dict) {
        return dict.getName();
    }

    private void createDesc(List<IPropertyDescriptor> descList, Map.Entry<Object, Object> entry) {
        // Null means the definition is unknown or the handler is disconnected; such entries are
        // not shown.
        MUserAttributeDefinition attrDef = getAttributeDefinition((Integer) entry.getKey());

        // skip an unknown attribute
        if (attrDef == null)
            return;

        // do not display the user attributes, that do not belong to the current dictionary,
        // if we use a tree view display
        if (mShowAsTree) {
            // In tree mode only attributes directly in the current dictionary are listed.
            // Attributes of child dictionaries appear in the nested sources.
            if (attrDef.getDictionaryKey() != mParentDictKey.intValue())
                return;
        }

        // only displayed those attributes that have the ResultAttributeInformation as value.
        Object val = entry.getValue();
        // Removed markers and other values produce no descriptor.
        if (val instanceof ResultAttributeInformation) {
            ResultAttributeInformation res = (ResultAttributeInformation) val;
            // create attribute property description
            PropertyDescriptor desc = getAttributePropertyDescriptor(attrDef,
                    !(getMUserOperationHandler().canSetValue(mOwner, res)));
            // choose the proper icon based on the attribute origin. Was it assigned by user, by a role or by both?
            int origin = (mOwner instanceof MUserRole)
                    ? 1                                                                                     // role
                    : (((mElements != null) && ((mElements.get(entry.getKey()) instanceof ResultAttributeInformation))
                    ? 0                                                                                   // user
                    : 1)); // role
            // Role owners always get origin 1. For users, an own value gives 0 and an inherited
            // one 1. Origin 0 becomes 2 when a role also supplies the value.
            if ((origin == 0) && (mUserRoleElements != null) && ((mUserRoleElements.get(entry.getKey()) instanceof ResultAttributeInformation)))
                origin = 2;                                                                             // user + role
            // The descriptor's own label provider is wrapped so its text is kept and only the icon
            // is added.
            desc.setLabelProvider(new IconLabelProvider(desc.getLabelProvider(), origin));
            descList.add(desc);
        }
    }
}
