/*
 * Feeds a JFace viewer with role dictionaries and roles from the current user helper, either as a
 * tree keyed by dictionary or as a flat list of roles. getElements does all the work, and
 * getChildren and hasChildren both call it. A properties listener is attached to each dictionary
 * or role the first time it is listed. An identity map records which properties objects have the
 * listener, so each gets it at most once, and dispose detaches them all. An optional Everyone
 * pseudo-role can be put at the top level.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.client.impl.activation.MUserHelperImpl;
import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.IUserOperationApprover;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RolesViewContentProvider implements ITreeContentProvider, TreeBasedSource
{

    /**
     * Name reported by the Everyone pseudo-role.
     */
    public static final String EVERYONE_NAME       = "_EVERYONE_";
    private final IUserPropertiesChangeListener mPropsListener;
    private boolean                             mShownAsTree;
    private boolean                             mShowRootNode;
    private boolean                             mShowDeactivated;
    private IFilter                             mFilter;
    private IUserOperationApprover              mUserOperationApprover;

    /**
     * Set only through the four-argument constructor that takes includeEveryone.
     */
    private boolean                             mIncludeEveryone = false;

    /** user properties objects that mPropsListener has been attached to */
    private final Map<UserProperties, Object>   mListenedProps = new IdentityHashMap<UserProperties, Object>();

    /**
     * Tree mode starts on. A null propsListener turns off listener registration entirely.
     */
    public RolesViewContentProvider(IUserPropertiesChangeListener propsListener, boolean showRootNode, boolean showDeactivated)
    {
        mPropsListener = propsListener;
        mShownAsTree = true;
        mShowRootNode = showRootNode;
        mShowDeactivated = showDeactivated;
    }

    public RolesViewContentProvider(IUserPropertiesChangeListener propsListener, boolean showRootNode, boolean showDeactivated, boolean includeEveryone)
    {
        this(propsListener, showRootNode, showDeactivated);
        mIncludeEveryone = includeEveryone;
    }

    public RolesViewContentProvider(IUserPropertiesChangeListener propsListener, boolean showRootNode, boolean showDeactivated, IUserOperationApprover userOperationApprover)
    {
        this(propsListener, showRootNode, showDeactivated);
        mUserOperationApprover = userOperationApprover;
    }

    public synchronized boolean isShowDeactivated()
    {
        return mShowDeactivated;
    }

    public synchronized void setShowDeactivated(boolean showDeactivated)
    {
        mShowDeactivated = showDeactivated;
    }

    /**
     * In flat mode currParent stays -1, and the dictionary check below is skipped, so every
     * eligible role is listed and no dictionaries are.
     */
    public Object[] getElements(Object inputElement)
    {
        int currParent = -1;

        List<Object> result = new ArrayList<Object>();
        
        // Added at the top level only, before the early returns, so Everyone is listed even with
        // no server or when operations are not approved.
        if(mIncludeEveryone && !(inputElement instanceof MUserDictionary))
            result.add(getEveryoneRole());
        
        // Boolean.FALSE is the input used when there is no server; only the Everyone entry, if
        // enabled, comes back.
        if(Boolean.FALSE.equals(inputElement))
            return result.toArray();
            
        // An approver answering Approved.NONE hides all dictionaries and roles.
        if(mUserOperationApprover != null && IUserOperationApprover.Approved.NONE.equals(mUserOperationApprover.isEnabled()))
            return result.toArray();

        if(mShownAsTree)
        {
            if(inputElement instanceof MTextActivationServer)
            {
                // Example: if the root dictionary has key 5 and mShowRootNode is false, currParent
                // becomes 5, so the top level shows the root's subdictionaries and roles. With
                // mShowRootNode true, items whose parent key is -1 are listed. A non-Integer key
                // makes the cast throw.
                currParent = mShowRootNode ? -1
                    : (Integer)getMUserHelper().getRoleDicitionaryRoot().getKey();
            }
            else if(inputElement instanceof MUserDictionary)
            {
                currParent = (Integer)((MUserDictionary)inputElement).getKey();
            }
            else
            {
                // This return discards the Everyone entry added above, so any other input in tree
                // mode yields nothing.
                return new Object[] {};
            }

            if(inputElement instanceof MTextActivationServer || inputElement instanceof MUserDictionary)
            {
                // Only undeleted dictionaries whose parent key equals currParent are listed, and
                // they come before the roles.
                for(MUserDictionary dictionary : getMUserHelper().getRoleDicitionaries())
                {
                    if(currParent == dictionary.getParentKey() && !dictionary.isDeleted())
                    {
                        // The listener is registered once per properties object and removed in
                        // dispose.
                        if(mPropsListener != null && mListenedProps.put(dictionary.getUserProperties(), Boolean.TRUE) == null)
                            dictionary.getUserProperties().addPropertyChangeListeners(mPropsListener);
                        result.add(dictionary);
                    }
                }
            }
        }

        // Role checks run in order: wrong dictionary (tree mode only), deleted, deactivated when
        // those are hidden, built-in configuration object.
        for(MUserRole role : getMUserHelper().getRoleDefinitions())
        {
            if(role.getDictionaryKey() != currParent && mShownAsTree)
                continue;

            if(role.isDeleted())
                continue;

            // Wenn die Deaktivierten Rollen zueruckgehalten werden...
            if(!mShowDeactivated && !role.getIsActive())
                continue;

            // Wenn es sich um eine "Eingebaute" Rolle aus der __configuration__
            // Datenbank handelt wird auch diese nicht angezeigt!
            if(MUserHelperImpl.isConfigObject(role))
                continue;

            // The listener is attached before the filter test, so roles the filter hides still get
            // it, while roles skipped above do not.
            if(mPropsListener != null && mListenedProps.put(role.getUserProperties(), Boolean.TRUE) == null)
                role.getUserProperties().addPropertyChangeListeners(mPropsListener);

            // Rollen sollen nur dann zurueckgegeben werden, wenn sie dem gewuenschten Filter entsprechen.
            if (mFilter != null)
            {
                // The filter sees the role's name, not the role object; dictionaries are never
                // filtered.
                if (mFilter.select(role.getName()))
                    result.add(role);
            }
            else
                result.add(role);
        }

        return result.toArray();
    }

    /**
     * Each call builds a new anonymous instance with Object's identity equality, so entries from
     * separate calls are not equal. It has no properties object, so no listener is attached, and
     * getParent looks up dictionary key 0 for it.
     */
    private EveryoneRole getEveryoneRole()
    {
        return new EveryoneRole()
        {
            
            public String getName()
            {
                return EVERYONE_NAME;
            }
            
            public int getDictionaryKey()
            {
                return 0;
            }
            
            public Object getKey()
            {
                return null;
            }
            
            public void setKey(Object id)
            {
            }
            
            public boolean getIsActive()
            {
                return false;
            }
            
            public boolean isReadOnly()
            {
                return false;
            }
            
            public UserProperties getUserProperties()
            {
                return null;
            }
            
            public boolean isDeleted()
            {
                return false;
            }
            
            public void setUserProperties(UserProperties u, boolean mergeExisting)
            {
            }
            
            public ObjectType getObjectType()
            {
                return null;
            }
            
            public boolean isNew()
            {
                return false;
            }

            public void setActive(boolean value)
            {
            }
        };
    }

    /**
     * The helper is looked up through the plugin on every call, so it follows whichever user
     * operation handler is current.
     */
    private IMUserHelper getMUserHelper()
    {
        return ControlCenterPlugin.getDefault().getMUserOperations()
            .getCurrentMUserOperationHandler().getMUserHelper();
    }

    /**
     * Roles have no children, and neither does anything in flat mode; those cases return null.
     */
    public Object[] getChildren(Object parentElement)
    {
        if(mShownAsTree && (parentElement instanceof MUserDictionary || parentElement instanceof MTextActivationServer))
            return getElements(parentElement);
        else
            return null;
    }

    /**
     * A dictionary's parent comes from its parent key and a role's parent from its dictionary key.
     * When there is no helper, or the element is of another type, the result is null.
     */
    public Object getParent(Object element)
    {
        if(element instanceof MUserDictionary)
            return getMUserHelper() == null ? null : getMUserHelper().getRoleDictionaryByKey(
                ((MUserDictionary)element).getParentKey());
        else if(element instanceof MUserRole)
            return getMUserHelper() == null ? null : getMUserHelper().getRoleDictionaryByKey(
                ((MUserRole)element).getDictionaryKey());
        else
            return null;
    }

    public boolean hasChildren(Object element)
    {
        if(mShownAsTree)
        {
            // Runs the full element query, listener registration included. With mIncludeEveryone
            // set, the server input reports children because the Everyone entry is added at the
            // top level.
            Object[] elements = getElements(element);
            if(elements != null && elements.length > 0)
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Nothing is cached, so input changes and refresh need no work.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    public boolean isShownAsTree()
    {
        return mShownAsTree;
    }

    /**
     * Only the next getElements call sees the change; the viewer is not refreshed here.
     */
    public void setShowAsTree(boolean showAsTree)
    {
        mShownAsTree = showAsTree;
    }

    public void refresh()
    {
    }

    public void dispose()
    {
        // Detaches the listener from every properties object it was attached to.
        for(UserProperties props : mListenedProps.keySet())
            props.removePropertyChangeListeners(mPropsListener);
        // Clearing the map lets a later getElements attach the listener again.
        mListenedProps.clear();
    }

    /**
     * A null filter lists every role that passes the other checks.
     */
    public void setFilter(IFilter filter)
    {
        mFilter = filter;
    }

    /**
     * Member-less subtype of MUserRole; it lets the pseudo-role from getEveryoneRole be told apart
     * by type.
     */
    public interface EveryoneRole extends MUserRole
    {

    }
}
