/*
 * Keeps one child per constant of an enum, filled eagerly in the constructor, and treats the child
 * whose index equals the ordinal of the type selection leaf's current value as the selected one.
 * Variants cover repositories by host type, authentication by auth type and user info by user info
 * type. The variants taking parent items hand each new child the children at the same index of
 * those parents. Label and item id come from the selected child, so they follow the selection leaf
 * whenever its value changes.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepository;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;

import java.util.List;
import java.util.function.Function;

/**
 * Holds one child per constant of an enum; the child matching the value of the
 * type selection leaf is the selected one.
 */
public class EnumDependentTreeItem implements IVCSConfigParentItem, IVCSConfigLabeledItem {
    private final Object[] mArray;
    private VCSConfigEnumTreeLeaf<?> mTypeSelection;

    public EnumDependentTreeItem(Class<? extends Enum<?>> enumType,
                                 VCSConfigEnumTreeLeaf<?> type) {
        // Slots start as null and stay null unless a calling constructor fills them; the index of
        // each slot is the ordinal of the enum constant it belongs to.
        mArray = new Object[enumType.getEnumConstants().length];
        mTypeSelection = type;
    }

    public EnumDependentTreeItem(GitRepository repo, GitHostTreeItem parent,
            VCSConfigVariableResolver resolver,
            boolean isUserRightsAdmin, boolean isUserAdmin) {
        // The selection leaf comes from the parent host item. With a hypothetical host enum of
        // three constants and a repository whose host type has ordinal 1, slot 1 wraps the
        // repository itself. Slots 0 and 2 are built from their host constant and the repository
        // id, so switching host type keeps the id.
        this(GitHostType.class, parent.getHostType());
        for (int i = 0; i < mArray.length; i++) {
            if (i == repo.getHostType().ordinal()) {
                mArray[i] = GitRepositoryTreeItem.from(repo, parent, resolver, isUserRightsAdmin, isUserAdmin);
            } else {
                mArray[i] = GitRepositoryTreeItem.from(GitHostType.values()[i], parent, repo.getRepoId(), resolver, isUserRightsAdmin, isUserAdmin);
            }
        }
    }

    public EnumDependentTreeItem(GitAuth auth, VCSConfigEnumTreeLeaf<GitAuthType> authType,
            boolean isRoleModel, boolean editable, boolean isUserAdmin, VCSConfigVariableResolver resolver,
            EnumDependentTreeItem ... parentItems) {
        this(GitAuthType.class, authType);
        for (int i = 0; i < mArray.length; i++) {
            // When auth is null, every slot takes the else branch and is built from its auth type
            // alone.
            if (auth != null && i == auth.getType().ordinal()) {
                final int childIndex = i;
                // The children at the same index of each parent item are collected into a
                // GitAuthTreeItem array. That slot must hold a GitAuthTreeItem in every parent,
                // otherwise toArray throws ArrayStoreException. While from runs here, later slots
                // of this item are still null.
                mArray[i] = GitAuthTreeItem.from(this, auth, isRoleModel, editable, isUserAdmin, resolver,
                        List.of(parentItems).stream().map(
                                item -> item.getChild(childIndex)).toArray(GitAuthTreeItem[]::new));
            } else {
                final int childIndex = i;
                mArray[i] = GitAuthTreeItem.from(this, GitAuthType.values()[i], isRoleModel, editable, isUserAdmin, resolver,
                        List.of(parentItems).stream().map(
                                item -> item.getChild(childIndex)).toArray(GitAuthTreeItem[]::new));
            }
        }
    }

    public EnumDependentTreeItem(GitAuth auth, VCSConfigEnumTreeLeaf<GitAuthType> authType,
            boolean isRoleModel, boolean editable, boolean isUserAdmin, VCSConfigVariableResolver resolver)
    {
        this(GitAuthType.class, authType);
        for (int i = 0; i < mArray.length; i++) {
            if (auth != null && i == auth.getType().ordinal()) {
                // The same per-slot choice as the constructor above, but without parent items.
                mArray[i] = GitAuthTreeItem.from(this, auth, isRoleModel, editable, isUserAdmin, resolver);
            } else {
                mArray[i] = GitAuthTreeItem.from(this, GitAuthType.values()[i], isRoleModel, editable, isUserAdmin, resolver);
            }
        }
    }

