/*
 * The three outcomes of a repository synchronisation: none, success or failure.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum RepositorySynchronisationResult
{
  NONE, SUCCESS, FAILURE
}
