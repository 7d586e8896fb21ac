/*
 * Holds the string keys and relative icon paths shared by the VCS configuration view, plus two
 * checks that an ID edited in the tree occurs exactly once among its siblings. Both checks climb
 * the tree through the content provider's getParent, so they depend on the provider's parent chain
 * matching the host and repository layout. They then compare the leaf's current string against the
 * ID of every entry in the list they reach.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.IVCSConfigHasId;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigStringTreeLeaf;

import java.util.List;

public class VCSConfigUtils {

	/**
	 * Keys ending in a dot (HOST_PREFIX, HOST_REF_PREFIX, REPO_PREFIX, REPO_REF_PREFIX) are
	 * prefixes rather than whole keys, and HOST_REF_PREFIX is the only key whose root differs from
	 * ContentHubConfigUtils.
	 */
	public static final String VERSION = "ContentHubConfigUtils.Version";
	public static final String HOSTS_USER = "ContentHubConfigUtils.Hosts.User.Root";
	public static final String HOSTS = "ContentHubConfigUtils.Hosts.Root";

	public static final String HOSTS_ROLE = "ContentHubConfigUtils.Hosts.Role.Root";
	public static final String HOSTS_INHERITED_ROLE = "ContentHubConfigUtils.Hosts.Role.Inherited.Root";
	public static final String HOSTS_GLOBAL_ROLE = "ContentHubConfigUtils.Hosts.Role.Global.Root";

	public static final String HOST_PREFIX = "ContentHubConfigUtils.Hosts.Host.";
	public static final String HOST_TYPE = "ContentHubConfigUtils.Hosts.HostType";
	public static final String HOST_ID = "ContentHubConfigUtils.Hosts.HostID";
	public static final String HOST_REF_PREFIX = "ContentHub.VCSConfig.Hosts.HostRef.";
	public static final String REPOS = "ContentHubConfigUtils.Repos";
	public static final String REPO_PREFIX = "ContentHubConfigUtils.Repos.Repo.";
	public static final String REPO_ID = "ContentHubConfigUtils.Repos.RepoID";
	public static final String REPO_REF_PREFIX = "ContentHubConfigUtils.Repos.RepoRef.";
	/*
	 * Host properties
	 */
	public static final String AUTH = "ContentHubConfigUtils.Authorization";
	public static final String AUTH_TYPE = "ContentHubConfigUtils.AuthorizationType";
	public static final String OAUTH_CLIENT_SECRET = "ContentHubConfigUtils.ClientSecret";
	public static final String OAUTH_CLIENT_ID = "ContentHubConfigUtils.ClientId";
	public static final String OAUTH_HOST_ACCESS_TOKEN_URI = "ContentHubConfigUtils.HostAccessTokenUri";
	public static final String OAUTH_HOST_AUTH_URI = "ContentHubConfigUtils.HostAuthUri";
	public static final String OAUTH_CONTENTHUB_REDIRECT_URI = "ContentHubConfigUtils.ContentHubRedirectUri";
	public static final String STATIC_ACCESS_TOKEN = "ContentHubConfigUtils.StaticAccessToken";
	public static final String API_URL = "ContentHubConfigUtils.APIURL";
	public static final String CLONE_URL = "ContentHubConfigUtils.CloneURL";
	public static final String DEFAULT_USER_INFO = "ContentHubConfigUtils.DefaultUserInformation";
	public static final String USER_INFO = "ContentHubConfigUtils.UserInformaion";
	public static final String GIT_USER_NAME = "ContentHubConfigUtils.UserName";
	public static final String GIT_USER_EMAIL = "ContentHubConfigUtils.UserEmail";
	public static final String PERMISSION = "ContentHubConfigUtils.Permission";

	/*
	 * Repo properties
	 */
	public static final String REPO_OWNER = "ContentHubConfigUtils.Owner";
	public static final String REPO_PROJECT = "ContentHubConfigUtils.Project";
	public static final String REPO_PROJECT_ID = "ContentHubConfigUtils.ProjectId";
	public static final String REPO_WORKSPACE = "ContentHubConfigUtils.Workspace";

	public static final String DEFAULT_BRANCH = "ContentHubConfigUtils.DefaultBranch";
	public static final String IGNORED_FOLDERS = "ContentHubConfigUtils.IgnoredFolders";

	public static final String COLUMN_PROPERTIES = "ContentHubConfigUtils.Property";
	public static final String COLUMN_VALUE = "ContentHubConfigUtils.Value";
	public static final String COLUMN_EVALUATED = "ContentHubConfigUtils.EvaluatedValue";

	public static final String IMAGE_ACTION_SERVER_ADD = "icons/vcs/server-add.png";
	public static final String IMAGE_ACTION_REPO_ADD = "icons/vcs/repo-add.png";
	public static final String IMAGE_ACTION_MOVE_UP = "icons/arrow_up.gif";
	public static final String IMAGE_ACTION_MOVE_DOWN = "icons/arrow_down.gif";
	public static final String IMAGE_ACTION_REPO_REMOVE = "icons/vcs/repo-remove.png";
	public static final String IMAGE_ACTION_HOST_REMOVE = "icons/vcs/server-remove.png";

	/**
	 * Some paths are shared: IMAGE_LABEL_USER_INFO and IMAGE_LABEL_HOST_LIST both use user.gif,
	 * and IMAGE_LABEL_HOST_DEFAULT and IMAGE_LABEL_GLOBAL_ROLE_HOST_LIST both use server.gif, so
	 * replacing one file changes both labels.
	 */
	public static final String IMAGE_LABEL_USER_INFO = "icons/vcs/user.gif";
	public static final String IMAGE_LABEL_AUTH = "icons/vcs/lock.png";
	public static final String IMAGE_LABEL_REPO = "icons/vcs/repo.gif";
	public static final String IMAGE_LABEL_REPO_LIST = "icons/vcs/repos.png";
	public static final String IMAGE_LABEL_HOST_DEFAULT = "icons/vcs/server.gif";
	public static final String IMAGE_LABEL_BITBUCKET = "icons/vcs/bitbucket.png";
	public static final String IMAGE_LABEL_GITHUB = "icons/vcs/github.png";
	public static final String IMAGE_LABEL_GITLAB = "icons/vcs/gitlab.png";
	public static final String IMAGE_LABEL_GITEA = "icons/vcs/gitea.png";
	public static final String IMAGE_LABEL_HOST_LIST = "icons/vcs/user.gif";
	public static final String IMAGE_LABEL_ROLE_HOST_LIST = "icons/vcs/role.gif";
	public static final String IMAGE_LABEL_GLOBAL_ROLE_HOST_LIST = "icons/vcs/server.gif";
	public static final String IMAGE_LABEL_DEFAULT = "icons/datamodelnode.gif";
	public static final String IMAGE_LABEL_IGNORED_FOLDERS = "icons/vcs/ignored-folders.png";

	public static final String IMAGE_WARN_CANNOT_SAVE = "icons/delete_obj.gif";

	/**
	 * Utility class.
	 */
	private VCSConfigUtils() {
	}

	/**
	 * The leaf's grandparent, as the provider reports it, must be the host list itself, because it
	 * is cast unchecked to a list of IVCSConfigHasId; any other shape fails with a
	 * ClassCastException. The method returns true only when exactly one host carries the leaf's
	 * string as its ID, so both a duplicate and no match give false. With host IDs a, b, a and a
	 * leaf string of a, the count is 2 and the result is false; with b, the count is 1 and the
	 * result is true.
	 */
	public static boolean hasUniqueHostId(VCSConfigStringTreeLeaf element, VCSConfigContentProvider provider) {
		@SuppressWarnings("unchecked")
		List<IVCSConfigHasId> list = (List<IVCSConfigHasId>) provider.getParent(provider.getParent(element));

		String newId = element.getString();

		// The match uses equals, so it is case-sensitive: IDs that differ only in case count as
		// distinct.
		if (list.stream().filter(host -> host.getId().equals(newId)).count() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applies the same exactly-one rule as hasUniqueHostId, but the repository list sits three
	 * levels above the leaf. Each entry is an EnumDependentTreeItem whose selected item carries
	 * the ID, so every selected item must implement IVCSConfigHasId or the cast inside the stream
	 * throws.
	 */
	public static boolean hasUniqueRepoId(VCSConfigStringTreeLeaf element, VCSConfigContentProvider provider) {
		@SuppressWarnings("unchecked")
		List<EnumDependentTreeItem> list = (List<EnumDependentTreeItem>) provider
				.getParent(provider.getParent(provider.getParent(element)));

		String newId = element.getString();

		// Each entry is mapped to its current selection first, so the ID compared is that of
		// whichever variant is selected in each repository entry.
		if (list.stream().map(repo -> (IVCSConfigHasId) repo.getSelectedItem()).filter(item -> item.getId().equals(newId))
				.count() == 1) {
			return true;
		} else {
			return false;
		}
	}
}
