package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSRoleConfig;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.IVCSConfigHideableItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.IVCSConfigParentItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigListTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSGlobalConfigModel;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSUserConfigModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree content provider for the hierarchical data model for the VCS configuration view.
 */
public class VCSConfigContentProvider implements ITreeContentProvider, IElementComparer {
    /**
     * The model for global VCS configuration.
     */
    private VCSGlobalConfigModel mGlobalConfigModel;

    /**
     * Maps every parent node of the tree to its children.
     */
    private Map<Object, Object[]> mContent;

    /**
     * The input of the tree module, in case of global: Global model, in case of user: User model, optionally
     * preceded by the modified roles.
     */
    private Object[] mRootElement;

    private VCSUserConfigModel mUserConfigModel;

    private final boolean mGlobal;
    private final VCSConfigVariableResolver mResolver;
    private final boolean mIsRole;
    private final boolean mIsUserRightsAdmin;

    /**
     * The models for the role configurations, starting with the global role config. Each role model is built
     * from the role configurations processed before it.
     */
    private List<VCSUserConfigModel> mRoleCongigModels;

    /**
     * The user name passed to the user configuration model.
     */
    private String mUsername;

    /**
     * Constructor for VCSConfigContentProvider.
     *
     * @param config The VCS configuration.
     * @param global true, if only global config should be displayed, false otherwise
     */
    public VCSConfigContentProvider(VCSConfig config, boolean global,
            VCSConfigVariableResolver resolver, String username, boolean isRole, boolean isUserRightsAdmin) {
        mGlobal = global;
        mResolver = resolver;
        mUsername = username;
        mIsRole = isRole;
        mIsUserRightsAdmin = isUserRightsAdmin;

        // The versions must match before any model is built from the configuration.
        config.assertVersionsMatch();

        mGlobalConfigModel = new VCSGlobalConfigModel(config.getGlobalConfig(), mResolver, mIsUserRightsAdmin);
        mUserConfigModel = new VCSUserConfigModel(mGlobalConfigModel, config.getUserConfig(), config.getRoleConfigs(),
                true, mResolver, mUsername, isRole, mIsUserRightsAdmin);
        // remember previous list of role configurations, add directly global role config, subsequently the other roles
        List<VCSRoleConfig> previousRoles = new ArrayList<>();
        // The global configuration, wrapped as a role config, is the base of every role chain.
        VCSRoleConfig globalRoleConfig = new VCSRoleConfig(config.getGlobalConfig());
        previousRoles.add(globalRoleConfig);
        // iterate the roles from last to first
        List<VCSRoleConfig> reversedRolesList = new ArrayList<>(config.getRoleConfigs());
        Collections.reverse(reversedRolesList);
        // Roles are processed from last to first. Each model gets a copy of the roles seen so far,
        // newest first. For roles [A, B, C]: C gets [G], B gets [C, G], A gets [B, C, G]. The copy
        // matters because previousRoles keeps growing.
        mRoleCongigModels = reversedRolesList.stream().map(cf -> {
            VCSUserConfigModel vcsRoleConfigModel = new VCSUserConfigModel(
                    mGlobalConfigModel, cf, new ArrayList<>(previousRoles), false,
                    resolver, null, true, isUserRightsAdmin);
            // add this config in first position for the construction of the next role model
            previousRoles.add(0, cf);
            return vcsRoleConfigModel;
        }).collect(Collectors.toList());
        // add global config also to the role config model list
        mRoleCongigModels.add(0, new VCSUserConfigModel(mGlobalConfigModel, globalRoleConfig, Collections.emptyList(),
                false, resolver, null, true, isUserRightsAdmin));

        final Object[] fullModel;
        if (mGlobal) {
            // In global mode the root elements and the mapped tree are both the global model
            // alone.
            mRootElement = mGlobalConfigModel.getChildren();
            fullModel = mRootElement;
        } else {
            mRootElement = mUserConfigModel.getChildren();
            // In user mode the map also covers the modified role models, although the root shows
            // only the user model. This lets setShowRoles switch roots without refilling the map.
            List<Object[]> rootList = getFilteredRoles();
            rootList.add(mUserConfigModel.getChildren());
            fullModel = rootList.stream().flatMap(Arrays::stream).toArray();
        }
        // The map is rebuilt from scratch so no entries from an earlier model remain.
        mContent = new HashMap<>();
        fillMap(fullModel);
    }

