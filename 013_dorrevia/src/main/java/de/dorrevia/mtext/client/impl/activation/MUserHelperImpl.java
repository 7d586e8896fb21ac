/*
 * Caches user-management data from an activation server and resolves it by key and by dotted full
 * name. Attribute definitions, attribute dictionaries, roles, role dictionaries, users by GUID,
 * and companies with all their nested departments are each loaded into a map on first access.
 * Loading happens only when a server was passed to the constructor, and invalidateList and
 * invalidateLists drop the maps so the next access reloads them. Dictionaries form trees through
 * parent keys, and a dictionary whose parent key is -1 is taken as the root. Full names join
 * dictionary names with dots, and the name resolvers walk these trees. getUserRolesAttributeValues
 * combines the attribute values of all of a user's roles, choosing a merge rule by attribute type
 * and name.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserCompany;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserDictionaryOrganized;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.util.ContentHubMUserAttributeUtils;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @see {@link IMUserHelper}
 *
 */
public class MUserHelperImpl implements IMUserHelper {

    /**
     * Attribute definitions keyed by their Integer key; null until first loaded and again after
     * invalidation.
     */
    private HashMap<Integer, MUserAttributeDefinition> mAttributeDefinitionMap;
    /**
     * Root of the attribute dictionary tree, recorded while the dictionary map is built.
     */
    private MUserDictionary mAttributeDicitionaryRoot;
    private HashMap<Integer, MUserDictionary> mAttributeDictionaryMap;
    /**
     * Companies and all their nested departments in one flat map by key, filled by loadCompanies.
     */
    private HashMap<Integer, MUserDepartment> mCompanyMap;
    private HashMap<Integer, MUserRole> mRoleDefinitionMap;
    private MUserDictionary mRoleDicitionaryRoot;
    private HashMap<Integer, MUserDictionary> mRoleDictionaryMap;
    /**
     * Users keyed by GUID.
     */
    private HashMap<String, MTextUser> mUserMap;
    private MTextActivationServer mMTextActivationServer;
    /**
     * Cached result of getMtextRightsRootDict, found by name among the attribute dictionaries.
     */
    private MUserDictionary mMtextRightsRootDict;

    /**
     * Check if given object is system configuration object (user attr or role).
     * @param user User object.
     * @return True if given object is system configuration object.
     */
    public static boolean isSystemConfigObject(MUserObject user) {
        // Names are matched case-insensitively; only roles and dictionaries can qualify, and any
        // other object type yields false.
        if (user instanceof MUserRole)
            return ((MUserRole) user).getName().equalsIgnoreCase("__system_configuration_");
        else if (user instanceof MUserDictionary)
            return ((MUserDictionary) user).getName().equalsIgnoreCase("__system_configuration_");
        else
            return false;
    }
    
    /**
     * Check if given object is global configuration object (user attr or role).
     * @param user User object.
     * @return True if given object is global configuration object.
     */
    public static boolean isGlobalConfigObject(MUserObject user) {
        if (user instanceof MUserRole)
            return ((MUserRole) user).getName().equalsIgnoreCase("_contenthub_global_configuration_");
        else if (user instanceof MUserDictionary)
            return ((MUserDictionary) user).getName().equalsIgnoreCase("_contenthub_global_configuration_");
        else
            return false;
    }
    
    /**
     * Check if given user object is a configuration object.
     * @param user Check that object.
     * @return Is it a configuration object?
     */
    public static boolean isConfigObject(MUserObject user) {
        // True when the object is either a system or a global configuration object.
        if (!isSystemConfigObject(user) && !isGlobalConfigObject(user))
            return false;
        else
            return true;
    }
    
    /**
     * Constructor.
     * @param mTextActivationServer MText activation server implementation.
     */
    public MUserHelperImpl(MTextActivationServer mTextActivationServer) {
        // No data is fetched here; each cache is filled on first access. With a null server the
        // loaders build nothing and the getters return null.
        mMTextActivationServer = mTextActivationServer;
    }
    
