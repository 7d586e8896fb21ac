/*
 * Holds process-wide content hub settings as a single enum instance: static access tokens per git
 * repository and an offline-mode flag, both read when content hub folders are loaded. The token
 * map is created lazily, so getStaticAccessTokens returns null until a token is first added.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;

import java.util.HashMap;
import java.util.Map;

public enum ContentHubViewCache {
    INSTANCE;
    private Map<GitRepoFQN, String> mStaticAccessTokens;
    private boolean mOfflineMode = false;

    public Map<GitRepoFQN, String> getStaticAccessTokens() {
        return mStaticAccessTokens;
    }

    public String getStaticAccessToken(GitRepoFQN gitRepoFQN) {
        if (mStaticAccessTokens == null) {
            return null;
        }
        return mStaticAccessTokens.get(gitRepoFQN);
    }

    public void addStaticAccessTokens(Map<GitRepoFQN, String> staticAccessTokens) {
        if (mStaticAccessTokens == null) {
            mStaticAccessTokens = new HashMap<>();
        }
        // Entries for repositories already present are overwritten by the new tokens.
        mStaticAccessTokens.putAll(staticAccessTokens);
    }

    public void addStaticAccessToken(GitRepoFQN gitRepoFQN, String staticAccessToken) {
        if (mStaticAccessTokens == null) {
            mStaticAccessTokens = new HashMap<>();
        }
        mStaticAccessTokens.put(gitRepoFQN, staticAccessToken);
    }

    public boolean isOfflineMode() {
        return mOfflineMode;
    }

    public void enableOfflineMode(boolean offlineMode) {
        mOfflineMode = offlineMode;
    }
}
