/*
 * Supplies user and role information to documents from the workbench's test users, and mirrors it
 * into the data-mapping model under the "currentUser", "Users" and "Roles" nodes. getCurrent
 * rebuilds the "currentUser" subtree lazily, only when a listener has set the dirty flag or the
 * selected test user's GUID differs from the one last mapped. Role lookups go through the helper
 * of the current user-operation handler and a cache of role wrappers, which is cleared on test
 * user information changes and on proposal refreshes. Index-based lookups for users and roles fall
 * back to one dummy entry when there are no test users or no helper.
 */
package de.dorrevia.mtext.workbench.testuser.userprovider;

import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.client.impl.activation.MUserHelperImpl;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.editor.model.DummyRoleInformation;
import de.dorrevia.mtext.editor.model.DummyUserInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DictionaryDataModelNode;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.util.DataModelCache;
import de.dorrevia.mtext.workbench.testuser.ITestUserChangeListener;
import de.dorrevia.mtext.workbench.testuser.TestUserHandler;
import de.dorrevia.mtext.workbench.testuser.cache.ITestUserInformationChangeListener;
import de.dorrevia.mtext.workbench.testuser.cache.TestUserInformation;
import de.dorrevia.mtext.workbench.testuser.model.TestUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This is the data provider for test user information.
 */
public class TestUserInformationProvider implements DocumentUserInformationProvider {

  /**
   * Maps each role to its wrapper so repeated lookups reuse one TestRoleInformation together with
   * its lazily loaded attribute and user lists.
   */
  private static final class RoleCache extends Cache<MUserRole,DocumentRoleInformation> {
    RoleCache() {
      super(100, 1f, 1000, 1);
    }
  }

  private class TestUserInformationChangeListener implements ITestUserInformationChangeListener {

    /**
     * Marks the "currentUser" model stale for the next getCurrent call, and drops cached role
     * wrappers because their loaded user lists hold information objects fetched before the change.
     */
    public void testUserInformationChanged(TestUserInformation userInfo) {
      mUserChanged = true;
      mRoleCache.clear();
    }

  }

  protected final TestUserHandler mHandler;

  /**
   * Starts true so the first getCurrent call with a selected user always writes the "currentUser"
   * model; the change listener sets it again.
   */
  boolean mUserChanged = true;

  /**
   * GUID of the test user last written into the "currentUser" model, compared in getCurrent to
   * detect that another user was selected.
   */
  private String mDatamapingUserGuid = "";

  private final RoleCache mRoleCache = new RoleCache();

  public TestUserInformationProvider(TestUserHandler handler) {
    mHandler = handler;
    // Registers the listener that invalidates the current-user model and the role cache whenever
    // stored test user information changes.
    handler.getTestUserInformationList().addTestUserInformationChangeListener(new TestUserInformationChangeListener());
    handler.addTestUserChangeListener(new ITestUserChangeListener() {

      public void testUsersReloaded() {
        // ignore
      }

      public void testUserUpdated(TestUser user) {
        // ignore
      }

      // The cache is cleared first so the roles model is built from fresh wrappers; the users
      // model must be rebuilt before the roles model because each role's "User" node copies the
      // child names of the "Users" node.
      public void updateRolesUsersProposals() {

        mRoleCache.clear();
        DataModelNode usersDataModel = updateUsersDatamodel();
        updateRolesDatamodel(usersDataModel);
      }

    });
    // Fills the "currentUser" and "Users" models at construction; the "Roles" model is only built
    // when proposals are refreshed.
    getCurrent();
    updateUsersDatamodel();
  }