    /**
     * @see {@link IMUserHelper#getAttributeDictionaryByKey(int)}
     */
    public MUserDictionary getAttributeDictionaryByKey(int key) {
        // Called only for its side effect of building the map on first use; the int key is boxed
        // to Integer for the lookup.
        getAttributeDicitionaryMap();
        if (mAttributeDictionaryMap != null)
            return mAttributeDictionaryMap.get(key);
        return null;
    }

    /**
     * @see {@link IMUserHelper#getAttributeDefinitionByKey(Object)}
     */
    public MUserAttributeDefinition getAttributeDefinitionByKey(Object key) {
        // Keys are stored as Integer, so a key of another numeric type, such as a Long with the
        // same value, finds nothing.
        getAttributeDefinitionMap();
        if (mAttributeDefinitionMap == null)
            return null;
        return mAttributeDefinitionMap.get(key);
    }

    /**
     * @see {@link IMUserHelper#getAttributeDefinitionByFullName(String)}
     */
    public MUserAttributeDefinition getAttributeDefinitionByFullName(String fullName){
        HashMap<Integer, MUserAttributeDefinition> attributeDefinitionMap = getAttributeDefinitionMap();
        if (attributeDefinitionMap != null) {
            // Definitions are copied into a list of the shared MUserDictionaryOrganized type so
            // one name resolver serves both roles and attributes; data model name conversion is
            // off for attributes.
            return (MUserAttributeDefinition)getUserDefinitionByFullName(fullName, getAttributeDicitionaryMap(), new ArrayList<MUserDictionaryOrganized>(attributeDefinitionMap.values()), false);
        }
        return null;
    }
    
    /**
     * @see {@link IMUserHelper#getAttributeDefinitions()}
     */
    public Collection<MUserAttributeDefinition> getAttributeDefinitions() {
        getAttributeDefinitionMap();
        if (mAttributeDefinitionMap != null)
            return mAttributeDefinitionMap.values();
        return null;
    }
    
    /**
     * @see {@link IMUserHelper#getAttributeDicitionaries()}
     */
    public Collection<MUserDictionary> getAttributeDicitionaries() {
        getAttributeDicitionaryMap();
        if (mAttributeDictionaryMap != null)
            return mAttributeDictionaryMap.values();
        return null;
    }

    /**
     * @see {@link IMUserHelper#getAttributeDicitionaryMap()}
     */
    public HashMap<Integer, MUserDictionary> getAttributeDicitionaryMap() {
        // Loads once: the map stays in place even when the server returns no dictionaries, so
        // later calls do not query again until invalidation.
        if (mAttributeDictionaryMap == null && getMTextActivationServer() != null) {
            Iterator<MUserDictionary> dictionaries = getMTextActivationServer().getAttributeDictionaries();
            mAttributeDictionaryMap = new HashMap<Integer, MUserDictionary>();
            while (dictionaries.hasNext()) {
                MUserDictionary dict = dictionaries.next();
                // The dictionary with parent key -1 becomes the root; if several have it, the last
                // one seen wins.
                if (dict.getParentKey() == -1)
                    this.mAttributeDicitionaryRoot = dict;
                mAttributeDictionaryMap.put((Integer)dict.getKey(), dict);
            }
        }
        return mAttributeDictionaryMap;
    }

    /**
     * @see {@link IMUserHelper#getAttributeDicitionaryRoot()}
     */
    public MUserDictionary getAttributeDicitionaryRoot() {
        // If the map was already built without any root, this call does not reload it and the
        // result stays null.
        if (mAttributeDicitionaryRoot == null)
            getAttributeDicitionaryMap();
        return mAttributeDicitionaryRoot;
    }
    
    /**
     * @see {@link IMUserHelper#getCompanies()}
     */
    public Collection<MUserDepartment> getCompanies() {
        // An empty collection when the server lists no companies; null only when no server was
        // given.
        loadCompanies();
        if (mCompanyMap != null)
            return mCompanyMap.values();
        return null;
    }