    public EnumDependentTreeItem(VCSConfigEnumTreeLeaf<GitAuthType> authType,
                                 boolean isRoleModel, boolean editable, boolean isUserAdmin,
                                 VCSConfigVariableResolver resolver)
    {
        this(GitAuthType.class, authType);
        for (int i = 0; i < mArray.length; i++) {
            // No GitAuth is given, so every slot is built from its auth type constant only.
            mArray[i] = GitAuthTreeItem.from(this, GitAuthType.values()[i], isRoleModel, editable, isUserAdmin, resolver);
        }
    }

    public EnumDependentTreeItem(VCSConfigEnumTreeLeaf<GitAuthType> authType,
                                 boolean isRoleModel, boolean editable, boolean isUserAdmin,
                                 VCSConfigVariableResolver resolver, EnumDependentTreeItem ... parentItems)
    {
        this(GitAuthType.class, authType);
        for (int i = 0; i < mArray.length; i++) {
            final int childIndex = i;
            mArray[i] = GitAuthTreeItem.from(this, GitAuthType.values()[i], isRoleModel, editable, isUserAdmin, resolver,
                    List.of(parentItems).stream().map(
                        item -> item.getChild(childIndex)).toArray(GitAuthTreeItem[]::new));
        }
    }

    public EnumDependentTreeItem(GitUserInfo userInfo, VCSConfigEnumTreeLeaf<GitUserInfoType> userInfoType, String id,
                                 boolean isRoleModel, boolean editable, VCSConfigVariableResolver resolver)
    {
        this(GitUserInfoType.class, userInfoType);
        for (int i = 0; i < mArray.length; i++) {
            // Only the CONFIGURED slot receives the user info and this item as parent; every other
            // slot gets an Empty placeholder that carries just the id.
            if (i == GitUserInfoType.CONFIGURED.ordinal()) {
                mArray[i] = new GitUserInfoTreeItem(this, userInfo, id, isRoleModel, editable, resolver);
            } else {
                mArray[i] = new GitUserInfoTreeItem.Empty(id, isRoleModel, editable, resolver);
            }
        }
    }

    public EnumDependentTreeItem(GitUserInfo userInfo, VCSConfigEnumTreeLeaf<GitUserInfoType> userInfoType, String label,
            boolean isRoleModel, boolean editable, VCSConfigVariableResolver resolver, EnumDependentTreeItem... parentItems)
    {
        this(GitUserInfoType.class, userInfoType);
        for (int i = 0; i < mArray.length; i++) {
            if (i == GitUserInfoType.CONFIGURED.ordinal()) {
                final int childIndex = i;
                // Parents contribute their CONFIGURED children, which must be GitUserInfoTreeItem
                // instances for the array conversion to succeed.
                mArray[i] = new GitUserInfoTreeItem(this, userInfo, label, isRoleModel, editable, resolver,
                        List.of(parentItems).stream().map(
                                info -> info.getChild(childIndex)).toArray(GitUserInfoTreeItem[]::new));
            } else {
                mArray[i] = new GitUserInfoTreeItem.Empty(label, isRoleModel, editable, resolver);
            }
        }
    }

    public VCSConfigEnumTreeLeaf<?> getTypeSelection() {
        return mTypeSelection;
    }

    @Override
    public Object[] getChildren() {
        // Returns the backing array itself, so writes into it replace children of this item.
        return mArray;
    }

    public int getSelectedItemIndex() {
        // The leaf's value must be set and belong to the enum this item was built for; a null
        // value throws NullPointerException, and an ordinal outside the array throws on lookup.
        return mTypeSelection.getValue().ordinal();
    }

    public Object getChild(int index) {
        return mArray[index];
    }

    @Override
    public String getLabel() {
        return getLabeledItemProperty(IVCSConfigLabeledItem::getLabel);
    }

    @Override
    public String getItemId() {
        return getLabeledItemProperty(IVCSConfigLabeledItem::getItemId);
    }

    private String getLabeledItemProperty(Function<IVCSConfigLabeledItem, String> getProperty) {
        // A null slot yields an empty string, and a child that is not labeled falls back to its
        // toString.
        Object selected = mArray[getSelectedItemIndex()];
        if (selected instanceof IVCSConfigLabeledItem item) {
            return getProperty.apply(item);
        } else {
            return selected != null ? selected.toString() : "";
        }
    }

    public Object getSelectedItem() {
        return mArray[getSelectedItemIndex()];
    }

    public boolean isVisible(Object item) {
        // Requires the selected slot to be filled, since equals is called on it; a null slot
        // throws NullPointerException.
        return getSelectedItem().equals(item);
    }

    public boolean isResolvable() {
        // True only while the selection holds a GitUserInfoType constant, which happens for items
        // made by the user info constructors.
        return mTypeSelection.getValue() instanceof GitUserInfoType;
    }
}