  /**
   * Returns a DummyUserInformation without touching any model when no user is selected; the
   * returned information can be null if the list holds none for the user, in which case the
   * rebuild only empties the nodes.
   */
  public ExtendedDocumentUserInformation getCurrent() {
    TestUser currentUser = mHandler.getTestUserList().getCurrentUser();
    if (currentUser == null)
      return new DummyUserInformation();
    TestUserInformation result = mHandler.getTestUserInformationList().getTestUserInformation(currentUser);
    // Rebuilds only on a pending change or a switch of user, so repeated calls for the same
    // unchanged user skip the model and script work.
    if (mUserChanged || !mDatamapingUserGuid.equals(currentUser.getGUID())) {
      mUserChanged = false;
      mDatamapingUserGuid = currentUser.getGUID();

      DataModelCache dataModelCache = DataMappingPlugin.getDefault().getDataModelCache();
      DataModelNode dataModel = dataModelCache.getDataModel(null, "currentUser", true);

      rebuildUserDataModelNodes(dataModel, result, true);

      // The script is regenerated after the model so it is built from the updated "currentUser"
      // nodes.
      DataMappingPlugin.getDefault().getTestUserScriptGenerator().rebuildCurrentUserScript();
    }
    return result;
  }

  /**
   * Replaces all children of "Users" with one node per test user, named by the login id from its
   * information or, if none exists, from the TestUser itself, gives each the user attribute
   * skeleton and then fills it.
   */
  private DataModelNode updateUsersDatamodel() {
    // refresh data model
    DataModelCache dataModelCache = DataMappingPlugin.getDefault().getDataModelCache();
    DataModelNode usersDataModel = dataModelCache.getDataModel(null, "Users", true);
    usersDataModel.clearChildern();

    for (TestUser testuser : mHandler.getTestUserList().getItems()) {
      TestUserInformation testUserInformation = mHandler.getTestUserInformationList().getTestUserInformation(testuser);
      DataModelNode insertedNode = new DataModelNode(testUserInformation == null ? testuser.getLoginId():testUserInformation.getLoginId());
      usersDataModel.appendChild(insertedNode);
      DataModelCache.appendUserAttributes(insertedNode);
      // firstLevel true lets the "ReportsTo" branch be filled one level down.
      rebuildUserDataModelNodes(insertedNode, testUserInformation, true);
    }

    // With no test users a single dummy-named node with an empty attribute skeleton is added,
    // matching getCount reporting 1 and getByIndex(0) returning a dummy.
    if (mHandler.getTestUserList().getItems().isEmpty()) {
      DataModelNode insertedNode = new DataModelNode(new DummyUserInformation().getLoginId());
      usersDataModel.appendChild(insertedNode);
      DataModelCache.appendUserAttributes(insertedNode);
    }
    return usersDataModel;
  }

  /**
   * Replaces all children of "Roles" with one subtree per role, placed by its dotted full name
   * through addItem.
   */
  private void updateRolesDatamodel(DataModelNode usersDataModel) {
    // refresh data model
    DataModelCache dataModelCache = DataMappingPlugin.getDefault().getDataModelCache();
    DataModelNode dataModel = dataModelCache.getDataModel(null, "Roles", true);
    dataModel.clearChildern();

    // getRoleCount is evaluated on every iteration and each getRoleByIndex call walks the role
    // definitions from the start.
    for (int i = 0; i < getRoleCount().intValue(); i++) {
      DocumentRoleInformation roleByIndex = getRoleByIndex(i);
      DataModelNode insertedNode = addItem(roleByIndex.getFullName(), dataModel);
      DataModelCache.appendRoleAttributes(insertedNode);
      rebuildRoleDataModelNodes(insertedNode, roleByIndex, usersDataModel);
    }
  }

  /**
   * Expects the node to already have "Role", "Attribute" and "ReportsTo" children; they are
   * emptied before the null check, so null information leaves them empty rather than holding stale
   * data.
   */
  public void rebuildUserDataModelNodes(DataModelNode dataModel, ExtendedDocumentUserInformation current, boolean firstLevel) {
    DataModelNode rolesNode = dataModel.getChildByName("Role");
    rolesNode.clearChildern();
    DataModelNode attrsNode = dataModel.getChildByName("Attribute");
    attrsNode.clearChildern();
    DataModelNode reportsToNode = dataModel.getChildByName("ReportsTo");
    reportsToNode.clearChildern();

    if (current == null) {
      return;
    }

    Iterator<String> roles = current.roles();
    while (roles.hasNext()) {
      String role = roles.next();
      addItem(role, rolesNode);
    }

    Iterator<ExtendedDocumentUserInformation.Attribute> attrs = current.attributes();
    while (attrs.hasNext()) {
      ExtendedDocumentUserInformation.Attribute attribute = attrs.next();
      addItem(attribute.getFullName(), attrsNode);
    }

    // getByLoginId returns a dummy rather than null for an unknown login id, so the dummy check is
    // what skips recursion for unknown managers.
    ExtendedDocumentUserInformation byLoginId = getByLoginId(current.reportsToLoginId());
    DataModelCache.appendUserAttributes(reportsToNode);
    // The recursive call passes firstLevel false, so the manager's own "ReportsTo" receives only
    // the skeleton; this stops at two levels and ends cycles such as A reporting to B and B to A.
    if ((byLoginId != null) && !(byLoginId instanceof DummyUserInformation) && firstLevel) {
      rebuildUserDataModelNodes(reportsToNode, byLoginId, false);
    }
  }

