/*
 * Lists the five states an activation package can be in, as reported by
 * ProjectActivationInformation.getState.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum PackageState
{
  PREPARED, ACTIVATION_IN_PROGRESS, ACTIVATED, ERROR, UNDONE
}
