package de.dorrevia.mtext.contenthubsupport.vcsconfig.parsers;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHost;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostRef;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepository;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepositoryRef;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.IRefCommon;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSGlobalConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSUserConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveAuth.EffectiveAuthInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveBitbucketCloudRepo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveBitbucketServerRepo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveGitHubRepo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveGitLabRepo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveGiteaRepo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveHost;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveOAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.effective.EffectiveStaticAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.BranchValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.HostIdValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.IdValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.RelativeURLValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.URLValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.VCSConfigValueValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A factory class for combining different VCS view configurations into an effective
 * configuration for a specific user.
 * <p>
 * For each repository of the global configuration, the following sources are considered
 * in this order:
 * </p>
 * <ol>
 *     <li>The personal entry for the user.</li>
 *     <li>The entries of all associated roles.</li>
 *     <li>The repository and host settings of the global configuration.</li>
 * </ol>
 * <p>
 * Authentication, user info and default branch are taken from the first source that
 * provides them, while the permission is the highest one given by any source.
 * </p>
 */
public class VCSEffectiveConfigFactory {

	/**
	 * Build an effective configuration from a global template without any role-based
	 * overrides. All information are taken from the global configuration as well as
	 * the user's personal configuration.
	 * @param globalConfig the master global configuration
	 * @param userConfig the personal configuration for the user
	 * @return the effective configuration for the user which should be used to update 
	 * Git details
	 */
	public static EffectiveConfig buildEffectiveConfig(VCSGlobalConfig globalConfig, VCSUserConfig userConfig) {
		return buildEffectiveConfig(globalConfig, userConfig, Collections.emptyList());
	}

	/**
	 * Build an effective configuration from a global template and role-based
	 * overrides. All information are taken from the global configuration as well as
	 * combined with the different entries from the user's personal configuration.
	 * @param globalConfig the master global configuration
	 * @param userConfig the personal configuration for the user
	 * @param roleConfigs all VCS configurations corresponding to a role that the
	 * user is a member of
	 * @return the effective configuration for the user which should be used to update
	 * Git details
	 */
	public static EffectiveConfig buildEffectiveConfig(VCSGlobalConfig globalConfig, VCSUserConfig userConfig, List<VCSUserConfig> roleConfigs) {
		var effConfig = new EffectiveConfig();

		for (GitHost host : globalConfig.getHosts()) {
			// Role host refs keep the order of roleConfigs, and roles with no entry for this host
			// are dropped.
			List<GitHostRef> allHostRefs = roleConfigs.stream()
					.map(c -> c.getHostRef(host.getHostId()))
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			GitHostRef hostRef = userConfig.getHostRef(host.getHostId());
			if (hostRef != null) {
				// The personal ref goes first so it takes precedence over every role ref in the
				// first-match lookups below.
				allHostRefs.add(0, hostRef);
			}
			// An invalid host ID fails before any of its repos are processed.
			validateValue("Host ID", host.getHostId(), HostIdValidator.getInstance());
			EffectiveHost effHost = new EffectiveHost(host.getHostId(), host.getHostType(), new ArrayList<>());
			for (GitRepository repo : host.getRepos()) {
				// There is one entry per host ref, and it is null where that ref has no entry for
				// this repo. This keeps the indexes aligned with allHostRefs, which mergeRefs
				// requires.
				List<GitRepositoryRef> allRepoRefs = allHostRefs.stream()
						.map(c -> c.getRepoRef(repo.getRepoId()))
						.collect(Collectors.toList());
				// Interleave repo refs and host refs, each repo ref before the host ref it belongs to
				List<IRefCommon> allRefs = mergeRefs(allRepoRefs, allHostRefs);
				// Order is personal repo ref, personal host ref, each role's repo and host ref,
				// then the repo auth, then the host auth.
				EffectiveAuth effAuth = getEffectiveAuth(allRefs, repo.getAuth(), host.getAuth());
				GitUserInfo effInfo = getEffectiveUserInfo(allRefs, repo.getUserInfo(), host.getUserInfo());
				RepoPermission effPermission = getEffectivePermission(allRefs, repo.getPermission(),
						host.getPermission());
				// Only repo refs and the repo itself are used here, and host refs never supply a
				// branch.
				String effBranch = getEffectiveDefaultBranch(allRepoRefs, repo.getDefaultBranch());
				addRepo(effHost, effInfo, effAuth, repo, host, effBranch, effPermission);
			}
			// A duplicate host ID is only detected after all repos of the second host were built
			// and validated.
			if (effConfig.getHost(effHost.getId()) != null) {
				throw new IllegalArgumentException("Host with name " + effHost.getId() + " already exists");
			}
			effConfig.getHosts().add(effHost);
		}

		return effConfig;
	}

