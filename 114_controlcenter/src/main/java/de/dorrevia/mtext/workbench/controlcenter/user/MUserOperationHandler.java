package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.client.impl.activation.IUserPropertiesProvider;
import de.dorrevia.mtext.client.impl.activation.LoadUserBlobException;
import de.dorrevia.mtext.client.impl.activation.LoadUserPropertiesException;
import de.dorrevia.mtext.client.impl.activation.MUserObjectImpl;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.internalapi.activation.IFolderRights;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.internalapi.activation.MUserDuplicateException;
import de.dorrevia.mtext.internalapi.activation.MUserInvalidParamException;
import de.dorrevia.mtext.internalapi.activation.MUserInvalidValueException;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.internalapi.activation.MUserRuntimeException;
import de.dorrevia.mtext.internalapi.activation.MUserStoreException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationApprover;
import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * This class brakes the connection between the MText user objects and the UI elements.
 * Here is the check if an operation can be performed.
 */
public class MUserOperationHandler implements IOperationApprover, IOperationApprover2, IUserPropertiesProvider
{
    /**
     * Warning processing only with MANY_USESRS_WARNING_LIMIT user object or less.
     */
    public static final int MANY_USESRS_WARNING_LIMIT = 10000;

    /**
     * Full name of the MText User Role.
     */
    private static final String MTEXT_USER_TEMPLATE = "Templates.MText.MTextUser"; //$NON-NLS-1$

    /**
     * Full name of the attribute dictionary home folder MText 
     */
    public static final String MTEXT_DICT_HOME_FOLDER_FULL_NAME = "Attribute.Config.MText."; //$NON-NLS-1$

    /**
     * Name of the MText home folder attribute. 
     */
    public static final String MTEXT_HOME_FOLDER_ATTR_NAME = "homeFolder";

    /**
     * Objects whose last save attempt failed. While an object is in this set, modifyUser does not
     * treat it as undeleted. A successful save removes it, and clear() empties the set.
     */
    private HashSet<MUserObject> mSaveFailedObjects = new HashSet<MUserObject>();

    private final IServerDescriptor mServerDescriptor;

    /**
     * This list saves the User objects referenced by other user objects. This dependency objects are used 
     * by removing and modifying new objects.
     */
    private HashMap<MUserObject, List<MUserObject>> mUserDependencyMap = new HashMap<MUserObject, List<MUserObject>>();

    private List<IUserChangeListener> mUserChangeListenerList;
    private List<IUserOperationApprover> mUserApproverList;

    private boolean mClosing;

    /**
     * Maximum number of user objects loaded from the server in one request.
     */
    private static final int USER_OBJECT_CHUNK_SIZE = 4000;

    public List<IUserChangeListener> getUserChangeListenerList()
    {
        return mUserChangeListenerList;
    }

    public void setUserChangeListenerList(List<IUserChangeListener> userChangeListenerList)
    {
        // The given list itself is stored, and null means no listeners.
        mUserChangeListenerList = userChangeListenerList;
    }

    public List<IUserOperationApprover> getUserApproverList()
    {
        return mUserApproverList;
    }

    public void setUserApproverList(List<IUserOperationApprover> userApproverList)
    {
        mUserApproverList = userApproverList;
    }

    public boolean isClosing()
    {
        return mClosing;
    }

    public void setClosing(boolean closing)
    {
        mClosing = closing;
    }

    public MUserOperationHandler(IServerDescriptor serverDescriptor)
    {
        mServerDescriptor = serverDescriptor;
    }

    public void addDependecy(MUserObject user, MUserObject dep)
    {
        List<MUserObject> list = mUserDependencyMap.get(user);
        // A new list is created on the first dependency of an owner. A dependency already in the
        // list is not added twice.
        if (list == null)
            list = new ArrayList<MUserObject>();

        if (!list.contains(dep))
        {
            list.add(dep);
            mUserDependencyMap.put(user, list);
        }
    }

    /**
     * Check if the object can be added.
     * Marked as deleted mtext user can not be inserted. 
     * 
     * @param userObject User object for insert.
     * @return <code>true</code> if the object can be inserted. 
     */
    public boolean canAddObject(MUserObject userObject)
    {
        // The read-only check comes first. It is also true when there is no connection or no
        // USER_RIGHTS_ADMIN permission.
        if (isReadOnly())
            return false;

        if (userObject instanceof MTextUser)
        {
            // A user can only be added while its department exists and is not deleted.
            MUserDepartment dep = getMUserHelper().getCompanyByKey(((MTextUser) userObject).getDepartmentKey());
            // marked as deleted object can not be inserted.
            if (dep == null || dep.isDeleted())
                return false;
        }
        return true;
    }