  /**
   * Every role's "User" node lists the name of every child of the users model, independent of
   * which users hold the role; its attributes come from the role's own attribute list.
   */
  public void rebuildRoleDataModelNodes(DataModelNode dataModel, DocumentRoleInformation current, DataModelNode usersDataModel) {
    DataModelNode userNode = dataModel.getChildByName("User");
    userNode.clearChildern();

    List<DataModelNode> children = usersDataModel.getChildren();
    for (Iterator<DataModelNode> iterator = children.iterator(); iterator.hasNext();) {
      DataModelNode user = iterator.next();
      userNode.appendChild(new DataModelNode((user.getName())));
    }

    DataModelNode attrsNode = dataModel.getChildByName("Attribute");
    attrsNode.clearChildern();

    Iterator<ExtendedDocumentUserInformation.Attribute> attrs = current.listAttributes();
    while (attrs.hasNext()) {
      ExtendedDocumentUserInformation.Attribute attribute = attrs.next();
      addItem(attribute.getFullName(), attrsNode);
    }

  }

  /**
   * Splits a dotted name into nested dictionary nodes and returns the leaf. For "Address.City" it
   * finds or creates "Address" under the root, then recurses with "City", which is appended as a
   * new leaf. Intermediate nodes are reused, leaves are always appended, so a repeated full name
   * yields two leaves.
   */
  private DataModelNode addItem(String fullName, DataModelNode rootNode) {
    int indexOf = fullName.indexOf('.');
    if (indexOf == -1) {
      String convertedName = DataModelNodeNameMatcher.toDataModelNodeName(fullName);
      DictionaryDataModelNode node;
      // When conversion changes the name, the original text is passed as a second constructor
      // argument next to the converted node name.
      if (!fullName.equals(convertedName))
        node = new DictionaryDataModelNode(convertedName, fullName);
      else
        node = new DictionaryDataModelNode(convertedName);
      rootNode.appendChild(node);
      return node;
    }
    String dictName = fullName.substring(0, indexOf);
    Object childByName = rootNode.getChildByName(dictName);
    if (childByName == null) {
      String convertedName = DataModelNodeNameMatcher.toDataModelNodeName(dictName);
      if (!dictName.equals(convertedName))
        childByName = new DictionaryDataModelNode(DataModelNodeNameMatcher.toDataModelNodeName(dictName), dictName);
      else
        childByName = new DictionaryDataModelNode(DataModelNodeNameMatcher.toDataModelNodeName(dictName));
      rootNode.appendChild((DataModelNode) childByName);
    }
    // Recursion handles any depth; "a.b.c" becomes a → b → c, creating or reusing a and b.
    return addItem(fullName.substring(indexOf+1), (DataModelNode) childByName);
  }

  /**
   * Returns an ExtendedDocumentUserInformation instance, if a user exists. If no user exists with the
   * given guid this method returns null.
   */
  public ExtendedDocumentUserInformation getByGUID(String guid) {
    // Matches the GUID case-insensitively; a matching user without stored information also yields
    // null.
    List<TestUser> testUserList = mHandler.getTestUserList().getItems();
    TestUserInformation result = null;
    TestUser testUser = null;
    for (TestUser user : testUserList) {
      if (user.getGUID().equalsIgnoreCase(guid)) {
        testUser = user;
        result = mHandler.getTestUserInformationList().getTestUserInformation(user);
        break;
      }
    }
    if (testUser == null)
      return null;
    return result;
  }

