/*
 * One operation: connect a provider for a token, given a listener.
 */
package de.dorrevia.mtext.oidc;

public interface OIDCFeature {

    void connectProviderForToken(Runnable listener);
}