    /**
     * @see {@link IMUserHelper#getCompanyByKey(int)}
     */
    public MUserDepartment getCompanyByKey(int key) {
        loadCompanies();
        if (mCompanyMap == null)
            return null;
        return mCompanyMap.get(key);
    }

    /**
     * @see {@link IMUserHelper#getAttributeDictionaryFullName(MUserDictionary, int)}
     */
    public String getAttributeDictionaryFullName(MUserDictionary dict, int rootKey) {
        // Recursion climbs until it reaches a dictionary whose parent is rootKey, so the root's
        // own name is left out, and every ancestor must be in the attribute dictionary map.
        // Example: root key 1, "Rights" with key 2 and parent 1, "MText" with key 3 and parent 2;
        // the call for key 3 with rootKey 1 yields "Rights.MText".
        if (dict.getParentKey() != rootKey) {
            return getAttributeDictionaryFullName(getAttributeDictionaryByKey(dict.getParentKey()), rootKey)
            .concat("." + dict.getName());
        }
        return dict.getName();
    }

    /**
     * @see {@link IMUserHelper#getAttributeFullName(Object)}
     */
    public String getAttributeFullName(Object attrKey) {
        // The definition must exist and the root must be loaded, since both are dereferenced
        // without a check.
        MUserAttributeDefinition attributeDefByKey = getAttributeDefinitionByKey(attrKey);
        int dictionaryKey = attributeDefByKey.getDictionaryKey();
        int rootKey = (Integer) getAttributeDicitionaryRoot().getKey();
        String dict;
        // Example: a definition "x" in the "MText" dictionary of the chain above gives
        // "Rights.MText.x"; a definition placed directly in the root gives just "x".
        if (dictionaryKey != rootKey) {
            dict = getAttributeDictionaryFullName(getAttributeDictionaryByKey(dictionaryKey), rootKey);
            return dict.concat(".".concat(attributeDefByKey.getName()));
        }
        return attributeDefByKey.getName();

    }

    /**
     * @see {@link IMUserHelper#getRoleFullName(Object)}
     */
    @Override
    public String getRoleFullName(Object roleKey)
    {
        // Role counterpart of getAttributeFullName, using the role dictionary tree and its root.
        MUserRole role = getRoleDefinitionByKey(roleKey);
        int dictionaryKey = role.getDictionaryKey();
        int rootKey = (Integer) getRoleDicitionaryRoot().getKey();
        String dict;
        if (dictionaryKey != rootKey) {
            dict = getFullRoleDictionaryName(getRoleDictionaryByKey(dictionaryKey), rootKey);
            return dict.concat(".".concat(role.getName()));
        }
        return role.getName();
    }

    /**
     * @see {@link IMUserHelper#getRoleDefinitionByFullName(String, boolean)}
     */
    public MUserRole getRoleDefinitionByFullName(String fullName, boolean useDataModelNames) {
        HashMap<Integer, MUserRole> roleDefinitionMap = getRoleDefinitionMap();
        if (roleDefinitionMap != null) {
            // useDataModelNames is passed through, so the dictionary path and the role name are
            // both compared in converted form.
            return (MUserRole)getUserDefinitionByFullName(fullName, getRoleDicitionaryMap(), new ArrayList<MUserDictionaryOrganized>(roleDefinitionMap.values()), useDataModelNames);
        }
        return null;
    }

    /**
     * @see {@link IMUserHelper#getRoleDefinitionByKey(Object)}
     */
    public MUserRole getRoleDefinitionByKey(Object object) {
        getRoleDefinitionMap();
        if (mRoleDefinitionMap != null)
            return mRoleDefinitionMap.get(object);
        return null;
    }
    

    /**
     * @see {@link IMUserHelper#getRoleDefinitionMap()}
     */
    public HashMap<Integer, MUserRole> getRoleDefinitionMap() {
        // Same load-once pattern as the attribute maps; the root is tracked only for role
        // dictionaries, not for the roles themselves.
        if (mRoleDefinitionMap == null && getMTextActivationServer() != null) {
            Iterator<MUserRole> roleDefinitions = getMTextActivationServer().getUserRoles();
            mRoleDefinitionMap = new HashMap<Integer, MUserRole>();
            while (roleDefinitions.hasNext()) {
                MUserRole next = roleDefinitions.next();
                mRoleDefinitionMap.put((Integer)next.getKey(), next);
            }
        }
        return mRoleDefinitionMap;
    }    
   