    /**
     * Checks if the object can be deleted. <code>true</code> if all objects for the given user are deleted already.
     * Add all objects to the dependency set which will be deleted. 
     * 
     * @param userObject User objects to delete.
     * @return <code>true</code> if all objects to delete already marked as deleted.
     */
    public boolean canDeleteObject(MUserObject userObject)
    {
        if (isReadOnly())
            return false;

        // all sub departments and users of the department have to be deleted
        if (userObject instanceof MUserDepartment)
        {
            // Any direct sub-department that is not deleted blocks the delete before any user
            // dependency is recorded.
            for (MUserDepartment dep : ((MUserDepartment) userObject).getDepartmentList())
            {
                if (!dep.isDeleted())
                    return false;
            }

            // The department key is cast to Integer. Deleted users of this department are recorded
            // as its dependencies while the list is scanned. The first user that is not deleted
            // stops the delete, and dependencies recorded before it stay in the map.
            int key = (Integer) userObject.getKey();
            for (MTextUser user : getMUserHelper().getUsers())
            {
                if (user.getDepartmentKey() == key)
                {
                    if (user.isDeleted())
                        addDependecy(userObject, user);
                    else
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Clear the list of the user dependency objects. Should be called by closing of the control center or after the commit.
     * Also clear the save failed object list if last store process was failed.
     */
    public void clear()
    {
        // The helper is null when no server is connected.
        IMUserHelper mUserHelper = getMUserHelper();
        if (mUserHelper != null)
            mUserHelper.invalidateLists();

        if (mUserDependencyMap != null)
            mUserDependencyMap.clear();

        if (mSaveFailedObjects != null)
            mSaveFailedObjects.clear();
    }

    /**
     * Creates a new Mtext user object. The user object has to be stored explicitly on the server.
     * Creates the default attributes for the MTextUser and MTextRights for the role.
     * 
     * @param parent Parent object for the new user object.
     * @param objectType Type of the new user object. 
     * @return new empty user object
     */
    public MUserObject createNewUserObject(MUserObject parent, ObjectType objectType)
    {
        // The server object is created before the type is checked, so an unsupported type throws
        // only after it exists.
        MUserObject result = getMTextActivationServer().createNewUserObject(parent, objectType);

        // Without a parent the key is -1. A parent key that is not an Integer fails the cast.
        Integer key = parent == null ? -1 : (Integer) parent.getKey();

        switch (objectType)
        {
            case COMPANY:
                result.getUserProperties().setProperty(null, UserProperty.NAME, Messages.getString("MUserOperationHandler.New_company"), false); //$NON-NLS-1$
                break;
            case DEPARTMENT:
                result.getUserProperties().setProperty(null, UserProperty.NAME, Messages.getString("MUserOperationHandler.New_department"), false); //$NON-NLS-1$
                break;
            case PARTICIPANT:
                result.getUserProperties().setProperty(null, UserProperty.SHORTNAME, "", false); //$NON-NLS-1$
                result.getUserProperties().setProperty(null, UserProperty.NAME, "", false); //$NON-NLS-1$
                result.getUserProperties().setProperty(null, UserProperty.LOGINID, "", false); //$NON-NLS-1$
                // A new participant gets the parent's key as its DEPARTMENT, or -1 without a
                // parent.
                result.getUserProperties().setProperty(null, UserProperty.DEPARTMENT, key, false);

                // set the default role for the new MText user.

                MUserRole defRole = getMUserHelper().getRoleDefinitionByFullName(MTEXT_USER_TEMPLATE, false);
                // The default role is set only when the template role exists, otherwise the
                // participant has no roles.
                if (defRole != null)
                {
                    KeyBasedProperty value = new KeyBasedProperty();
                    value.setElement(defRole.getKey(), "", true);
                    result.getUserProperties().setProperty(null, UserProperty.ROLES, value, false);
                }
                break;
            case ROLE:
                result.getUserProperties().setProperty(null, UserProperty.NAME, Messages.getString("MUserOperationHandler.New_role"), false); //$NON-NLS-1$
                addMTextRightsAttributes(result, false);
                break;
            case ATTRIBUTE_DEF:
                result.getUserProperties().setProperty(null, UserProperty.NAME, Messages.getString("MUserOperationHandler.New_attribute"), false); //$NON-NLS-1$
                result.getUserProperties().setProperty(null, UserProperty.ATTRIBUTETYPE, Integer.valueOf(3), false);
                break;
            case ATTR_DICTIONARY:
            case ROLE_DICTIONARY:
                result.getUserProperties().setProperty(null, UserProperty.NAME, Messages.getString("MUserOperationHandler.New_dictionary"), false); //$NON-NLS-1$
                break;
            default:
                throw new IllegalArgumentException("Do not know how to set default values for object " + objectType);
        }
        // Every new object, whatever its type, starts as always valid.
        result.getUserProperties().setProperty(null, UserProperty.VALID_ALWAYS, true, false);
        getMUserHelper().invalidateLists();
        return result;
    }

    /**
     * Add all MTextRights attributes to the current role.
     * The parameter <code>rightDefault</code> is not used.
     * 
     * @param user User object for initialization of the attributes.
     * @param rightDefault Default value for the rights.
     */
    private void addMTextRightsAttributes(MUserObject user, boolean rightDefault)
    {
        // all USS right are stored in the KeyBasedProperty.
        KeyBasedProperty keyBasedProperty = new KeyBasedProperty();

        // Set all MText rights if the role will be created in MText DataBase
        for (UserPermission perm : UserPermission.values())
        {
            MUserAttributeDefinition attrDef = getMUserHelper().getAttributeDefinitionByFullName(perm.getMUserAttrName());

            // Permissions without an attribute definition are left out of the property.
            if (attrDef != null)
                keyBasedProperty.setElement(attrDef.getKey(), new ResultAttributeInformation(true, false), true);
        }

        user.getUserProperties().setProperty(null, UserProperty.ATTRIBUTES, keyBasedProperty, false);
    }

    public void disconnect()
    {
        clear();
    }

    public boolean isConnected()
    {
        // Connected means that both the descriptor and its MText instance exist.
        if (mServerDescriptor == null || mServerDescriptor.getMText() == null)
            return false;

        return true;
    }

    public Object getPropertyValue(final MUserObject user, final UserProperty<?> id, final List<UserProperty<?>> properties)
    {
        if (user == null)
            return null;
        Object result = null;

        // A property that is already present is returned without a server call. New objects are
        // never loaded from the server, so for them a missing property gives null.
        if (user.getUserProperties().containsProperty(id))
            result = user.getUserProperties().getProperty(id, null);
        else
        // nur bei bereits gespeicherten Benutzern müssen die Eigenschaften nachgeladen werden.
        if (!user.isNew())
        {
            final List<MUserObject> requestedUser = new ArrayList<MUserObject>();
            requestedUser.add(user);
            BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        MTextActivationServer mtextActivationServer = getMTextActivationServer();
                        if (mtextActivationServer != null && !mtextActivationServer.isClosed())
                        {
                            try
                            {
                                // All of properties are loaded, not only id. A communication error
                                // ends the load before the approvers are asked.
                                mtextActivationServer.loadUserProperties(requestedUser, properties);
                            }
                            catch (MTextCommunicationException e)
                            {
                                handleCommunicationError(e);
                                return;
                            }

                            for (UserProperty<?> prop : properties)
                            {
                                // Only KeyBasedProperty properties are passed to the approvers,
                                // and only when an approver list is set.
                                if (prop.getPropertyClass() != KeyBasedProperty.class || mUserApproverList == null)
                                    continue;

                                for (IUserOperationApprover listener : mUserApproverList)
                                {
                                    @SuppressWarnings("unchecked")
                                    UserProperty<KeyBasedProperty> userProperty = (UserProperty<KeyBasedProperty>) prop;
                                    listener.contributeToKeyProperty(requestedUser.get(0), userProperty);
                                }

                            }
                        }
                    }
                    catch (LoadUserPropertiesException e)
                    {
                        CommonPlugin.errorMessage(getClass(), "Error retrieving property value", e.getLocalizedMessage());
                    }
                    catch (MTextCommunicationException e)
                    {
                        handleCommunicationError(e);
                    }
                }
            });

            // The property is read again after the load. If the load failed or the server was
            // closed, the result stays null.
            UserProperties userProperties = user.getUserProperties();
            if (userProperties.containsProperty(id))
                result = userProperties.getProperty(id, null);
        }
        return result;
    }

