/*
 * Models a Git user name and e-mail pair as two resolvable string leaves under an
 * EnumDependentTreeItem. One constructor can give each leaf fallback leaves taken from other
 * items. In role-model mode getChildren() lists only non-empty leaves, and isChildModified()
 * builds on that result. export() copies both values into a GitUserInfo and records whether both
 * leaves were exportable. Visibility is decided by the parent item.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.List;

public class GitUserInfoTreeItem implements IVCSConfigParentItem, IVCSConfigLabeledItem, IVCSIsVisible, IVCSConfigHideableItem {
    private final VCSConfigResolvableStringTreeLeaf mGitUserName;
    private final VCSConfigResolvableStringTreeLeaf mGitUserEmail;

    private final String  mLabel;
    private final String  mId;
    private final boolean mIsRoleModel;
    protected boolean     mExportable = false;

    private EnumDependentTreeItem mParent;

    /**
     * When userInfo is null, both leaves are created without an initial value; otherwise they
     * start from the DTO's name and e-mail.
     */
    public GitUserInfoTreeItem(EnumDependentTreeItem parent, GitUserInfo userInfo, final String id, final boolean isRoleModel, final boolean editable,
            final VCSConfigVariableResolver resolver) {
        mLabel = Messages.getString(id);
        mId = id;
        mParent = parent;

        mIsRoleModel = isRoleModel;
        if (userInfo != null) {
            mGitUserName = new VCSConfigResolvableStringTreeLeaf(this, userInfo.getGitUserName(), "ContentHubConfigUtils.UserName", editable, resolver);
            mGitUserEmail = new VCSConfigResolvableStringTreeLeaf(this, userInfo.getGitUserEmail(), "ContentHubConfigUtils.UserEmail", editable, resolver);
        } else {
            mGitUserName = new VCSConfigResolvableStringTreeLeaf(this, "ContentHubConfigUtils.UserName", editable, resolver);
            mGitUserEmail = new VCSConfigResolvableStringTreeLeaf(this, "ContentHubConfigUtils.UserEmail", editable, resolver);
        }
    }

    /**
     * Collects the name leaves and the e-mail leaves of the default items into two arrays in
     * argument order and hands each array to the matching new leaf; with no default items both
     * arrays are empty.
     */
    public GitUserInfoTreeItem(EnumDependentTreeItem parent, GitUserInfo userInfo, final String id, final boolean isRoleModel, final boolean editable,
            final VCSConfigVariableResolver resolver, GitUserInfoTreeItem... defaultItems) {
        mLabel = Messages.getString(id);
        mId = id;
        mParent = parent;

        mIsRoleModel = isRoleModel;
        // List.of throws NullPointerException if any default item is null.
        List<GitUserInfoTreeItem> defaultItemsList = List.of(defaultItems);

        VCSConfigStringTreeLeaf[] defaultUserNames = defaultItemsList.stream().map((item) -> item.mGitUserName)
                .toArray((len) -> new VCSConfigStringTreeLeaf[len]);
        VCSConfigStringTreeLeaf[] defaultUserEmails = defaultItemsList.stream().map((item) -> item.mGitUserEmail)
                .toArray((len) -> new VCSConfigStringTreeLeaf[len]);
        if (userInfo != null) {
            mGitUserName = new VCSConfigResolvableStringTreeLeaf(this, userInfo.getGitUserName(), "ContentHubConfigUtils.UserName", editable, resolver, defaultUserNames);
            mGitUserEmail = new VCSConfigResolvableStringTreeLeaf(this, userInfo.getGitUserEmail(), "ContentHubConfigUtils.UserEmail", editable, resolver, defaultUserEmails);
        } else {
            // With no DTO the leaves start from an empty string here, whereas the other
            // constructor uses the constructor without an initial value.
            mGitUserName = new VCSConfigResolvableStringTreeLeaf(this, "", "ContentHubConfigUtils.UserName", editable, resolver, defaultUserNames);
            mGitUserEmail = new VCSConfigResolvableStringTreeLeaf(this, "", "ContentHubConfigUtils.UserEmail", editable, resolver, defaultUserEmails);
        }
    }

    /**
     * Empty Subclass that has no children
     */
    public static class Empty extends GitUserInfoTreeItem {

        /**
         * Passes a null parent, so isVisible() of an Empty item is always false; the label
         * argument serves as both the id and the message key.
         */
        public Empty(final String label, final boolean isRoleModel, final boolean editable, final VCSConfigVariableResolver resolver) {
            super(null, null, label, isRoleModel, editable, resolver);
        }

        @Override
        public Object[] getChildren() {
            return new Object[0];
        }

        /**
         * Always true, even if export() was never called.
         */
        @Override
        public boolean isExportable() {
            return true;
        }

        @Override
        public boolean isChildModified() {
            return false;
        }
    }

    @Override
    public Object[] getChildren() {
        // Outside role-model mode both leaves are always listed, even when empty.
        if (!mIsRoleModel) {
            return new Object[] { mGitUserName, mGitUserEmail };
        } else {
            // In role-model mode only non-empty leaves are listed, so an item with neither value
            // has no children.
            final List<Object> modifiedObjects = new ArrayList<Object>();
            if (!mGitUserName.isEmpty()) {
                modifiedObjects.add(mGitUserName);
            }
            if (!mGitUserEmail.isEmpty()) {
                modifiedObjects.add(mGitUserEmail);
            }
            return modifiedObjects.toArray();
        }
    }

    public VCSConfigStringTreeLeaf getGitUserName() {
        return mGitUserName;
    }

    public VCSConfigStringTreeLeaf getGitUserEmail() {
        return mGitUserEmail;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getItemId() {
        return mId;
    }

    public GitUserInfo export() {
        // The flag is set before the DTO is built; it stays false if either leaf is not
        // exportable.
        mExportable = mGitUserName.isExportable() && mGitUserEmail.isExportable();
        return new GitUserInfo(mGitUserName.getString(), mGitUserEmail.getString());
    }

    public boolean isExportable() {
        return mExportable;
    }

    @Override
    public boolean isVisible() {
        // A null parent, as in Empty, makes the item invisible; otherwise the parent decides
        // whether this item is the one to show.
        if (mParent!=null && mParent.isVisible(this)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isChildModified() {
        // Outside role-model mode there are always two children, so this returns true; in
        // role-model mode it is true only if at least one leaf is non-empty.
        if (this.getChildren().length>0) {
            return true;
        }
        return false;
    }
}