  /**
   * Matches the login id case-insensitively; an unknown id yields a dummy built from that id
   * instead of null.
   */
  public ExtendedDocumentUserInformation getByLoginId(String loginId) {
    List<TestUser> testUserList = mHandler.getTestUserList().getItems();
    TestUserInformation result = null;
    TestUser testUser = null;
    for (TestUser user : testUserList) {
      if (user.getLoginId().equalsIgnoreCase(loginId)) {
        testUser = user;
        result = mHandler.getTestUserInformationList().getTestUserInformation(user);
        break;
      }
    }
    if (testUser == null)
      return new DummyUserInformation(loginId, "", loginId);
    return result;
  }

  /**
   * Reports 1 for an empty list so the single dummy user from getByIndex(0) is counted.
   */
  public Integer getCount() {
    int size = mHandler.getTestUserList().getItems().size();
    return (size == 0) ? 1:size;
  }

  /**
   * Index 0 on an empty list yields a dummy user; any other out-of-range index, including
   * negatives, yields null.
   */
  public ExtendedDocumentUserInformation getByIndex(int id) {
    TestUser user = null;
    try {
      user = mHandler.getTestUserList().getItems().get(id);
    } catch (IndexOutOfBoundsException e) {
      if (id != 0) {
        return null;
      }
    }
    if (user == null) {
      return new DummyUserInformation();
    }
    else {
      return mHandler.getTestUserInformationList().getTestUserInformation(user);
    }
  }

  /**
   * Wraps one role and loads its attributes and users on first request, keeping them for later
   * calls on the same instance.
   */
  private static class TestRoleInformation implements DocumentRoleInformation {

    private MUserRole mUserRole;

    private MUserOperationHandler mUserOperationHandler;

    private ArrayList mAttributes;

    private ArrayList mUsers;

    private TestUserInformationProvider mTestUserInformationProvider;

    public TestRoleInformation(TestUserInformationProvider testUserInformationProvider, MUserOperationHandler amUserOperationHandler, MUserRole role) {
      mUserRole = role;
      mUserOperationHandler = amUserOperationHandler;
      mTestUserInformationProvider = testUserInformationProvider;
    }

    public ListIterator<ExtendedDocumentUserInformation.Attribute> listAttributes() {
      if (mAttributes == null) {
        mAttributes = new ArrayList<ExtendedDocumentUserInformation.Attribute>();

        KeyBasedProperty property;
        // Uses the property already loaded on the role when present and otherwise requests it
        // through the handler; only entries whose value is a ResultAttributeInformation become
        // attributes, keyed by the helper's full name.
        if (mUserRole.getUserProperties().containsProperty(UserProperty.ATTRIBUTES))
          property = (KeyBasedProperty)mUserRole.getUserProperties().getProperty(UserProperty.ATTRIBUTES, null);
        else
          property = mUserOperationHandler.requestKeyBasedProperty(mUserRole, UserProperty.ATTRIBUTES);
        if (property != null) {
          for (Iterator iterator = property.getElements().entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (entry.getValue() instanceof ResultAttributeInformation) {
              mAttributes.add(
                      new ExtendedDocumentUserInformation.Attribute(
                              mUserOperationHandler.getMUserHelper().getAttributeFullName(entry.getKey()), ((ResultAttributeInformation)entry.getValue()).getValue()));
            }
          }
        }
      }
      return mAttributes.listIterator();
    }

    public String getFullName() {
      return mUserOperationHandler.getMUserHelper().getRoleFullName(mUserRole.getKey());
    }

    public String getName() {
      return mUserRole.getName();
    }

