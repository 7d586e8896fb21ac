/*
 * Holds the Git author name and email, which may contain ${var} placeholders and $$ escapes until
 * resolve rewrites both fields in place through a VCSConfigVariableResolver.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSVariableResolverException;

/**
 * Defines two user specific variables
 */
public class GitUserInfo {

    /**
     * username
     */
    private String mGitUserName;

    /**
     * email
     */
    private String mGitUserEmail;

    public GitUserInfo(String gitUserName, String gitUserEmail) {
        mGitUserName = gitUserName;
        mGitUserEmail = gitUserEmail;
    }

    /**
     * Empty defaults count as blank, so GitJsonFilter omits such an object from JSON.
     */
    public GitUserInfo() {
        mGitUserName = "";
        mGitUserEmail = "";
    }

    public String getGitUserName() {
        return mGitUserName;
    }

    public void setGitUserName(String gitUserName) {
        mGitUserName = gitUserName;
    }

    public String getGitUserEmail() {
        return mGitUserEmail;
    }

    public void setGitUserEmail(String gitUserEmail) {
        mGitUserEmail = gitUserEmail;
    }

    /**
     * Resolves the user specific variables stored in the {@link VCSConfigVariableResolver} instance.
     * @param vcsConfigVariableResolver Resolver instance
     * @throws VCSVariableResolverException When one host variable could not have been resolved
     */
    public void resolve(VCSConfigVariableResolver vcsConfigVariableResolver) throws VCSVariableResolverException {
        var stringBuilder = new StringBuilder();
        // The email is resolved first; an unknown variable throws with the quoted names, e.g.
        // "mail", before any field has changed.
        var errorResult = vcsConfigVariableResolver.evaluateString(mGitUserEmail, stringBuilder);
        if (!errorResult.isBlank()) {
            throw new VCSVariableResolverException(errorResult);
        }
        mGitUserEmail = stringBuilder.toString();
        // A fresh builder is needed because evaluateString appends to the one it receives; reusing
        // it would put the email in front of the name.
        stringBuilder = new StringBuilder();
        errorResult = vcsConfigVariableResolver.evaluateString(mGitUserName, stringBuilder);
        // A failure here leaves the email already resolved while the name keeps its raw text.
        if (!errorResult.isBlank()) {
            throw new VCSVariableResolverException(errorResult);
        }
        mGitUserName = stringBuilder.toString();
    }
}
