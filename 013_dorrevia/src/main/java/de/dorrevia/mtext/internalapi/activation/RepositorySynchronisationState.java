/*
 * The three states of a repository synchronisation: none, synchronising or waiting.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum RepositorySynchronisationState
{
  NONE, SYNCHRONISING, WAITING
}