    public ListIterator<ExtendedDocumentUserInformation> listUsers() {
      if (mUsers == null) {
        mUsers = new ArrayList<ExtendedDocumentUserInformation>();

        KeyBasedProperty property;
        if (mUserRole.getUserProperties().containsProperty(UserProperty.USERS))
          property = (KeyBasedProperty)mUserRole.getUserProperties().getProperty(UserProperty.USERS, null);
        else
          property = mUserOperationHandler.requestKeyBasedProperty(mUserRole, UserProperty.USERS);

        // the element keys are user GUIDs
        if (property != null) {
          // Keys that match no test user are skipped, so the list contains only known test users.
          for (Iterator iterator = property.getElements().keySet().iterator(); iterator.hasNext();) {
            Object entry = iterator.next();
            ExtendedDocumentUserInformation byGUID = mTestUserInformationProvider.getByGUID((String) entry);
            if (byGUID != null)
              mUsers.add(byGUID);
          }
        }
      }
      return mUsers.listIterator();
    }

  }

  /**
   * Without a current handler a dummy role is returned without any lookup; otherwise the name is
   * looked up with a "Templates." prefix, and exact false is passed as true to the helper's second
   * argument.
   */
  public DocumentRoleInformation getRoleByName(String fullName, boolean exact) throws RoleNotFoundException {
    if (getMUserHelper() == null) {
      return new DummyRoleInformation(fullName);
    }

    MUserRole muserRole = getMUserHelper().getRoleDefinitionByFullName("Templates."+fullName, !exact);
    if (muserRole == null) {
      throw new RoleNotFoundException(fullName);
    }

    // Reusing the cached wrapper keeps its already loaded attribute and user lists.
    DocumentRoleInformation role = mRoleCache.find(muserRole);
    if (role == null) {
      role = new TestRoleInformation(this, ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler(), muserRole);
      mRoleCache.add(muserRole, role);
    }
    return role;
  }

  /**
   * Counts only roles that are neither system configuration objects nor deleted, the same filter
   * getRoleByIndex applies, so indices 0..count-1 are valid; without a helper it reports 1 for the
   * dummy role.
   */
  public Integer getRoleCount() {
    IMUserHelper mUserHelper = getMUserHelper();
    if (mUserHelper == null) {
      return 1;
    }

    int cnt = 0;
    for (Iterator<MUserRole> i = mUserHelper.getRoleDefinitions().iterator(); i.hasNext();) {
      MUserRole role = i.next();
      if (MUserHelperImpl.isSystemConfigObject(role) || role.isDeleted()) {
        continue;
      }

      cnt++;
    }
    return cnt;
  }

  /**
   * Yields null when there is no current user-operation handler; callers use that to fall back to
   * dummy roles.
   */
  private IMUserHelper getMUserHelper() {
    MUserOperationHandler currentMUserOperationHandler = ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
    return (currentMUserOperationHandler == null) ? null:currentMUserOperationHandler.getMUserHelper();
  }

  /**
   * Indices count only non-system, non-deleted roles: for definitions [system, A, deleted B, C]
   * index 0 is A, index 1 is C and index 2 throws. Without a helper only index 0 is valid.
   */
  public DocumentRoleInformation getRoleByIndex(int id) throws IndexOutOfBoundsException {
    IMUserHelper mUserHelper = getMUserHelper();
    if (mUserHelper == null) {
      if (id == 0)
        return new DummyRoleInformation();
      else
        throw new IndexOutOfBoundsException();
    }

    int i = 0;
    MUserRole muserRole = null;
    for (Iterator<MUserRole> iter = mUserHelper.getRoleDefinitions().iterator(); iter.hasNext();) {
      MUserRole role = iter.next();
      if (MUserHelperImpl.isSystemConfigObject(role) || role.isDeleted()) {
        continue;
      }

      if (i == id) {
        muserRole = role;
        break;
      }
      i++;
    }

    if (muserRole == null)
      throw new IndexOutOfBoundsException();

    // On a cache miss the role is resolved by its full name through getRoleByName, which also
    // caches it; a failed lookup is reported as an out-of-range index.
    DocumentRoleInformation role = mRoleCache.find(muserRole);
    if (role == null) {
      try {
        role = getRoleByName(mUserHelper.getRoleFullName(muserRole.getKey()), true);

      } catch (RoleNotFoundException e) {
        throw new IndexOutOfBoundsException();
      }
    }
    return role;
  }

}
