/*
 * Models a Git authorization setting as a node in a configuration tree and converts it back into a
 * GitAuth value. The static from methods choose a subclass from the auth type: Static holds one
 * access-token leaf, OAuth holds five leaves, and NOT_CONFIGURED yields a bare base item with no
 * children. Each subclass exposes its leaves through getChildren and rebuilds a GitAuth from their
 * strings in export. export also records whether every leaf was exportable, so isExportable is
 * only meaningful after export has run. Visibility is decided by the parent item, and role-model
 * mode treats empty leaves as unmodified.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.RelativeURLValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.URLValidator;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base node for the not-configured case and shared state for both subclasses; subclasses set
 * mParent and mIsRoleModel in their constructors because the base constructor takes no arguments.
 */
public class GitAuthTreeItem implements IVCSConfigParentItem, IVCSConfigLabeledItem, IVCSIsVisible,
		IVCSConfigHideableItem {

	private static final String UNKNOWN_AUTH_TYPE_MESSAGE = "Unknown auth type: ";
	private static final String ID = "ContentHubConfigUtils.Authorization";
	/**
	 * The label is looked up once, when the class is initialised, using the same key that
	 * getItemId returns.
	 */
	private static final String LABEL = Messages.getString(ID);

	/**
	 * Written only by export(); stays false until export has been called at least once on this
	 * item.
	 */
	protected boolean mExportable = false;
	/**
	 * When true, a leaf left empty counts as not overriding anything: OAuth hides it from its
	 * children and Static reports no modification.
	 */
	protected boolean mIsRoleModel = false;
	protected EnumDependentTreeItem mParent;

	/**
	 * Dispatches on auth.getType() and passes along both the existing values and the default
	 * items. Arrays.copyOf into Static[] or OAuth[] throws ArrayStoreException if any default item
	 * is not of the chosen subclass. NOT_CONFIGURED ignores parent, values and defaults. Any other
	 * type throws IllegalArgumentException.
	 */
	public static GitAuthTreeItem from(EnumDependentTreeItem parent, GitAuth auth, boolean isRoleModel,
			boolean editable, boolean isUserAdmin, VCSConfigVariableResolver resolver, GitAuthTreeItem... gitAuthTreeItem) {
		if (auth.getType() == GitAuthType.STATIC) {
			return new Static(parent, (GitAuth.Static) auth, isRoleModel, editable, isUserAdmin, resolver,
					Arrays.copyOf(gitAuthTreeItem, gitAuthTreeItem.length, Static[].class));
		}

		if (auth.getType() == GitAuthType.OAUTH) {
			return new OAuth(parent, (GitAuth.OAuth) auth, isRoleModel, editable, isUserAdmin, resolver,
					Arrays.copyOf(gitAuthTreeItem, gitAuthTreeItem.length, OAuth[].class));
		}

		if (auth.getType() == GitAuthType.NOT_CONFIGURED) {
			return new GitAuthTreeItem();
		}

		throw new IllegalArgumentException(UNKNOWN_AUTH_TYPE_MESSAGE + auth.getType());
	}

	/**
	 * Same dispatch, but driven by a bare type, so the created leaves start with no values from a
	 * GitAuth and rely only on the default items.
	 */
	public static GitAuthTreeItem from(EnumDependentTreeItem parent, GitAuthType authType,
			boolean isRoleModel, boolean editable, boolean isUserAdmin, VCSConfigVariableResolver resolver,
			GitAuthTreeItem... gitAuthTreeItem) {
		if (authType == GitAuthType.STATIC) {
			return new Static(parent, isRoleModel, editable, isUserAdmin, resolver,
					Arrays.copyOf(gitAuthTreeItem, gitAuthTreeItem.length, Static[].class));
		}

		if (authType == GitAuthType.OAUTH) {
			return new OAuth(parent, isRoleModel, editable, isUserAdmin, resolver,
					Arrays.copyOf(gitAuthTreeItem, gitAuthTreeItem.length, OAuth[].class));
		}

		if (authType == GitAuthType.NOT_CONFIGURED) {
			return new GitAuthTreeItem();
		}

		throw new IllegalArgumentException(UNKNOWN_AUTH_TYPE_MESSAGE + authType);
	}

	/**
	 * Variant without default items; the leaves take their initial values from auth.
	 */
	public static GitAuthTreeItem from(EnumDependentTreeItem parent, GitAuth auth, boolean isRoleModel,
			boolean editable, boolean isUserAdmin, VCSConfigVariableResolver resolver) {
		if (auth.getType() == GitAuthType.STATIC) {
			return new Static(parent, (GitAuth.Static) auth, isRoleModel, editable, isUserAdmin, resolver);
		}

		if (auth.getType() == GitAuthType.OAUTH) {
			return new OAuth(parent, (GitAuth.OAuth) auth, isRoleModel, editable, isUserAdmin, resolver);
		}

		if (auth.getType() == GitAuthType.NOT_CONFIGURED) {
			return new GitAuthTreeItem();
		}

		throw new IllegalArgumentException(UNKNOWN_AUTH_TYPE_MESSAGE + auth.getType());
	}

	/**
	 * Variant with neither values nor defaults, which produces empty leaves of the requested type.
	 */
	public static GitAuthTreeItem from(EnumDependentTreeItem parent, GitAuthType authType, boolean isRoleModel,
			boolean editable, boolean isUserAdmin, VCSConfigVariableResolver resolver) {
		if (authType == GitAuthType.STATIC) {
			return new Static(parent, isRoleModel, editable, isUserAdmin, resolver);
		}

		if (authType == GitAuthType.OAUTH) {
			return new OAuth(parent, isRoleModel, editable, isUserAdmin, resolver);
		}

		if (authType == GitAuthType.NOT_CONFIGURED) {
			return new GitAuthTreeItem();
		}

		throw new IllegalArgumentException(UNKNOWN_AUTH_TYPE_MESSAGE + authType);
	}

	@Override
	public String getLabel() {
		return LABEL;
	}

	@Override
	public String getItemId() {
		return ID;
	}

	@Override
	public Object[] getChildren() {
		return new Object[] {};
	}

	/**
	 * The not-configured item has no data, so it returns null and still marks itself exportable.
	 */
	public GitAuth export() {
		mExportable = true;
		return null;
	}

	/**
	 * Private, so instances come only from the factories and the nested subclasses.
	 */
	private GitAuthTreeItem() {

	}

	public boolean isExportable() {
		return mExportable;
	}

	/**
	 * Delegates to the parent, which decides from its own state whether this child is shown.
	 */
	@Override
	public boolean isVisible() {
		return mParent.isVisible(this);
	}

	@Override
	public boolean isChildModified() {
		return false;
	}

	/**
	 * Token-based authorization with a single secure string leaf.
	 */
	public static class Static extends GitAuthTreeItem {

		private final VCSConfigStringTreeLeaf mStaticAccessToken;

		private Static(EnumDependentTreeItem parent, boolean isRoleModel, boolean editable, boolean isUserAdmin,
				VCSConfigVariableResolver resolver) {
			mParent = parent;
			mIsRoleModel = isRoleModel;
			mStaticAccessToken = new VCSConfigSecureStringTreeLeaf(this, "ContentHubConfigUtils.StaticAccessToken",
					editable, isUserAdmin, resolver);
		}

		private Static(EnumDependentTreeItem parent, GitAuth.Static auth, boolean isRoleModel, boolean editable,
				boolean isUserAdmin, VCSConfigVariableResolver resolver) {
			mParent = parent;
			mIsRoleModel = isRoleModel;
			mStaticAccessToken = new VCSConfigSecureStringTreeLeaf(this, auth.getStaticAccessToken(),
					"ContentHubConfigUtils.StaticAccessToken", editable, isUserAdmin, resolver);
		}

		private Static(EnumDependentTreeItem parent, boolean isRoleModel, boolean editable, boolean isUserAdmin,
				VCSConfigVariableResolver resolver, GitAuthTreeItem.Static... defaultItems) {
			mParent = parent;
			mIsRoleModel = isRoleModel;
			// Each default item contributes its token leaf, in the order passed. List.of throws
			// NullPointerException if any default item is null.
			mStaticAccessToken = new VCSConfigSecureStringTreeLeaf(this, "ContentHubConfigUtils.StaticAccessToken",
					editable, isUserAdmin, resolver, List.of(defaultItems).stream().
							map(item -> item.mStaticAccessToken).toArray(VCSConfigStringTreeLeaf[]::new));
		}

		private Static(EnumDependentTreeItem parent, GitAuth.Static auth, boolean isRoleModel, boolean editable,
				boolean isUserAdmin, VCSConfigVariableResolver resolver, GitAuthTreeItem.Static... defaultItems) {
			mParent = parent;
			mIsRoleModel = isRoleModel;
			mStaticAccessToken = new VCSConfigSecureStringTreeLeaf(this, auth.getStaticAccessToken(),
					"ContentHubConfigUtils.StaticAccessToken", editable, isUserAdmin, resolver, List.of(defaultItems).stream()
							.map(item -> item.mStaticAccessToken).toArray(VCSConfigStringTreeLeaf[]::new));
		}

		@Override
		public Object[] getChildren() {
			return new Object[] { mStaticAccessToken };
		}

		@Override
		public GitAuth export() {
			// Exportability mirrors the single token leaf.
			mExportable = mStaticAccessToken.isExportable();
			// The leaf's current string is copied into a new GitAuth.Static on every call.
			return new GitAuth.Static(mStaticAccessToken.getString());
		}

		@Override
		public boolean isChildModified() {
			// Outside role-model mode the item always reports a modification, even if the token is
			// empty. In role-model mode it reports one only when the token is non-empty.
			if (mIsRoleModel && mStaticAccessToken.isEmpty()) {
				return false;
			}

			return true;
		}
	}

	/**
	 * OAuth authorization whose client secret and client id are secure leaves and whose three URI
	 * fields are plain leaves checked by validators.
	 */
	public static class OAuth extends GitAuthTreeItem {

		private final VCSConfigStringTreeLeaf mClientSecret;
		private final VCSConfigStringTreeLeaf mClientId;
		private final VCSConfigStringTreeLeaf mHostAccessTokenUri;
		private final VCSConfigStringTreeLeaf mHostAuthUri;
		private final VCSConfigStringTreeLeaf mContentHubRedirectUri;

		private OAuth(EnumDependentTreeItem parent, boolean isRoleModel, boolean editable,
				boolean isUserAdmin, VCSConfigVariableResolver resolver) {
			this.mParent = parent;
			this.mIsRoleModel = isRoleModel;
			this.mClientSecret = new VCSConfigSecureStringTreeLeaf(this, "ContentHubConfigUtils.ClientSecret",
					editable, isUserAdmin, resolver);
			this.mClientId = new VCSConfigSecureStringTreeLeaf(this, "ContentHubConfigUtils.ClientId",
					editable, isUserAdmin, resolver);
			// Both host URIs use the absolute URL validator; the redirect URI uses the relative
			// URL validator.
			this.mHostAccessTokenUri = new VCSConfigStringTreeLeaf(this, "ContentHubConfigUtils.HostAccessTokenUri",
					editable, URLValidator.getInstance(), resolver);
			this.mHostAuthUri = new VCSConfigStringTreeLeaf(this, "ContentHubConfigUtils.HostAuthUri",
					editable, URLValidator.getInstance(), resolver);
			this.mContentHubRedirectUri = new VCSConfigStringTreeLeaf(this, "ContentHubConfigUtils.ContentHubRedirectUri",
					editable, RelativeURLValidator.getInstance(), resolver);
		}

		private OAuth(EnumDependentTreeItem parent, GitAuth.OAuth auth, boolean isRoleModel, boolean editable,
				boolean isUserAdmin, VCSConfigVariableResolver resolver) {
			mParent = parent;
			mIsRoleModel = isRoleModel;
			mClientSecret = new VCSConfigSecureStringTreeLeaf(this, auth.getClientSecret(),
					"ContentHubConfigUtils.ClientSecret", editable, isUserAdmin, resolver);
			mClientId = new VCSConfigSecureStringTreeLeaf(this, auth.getClientId(), "ContentHubConfigUtils.ClientId",
					editable, isUserAdmin, resolver);
			mHostAccessTokenUri = new VCSConfigStringTreeLeaf(this, auth.getHostAccessTokenUri(), "ContentHubConfigUtils.HostAccessTokenUri",
					editable, URLValidator.getInstance(), resolver);
			mHostAuthUri = new VCSConfigStringTreeLeaf(this, auth.getHostAuthUri(), "ContentHubConfigUtils.HostAuthUri",
					editable, URLValidator.getInstance(), resolver);
			mContentHubRedirectUri = new VCSConfigStringTreeLeaf(this, auth.getContentHubRedirectUri(), "ContentHubConfigUtils.ContentHubRedirectUri",
					editable, RelativeURLValidator.getInstance(), resolver);
		}

		private OAuth(EnumDependentTreeItem parent, boolean isRoleModel, boolean editable, boolean isUserAdmin,
				VCSConfigVariableResolver resolver, GitAuthTreeItem.OAuth... defaultItems) {
			mParent = parent;
			mIsRoleModel = isRoleModel;

			// The list is built once and streamed separately for each field, so every new leaf
			// receives the same-named leaf from each default item, in the same order.
			var defaultItemsList = List.of(defaultItems);

			mClientSecret = new VCSConfigSecureStringTreeLeaf(this, "ContentHubConfigUtils.ClientSecret",
					editable, isUserAdmin, resolver, defaultItemsList.stream().map(item -> item.mClientSecret)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mClientId = new VCSConfigSecureStringTreeLeaf(this, "ContentHubConfigUtils.ClientId",
					editable, isUserAdmin, resolver, defaultItemsList.stream().map(item -> item.mClientId)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mHostAccessTokenUri = new VCSConfigStringTreeLeaf(this, "ContentHubConfigUtils.HostAccessTokenUri",
					editable, URLValidator.getInstance(), resolver, defaultItemsList.stream().map(item -> item.mHostAccessTokenUri)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mHostAuthUri = new VCSConfigStringTreeLeaf(this, "ContentHubConfigUtils.HostAuthUri",
					editable, URLValidator.getInstance(), resolver, defaultItemsList.stream().map(item -> item.mHostAuthUri)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mContentHubRedirectUri = new VCSConfigStringTreeLeaf(this, "ContentHubConfigUtils.ContentHubRedirectUri",
					editable, RelativeURLValidator.getInstance(), resolver, defaultItemsList.stream().map(item -> item.mContentHubRedirectUri)
							.toArray(VCSConfigStringTreeLeaf[]::new));
		}

		private OAuth(EnumDependentTreeItem parent, GitAuth.OAuth auth, boolean isRoleModel, boolean editable,
				boolean isUserAdmin, VCSConfigVariableResolver resolver, GitAuthTreeItem.OAuth... defaultItems) {
			mParent = parent;
			mIsRoleModel = isRoleModel;

			var defaultItemsList = List.of(defaultItems);

			mClientSecret = new VCSConfigSecureStringTreeLeaf(this, auth.getClientSecret(),
					"ContentHubConfigUtils.ClientSecret", editable, isUserAdmin, resolver,
					defaultItemsList.stream().map(item -> item.mClientSecret)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mClientId = new VCSConfigSecureStringTreeLeaf(this, auth.getClientId(), "ContentHubConfigUtils.ClientId",
					editable, isUserAdmin, resolver, defaultItemsList.stream().map(item -> item.mClientId)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mHostAccessTokenUri = new VCSConfigStringTreeLeaf(this, auth.getHostAccessTokenUri(),
					"ContentHubConfigUtils.HostAccessTokenUri", editable, URLValidator.getInstance(), resolver,
					defaultItemsList.stream().map(item -> item.mHostAccessTokenUri)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mHostAuthUri = new VCSConfigStringTreeLeaf(this, auth.getHostAuthUri(),
					"ContentHubConfigUtils.HostAuthUri", editable, URLValidator.getInstance(), resolver,
					defaultItemsList.stream().map(item -> item.mHostAuthUri)
							.toArray(VCSConfigStringTreeLeaf[]::new));
			mContentHubRedirectUri = new VCSConfigStringTreeLeaf(this, auth.getContentHubRedirectUri(),
					"ContentHubConfigUtils.ContentHubRedirectUri", editable, RelativeURLValidator.getInstance(), resolver,
					defaultItemsList.stream().map(item -> item.mContentHubRedirectUri)
							.toArray(VCSConfigStringTreeLeaf[]::new));
		}

		@Override
		public Object[] getChildren() {
			// Outside role-model mode all five leaves are returned in display order: id, secret,
			// auth URI, access-token URI, redirect URI. This order differs from the field order.
			if (!mIsRoleModel) {
				return new Object[] { mClientId, mClientSecret, mHostAuthUri,
						mHostAccessTokenUri, mContentHubRedirectUri };
			}

			// In role-model mode only non-empty leaves are kept, in the same display order. For
			// example, with only the client id and host auth URI filled, the result is [mClientId,
			// mHostAuthUri]. If every leaf is empty, the result is an empty array.
			List<Object> modifiedObjects = new ArrayList<>();
			if (!mClientId.isEmpty()) {
				modifiedObjects.add(mClientId);
			}

			if (!mClientSecret.isEmpty()) {
				modifiedObjects.add(mClientSecret);
			}

			if (!mHostAuthUri.isEmpty()) {
				modifiedObjects.add(mHostAuthUri);
			}

			if (!mHostAccessTokenUri.isEmpty()) {
				modifiedObjects.add(mHostAccessTokenUri);
			}

			if (!mContentHubRedirectUri.isEmpty()) {
				modifiedObjects.add(mContentHubRedirectUri);
			}
			return modifiedObjects.toArray();
		}

		@Override
		public GitAuth export() {
			// The item is exportable only if all five leaves are. Because && short-circuits, the
			// remaining leaves are not queried once one returns false.
			mExportable = mClientSecret.isExportable() && mClientId.isExportable() && mHostAccessTokenUri.isExportable()
					&& mHostAuthUri.isExportable() && mContentHubRedirectUri.isExportable();
			// The arguments follow the GitAuth.OAuth constructor order: id, secret, access-token
			// URI, auth URI, redirect URI. This order differs from getChildren, so the two must be
			// kept apart when editing.
			return new GitAuth.OAuth(mClientId.getString(), mClientSecret.getString(),
					mHostAccessTokenUri.getString(), mHostAuthUri.getString(), mContentHubRedirectUri.getString());
		}

		@Override
		public boolean isChildModified() {
			// Reuses getChildren, so outside role-model mode the result is always true because
			// there are five children. In role-model mode it is true exactly when at least one
			// leaf is non-empty.
			if (getChildren().length > 0) {
				return true;
			}
			return false;
		}
	}
}