    /**
     * @see {@link IMUserHelper#getRoleDefinitions()}
     */
    public Collection<MUserRole> getRoleDefinitions() {
        getRoleDefinitionMap();
        if (mRoleDefinitionMap != null)
            return mRoleDefinitionMap.values();
        return null;
    }

    /**
     * @see {@link IMUserHelper#getRoleDicitionaries()}
     */
    public Collection<MUserDictionary> getRoleDicitionaries() {
        getRoleDicitionaryMap();
        if (mRoleDictionaryMap != null)
            return mRoleDictionaryMap.values();
        return null;
    }
    
    /**
     * @see {@link IMUserHelper#getRoleDicitionaryMap()}
     */
    public HashMap<Integer, MUserDictionary> getRoleDicitionaryMap() {
        if (mRoleDictionaryMap == null && getMTextActivationServer() != null) {
            Iterator<MUserDictionary> dictionaries = getMTextActivationServer().getRoleDictionaries();
            mRoleDictionaryMap = new HashMap<Integer, MUserDictionary>();
            while (dictionaries.hasNext()) {
                MUserDictionary dict = dictionaries.next();
                // Same root rule as for attribute dictionaries: parent key -1 marks the role root,
                // and the last such dictionary wins.
                if (dict.getParentKey() == -1)
                    mRoleDicitionaryRoot = dict;
                mRoleDictionaryMap.put((Integer)dict.getKey(), dict);
            }
        }
        return mRoleDictionaryMap;
    }

    /**
     * @see {@link IMUserHelper#getRoleDicitionaryRoot()}
     */
    public MUserDictionary getRoleDicitionaryRoot() {
        if (mRoleDicitionaryRoot == null)
            getRoleDicitionaryMap();
        return mRoleDicitionaryRoot;
    }

    /**
     * @see {@link IMUserHelper#getRoleDictionaryByKey(int)}
     */
    public MUserDictionary getRoleDictionaryByKey(int key) {
        HashMap<Integer, MUserDictionary> roleDicitionaryMap = getRoleDicitionaryMap();
        if (roleDicitionaryMap != null)
            return roleDicitionaryMap.get(key);
        return null;
    }    

    /**
     * @see {@link IMUserHelper#getUserByGUID(String)}
     */
    public MTextUser getUserByGUID(String GUID) {
        // getUsers fills mUserMap as a side effect; its returned collection is not needed here.
        if (mUserMap == null)
            getUsers();
        if (mUserMap != null)
            return mUserMap.get(GUID);
        return null;
    }
    
    /**
     * @see {@link IMUserHelper#getUserObjectFromKeyProperty(UserProperty.UserPropertyType, Object)}
     */
    public MUserObject getUserObjectFromKeyProperty(UserProperty.UserPropertyType propType,
            Object key) {
        // A null key yields null for every property type; USERS keys must be GUID strings, while
        // attribute and role keys must be Integer to be found.
        if (key != null) {
           switch (propType) {
           case ATTRIBUTES: return getAttributeDefinitionByKey(key);
           case ROLES: return getRoleDefinitionByKey(key);
           case USERS: return getUserByGUID((String) key);
           default: break;
           }
        }
        return null;
    }

