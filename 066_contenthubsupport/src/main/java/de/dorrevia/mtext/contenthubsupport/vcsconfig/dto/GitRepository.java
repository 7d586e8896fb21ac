/*
 * Describes one managed Git repository, read and written by Jackson as one of five host-specific
 * subclasses chosen by the hostType property. The base class keeps what every host shares: id,
 * clone URL, default branch, user info, auth, permission and ignored entries. Each subclass adds
 * one host identifier, sets mHostType in both of its constructors and extends getHashableFields
 * with that identifier.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Defines a git repositories with varying hosts and authentication
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "hostType", visible = true)
@JsonSubTypes({
        // The type ids equal the GitHostType constant names, so a hostType value written with
        // Jackson's default enum naming selects the matching subclass when read back.
        @JsonSubTypes.Type(value = GitRepository.Gitea.class, name = "GITEA"),
        @JsonSubTypes.Type(value = GitRepository.GitLab.class, name = "GITLAB"),
        @JsonSubTypes.Type(value = GitRepository.GitHub.class, name = "GITHUB"),
        @JsonSubTypes.Type(value = GitRepository.BitbucketServer.class, name = "BITBUCKET_SERVER"),
        @JsonSubTypes.Type(value = GitRepository.BitbucketCloud.class, name = "BITBUCKET_CLOUD")
})
public class GitRepository {

    /**
     * ID to identify the repo, preferably some sort of path name
     */
    private String mRepoId;

    /**
     * Type of host, required for special host implementations
     */
    protected GitHostType mHostType;

    /**
     * Git username as well as email
     */
    private GitUserInfo mUserInfo;

    /**
     * Git auth.
     */
    private GitAuth mAuth;

    /**
     * Clone URL of the repository
     */
    private String mCloneUrl;

    /**
     * Default branch name for this repository
     */
    private String mDefaultBranch;

    // Left null by the no-argument constructor until set.
    private RepoPermission mPermission;

    // Entries are joined into the hash string; the full constructor stores the caller's list
    // itself, not a copy.
    private List<String> mIgnored;

    // Private, so only the nested subclasses reach it, each supplying its own host type instead of
    // a caller-chosen one.
    private GitRepository(String repoId, String cloneUrl, String defaultBranch, GitHostType hostType,
                          GitUserInfo userInfo, GitAuth auth, RepoPermission permission, List<String> ignored)
                          {
        mRepoId = repoId;
        mCloneUrl = cloneUrl;
        mDefaultBranch = defaultBranch;
        mHostType = hostType;
        mUserInfo = userInfo;
        mAuth = auth;
        mPermission = permission;
        mIgnored = ignored;
    }

    // Clone URL and default branch stay null here; the subclass no-argument constructors run this
    // first and then replace the GITEA default with their own type.
    private GitRepository() {
        mRepoId = "";
        mHostType = GitHostType.GITEA;
        mUserInfo = null;
        mAuth = null;
        mPermission = null;
        mIgnored = new ArrayList<>();
    }

    public String getRepoId() {
        return mRepoId;
    }

    public void setRepoId(String repoId) {
        mRepoId = repoId;
    }

    public GitHostType getHostType() {
        return mHostType;
    }

    // Not tied to the runtime subclass; Jackson also passes the hostType id here because the type
    // property is visible.
    public void setHostType(GitHostType hostType) {
        mHostType = hostType;
    }

    // Jackson calls GitJsonFilter.equals on the value and drops userInfo from the output when it
    // returns true, that is for null or a user info whose name and email are both blank.
    @JsonInclude(
            value = JsonInclude.Include.CUSTOM,
            valueFilter = GitJsonFilter.class
    )
    public GitUserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(GitUserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public GitAuth getAuth() {
        return mAuth;
    }

    public void setAuth(GitAuth auth) {
        mAuth = auth;
    }

    public String getCloneUrl() {
        return mCloneUrl;
    }

    public void setCloneUrl(String cloneUrl) {
        mCloneUrl = cloneUrl;
    }

    public String getDefaultBranch() {
        return mDefaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        mDefaultBranch = defaultBranch;
    }

    public RepoPermission getPermission() {
        return mPermission;
    }

    public void setPermission(RepoPermission permission) {
        mPermission = permission;
    }

    /**
     * Creates an unique string from all constant and content specific fields, delimited by the specified string.
     * Can be used to create an unique hash string for the repo with {@link java.util.Objects#hash(Object...)} and similar methods.
     * Therefore, the delimiter has to be as unique as possible, e.g. '\t'
     * @param delim the delimiter that will be placed between the fields.
     * @return GIT SPECIFIC and CONTENT SPECIFIC fields combined into one single string that can be used for hashing
     */
    public String getHashableFields(String delim) {
        // Example with delim "|", repoId "r", cloneUrl "u" and ignored ["a", "b"]: "r|u|[a\tb]".
        // Ignored entries are tab-joined whatever delim is, an empty list gives "[]", and a null
        // clone URL becomes the text "null".
        return mRepoId + delim +
                mCloneUrl + delim +
                mIgnored.stream().collect(Collectors.joining("\t", "[", "]"));
    }

    public List<String> getIgnored() {
        return mIgnored;
    }

    public void setIgnored(List<String> ignored) {
        mIgnored = ignored;
    }

    // Adds an owner to the shared fields.
    public static class Gitea extends GitRepository {

        /**
         * Repo owner
         */
        private String mOwner;

        /**
         * The owner argument comes after auth and before permission.
         */
        public Gitea(String repoId, String repoURL, String defaultBranch, GitUserInfo userInfo, GitAuth auth, String owner, RepoPermission permission, List<String> ignored) {
            super(repoId, repoURL, defaultBranch, GitHostType.GITEA, userInfo, auth, permission, ignored);
            mOwner = owner;
        }

        /**
         * The implicit base constructor already sets GITEA; the assignment repeats it in line with
         * the other subclasses.
         */
        public Gitea() {
            mOwner = "";
            mHostType = GitHostType.GITEA;
        }

        public String getOwner() {
            return mOwner;
        }

        public void setOwner(String owner) {
            mOwner = owner;
        }

        /**
         * Appends delim and owner, so the example above becomes "r|u|[a\tb]|o" for owner "o".
         */
        @Override
        public String getHashableFields(String delim) {
            return super.getHashableFields(delim) +
                    delim +
                    mOwner;
        }
    }

    // Adds a project id to the shared fields.
    public static class GitLab extends GitRepository {

        /**
         * Repo project ID
         */
        private String mProjectId;

        public GitLab(String repoId, String repoURL, String defaultBranch, GitUserInfo userInfo, GitAuth auth, String projectId, RepoPermission permission, List<String> ignored) {
            super(repoId, repoURL, defaultBranch, GitHostType.GITLAB, userInfo, auth, permission, ignored);
            mProjectId = projectId;
        }

        /**
         * Overrides the GITEA default from the base constructor with GITLAB.
         */
        public GitLab() {
            mProjectId = "";
            mHostType = GitHostType.GITLAB;
        }

        public String getProjectId() {
            return mProjectId;
        }

        public void setProjectId(String projectId) {
            mProjectId = projectId;
        }

        /**
         * Ends the hash string with the project id; an empty id still adds a trailing delim.
         */
        @Override
        public String getHashableFields(String delim) {
            return super.getHashableFields(delim) +
                    delim +
                    mProjectId;
        }
    }

    // Adds an owner, as Gitea does, but fixes the type to GITHUB.
    public static class GitHub extends GitRepository {

        /**
         * Repo owner
         */
        private String mOwner;

        public GitHub(String repoId, String repoURL, String defaultBranch, GitUserInfo userInfo, GitAuth auth, String owner, RepoPermission permission, List<String> ignored) {
            super(repoId, repoURL, defaultBranch, GitHostType.GITHUB, userInfo, auth, permission, ignored);
            mOwner = owner;
        }

        public GitHub() {
            mOwner = "";
            mHostType = GitHostType.GITHUB;
        }

        public String getOwner() {
            return mOwner;
        }

        public void setOwner(String owner) {
            mOwner = owner;
        }

        /**
         * Host type is not part of the string, so a GitHub and a Gitea repo with equal fields and
         * owner give the same result.
         */
        @Override
        public String getHashableFields(String delim) {
            return super.getHashableFields(delim) +
                    delim +
                    mOwner;
        }
    }

    // Adds a project key to the shared fields.
    public static class BitbucketServer extends GitRepository {

        /**
         * Project key
         */
        private String mProject;

        public BitbucketServer(String repoId, String repoURL, String defaultBranch, GitUserInfo userInfo, GitAuth auth, String project, RepoPermission permission, List<String> ignored) {
            super(repoId, repoURL, defaultBranch, GitHostType.BITBUCKET_SERVER, userInfo, auth, permission, ignored);
            mProject = project;
        }

        /**
         * The project key starts empty, not null, so a fresh instance never puts "null" into the
         * hash string for it.
         */
        public BitbucketServer() {
            mProject = "";
            mHostType = GitHostType.BITBUCKET_SERVER;
        }

        public String getProject() {
            return mProject;
        }

        public void setProject(String project) {
            mProject = project;
        }

        @Override
        public String getHashableFields(String delim) {
            return super.getHashableFields(delim) +
                    delim +
                    mProject;
        }
    }

    // Adds a workspace to the shared fields.
    public static class BitbucketCloud extends GitRepository {

        /**
         * Workspace of the repository
         */
        private String mWorkspace;

        public BitbucketCloud(String repoId, String repoURL, String defaultBranch, GitUserInfo userInfo, GitAuth auth, String workspace, RepoPermission permission, List<String> ignored) {
            super(repoId, repoURL, defaultBranch, GitHostType.BITBUCKET_CLOUD, userInfo, auth, permission, ignored);
            mWorkspace = workspace;
        }

        /**
         * Replaces the GITEA default with BITBUCKET_CLOUD after the implicit base call.
         */
        public BitbucketCloud() {
            mWorkspace = "";
            mHostType = GitHostType.BITBUCKET_CLOUD;
        }

        public String getWorkspace() {
            return mWorkspace;
        }

        public void setWorkspace(String workspace) {
            mWorkspace = workspace;
        }

        /**
         * With delim "|" and workspace "w" the result ends in "]|w".
         */
        @Override
        public String getHashableFields(String delim) {
            return super.getHashableFields(delim) +
                    delim +
                    mWorkspace;
        }
    }
}