    public void handleCommunicationError(MTextRuntimeException e)
    {
        // Only one level of cause is unwrapped, so the dialog shows the message of the inner
        // communication error. The server is disconnected before the message is shown.
        if (e.getCause() instanceof MTextCommunicationException)
            e = (MTextRuntimeException) e.getCause();
        mServerDescriptor.disconnect();
        CommonPlugin.errorMessage(getClass(), Messages.getString("ServerCommunicationError"), e.getLocalizedMessage()); //$NON-NLS-1$				
    }

    /**
     * Check references of <code>user</code> to other new MText objects. 
     * 
     * @param user User to check
     * @return <code>true</code> if the object is referenced by a opened new object.
     */
    public boolean isNewObjectReferenced(MUserObject user)
    {
        // Only owners that are not deleted count. A reference held by a deleted owner does not
        // block.
        for (Map.Entry<MUserObject, List<MUserObject>> entry : mUserDependencyMap.entrySet())
        {
            List<MUserObject> list = entry.getValue();
            if (list.contains(user))
            {
                MUserObject key = entry.getKey();
                if (!key.isDeleted())
                    return true;
            }
        }
        return false;
    }

    public boolean modifyUser(MUserObject userObject)
    {
        Object origKey = userObject.getKey();

        if (!checkMandatoryFields(userObject))
            return false;

        Boolean property = (Boolean) userObject.getUserProperties().getProperty(UserProperty.DELETED, null);
        // A missing DELETED property counts as not undeleted. An object whose previous save failed
        // also counts as not undeleted until a save succeeds.
        boolean unDeleted = property != null && !property && !mSaveFailedObjects.contains(userObject);
        // we should store all objects of this user to the server
        // if an object has other unstored references to other object
        List<MUserObject> dependency = mUserDependencyMap.get(userObject);

        // If the dirty REPORTSTO value is a key of a new, unstored user, that user becomes a
        // dependency and is stored first. When there was no dependency list, the list created here
        // belongs to this call only and is not put into mUserDependencyMap.
        if (userObject.getUserProperties().isPropertyDirty(UserProperty.REPORTSTO))
        {
            String reportsTo = (String) userObject.getUserProperties().getProperty(UserProperty.REPORTSTO, null);
            if (MUserObjectImpl.isNewKey(reportsTo))
            {
                if (dependency == null)
                    dependency = new ArrayList<MUserObject>();

                MTextUser reportsToUser = getMUserHelper().getUserByGUID(reportsTo);
                if (reportsToUser != null && !dependency.contains(reportsToUser))
                    dependency.add(reportsToUser);
            }
        }

        if (dependency != null)
        {
            // The dependencies are copied first. A successful recursive modifyUser calls
            // removeObjectReferences, which removes entries from the lists in mUserDependencyMap,
            // and that can include the list being walked here.
            ArrayList<MUserObject> arrayList = new ArrayList<MUserObject>();
            arrayList.addAll(dependency);

            for (MUserObject mUserObject : arrayList)
            {
                // Only dirty dependencies are stored, and they are stored before this object. The
                // first one that fails ends the whole save with false, so this object is never
                // sent.
                if (mUserObject.getUserProperties().isDirty())
                    if (!modifyUser(mUserObject))
                        return false;
            }
        }

        String message = null;
        Throwable cause = null;
        try
        {

            // Passes 2 for new objects and for objects whose DELETED property is explicitly false
            // and that are not in mSaveFailedObjects. Every other save passes 1.
            getMTextActivationServer().modifyUser(userObject, unDeleted || userObject.isNew() ? 2 : 1);
            // The server call may give the object a new key. Listeners are told about the save
            // while the object still carries its original key, and they get the new key as an
            // argument. The new key is set only after the listeners and removeObjectReferences
            // have run, so moving setKey(newKey) up changes the key they see.
            Object newKey = userObject.getKey();
            userObject.setKey(origKey);
            mSaveFailedObjects.remove(userObject);
            userObject.getUserProperties().clearDirtySet();
            if (mUserChangeListenerList != null)
            {
                for (IUserChangeListener listener : mUserChangeListenerList)
                {
                    listener.userSaved(userObject, newKey);
                }
            }
            removeObjectReferences(userObject);
            userObject.setKey(newKey);
            getMUserHelper().invalidateLists();
        }
        catch (MUserDuplicateException e)
        {
            if (userObject.isNew())
                message = Messages.getString("MUserOperationHandler.S_DUPLICATE_ID_CREATE");
            else
                message = Messages.getString("MUserOperationHandler.S_DUPLICATE_ID_STORE");
            cause = e;
        }
        catch (MUserInvalidParamException e)
        {
            message = String.format("%s\n%s", Messages.getString("MUserOperationHandler.S_INVALID_PROPERTY"), e.getMessage());
            cause = e;
        }
        catch (MUserInvalidValueException e)
        {
            message = String.format("%s\n%s", Messages.getString("MUserOperationHandler.S_INVALID_VALUE"), e.getMessage());
            cause = e;
        }
        catch (MUserStoreException e)
        {
            if (userObject.isDeleted())
                message = Messages.getString("MUserOperationHandler.S_DELETE_FAIL");
            else if (userObject.isNew())
                message = Messages.getString("MUserOperationHandler.S_CREATE_FAIL");
            else
                message = Messages.getString("MUserOperationHandler.S_STORE_FAIL");
            cause = e;
        }
        catch (MUserRuntimeException e)
        {
            // Runtime errors are reported with their own text and skip the name-formatted message
            // below, but they still mark the object as failed.
            CommonPlugin.errorMessage(getClass(), null, "Error by saving changes.", e.getLocalizedMessage(), e);
            mSaveFailedObjects.add(userObject);
            return false;
        }
        catch (MTextCommunicationException | MTextInstanceClosedException e)
        {
            handleCommunicationError(e);
            return false;
        }

        if (message != null)
        {
            String name = (String) userObject.getUserProperties().getProperty(UserProperty.NAME, ""); //$NON-NLS-1$
            // The localized message is used as a format pattern, and the object's NAME (empty if
            // unset) is passed to it. The object is then marked as failed, which changes the mode
            // passed on its next save.
            CommonPlugin.errorMessage(getClass(), null, Messages.getString("MUserOperationHandler.S_SAVE_FAILED"), String.format(message, name), cause); //$NON-NLS-1$
            mSaveFailedObjects.add(userObject);
            return false;
        }

        return true;
    }