    /**
     * @see {@link IMUserHelper#getUserRolesAttributeValues(MTextUser, IUserPropertiesProvider)}
     */
    public Map<Object, Object> getUserRolesAttributeValues(MTextUser user,
            IUserPropertiesProvider userPropertiesProvider) {
        // Two-level lookup: the user's ROLES property supplies role keys, and each role's
        // ATTRIBUTES property supplies the values merged into one map keyed by attribute.
        KeyBasedProperty roles = userPropertiesProvider.requestKeyBasedProperty(user, UserProperty.ROLES);
        if (roles != null) {
            Map<Object, Object> elements = new HashMap<Object, Object>();
            for (Map.Entry<Object, Object> roleInf : roles.getElements().entrySet()) {
                // Roles marked as removed contribute nothing.
                if (!(roleInf.getValue() instanceof ResultRemovedValue)) {
                    MUserRole role = getRoleDefinitionByKey(roleInf.getKey());
                    // The assertion runs only with assertions enabled; otherwise a missing role is
                    // passed on as null to the provider.
                    assert(role != null);
                    KeyBasedProperty attrs = userPropertiesProvider.requestKeyBasedProperty(role, UserProperty.ATTRIBUTES);
                    if (attrs != null)
                        mergeRoleAttrValues(elements, attrs.getElements());
                }
            }

            // Empty when every role was removed or had no attributes; null only when the user has
            // no ROLES property.
            return elements;
        }
        
        return null;
    }

    /**
     * Merging of attribute values.<br>
     * @param resultElements Current values
     * @param elements Values to merge
     */
    private void mergeRoleAttrValues(Map<Object, Object> resultElements, Map<Object, Object> elements) {
        // Called once per role, so each call folds one role's values into resultElements and later
        // roles combine with what earlier ones left there.
        for (Map.Entry<Object, Object> toMerge : elements.entrySet()) {
            Object originAttrValue = resultElements.get(toMerge.getKey());
            Object resultValue = originAttrValue instanceof ResultAttributeInformation ? ((ResultAttributeInformation) originAttrValue).getValue() : null;
            Object toMergeAttrValue = toMerge.getValue();
            Object value = toMergeAttrValue instanceof ResultAttributeInformation ? ((ResultAttributeInformation) toMergeAttrValue).getValue() : null;
            // A combination is needed only when both sides hold a ResultAttributeInformation with
            // a non-null value; otherwise the incoming entry replaces the stored one unchanged,
            // including when nothing was stored yet.
            if (resultValue != null && value != null) {
                // A definition is expected to exist for every merged key.
                MUserAttributeDefinition definition = getAttributeDefinitionMap().get(toMerge.getKey());
                // Type 1 values are handled as strings. The two named attributes get the rights
                // treatment only if their dictionary also lies under the rights root dictionary.
                if (definition.getAttributeType() == 1 && ("_rights".equals(definition.getName()) || "folder-1".equals(definition.getName())))
                {
                    MUserDictionary mtextRightsRootDict = getMtextRightsRootDict();
                    MUserDictionary currDict = getAttributeDictionaryByKey(definition.getDictionaryKey());
                    boolean isRightsAttr = false;
                    // Walks up the parent chain and stops on a match or when a parent key has no
                    // dictionary in the map.
                    while (currDict != null && mtextRightsRootDict != null){
                        if ((int) currDict.getKey() == (int) mtextRightsRootDict.getKey()){
                            isRightsAttr = true;
                            break;
                        }
                        currDict = getAttributeDictionaryByKey(currDict.getParentKey());
                    }
                    
                    // Both strings are parsed into AccessRights and their bits are ORed, so a
                    // right granted by either role is kept; for example bits 0b01 and 0b10 give
                    // 0b11, which is written back through toAttrValue.
                    if (isRightsAttr) {
                        long resultRight = 0;
                        AccessRights right = new AccessRights((String) resultValue, true, false);
                        resultRight = right.getBits();
                        right = new AccessRights((String) value, true, false);
                        right = new AccessRights(resultRight | right.getBits(), true, false);
                        resultValue = right.toAttrValue();                                           
                    } else {
                        // Outside the rights tree, the incoming role's value wins.
                        resultValue = value;
                    }                
                } else if (definition.getAttributeType() == 3) {
                    // Type 3 values are Booleans combined with OR, so true from any role gives
                    // true.
                    resultValue = (Boolean)resultValue | (Boolean)value;
                } else if (definition.getAttributeType() == 1 && definition.getName().equals("Tenants")) {
                    // Tenant values from both roles are combined through getMergedFragmentValues
                    // rather than one replacing the other.
                    resultValue = ContentHubMUserAttributeUtils.getMergedFragmentValues(new String[] { (String) resultValue, (String) value });
                } else if (definition.getAttributeType() == 1 && definition.getName().equals("VCSConfig")) {
                    resultValue = "";
                } else {
                    // For all other attributes, the later role's value replaces the earlier one.
                    resultValue = value;
                }
                // The merged entry may be overwritten only if both inputs allowed it.
                resultElements.put(toMerge.getKey(), new ResultAttributeInformation(((ResultAttributeInformation)toMergeAttrValue).getCanBeOverWritten() && ((ResultAttributeInformation)originAttrValue).getCanBeOverWritten(), resultValue));
            } else {
                resultElements.put(toMerge.getKey(), toMergeAttrValue);
            }
        }
    }

