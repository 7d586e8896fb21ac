/*
 * One-method callback; implementers react in afterActivation, which takes and returns nothing.
 */
package de.dorrevia.mtext.client.impl.server;

public interface IActivationListener {
    public void afterActivation();
}