    /**
     * Returns the children of all role models which have modified children.
     *
     * @return the filtered list of role model children
     */
    public List<Object[]> getFilteredRoles() {
        return mRoleCongigModels.stream()
                .filter(model -> model.isChildModified())      // do not show non modified roles
                .map(model -> model.getChildren())
                .collect(Collectors.toList());
    }

    /**
     * Update property trees
     *
     * @param config New VCS configuration.
     */
    public void update(VCSConfig config) {
        config.assertVersionsMatch();

        // The role models are not rebuilt here; they keep the role configurations passed to the
        // constructor.
        mGlobalConfigModel = new VCSGlobalConfigModel(config.getGlobalConfig(), mResolver, mIsUserRightsAdmin);
        mUserConfigModel = new VCSUserConfigModel(mGlobalConfigModel, config.getUserConfig(), config.getRoleConfigs(),
                true, mResolver, mUsername, mIsRole, mIsUserRightsAdmin);

        final Object[] fullModel;
        if (mGlobal) {
            mRootElement = mGlobalConfigModel.getChildren();
            fullModel = mRootElement;
        } else {
            mRootElement = mUserConfigModel.getChildren();
            List<Object[]> rootList = getFilteredRoles();
            rootList.add(mUserConfigModel.getChildren());
            fullModel = rootList.stream().flatMap(Arrays::stream).toArray();
        }
        mContent = new HashMap<>();
        fillMap(fullModel);
    }

    /**
     * Fills the map with key,value pairs of all nodes of the tree.
     *
     * @param element The root element
     */
    private void fillMap(final Object[] element) {
        // add appends and pop takes from the head, so the tree is walked breadth-first. Only
        // parent items and lists become keys; other elements are leaves.
        final Deque<Object[]> parentsToProcess = new ArrayDeque<>();
        parentsToProcess.add(element);
        while (!parentsToProcess.isEmpty()) {
            final Object[] parents = parentsToProcess.pop();
            for (Object parent : parents) {
                if (parent instanceof IVCSConfigParentItem) {
                    Object[] children = ((IVCSConfigParentItem) parent).getChildren();
                    parentsToProcess.add(children);
                    mContent.put(parent, children);
                } else if (parent instanceof List<?>) {
                    // check if this is a tree item list with hiding support
                    List<?> children = (List<?>) parent;

                    final Object[] childrenArray;
                    // The first element alone decides whether the list supports hiding. Only
                    // modified children of such a list are kept as its children.
                    if (!children.isEmpty() && children.get(0) instanceof IVCSConfigHideableItem) {
                        childrenArray = children.stream()
                                .map(IVCSConfigHideableItem.class::cast)
                                .filter(child -> child.isChildModified()).toArray();
                    } else {
                        childrenArray = ((List<?>) parent).toArray();
                    }
                    parentsToProcess.add(childrenArray);
                    mContent.put(parent, childrenArray);
                }
            }
        }
    }

    /*
     * @see IElementComparer#hashCode(Object element)
     */
    @Override
    public int hashCode(Object element) {
        // Uses the elements' own equality, the same that the HashMap lookups in mContent rely on.
        return element.hashCode();
    }

    /*
     * @see IElementComparer#equals(Object a, Object b)
     */
    @Override
    public boolean equals(Object a, Object b) {
        return a.equals(b);
    }

    /**
     * Always returns the root element.
     */
    @Override
    public Object[] getElements(Object inputElement) {
        return mRootElement;
    }

    /**
     * Returns the children of the given element; for an enum dependent item the children of its selected item.
     */
    @Override
    public Object[] getChildren(Object parentElement) {
        if (mContent.containsKey(parentElement)) {
            if (parentElement instanceof EnumDependentTreeItem) {
                // An enum dependent item shows the children of its currently selected child,
                // looked up in the map by index. The result is null if that child has no entry.
                return mContent
                        .get(mContent.get(parentElement)[((EnumDependentTreeItem) parentElement).getSelectedItemIndex()]);
            }
            return mContent.get(parentElement);
        } else {
            return new Object[0];
        }
    }