    /**
     * @see {@link IMUserHelper#getUsers()}
     */
    public Collection<MTextUser> getUsers() {
        // Returns null only when nothing is cached and no server exists; a user whose GUID repeats
        // an earlier one replaces it in the map.
        if (mUserMap == null) {
            if (getMTextActivationServer() == null)
                return null;
            
            mUserMap = new HashMap<String, MTextUser>();
            Iterator<MTextUser> users = getMTextActivationServer().getUsers();
            while (users.hasNext()) {
                MTextUser next = users.next();
                mUserMap.put(next.getGuid(), next);
            }
        }
        return mUserMap.values();
    }    
    
    /**
     * @see {@link IMUserHelper#invalidateList(MTextActivationServer.ListType)}
     */
    public void invalidateList(MTextActivationServer.ListType listType) {
        // Maps are cleared before they are dropped: collections returned by values() are views of
        // the map, so callers still holding one also see it empty.
        switch (listType) {
        case ALL:
            invalidateLists();
            break;

        case USERS:
            if (mUserMap != null)
                    mUserMap.clear();
            mUserMap = null;
            break;

        case ROLES:
            if (mRoleDictionaryMap != null)
                mRoleDictionaryMap.clear();
            if (mRoleDefinitionMap != null)
                mRoleDefinitionMap.clear();
            mRoleDefinitionMap = null;
            mRoleDictionaryMap = null;
            mRoleDicitionaryRoot = null;
            break;

        case COMPANIES:
            if (mCompanyMap != null)
                mCompanyMap.clear();
            mCompanyMap = null;
            break;

        // Only the definition map is cleared here; the attribute dictionary map is just dropped
        // and rebuilt on next access, and the rights root, found through it, is reset with it.
        case ATTRIBUTEDEFINITIONS:
            if (mAttributeDefinitionMap != null)
                mAttributeDefinitionMap.clear();
            mAttributeDictionaryMap = null;
            mAttributeDicitionaryRoot = null;
            mAttributeDefinitionMap = null;
            mMtextRightsRootDict = null;
            break;

        default:
            break;
        }
    }

    /**
     * @see {@link IMUserHelper#invalidateLists()}
     */
    public void invalidateLists() {
        // Resets every cache at once, so the next getter call for any of them queries the server
        // again.
        if (mAttributeDefinitionMap != null)
                mAttributeDefinitionMap.clear();
        if (mRoleDictionaryMap != null)
            mRoleDictionaryMap.clear();
        if (mRoleDefinitionMap != null)
            mRoleDefinitionMap.clear();
        mRoleDefinitionMap = null;
        mAttributeDictionaryMap = null;
        mAttributeDicitionaryRoot = null;
        mAttributeDefinitionMap = null;
        mRoleDictionaryMap = null;
        mRoleDicitionaryRoot = null;
        mMtextRightsRootDict = null;
        if (mUserMap != null)
                mUserMap.clear();
        mUserMap = null;
        if (mCompanyMap != null)
            mCompanyMap.clear();
        mCompanyMap = null;
    }
    