    /**
     * Check a string property of the given object for empty value.
     * If the value is empty, an error message box will open to inform the user. 
     * 
     * @param userObject User object to check.
     * @param prop UserProperty of the tested value.
     * @return <code>true</code> if the property of the object will be stored otherwise
     * <code>false</code>.
     */
    boolean checkEmptyProperty(MUserObject userObject, UserProperty<String> prop)
    {
        boolean result;
        // If the property was never loaded, an existing object passes because its stored value is
        // not known here. A new object fails.
        if (userObject.getUserProperties().containsProperty(prop))
        {
            String val = userObject.getUserProperties().getProperty(prop, null);
            result = val != null && !StringUtilities.isEmpty(val);
        }
        else
            // Wenn der User komplett neu geladen wurde, dann muss das Attribut geprüft werden.
            result = !userObject.isNew();
        // Every failure shows its own dialog, so callers stop at the first failing field.
        if (!result)
        {
            CommonPlugin.errorMessage(getClass(), Messages.getString("MUserOperationHandler.S_ERROR"), String.format(Messages.getString("MUserOperationHandler.S_EMPTY_FIELD"),
                    MUserPropertyDescriptionProvider.getPropertyTitle(prop.getId()))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    /**
     * Check if all mandatory field are filled. Not filled field will be displayed to user.
     * 
     * @param userObject Object to check
     * @return <code>true</code> if all fields are ok, <code>false</code> otherwise.
     */
    private boolean checkMandatoryFields(MUserObject userObject)
    {
        // Deleted objects are stored without checking mandatory fields.
        if (userObject.isDeleted())
            return true;

        // Known values are filled in first so that checkEmptyProperty finds NAME, LOGINID and
        // SHORTNAME for new objects.
        if (userObject.isNew())
        {
            // Wenn der Benutzer neu ist, hole alle Attribute die bekannt sind.
            getMTextActivationServer().fillKnownUserProperties(userObject, userObject.getUserProperties(), new ArrayList<UserProperty<?>>(Arrays.asList(UserProperty.NAME, UserProperty.LOGINID, UserProperty.SHORTNAME)));
        }

        // Name is always mandatory
        if (!checkEmptyProperty(userObject, UserProperty.NAME))
            return false;

        switch (userObject.getObjectType())
        {
            case PARTICIPANT:
                if (!checkEmptyProperty(userObject, UserProperty.LOGINID))
                    return false;

                if (!checkEmptyProperty(userObject, UserProperty.SHORTNAME))
                    return false;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public IStatus proceedExecuting(IUndoableOperation operation, IOperationHistory history, IAdaptable info)
    {
        return proceedRedoing(operation, history, info);
    }

    /**
     * Executing is routed here as well. Only add and delete operations are checked, and every
     * other operation passes.
     */
    @Override
    public IStatus proceedRedoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info)
    {
        Boolean cancel = false;
        if (operation instanceof MUserAddOperation || operation instanceof MUserDeleteOperation)
        {
            List<MUserObject> users;
            // Operations that are not IMultipleUserOperation must be MUserOperation, otherwise the
            // cast fails.
            if (operation instanceof IMultipleUserOperation)
                users = ((IMultipleUserOperation) operation).getUserObjects();
            else
            {
                users = new ArrayList<MUserObject>();
                users.add(((MUserOperation) operation).getUser());
            }

            boolean deleting = operation instanceof MUserDeleteOperation;
            for (MUserObject user : users)
            {
                // A delete is blocked if an owner that is not deleted still lists the object as a
                // dependency, or if canDeleteObject refuses. canDeleteObject can add dependencies
                // even during this approval.
                if (deleting)
                {
                    if (isNewObjectReferenced(user) || !canDeleteObject(user))
                    {
                        cancel = true;
                        break;
                    }
                }
                else
                {
                    // An add is blocked if any recorded dependency of the object is deleted, or if
                    // canAddObject refuses.
                    List<MUserObject> list = mUserDependencyMap.get(user);

                    if (list != null)
                        for (MUserObject mUserObject : list)
                        {
                            if (mUserObject.isDeleted())
                            {
                                cancel = true;
                                break;
                            }
                        }
                    if (!cancel)
                        cancel = !canAddObject(user);
                }
                // Checking stops at the first blocked object, so one blocked object cancels the
                // whole operation.
                if (cancel)
                    break;
            }
        }
        // The warning is shown only when info adapts to a Shell. The cancel status is returned
        // either way.
        if (cancel && info != null)
        {
            Shell shell = (Shell) info.getAdapter(Shell.class);
            if (shell != null)
                CommonPlugin.displayMessage(shell, Messages.getString("MUserOperationHandler.S_WARNING"), Messages.getString("MUserOperationHandler.S_OPEN_REFERENCES"));
        }
        if (cancel)
            return Status.CANCEL_STATUS;
        return Status.OK_STATUS;
    }

    @Override
    public IStatus proceedUndoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info)
    {
        Boolean cancel = false;
        if (operation instanceof MUserAddOperation || operation instanceof MUserDeleteOperation)
        {
            List<MUserObject> users;
            if (operation instanceof IMultipleUserOperation)
                users = ((IMultipleUserOperation) operation).getUserObjects();
            else
            {
                users = new ArrayList<MUserObject>();
                users.add(((MUserOperation) operation).getUser());
            }

            // Undo mirrors redo: undoing a delete uses the add rules, and undoing an add uses the
            // delete rules.
            boolean undeleting = (operation instanceof MUserDeleteOperation);
            for (MUserObject user : users)
            {
                if (undeleting)
                {
                    List<MUserObject> list = mUserDependencyMap.get(user);

                    if (list != null)
                        for (MUserObject mUserObject : list)
                        {
                            if (mUserObject.isDeleted())
                            {
                                cancel = true;
                                break;
                            }
                        }
                    if (!cancel)
                        cancel = !canAddObject(user);
                }
                else
                {
                    if (isNewObjectReferenced(user) || !canDeleteObject(user))
                    {
                        cancel = true;
                        break;
                    }
                }
                if (cancel)
                    break;
            }
        }
        if (cancel && info != null)
        {
            Shell shell = (Shell) info.getAdapter(Shell.class);
            if (shell != null)
                CommonPlugin.displayMessage(shell, Messages.getString("MUserOperationHandler.S_WARNING"), Messages.getString("MUserOperationHandler.S_OPEN_REFERENCES_OPERATION"));
        }
        if (cancel)
            return Status.CANCEL_STATUS;
        return Status.OK_STATUS;
    }

    /**
     * Returns true when no approver reports changes. The dialog appears once, at the first
     * modified approver. On Yes, every approver applies its changes, not only the modified one,
     * and any failed apply returns null. Otherwise the dialog answer is returned as is.
     */
    public Boolean confirmChanges()
    {
        if (mUserApproverList != null)
        {
            for (IUserOperationApprover listener : mUserApproverList)
            {
                if (listener.isModified())
                {
                    Boolean result = CommonPlugin.questionYesNoCancelMessage(NLS.bind(WorkbenchMessages.Save_Resource, null), Messages.getString("MUserOperationHandler.S_CONFIRM_CHANGES"));
                    if (result != null && result)
                    {
                        for (IUserOperationApprover listenerToSave : mUserApproverList)
                        {
                            if (!listenerToSave.applyChanges())
                                return null;
                        }
                    }
                    return result;
                }
            }
        }
        return true;
    }

    /**
     * Removes all local changes and reloads the user objects cache from the server.
     */
    public void refresh()
    {
        // Only null stops the refresh. A No answer goes on and throws away the local changes.
        if (confirmChanges() == null)
            return;
        // Local state is cleared before the server reload. Listeners are notified even when the
        // reload ended in a communication error.
        clear();
        try
        {
            getMTextActivationServer().refresh(MTextActivationServer.ListType.ALL);
        }
        catch (MTextCommunicationException e)
        {
            handleCommunicationError(e);
        }
        if (mUserChangeListenerList != null)
        {
            for (IUserChangeListener listener : mUserChangeListenerList)
                listener.userObjectsRefreshed();
        }
    }

    public void removeDependecy(MUserObject user, MUserObject dep)
    {
        List<MUserObject> list = mUserDependencyMap.get(user);
        if (list == null)
            return;
        if (list.contains(dep))
        {
            list.remove(dep);
            // An owner whose list becomes empty is removed from the map.
            if (list.isEmpty())
                mUserDependencyMap.remove(user);
            else
                mUserDependencyMap.put(user, list);
        }
    }

    public void removeEmptyObjectReferences()
    {
        HashSet<MUserObject> forRemove = new HashSet<MUserObject>();

        // Keys are collected first because removing entries while iterating entrySet would break
        // the iteration.
        for (Map.Entry<MUserObject, List<MUserObject>> entry : mUserDependencyMap.entrySet())
        {
            List<MUserObject> list = entry.getValue();
            if (list.isEmpty())
                forRemove.add(entry.getKey());
        }

        for (MUserObject mUserObject : forRemove)
        {
            mUserDependencyMap.remove(mUserObject);
        }
    }

    /**
     * Remove the object on the server and remove all references to the deleted object.
     * 
     * @param obj Object to delete from the server.
     * @param parentObj Parent object of the deleted object.
     */
    public void removeNewUserObject(MUserObject obj, MUserObject parentObj)
    {
        getMTextActivationServer().removeNewUserObject(obj, parentObj);
        getMUserHelper().invalidateLists();
        // Only the object's own dependency list is dropped. References to it in other owners'
        // lists stay.
        mUserDependencyMap.remove(obj);
    }

    /**
     * This method removes all references to the given user object. The method will be called
     * after the object is stored successful to the server.
     * 
     * @param userObject User object can not be referenced anymore.
     */
    public void removeObjectReferences(MUserObject userObject)
    {
        Collection<List<MUserObject>> values = mUserDependencyMap.values();
        for (List<MUserObject> list : values)
        {
            if (list.contains(userObject))
                list.remove(userObject);
        }
    }

    /**
     * Checks if the given BLOB attribute <code>key</code> is loaded for the given user object
     * or the parent role of the user object.
     * If the BLOB is not loaded, the blob is requested from the server and stored in the property.
     * 
     * @param user User object to process.
     * @param key UserAttributeDefinition.getKey
     * @param roleAttribute <code>true</code> if the attribute is requested from the role.
     *  
     * @return Value of the BLOB attribute.
     */
    public Object requestBlobAttributeValue(MUserObject user, int key, boolean roleAttribute)
    {
        KeyBasedProperty prop = null;
        Object val = null;
        MUserRole role;

        // Wenn der Benutzer einem Rolle hat, ist es möglich, dass diese Rolle bereits diesen Blob geladen hat.
        if (roleAttribute)
        {
            KeyBasedProperty roles = requestKeyBasedProperty(user, UserProperty.ROLES);
            if (roles != null)
            {
                for (Map.Entry<Object, Object> roleInf : roles.getElements().entrySet())
                {
                    // Role entries holding ResultRemovedValue stand for removed roles and are
                    // skipped.
                    if (roleInf.getValue() instanceof ResultRemovedValue)
                        continue;
                    role = getMUserHelper().getRoleDefinitionByKey(roleInf.getKey());
                    assert role != null;
                    prop = requestKeyBasedProperty(role, UserProperty.ATTRIBUTES);
                    if (prop != null)
                        val = prop.getElements().get(key);
                    if (val instanceof ResultAttributeInformation)
                    {
                        ResultAttributeInformation inf = (ResultAttributeInformation) val;
                        // A value that already holds a byte array is returned without a server
                        // call.
                        if (inf.getValue() instanceof byte[])
                            return val;
                    }
                        
                        prop = getBlobAttribute(key, prop, role);

                        if (prop != null)
                            val = prop.getElements().get(key);

                        if (val != null)
                            return val;

                }
            }
        }

        // For the user path, the blob is requested from the server for the user object itself.
        prop = getBlobAttribute(key, prop, user);

        if (prop != null)
            val = prop.getElements().get(key);

        return val;
    }

    /**
     * Load the blob attribute from the server and store it in the role property.
     * 
     * @param key UserAttributeDefinition.getKey
     * @param result KeyBasedProperty for storing the blob. 
     * @param role Role object.
     * @return KeyBasedProperty of completed attribute values. 
     */
    private KeyBasedProperty getBlobAttribute(int key, KeyBasedProperty result, final MUserObject role)
    {
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // The int key is autoboxed into a one-element list.
                    getMTextActivationServer().getUserBlobAttributes(role, Arrays.asList(key));
                }
                catch (LoadUserBlobException e)
                {
                    CommonPlugin.errorMessage(getClass(), Messages.getString("MUserOperationHandler.S_BLOB_LOAD_FAILED"), e.getLocalizedMessage());
                }
                catch (MTextCommunicationException e)
                {
                    handleCommunicationError(e);
                }
            }
        });
        // ATTRIBUTES is read again after the request, even if the request failed. The returned
        // property may therefore lack the key or be null.
        result = (KeyBasedProperty) role.getUserProperties().getProperty(UserProperty.ATTRIBUTES, null);