	/**
	 * Retrieve the element from the list of default branches that is not-null and
	 * not-blank. If none is found in the list, use fallback directly.
	 *
	 * @param allRepoRefs all repository references from which the default branch will be retrieved
	 * @param fallback    the default branch to use if none of the repository references has it given
	 * @return the default branch to use
	 */
	private static String getEffectiveDefaultBranch(List<GitRepositoryRef> allRepoRefs, String fallback) {
		// Null and blank values are skipped. For example, refs [null, " ", "dev"] with fallback
		// "main" give "dev", and nothing usable gives "", which BranchValidator then judges.
		return Stream.concat(
				allRepoRefs.stream().filter(Objects::nonNull).map(GitRepositoryRef::getDefaultBranch),
				// fallback will be used if no non-empty value is found in allRepoRefs.
				Stream.of(fallback)).filter(br -> br != null && !br.isBlank()).findFirst().orElse("");
	}

	/**
	 * Retrieve the highest permission level from the list of repository, host and refs repository.
	 *
	 * @param allRefs        all refs from which the effective permission will be found
	 * @param repoPermission the permission level from the repository
	 * @param hostPermission the permission level from the host
	 * @return the highest permission level given by one of the refs or the repository/host
	 */
	private static RepoPermission getEffectivePermission(List<IRefCommon> allRefs, RepoPermission repoPermission,
														RepoPermission hostPermission) {
		// Source order does not matter because only the highest permission counts. Null
		// permissions from refs, repo or host are passed through unfiltered.
		var permissions = Stream.concat(allRefs.stream().map(IRefCommon::getPermission),
				Stream.of(repoPermission, hostPermission));
		return RepoPermission.findHighestPermission(permissions);
	}

	/**
	 * Get the effective user info from the user info in the repo, host and refs
	 *
	 * @param allRefs      all refs from which the effective user info will be found
	 * @param repoUserInfo the user info from the repository
	 * @param hostUserInfo the user info from the host
	 * @return the effective user info given by one of the refs or the repository/host
	 */
	private static GitUserInfo getEffectiveUserInfo(List<IRefCommon> allRefs, GitUserInfo repoUserInfo, GitUserInfo hostUserInfo) {
		// Name and email are resolved separately, so they may come from different sources. A
		// personal ref with only a name plus a host with only an email yields both.
		var userInfos = Stream.concat(allRefs.stream().map(IRefCommon::getUserInfo),
						Stream.of(repoUserInfo, hostUserInfo))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		// When no source has a non-blank value the result is "", which is not validated here.
		var username = userInfos.stream().map(GitUserInfo::getGitUserName).filter(u -> u != null && !u.isBlank()).findFirst()
				.orElse("");
		var email = userInfos.stream().map(GitUserInfo::getGitUserEmail).filter(e -> e != null && !e.isBlank()).findFirst()
				.orElse("");
		return new GitUserInfo(username, email);
	}

	/**
	 * Retrieve the effective auth info from the host and repo auth, including taking the host auth and checking if valid host refs can be applied
	 *
	 * @param allRefs  all refs in which valid auth might be found
	 * @param repoAuth the auth directly defined on the repo
	 * @param hostAuth the auth directly defined on the host
	 * @return the effective auth for the given repo and host taking into account refs
	 */
	private static EffectiveAuth getEffectiveAuth(List<IRefCommon> allRefs, GitAuth repoAuth, GitAuth hostAuth) {
		List<GitAuth> auths = allRefs.stream().map(IRefCommon::getAuth)
				.collect(Collectors.toList());
		// This is a parallel list: index i tells whether the auth at index i came from a host ref
		// or a repo ref.
		List<EffectiveAuthInfo> authInfos = allRefs.stream()
				.map(ref -> ref instanceof GitHostRef ? EffectiveAuthInfo.VALID_PER_HOST
						: EffectiveAuthInfo.VALID_PER_REPO)
				.collect(Collectors.toList());
		// The repo's own auth ranks after every ref, and the host auth ranks last.
		auths.add(repoAuth);
		authInfos.add(EffectiveAuthInfo.VALID_PER_REPO);
		auths.add(hostAuth);
		authInfos.add(EffectiveAuthInfo.VALID_PER_HOST);
		return getEffectiveAuth(auths, authInfos);
	}

