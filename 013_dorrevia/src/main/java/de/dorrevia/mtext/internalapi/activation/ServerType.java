/*
 * The two kinds of server component: activation server or mtext server.
 */
package de.dorrevia.mtext.internalapi.activation;

public enum ServerType
{
  ACTIVATION, MTEXT
}
