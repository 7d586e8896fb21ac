/*
 * Supplies a JFace viewer with the attribute dictionaries and attribute definitions held by the
 * current user helper, either as a tree grouped by dictionary or as one flat list of definitions.
 * getElements does the work for both modes: getChildren and hasChildren call it with a dictionary
 * or the server as parent, and getParent walks back up by looking up the parent or owning
 * dictionary key. Each call attaches the optional properties listener once per shown object's
 * properties, recording them in an identity map that dispose walks to detach them. Deleted items,
 * config dictionaries, system config definitions and, unless enabled, inactive definitions are
 * left out.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.client.impl.activation.MUserHelperImpl;
import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AttrDefsContentProvider implements IStructuredContentProvider, ITreeContentProvider, TreeBasedSource
{
	/**
	 * May be null; then no listener is attached anywhere and mListenedProps stays empty.
	 */
	private final IUserPropertiesChangeListener mPropsListener;

	/** user properties objects that mPropsListener has already been attached to */
	private final Map<UserProperties, Object> mListenedProps = new IdentityHashMap<UserProperties, Object>();

	/**
	 * True after construction; when false, getElements skips dictionaries and lists every
	 * definition regardless of its dictionary key, and getChildren and hasChildren report no
	 * children.
	 */
	private boolean mShownAsTree;
	private boolean mShowDeactivated;

	/** filter for filtered content providers. OPTIONAL, ONLY ASSIGNED FOR FILTERED CONTENT PROVIDERS */
	private IFilter mFilter;

	public synchronized boolean isShowDeactivated() {
		return mShowDeactivated;
	}

	/**
	 * Read by getElements on each call, so a change shows only once the viewer asks for elements
	 * again.
	 */
	public synchronized void setShowDeactivated(boolean showDeactivated) {
		mShowDeactivated = showDeactivated;
	}


	public AttrDefsContentProvider(IUserPropertiesChangeListener propsListener, boolean showDeactivated)
	{
        mPropsListener = propsListener;
		mShownAsTree = true;
		mShowDeactivated = showDeactivated;
	}

	public Object[] getElements(Object inputElement)
	{
		// -1 marks the top level, matching the parent key at which getFullDictionaryName in the
		// label provider stops; the server as input therefore yields top-level dictionaries and
		// definitions with dictionary key -1.
		int currParent = -1;
		List<Object> result = new ArrayList<Object>();
		if (mShownAsTree) {
			if (inputElement instanceof MTextActivationServer) {
				currParent = -1;
			} else if (inputElement instanceof MUserDictionary) {
				// The key is cast to Integer, so a dictionary whose key is not an Integer throws
				// ClassCastException here.
				currParent = (Integer) ((MUserDictionary) inputElement).getKey();
			} else {
				// In tree mode, any input other than a server or dictionary gives an empty array;
				// in flat mode the input is never examined.
				return new Object[0];
			}
			if ((inputElement instanceof MTextActivationServer) || (inputElement instanceof MUserDictionary)) {
				for (MUserDictionary dictionary : getMUserHelper().getAttributeDicitionaries()) {
					// Only direct children are taken: with a dictionary of key 5 as input, only
					// dictionaries whose parent key is 5 are added, deeper levels come from later
					// getChildren calls.
					if ((currParent == dictionary.getParentKey()) && (!dictionary.isDeleted())) {
						if (!MUserHelperImpl.isConfigObject(dictionary)) {
							// The listener is attached once per properties object. A null listener,
							// as the selection dialog passes, skips it.
							if (mPropsListener != null && mListenedProps.put(dictionary.getUserProperties(), Boolean.TRUE) == null) {
								dictionary.getUserProperties().addPropertyChangeListeners(mPropsListener);
							}
							result.add(dictionary);
						}
					}
				}
			}
		}
	    // Definitions are appended after dictionaries, so within one level subdictionaries always
	    // come first. In flat mode currParent stays -1 but the key test is bypassed.
	    for (MUserAttributeDefinition def : getMUserHelper().getAttributeDefinitions()) {
	    	if ((def.getDictionaryKey() == currParent || !mShownAsTree) && (!def.isDeleted()) &&
	    			(mShowDeactivated || def.getIsActive()) && !getMUserHelper().isSysConfigAttrDef(def)) {
                // The listener is attached before filtering, so definitions the filter rejects are
                // still listened to.
                if (mPropsListener != null && mListenedProps.put(def.getUserProperties(), Boolean.TRUE) == null) {
                    def.getUserProperties().addPropertyChangeListeners(mPropsListener);
                }
                // The filter sees only the definition's name; dictionaries are never passed to it.
                if (mFilter != null) {
                    if (mFilter.select(def.getName())) {
                        result.add(def);
                    }
                } else {
                    result.add(def);
                }
            }
	    }
		return result.toArray();
	}

	private IMUserHelper getMUserHelper()
	{
		// Resolved on every call, so results follow whichever operation handler is current at that
		// moment.
		return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler().getMUserHelper();
	}

	public Object[] getChildren(Object parentElement)
	{
		// Leaves and flat mode return null rather than an empty array.
		if (mShownAsTree && ((parentElement instanceof MUserDictionary) || (parentElement instanceof  MTextActivationServer))) {
			return getElements(parentElement);
		}
		return null;
	}

	public Object getParent(Object element)
	{
		// A top-level item looks up key -1, so its parent is whatever the helper returns for that
		// key.
		if (element instanceof MUserDictionary) {
			return (getMUserHelper() == null) ? null :
				getMUserHelper().getAttributeDictionaryByKey(((MUserDictionary) element).getParentKey());
		} else if (element instanceof  MUserAttributeDefinition) {
			return (getMUserHelper() == null) ? null :
				getMUserHelper().getAttributeDictionaryByKey(((MUserAttributeDefinition) element).getDictionaryKey());
		} else {
			return null;
		}
	}

	public boolean hasChildren(Object element)
	{
		if (mShownAsTree) {
			// Builds the full child list just to test emptiness.
			Object[] elements = getElements(element);
			if (elements != null && elements.length > 0) {
	            return true;
	        }
	        return false;
		}
        return false;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.controlcenter.user.dialogs.TreeBasedSource#isShownAsTree()
	 */
	public boolean isShownAsTree()
	{
		return mShownAsTree;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.controlcenter.user.dialogs.TreeBasedSource#setShowAsTree(boolean)
	 */
	public void setShowAsTree(boolean showAsTree)
	{
		// Takes effect at the next getElements; listeners already attached stay recorded.
		mShownAsTree = showAsTree;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.controlcenter.user.dialogs.TreeBasedSource#refresh()
	 */
	public void refresh()
	{
	}

	public void dispose()
    {
		// Detaches the listener from every properties object it was attached to.
		for (UserProperties props : mListenedProps.keySet()) {
			props.removePropertyChangeListeners(mPropsListener);
		}
		// Clearing lets a later getElements attach the listener to the same objects again.
		mListenedProps.clear();
	}

	public void setFilter(IFilter filter)
	{
        // Takes effect at the next getElements; passing null turns filtering off.
        this.mFilter = filter;
	}
}