	/**
	 * Merge list of repo and host refs into a single list and filter out null entries.
	 *
	 * @param repoRefs List of repo refs
	 * @param hostRefs List of host refs
	 * @return A merged list of the non-null refs, where each repo ref comes right before
	 * the host ref at the same index
	 */
	private static List<IRefCommon> mergeRefs(List<GitRepositoryRef> repoRefs, List<GitHostRef> hostRefs) {
		// For example, repo refs [r0, null] and host refs [h0, h1] merge to [r0, h0, h1].
		var result = new ArrayList<IRefCommon>(repoRefs.size() + hostRefs.size());
		// Pairs are only meaningful index by index, so unequal lengths are rejected.
		if (repoRefs.size() != hostRefs.size()) {
			throw new IllegalArgumentException(
					"Error parsing effective configuration, list with host / repository refs have different size: "
							+ repoRefs.size() + " != " + hostRefs.size());
		}
		for (int i = 0; i < repoRefs.size(); i++) {
			result.add(repoRefs.get(i));
			result.add(hostRefs.get(i));
		}
		// Nulls are removed after interleaving, not before, so repo ref i still lands right before
		// host ref i.
		return result.stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Given a list of possible auth informations and corresponding valid objects, return the first one not null.
	 * @param auths The auth informations
	 * @param authInfos The objects that the informations are valid for
	 * @return An EffectiveAuth with the correct authInfo assigned.
	 */
	private static EffectiveAuth getEffectiveAuth(List<GitAuth> auths, List<EffectiveAuthInfo> authInfos) {
		// Auth i is labelled with authInfo i, so a length mismatch would mislabel credentials.
		if (auths.size() != authInfos.size()) {
			throw new IllegalArgumentException("Error parsing effective auth, lists with auth informations have different length: "
					+ auths.size() +  " != " + authInfos.size());
		}
		// The first non-null auth of a known subtype wins. If it is invalid, this throws instead
		// of falling back to a later source.
		for (int i = 0; i < auths.size(); i++) {
			var auth = auths.get(i);
			var authInfo = authInfos.get(i);
			if (auth != null) {
				if (auth instanceof GitAuth.Static) {
					validateNotEmpty("Access token", ((GitAuth.Static) auth).getStaticAccessToken());
					return new EffectiveStaticAuth(authInfo, ((GitAuth.Static) auth).getStaticAccessToken());
				} else if (auth instanceof GitAuth.OAuth oauth) {
						validateNotEmpty("OAuth client ID", oauth.getClientId());
						validateNotEmpty("OAuth client secret", oauth.getClientSecret());
						validateValue("OAuth access token URI", oauth.getHostAccessTokenUri(), URLValidator.getInstance());
						validateValue("OAuth authorization URI", oauth.getHostAuthUri(), URLValidator.getInstance());
						validateValue("OAuth Content Hub redirect URI", oauth.getContentHubRedirectUri(), RelativeURLValidator.getInstance());
						return new EffectiveOAuth(authInfo, oauth.getClientSecret(), oauth.getClientId(),
								oauth.getHostAccessTokenUri(), oauth.getHostAuthUri(), oauth.getContentHubRedirectUri());
				}
			}
		}
		// A null result means no source supplied auth, and the repo is then added with null auth.
		return null;
	}

	/**
	 * Add an entry for the git repository to the effective host
	 * 
	 * @param effHost        effective host on which the repo will be added
	 * @param effInfo        user info from which to retrieve the user name and email of the user
	 * @param effAuth        the effective authentication for the repository
	 * @param repo           entry to convert
	 * @param host           host entry that Content Hub is configured to clone from
	 * @param effBranch      the desired git branch that shall be used when cloning
	 * @param effPermission  the permission level used by the given user on the given repository
	 * @throws IllegalArgumentException if the repository entry already exists or is invalid
	 */
	private static void addRepo(EffectiveHost effHost, GitUserInfo effInfo, EffectiveAuth effAuth, GitRepository repo,
								GitHost host, String effBranch, RepoPermission effPermission) {
		// A duplicate repo ID on the same host is rejected before any value is validated.
		if (effHost.getRepo(repo.getRepoId()) != null) {
			throw new IllegalArgumentException("Repository with name " + repo.getRepoId() + " already exists!");
		}
		validateValue("Repository ID", repo.getRepoId(), IdValidator.getInstance());
		validateValue("Repository default branch", effBranch, BranchValidator.getInstance());
		validateValue("Repository clone URL", repo.getCloneUrl(), URLValidator.getInstance());
		validateValue("Host API URL", host.getHostApiUrl(), URLValidator.getInstance());

		// The cast in each branch requires the repo's subclass to match the host type, otherwise a
		// ClassCastException is thrown.
		switch (host.getHostType()) {
			case GITEA -> {
				validateNotEmpty("Owner", ((GitRepository.Gitea) repo).getOwner());
				effHost.getRepos()
						.add(new EffectiveGiteaRepo(repo.getRepoId(), repo.getCloneUrl(), effBranch, host.getHostApiUrl(),
								effAuth, effInfo.getGitUserEmail(), effInfo.getGitUserName(), effPermission,
								((GitRepository.Gitea) repo).getOwner(), repo.getIgnored()));
			}
			case GITLAB -> {
				validateNotEmpty("Project Id", ((GitRepository.GitLab) repo).getProjectId());
				effHost.getRepos()
						.add(new EffectiveGitLabRepo(repo.getRepoId(), repo.getCloneUrl(), effBranch, host.getHostApiUrl(),
								effAuth, effInfo.getGitUserEmail(), effInfo.getGitUserName(), effPermission,
								((GitRepository.GitLab) repo).getProjectId(), repo.getIgnored()));
			}
			case GITHUB -> {
				validateNotEmpty("Owner", ((GitRepository.GitHub) repo).getOwner());
				effHost.getRepos()
						.add(new EffectiveGitHubRepo(repo.getRepoId(), repo.getCloneUrl(), effBranch, host.getHostApiUrl(),
								effAuth, effInfo.getGitUserEmail(), effInfo.getGitUserName(), effPermission,
								((GitRepository.GitHub) repo).getOwner(), repo.getIgnored()));
			}
			case BITBUCKET_CLOUD -> {
				validateNotEmpty("Workspace", ((GitRepository.BitbucketCloud) repo).getWorkspace());
				effHost.getRepos()
						.add(new EffectiveBitbucketCloudRepo(repo.getRepoId(), repo.getCloneUrl(), effBranch, host.getHostApiUrl(),
								effAuth, effInfo.getGitUserEmail(), effInfo.getGitUserName(), effPermission,
								((GitRepository.BitbucketCloud) repo).getWorkspace(), repo.getIgnored()));
			}
			case BITBUCKET_SERVER -> {
				validateNotEmpty("Project", ((GitRepository.BitbucketServer) repo).getProject());
				effHost.getRepos()
						.add(new EffectiveBitbucketServerRepo(repo.getRepoId(), repo.getCloneUrl(), effBranch, host.getHostApiUrl(),
								effAuth, effInfo.getGitUserEmail(), effInfo.getGitUserName(), effPermission,
								((GitRepository.BitbucketServer) repo).getProject(), repo.getIgnored()));
			}
			// This is reached for host types without a case above.
			default -> throw new IllegalArgumentException("Unknown host type " + host.getHostType());
		}
	}

	/**
	 * Validate a value against a validator and throw an exception if the validation fails.
	 *
	 * @param origin    to create error message from
	 * @param value     to check
	 * @param validator to use
	 */
	private static void validateValue(String origin, String value, VCSConfigValueValidator validator) {
		// How null is treated depends on the validator.
		if (!validator.isValid(value)) {
			throw new IllegalArgumentException("Value '" + value + "' from config entry " + origin + " is not valid");
		}
	}

	/**
	 * Validate a generic non-empty string.
	 *
	 * @param origin to create error message from
	 * @param string to check
	 */
	private static void validateNotEmpty(String origin, String string) {
		// Blank means empty or whitespace only. A null value throws NullPointerException from
		// isBlank instead of IllegalArgumentException.
		if (string.isBlank()) {
			throw new IllegalArgumentException("Value from config entry " + origin + " cannot be empty");
		}
	}

	/**
	 * This class only holds static methods and is not instantiated.
	 */
	private VCSEffectiveConfigFactory() {
	}
}