        return result;
    }

    /**
     * Request a KeyBasedProperty of the UserProperty <code>of type UserProperty.ATTRIBUTES / UserProperty.ROLES </code>
     * 
     * @param user Owner object of the property.
     * @param values UserProperty, for example UserProperty.Roles, UserProperty.ATTRIBUTES 
     * @return The KeyBasedProperty of the UserProperty <code>prop</code>
     */
    public KeyBasedProperty requestKeyBasedProperty(MUserObject user, UserProperty<KeyBasedProperty> values)
    {
        ArrayList<UserProperty<?>> list = new ArrayList<UserProperty<?>>();
        list.add(values);
        return (KeyBasedProperty) getPropertyValue(user, values, list);
    }

    /** 
     * This is a workaround for attributes in the role user object.
     * If the user is a new object, but the source object with the attributes is stored,
     * we should request the information for the attributes.
     * 
     * @param user User object to check and initialize the attributes.
     */
    public void checkUserAttributes(MUserObject user)
    {
        // Workaround:
        // If the user is a new object, but the source object with the attributes is stored,
        // we should request the information for the attributes.
        if (user != null && !user.getUserProperties().containsProperty(UserProperty.ATTRIBUTES))
        {
            // If the server gives nothing, an empty KeyBasedProperty is stored. Later calls then
            // find the property and do not ask the server again.
            KeyBasedProperty prop = requestKeyBasedProperty(user, UserProperty.ATTRIBUTES);
            if (prop == null)
                user.getUserProperties().setProperty(null, UserProperty.ATTRIBUTES, new KeyBasedProperty());
        }
    }

    /**
     * Trigger the loading process of the the user objects from the server.
     * Load goes always in memory. No change of the GUI occurs.
     * 
     * @param collection Collection of user objects for load.
     * @param requestedProperties List of Properties which has to be loaded.
     */
    public void requestUserProperties(final Collection<? extends MUserObject> collection, final ArrayList<UserProperty<?>> requestedProperties)
    {
        final List<MUserObject> requestedUsers = new ArrayList<MUserObject>();

        BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
        {
            @Override
            public void run()
            {
                for (MUserObject mUserObject : collection)
                {
                    requestedUsers.add(mUserObject);
                    // Users are sent in chunks of USER_OBJECT_CHUNK_SIZE. For example, 9000 users
                    // give requests of 4000, 4000 and 1000. With exactly 8000 users, the last call
                    // gets an empty list. The same list instance is reused and cleared after each
                    // chunk.
                    if (requestedUsers.size() >= USER_OBJECT_CHUNK_SIZE)
                    {
                        checkProperties(requestedProperties, requestedUsers);
                        requestedUsers.clear();
                    }
                }
                checkProperties(requestedProperties, requestedUsers);
            }

        });
    }

    /**
     * Starts the loading process. All requested properties of the requested user objects will be loaded.
     * Filter the requested properties and store it in the list <code>requestedUsers</code>.
     * 
     * @param requestedProperties List of user properties to load.
     * @param requestedUsers List of user objects to load.
     */
    private void checkProperties(ArrayList<UserProperty<?>> requestedProperties, final List<MUserObject> requestedUsers)
    {
        try
        {
            MTextActivationServer mtextActivationServer = getMTextActivationServer();
            // Without a server, or with a closed one, nothing is loaded and no message is shown.
            if (mtextActivationServer != null && !mtextActivationServer.isClosed())
                mtextActivationServer.loadUserProperties(requestedUsers, requestedProperties);
        }
        catch (LoadUserPropertiesException e1)
        {
            CommonPlugin.errorMessage(getClass(), "Error retrieving user properties.", e1.getLocalizedMessage());
        }
        catch (MTextCommunicationException e)
        {
            handleCommunicationError(e);
        }
    }

    /**
     * Requests the user object from the access rights object for the paper folder.
     * 
     * @param folderRights Folder rights to process.
     * @param loadUserAttributes <code>true</code> if the user attributes should be loaded.
     * @return found user object
     */
    public MUserObject getUserFromFolderRights(IFolderRights folderRights, boolean loadUserAttributes)
    {
        MUserObject user = null;

        // Get the user object from the role rights
        if (folderRights instanceof FolderRoleRights)
            user = getMUserHelper().getUserObjectFromKeyProperty(UserProperty.UserPropertyType.ROLES, ((FolderRoleRights) folderRights).getRole().getKey());

        // Get the user object from the account
        if (folderRights instanceof FolderUserRights)
            user = getMUserHelper().getUserObjectFromKeyProperty(UserProperty.UserPropertyType.USERS, ((FolderUserRights) folderRights).getUser().getKey());

        // Workaround:
        // If the user is a new object, but the source object with the attributes is stored,
        // we should request the information for the attributes.
        if (loadUserAttributes)
            checkUserAttributes(user);
        return user;
    }

    /** 
     * We have to check if the current user has the administration rights.
     * 
     * @param serverDescriptor Server descriptor of the current selected server.
     * @return <code>true</code>if the current user is permitted to change the user profiles
     */
    private boolean isUserRightsAdmin(IServerDescriptor serverDescriptor)
    {
        if (serverDescriptor == null)
            return false;

        MText mtext = serverDescriptor.getMText();

        return mtext == null ? false : mtext.isUserPermissionGranted(UserPermission.USER_RIGHTS_ADMIN);
    }

    /**
     * We have to check if the current user has the administration rights.
     * Also the role value of the attribute is checked.
     * 
     * @param userObj Object on which the attribute will be changed.
     * @param key Key value of the attribute
     * @return <code>true</code>if the attribute value can be set by the current user.
     */
    public boolean canSetAttrValue(MUserObject userObj, Object key)
    {
        if (isReadOnly())
            return false;

        Map<Object, Object> userRoleElements = null;

        if (userObj instanceof MTextUser)
        {
            // For users, the permission comes from the value their roles give for this attribute.
            // Without a role value map, setting is allowed.
            userRoleElements = getMUserHelper().getUserRolesAttributeValues((MTextUser) userObj, this);
            if (userRoleElements != null)
                return canSetValue(userObj, userRoleElements.get(key));
        }
        return true;
    }

    /**
     * We have to check if the current user has the administration rights and the attribute value is
     * redefinable.
     * 
     * @param userObj Object on which the attribute will be changed.
     * @param val Value of the attribute
     * @return <code>true</code>if the attribute value can be set by the current user.
     */
    public boolean canSetValue(MUserObject userObj, Object val)
    {
        if (isReadOnly())
            return false;

        // A role value that cannot be overwritten blocks users but not roles. Other values,
        // including null, are always allowed.
        if (val instanceof ResultAttributeInformation)
        {
            ResultAttributeInformation r = (ResultAttributeInformation) val;
            if (r.getCanBeOverWritten() || userObj instanceof MUserRole)
                return true;
            else
                return false;
        }
        return true;
    }

    public MTextActivationServer getMTextActivationServer()
    {
        if (mServerDescriptor != null)
        {
            // The MText instance is cast to MTextActivationServer, so any other implementation
            // throws ClassCastException.
            return (MTextActivationServer) mServerDescriptor.getMText();
        }
        return null;
    }

    public IMUserHelper getMUserHelper()
    {
        MTextActivationServer mTextActivationServer = getMTextActivationServer();
        return mTextActivationServer != null ? mTextActivationServer.getMUserHelper() : null;
    }

    /**
     * Return Value of the USER_ROLES_VALUE_ATTRIBUTE, which is a map of the attributes with their values.
     * If the value of the map is not initialized, the value of this property will be loaded from the
     * server.
     * 
     * @param owner Owner of the value map.
     * @return Map with the attribute values.
     */
    public Map<Object, Object> getUserRolesAttributeValues(MTextUser owner)
    {
        // Needs a connection, because the helper is null without a server.
        return getMUserHelper().getUserRolesAttributeValues(owner, this);
    }

    public boolean isReadOnly()
    {
        // True without a descriptor, without an MText instance, or without USER_RIGHTS_ADMIN.
        return !isUserRightsAdmin(mServerDescriptor);
    }	
}