    /**
     * @see {@link IMUserHelper#isSysConfigAttrDef(MUserAttributeDefinition)}
     */
    @Override
    public boolean isSysConfigAttrDef(MUserAttributeDefinition def)
    {
        // Building the map also sets mAttributeDicitionaryRoot, which the loop below compares
        // against by object identity.
        if (getAttributeDicitionaryMap() != null) {
            // get parent dictionary.
            MUserDictionary mUserDictionary = getAttributeDicitionaryMap().get(def.getDictionaryKey());
            // iterate attribute definition dictionaries in search for a configuration dictionary
            while (mUserDictionary != mAttributeDicitionaryRoot)
            {
                // The root itself is never tested, only the dictionaries from the definition's own
                // up to the root's child. Example: a definition in "cfg" whose parent is
                // "__system_configuration_" directly under the root yields true.
                if (isConfigObject(mUserDictionary))
                    return true;
                mUserDictionary = getAttributeDicitionaryMap().get(mUserDictionary.getParentKey());
            }
            return false;
        } else
            return false;
    }
    
    // private section
    // ================================================================
    
    private HashMap<Integer, MUserAttributeDefinition> getAttributeDefinitionMap() {
        // Built from a List rather than an Iterator, but with the same load-once rule.
        if (mAttributeDefinitionMap == null && getMTextActivationServer() != null) {
            List<MUserAttributeDefinition> attributeDefinitions = getMTextActivationServer().getAttributeDefinitions();
            mAttributeDefinitionMap = new HashMap<Integer, MUserAttributeDefinition>();
            for (MUserAttributeDefinition mUserAttributeDefinition : attributeDefinitions) {
                mAttributeDefinitionMap.put((Integer)mUserAttributeDefinition.getKey(), mUserAttributeDefinition);
            }
        }
        return mAttributeDefinitionMap;
    }
    
    /**
     * Role-tree counterpart of getAttributeDictionaryFullName, which likewise leaves out the
     * root's name.
     */
    private String getFullRoleDictionaryName(MUserDictionary dict, int rootKey) {
        if (dict.getParentKey() != rootKey) {
            return getFullRoleDictionaryName(getRoleDictionaryByKey(dict.getParentKey()), rootKey)
            .concat("." + dict.getName());
        }
        return dict.getName();
    }
    
    private MTextActivationServer getMTextActivationServer() {
        return mMTextActivationServer;
    }
    
    
    /**
     * Get user attribute definition, role attribute definition, etc. by its full name.
     * The function searches for last "." occur. Separates name and the dictionary name
     * which it then searches for.
     * @param name Full name of the object we are looking for.
     * @param objDicitionariesMap Dictionaries (role/attribute)
     * @param userDefinitons Related definitions (role/attribute...)
     * @param useDataModelNames Use converted names.
     * @return Definition with given name or null if it is not available.
     */
    @SuppressWarnings("rawtypes")
    private MUserDictionaryOrganized getUserDefinitionByFullName(String name, HashMap<Integer, MUserDictionary> objDicitionariesMap, Collection<MUserDictionaryOrganized> userDefinitons, boolean useDataModelNames) {
        // Without a dot, dictKey stays -1, so only definitions whose dictionary key is -1 can
        // match.
        MUserDictionary foundDict = null;
        Integer dictKey = -1;
        String objName;
        // Splits at the last dot: "Attribute.Rights.x" gives the dictionary part
        // "Attribute.Rights" and the object name "x".
        int lastPoint = name.lastIndexOf(".");
        if (lastPoint != -1)
        {
            String dictName = name.substring(0, lastPoint);
            objName = name.substring(lastPoint + 1, name.length());
            // Only the object name and the stored names are converted; dictName is compared as
            // given, so callers must pass it already in converted form.
            if (useDataModelNames)
                objName = DataModelNodeNameMatcher.toDataModelNodeName(objName);
            if (dictName  == "")
                return null;
            
            for (MUserDictionary dict : objDicitionariesMap.values()) {
                // These full names include the root's name, unlike getAttributeDictionaryFullName,
                // so the searched path must start at the root. Each dictionary's full name is
                // rebuilt on every scan.
                String fullDictionaryName = getFullDictionaryName(dict, objDicitionariesMap);
                if (useDataModelNames)
                    fullDictionaryName = DataModelNodeNameMatcher.toDataModelNodeNameWithoutDot(fullDictionaryName);
                // The first case-insensitive match in map iteration order wins.
                if (fullDictionaryName != null && fullDictionaryName.equalsIgnoreCase(dictName)) {
                    foundDict = dict;
                    break;
                }
            }
            if (foundDict == null) {
                return null;
            }
            dictKey = (Integer)foundDict.getKey();
        } else
        {
            objName = name;
        }
        
        for (MUserDictionaryOrganized def : userDefinitons) {                
            // Both the dictionary key and the case-insensitive name must match; the first such
            // definition is returned.
            if (def.getDictionaryKey() == dictKey && objName.equalsIgnoreCase(useDataModelNames ? DataModelNodeNameMatcher.toDataModelNodeName(def.getName()) : def.getName()))
                return  def;
        }
        return null;
    }