    /**
     * Returns the parent of the element. If an element is not present, null is returned.
     */
    @Override
    public Object getParent(Object element) {
        if (element == null) {
            return null;
        }

        for (Map.Entry<Object, Object[]> entry : mContent.entrySet()) {
            // This is a linear scan over all entries, and the first array containing the element
            // wins. If an element occurs under several parents, the HashMap iteration order
            // decides.
            if (entry.getValue() != null && Arrays.stream(entry.getValue()).anyMatch(element::equals)) {
                return entry.getKey();

            }
        }
        return null;
    }

    /**
     * Returns true, if an element has children.
     */
    @Override
    public boolean hasChildren(Object element) {
        if (mContent.containsKey(element)) {
            Object[] children = getChildren(element);
            // Both a null and an empty child array count as no children.
            return children == null || children.length == 0 ? false : true;
        }
        return false;
    }

    /**
     * Returns the current state of the VCS configuration.
     *
     * @return The VCS configuration from the model.
     */
    public VCSConfig getResult() {
        return new VCSConfig(mGlobalConfigModel.export(), mUserConfigModel.export());
    }

    /**
     * Returns the list of git hosts of the global configuration model.
     *
     * @return The root parent list.
     */
    public List<GitHostTreeItem> getRootList() {
        return mGlobalConfigModel.getHosts();
    }

    /**
     * Adds the new data to the element.
     *
     * @param element The element, of which type a new one is added.
     * @param newData The new data
     */
    @SuppressWarnings("unchecked")
    public void addData(VCSConfigListTreeItem<?> element, Object newData) {
        // The list's entry is replaced with a fresh snapshot of its contents. Only the subtree of
        // newData is added, and only if newData is a parent item or a list.
        mContent.remove(element);
        if (element.getType() == EnumDependentTreeItem.class) {
            ((VCSConfigListTreeItem<EnumDependentTreeItem>) element).add((EnumDependentTreeItem) newData);
        } else if (element.getType() == GitHostTreeItem.class) {
            ((VCSConfigListTreeItem<GitHostTreeItem>) element).add((GitHostTreeItem) newData);
        }
        final Object[] children = element.toArray();
        mContent.put(element, children);
        fillMap(new Object[] { newData });
    }

    /**
     * Removes the data from the element.
     *
     * @param element The element, from which the object is removed.
     * @param oldData The old data, which shall be removed.
     */
    @SuppressWarnings("unchecked")
    public void removeData(VCSConfigListTreeItem<?> element, Object oldData) {
        mContent.remove(element);
        ((VCSConfigListTreeItem<Object>) element).remove(oldData);
        final Object[] children = element.toArray();
        mContent.put(element, children);
    }

    /**
     * Checks if the config can be exported.
     *
     * @param global true - the global config is checked, false - the user config is checked
     * @return true if the config can be exported in this model state
     */
    public boolean isExportable(boolean global) {
        // first use getResult() to update all values
        getResult();
        // getResult is called above only for its side effect of exporting, and so updating, the
        // model values.
        if (global) {
            return mGlobalConfigModel.isExportable();
        } else {
            return mUserConfigModel.isExportable();
        }
    }

    /**
     * Swaps two elements within a FieldList.
     *
     * @param element The tree element (FieldList).
     * @param indexOld The current index.
     * @param indexNew The index which shall be assigned to the element.
     */
    @SuppressWarnings("unchecked")
    public void swapData(VCSConfigListTreeItem<?> element, int indexOld, int indexNew) {
        mContent.remove(element);
        // Collections.swap throws IndexOutOfBoundsException when either index is outside the list.
        Collections.swap((VCSConfigListTreeItem<Object>) element, indexOld, indexNew);
        final Object[] children = element.toArray();
        mContent.put(element, children);
    }

    /**
     * Sets the root elements of the tree viewer. If true, the modified roles are shown in front of the user
     * model, otherwise only the user model is shown.
     *
     * @param showRoles showRoles value.
     */
    public void setShowRoles(boolean showRoles) {
        // The map is not refilled here; it already holds the modified roles mapped by the
        // constructor or update.
        if (showRoles) {
            // only update root list -> model tree remains the same because it is based on the role list
            List<Object[]> rootList = getFilteredRoles();
            rootList.add(mUserConfigModel.getChildren());
            mRootElement = rootList.stream().flatMap(Arrays::stream).toArray();
        } else {
            mRootElement = mUserConfigModel.getChildren();
        }
    }
}