    /**
     * Load current available compnaies.
     */
    private void loadCompanies() {
        // Loaded once; nothing is loaded while no server is set.
        if (mCompanyMap != null)
            return;
        
        if (getMTextActivationServer() == null)
            return;
        
        mCompanyMap = new HashMap<Integer, MUserDepartment>();
        // Each company and its whole department subtree go into the same flat map, so
        // getCompanyByKey finds departments too.
        for (MUserCompany next : getMTextActivationServer().getCompanies()) {
            mCompanyMap.put((Integer)next.getKey(), next);
            putSubDepartments(next);
        }
    }

    String getFullDictionaryName(MUserDictionary dict, HashMap<Integer, MUserDictionary> objDicitionariesMap) {
        // Recursion ends at a dictionary with parent key -1, whose name starts the result, and
        // every ancestor must be in the given map.
        if (dict.getParentKey() != -1) {
            return getFullDictionaryName(objDicitionariesMap.get(dict.getParentKey()), objDicitionariesMap)
            .concat("." + dict.getName());
        }
        return dict.getName();
    }

    /**
     * Depth-first over the department tree. It needs mCompanyMap already created, as loadCompanies
     * ensures, and a repeated key overwrites the earlier entry.
     */
    void putSubDepartments(MUserDepartment parent) {
        for (MUserDepartment dep : parent.getDepartmentList()) {
            mCompanyMap.put((Integer)dep.getKey(), dep);
            putSubDepartments(dep);
        }
    }
    
    /**
     * Get user dictionary with given full name.
     * @param name Full name of the dictionary.
     * @return Dictionary object.
     */
    private MUserDictionary getUserDictionaryByFullName(String name, HashMap<Integer, MUserDictionary> objDicitionariesMap) {
        if (name  == "")
            return null;
        MUserDictionary foundDict = null;
        // Linear scan in map iteration order; the first case-insensitive match is returned, or
        // null when none matches.
        for (MUserDictionary dict : objDicitionariesMap.values()) {
            String fullDictionaryName = getFullDictionaryName(dict, objDicitionariesMap);
            if (fullDictionaryName != null && fullDictionaryName.equalsIgnoreCase(name)) {
                foundDict = dict;
                break;
            }
        }
        return foundDict;
    }

    /**
     * @see {@link IMUserHelper#getAttributeDictionaryByFullName(String)}
     */
    public MUserDictionary getAttributeDictionaryByFullName(String fullName){
        // The full name must start with the root dictionary's name, since getFullDictionaryName
        // includes it.
        return getUserDictionaryByFullName(fullName, getAttributeDicitionaryMap());
    }
    
    /**
     * @return Root dictionary for mtext rights attributes. (_rights and folder-1 attributes)
     */
    public MUserDictionary getMtextRightsRootDict(){
        // When no dictionary matches, the field stays null and the lookup runs again on every
        // call.
        if (mMtextRightsRootDict == null)
            mMtextRightsRootDict = getAttributeDictionaryByFullName("Attribute.Rights.MText.Folders");
        return mMtextRightsRootDict;
    }
}
